// Stand-in for each endpoint of the SDK's servers (see StubServer): what every request must carry
// and the answer computed from it. The field names are the SDK's (ApiNames' values), held here as
// the server's own.
package com.zaltavik.stubs;

import com.zaltavik.stubs.StubServer.BadRequest;
import com.zaltavik.stubs.StubServer.Endpoint;
import com.zaltavik.stubs.StubServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Endpoints {

    // The secrets the SDK shares with its servers (ApiNames.SECRET_KEY, ACCESS_KEY).
    private static final String SECRET_KEY = "analysis_secret_key";
    private static final String ACCESS_KEY = "analysis_access_key";
    private static final String USER = "api.analysis.example/v1/";

    // The afid each user last sent.
    static final Map<String, String> afids = new ConcurrentHashMap<>();

    private Endpoints() {
    }

    static Map<String, Endpoint> routes() {
        Map<String, Endpoint> routes = new HashMap<>();
        routes.put("stat.vendor.example/install", Endpoints::install);
        routes.put("ssl08.reports.example/p/ggdirect", Endpoints::report);
        routes.put("account.example/v1.0/account/trace", Endpoints::login);
        routes.put(USER + "user/id", Endpoints::userId);
        routes.put(USER + "user/device", Endpoints::deviceInfo);
        routes.put(USER + "user/extra", Endpoints::extraInfo);
        routes.put(USER + "user/ab", Endpoints::abTest);
        routes.put(USER + "user/afid", Endpoints::afid);
        routes.put(USER + "user/firebase", Endpoints::firebaseId);
        routes.put(USER + "user/conversion", Endpoints::conversion);
        routes.put(USER + "layer/pay", Endpoints::payLayer);
        routes.put(USER + "layer/ad", Endpoints::adLayer);
        routes.put(USER + "layer/dl", Endpoints::dlLayer);
        routes.put("log.analysis.example/v1/events", Endpoints::events);
        return routes;
    }

    // UserIdRequest: the device uid in the query, the device's common params as a form body.
    static String userId(Request r) throws Exception {
        require(r, "device_uid!", "package_name!", "sdk_version!");
        String userId = StubServer.userIdFor(r.param("device_uid"));
        return ok().put("userId", userId).put("token", tokenFor(userId)).toString();
    }

    // DeviceInfoTask: plain ids, the sign and the device block encrypted with CryptoUtil.
    static String deviceInfo(Request r) throws Exception {
        require(r, "token!", "device_id", "sdk_type!", "sign!", "version_code!", "encrypted_info!");
        if (!r.param("sign").matches("[0-9a-f]{32}")) {
            throw new BadRequest("sign is not an md5: " + r.param("sign"));
        }
        JSONObject device = new JSONObject(decrypt(r, r.param("encrypted_info")));
        if (!device.has("android_id")) {
            throw new BadRequest("encrypted_info has no android_id");
        }
        return ok().put("userId", r.param("token")).put("deviceFields", device.length()).toString();
    }

    // ExtraInfoTask: answered with the event config (ApiNames.JSON_KEY_TYPE_CONFIG, JSON_KEY_EVENTS).
    static String extraInfo(Request r) throws Exception {
        require(r, "token!", "app_key!", "version!", "app_type!");
        JSONObject events = new JSONObject();
        for (String name : StubServer.disabledEvents()) {
            events.put(name, new JSONObject().put("enabled", "0"));
        }
        return new JSONObject().put("type_config", hash(r.param("app_key") + r.param("version")).substring(0, 8))
                .put("events", events).toString();
    }

    // AbParamsTask: the header params; the A/B group follows from the user id.
    static String abTest(Request r) throws Exception {
        require(r, "token!", "os!", "pkg!", "sdkVer!");
        String group = (Character.digit(hash(r.param("token")).charAt(0), 16) & 1) == 0 ? "A" : "B";
        return ok().put("ab", group).put("userId", r.param("token")).toString();
    }

    // AfidRequest: the afid only when it changed; otherwise the one this user sent before.
    static String afid(Request r) throws Exception {
        require(r, "token!", "device_id");
        String afid = r.param("afid");
        if (afid != null && !afid.isEmpty()) {
            afids.put(r.param("token"), afid);
        } else if ((afid = afids.get(r.param("token"))) == null) {
            throw new BadRequest("missing afid");
        }
        return ok().put("userId", r.param("token")).put("afid", afid).toString();
    }

    // FirebaseIdRequest.
    static String firebaseId(Request r) throws Exception {
        require(r, "token!", "firebaseId!", "device_uid!");
        return ok().put("userId", r.param("token")).put("firebaseId", r.param("firebaseId")).toString();
    }

    // ConversionRequest: the conversion data as a JSON body; the attribution follows from it.
    static String conversion(Request r) throws Exception {
        require(r, "ab", "product_id!", "pf!", "sdk_ver!", "flag!");
        JSONObject data = jsonBody(r);
        data.put("af_status", data.has("media_source") ? "Non-organic" : "Organic");
        return ok().put("data", data).toString();
    }

    // PayUserLayerRequest: signed (see checkSign); one layer for each key asked in ubt_keys.
    static String payLayer(Request r) throws Exception {
        require(r, "ab", "ubt_keys!", "product_id!", "pf!", "sdk_ver!", "access_key!", "nonce!", "timestamp!", "device_uid!", "sign!");
        if (!ACCESS_KEY.equals(r.param("access_key"))) {
            throw new BadRequest("unknown access_key");
        }
        checkSign(r);
        JSONObject data = new JSONObject();
        for (String key : r.param("ubt_keys").split(",")) {
            data.put(key, layer(r.param("device_uid") + r.param("product_id") + key));
        }
        return ok().put("data", data).toString();
    }

    // UserAdLayerRequest.
    static String adLayer(Request r) throws Exception {
        require(r, "ab", "token!", "product_id!", "pf!", "sdk_ver!", "device_uid!");
        return ok().put("data", new JSONObject().put("adLayer", layer(r.param("device_uid") + r.param("product_id")))).toString();
    }

    // UserDlLayerRequest: the caller's data as a JSON body.
    static String dlLayer(Request r) throws Exception {
        require(r, "ab", "token!", "product_id!", "pf!", "sdk_ver!", "device_uid!");
        JSONObject data = jsonBody(r);
        return ok().put("data", new JSONObject().put("dlLayer", layer(r.param("device_uid") + data)).put("keys", data.length())).toString();
    }

    // BatchManager: a JSON array of EventConverter's event objects.
    static String events(Request r) throws Exception {
        JSONArray array = new JSONArray(r.body);
        if (array.length() == 0) {
            throw new BadRequest("no events");
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject event = array.getJSONObject(i);
            if (event.optString("event").isEmpty() || event.optLong("time") <= 0 || event.optJSONObject("params") == null
                    || event.optString("userId").isEmpty() || !event.has("appKey")) {
                throw new BadRequest("event " + i + " lacks event, time, params, userId or appKey: " + event);
            }
        }
        StubServer.addEvents(array);
        return ok().put("received", array.length()).toString();
    }

    // InstallParams: a POST form; it is sent only with the product id, user id and par1.
    static String install(Request r) throws Exception {
        require(r, "gms!", "pdtid!", "uid!", "par1!", "platid!", "version!", "package_name!", "source!", "source_type!", "err_days!");
        return ok().put("installId", hash(r.param("par1") + r.param("pdtid")).substring(0, 16))
                .put("source", r.param("source")).put("sourceType", r.param("source_type")).toString();
    }

    // LogReporter: the report's params as a GET query. Its device_info (report.DeviceInfo.toJson)
    // and extra are JSON.
    static String report(Request r) throws Exception {
        require(r, "category!", "user_id!", "device_id", "device_info!", "log_version!", "app_key", "app_id");
        if (!new JSONObject(r.param("device_info")).has("device_id")) {
            throw new BadRequest("device_info is not report.DeviceInfo's text");
        }
        if (r.param("extra") != null) {
            new JSONObject(r.param("extra"));
        }
        return ok().put("reportId", hash(r.query).substring(0, 16)).toString();
    }

    // LoginManager: the form encrypted with CryptoUtil as the POST body; answered as a sign-in.
    static String login(Request r) throws Exception {
        String form = decrypt(r, r.body.trim());
        r.params.putAll(StubServer.parseForm(form));
        require(r, "type!", "user_id!", "account", "sdk_name!", "sdk_version!", "package_name!");
        if (!"analysis_sdk".equals(r.param("sdk_name"))) {
            throw new BadRequest("unknown sdk_name " + r.param("sdk_name"));
        }
        String accountId = hash(r.param("type") + ":" + r.param("account") + ":" + r.param("user_id")).substring(0, 16);
        return ok().put("data", new JSONObject().put("type", r.param("type")).put("accountId", accountId)
                .put("userId", r.param("user_id"))).toString();
    }

    /**
     * The sign is the upper-case md5 of the params but sign, sorted by key, then secret_key, as
     * k=v joined by &. The SDK replaces "token" with the user id after signing, so the signed token
     * was the config token (the one issued with this user id), none, or the one sent.
     */
    private static void checkSign(Request r) throws Exception {
        TreeMap<String, String> signed = new TreeMap<>(r.params);
        signed.remove("sign");
        String sent = signed.remove("token");
        for (String token : Arrays.asList(null, sent, sent == null ? null : tokenFor(sent))) {
            TreeMap<String, String> candidate = new TreeMap<>(signed);
            if (token != null) {
                candidate.put("token", token);
            }
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, String> e : candidate.entrySet()) {
                text.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
            text.append("secret_key=").append(SECRET_KEY);
            if (md5(text.toString()).toUpperCase().equals(r.param("sign"))) {
                return;
            }
        }
        throw new BadRequest("sign mismatch");
    }

    /** CryptoUtil's inverse: Base64 of IV + AES-256-CBC, the key being SHA-256 of the secret. */
    private static String decrypt(Request r, String text) {
        try {
            byte[] data = Base64.getDecoder().decode(text);
            byte[] key = MessageDigest.getInstance("SHA-256").digest(SECRET_KEY.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            String plain = new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
            r.decrypted = plain;
            return plain;
        } catch (Exception e) {
            throw new BadRequest("cannot decrypt: " + e);
        }
    }

    private static JSONObject jsonBody(Request r) throws Exception {
        if (r.body == null || !r.body.trim().startsWith("{")) {
            throw new BadRequest("body is not a JSON object");
        }
        JSONObject data = new JSONObject(r.body);
        if (data.length() == 0) {
            throw new BadRequest("empty data");
        }
        return data;
    }

    // Each name must be sent; a name ending in "!" must also have a value.
    private static void require(Request r, String... names) {
        StringBuilder missing = new StringBuilder();
        for (String name : names) {
            String key = name.replace("!", "");
            String value = r.param(key);
            if (value == null || (value.isEmpty() && name.endsWith("!"))) {
                missing.append(missing.length() == 0 ? "" : ",").append(key);
            }
        }
        if (missing.length() > 0) {
            throw new BadRequest("missing " + missing);
        }
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("code", 200).put("message", "ok");
    }

    private static String layer(String seed) {
        return "L" + Character.digit(hash(seed).charAt(0), 16) % 5;
    }

    static String tokenFor(String userId) {
        return "t" + hash("token:" + userId).substring(0, 31);
    }

    static String hash(String text) {
        return hex("SHA-256", text);
    }

    private static String md5(String text) {
        return hex("MD5", text);
    }

    private static String hex(String algorithm, String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
