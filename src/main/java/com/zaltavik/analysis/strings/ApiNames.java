/*
 * Keeps the SDK's shared string constants in one class that is never instantiated, so SQL,
 * preference keys, request parameter names and headers are spelled alike across the code that uses
 * them. The SQL constants are fragments: most begin or end with a space and are joined with the
 * table name and values to make statements. isValid walks the class's static String fields by
 * reflection and answers false on the first null or empty value, so every new String constant has
 * to carry text.
 */
package com.zaltavik.analysis.strings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Plain names and values shared by the SDK: SQL pieces, preference keys, request parameter keys,
 * HTTP headers and reflection names.
 */
public final class ApiNames {

    /**
     * Private so that no instance is ever made; every member is static and read through the class
     * name.
     */
    private ApiNames() {
    }

    // ---- SQL: the event table and the pieces SessionManagerImpl joins into statements ----
    public static final String TABLE_NAME = "events";
    /**
     * These names must stay equal to the columns in CREATE_TABLE_SQL. A value looked up under a
     * name that is not a column finds nothing, and CursorWrapper then returns null or 0.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_KEY = "key";
    /**
     * A row's value is one JSON object followed by a comma, as EventConverter builds it. Joining
     * the values of several rows and dropping the final comma yields the items of a JSON array,
     * which BatchManager.post wraps in brackets.
     */
    public static final String COLUMN_VALUE = "value";
    // Run on create and again on upgrade, hence IF NOT EXISTS. A plain insert of key, value,
    // level and date gives a row ready to send: sendState '1', failtime 0, extra_int 0.
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "key TEXT, "
            + "value TEXT, "
            + "level INTEGER DEFAULT 0, "
            + "date INTEGER DEFAULT 0, "
            + "sendState TEXT DEFAULT '1', "
            + "failtime INTEGER DEFAULT 0, "
            + "extra_int INTEGER DEFAULT 0)";
    /**
     * The index orders rows by sendState and then failtime, the two columns tested by the send
     * condition built from FAIL_TIME_PREFIX, so picking rows that are ready to send need not scan
     * the whole table.
     */
    public static final String CREATE_INDEX_SQL = "CREATE INDEX IF NOT EXISTS " + TABLE_NAME
            + "_send_index ON " + TABLE_NAME + " (sendState, failtime)";
    /**
     * Both end in a space so the table name can follow. DELETE_FROM + TABLE_NAME on its own
     * removes every event row, so a WHERE clause has to be appended whenever only some rows should
     * go.
     */
    public static final String DELETE_FROM = "DELETE FROM ";
    public static final String SELECT_COUNT_FROM = "SELECT COUNT(*) FROM ";
    // Followed by the current time and "-failtime>20*1000)".
    public static final String FAIL_TIME_PREFIX = " WHERE sendState='1' AND (";
    // Followed by the row count and " OFFSET 0 ".
    public static final String LIMIT_CLAUSE = " LIMIT ";
    // Followed by the sending time and " WHERE ID IN (...)": the rows go back to sendState '1',
    // count one more failure and wait 20 s from failtime before they are read again.
    public static final String SET_SEND_STATE = " SET sendState='1', extra_int=extra_int+1, failtime=";
    public static final String DB_PATH_PREFIX = "analysis_";

    // ---- Preference keys ----
    public static final String KEY_USER_ID = "user_id";
    /**
     * UserIdRequest puts the configured customer id into its form body under this key, and only
     * when the config's customerId is not null.
     */
    public static final String KEY_CUSTOMER_ID = "customer_id";
    public static final String KEY_DISABLE_PRIVACY = "disable_privacy";
    public static final String KEY_LAST_SESSION_TIME = "last_session_time";
    public static final String KEY_LAST_CI = "last_ci";
    public static final String KEY_PROMOTION_DATA = "promotion_data";
    public static final String KEY_PROMOTION_INFO = "promotion_info";
    public static final String KEY_APK_PROMOTION = "apk_promotion";
    public static final String KEY_COUNTER = "counter";
    public static final String KEY_INSTALL_DATA = "install_data";
    public static final String KEY_SEND_INSTALL_FLAG = "send_install_flag";
    public static final String KEY_FLAG_A = "flag_a";
    public static final String KEY_FLAG_B = "flag_b";
    public static final String KEY_REFERRER_AD = "referrer_ad";
    public static final String PREF_AFID = "pref_afid";
    public static final String PREF_GAID = "pref_gaid";
    public static final String PREF_GUID = "pref_guid";
    public static final String PREF_UID = "pref_uid";
    /**
     * UserAdLayerRequest, and UserDlLayerRequest through it, reads the value stored under this key
     * and sends it as the PARAM_ID query parameter with every request.
     */
    public static final String PREF_KEY_ID = "pref_key_id";
    // InstallParams stores the promotion info (source, channel, referrer extra) that
    // ReferrerManager reads under KEY_PROMOTION_INFO.
    public static final String PREF_LAST_SOURCE = KEY_PROMOTION_INFO;
    public static final String PREF_TRACK = "pref_track";
    // The stored install referrer that InstallParams splits is the one ReferrerManager stores
    // under KEY_REFERRER.
    public static final String PREF_REFERRER = "referrer";

    // ---- Files and event config ----
    public static final String EXISTS_CHECK_FILE = "analysis_debug";
    public static final String USER_FILE_PREFIX = "user_config";
    public static final String CONFIG_KEY_VERSION = "version";
    public static final String CONFIG_KEY_EVENTS = "events";
    public static final String JSON_KEY_TYPE_CONFIG = "type_config";
    public static final String JSON_KEY_EVENTS = "events";
    public static final String EVENT_FIELD_ENABLED = "enabled";

    // ---- Request parameters: device and common parameters ----
    public static final String KEY_DEVICE_ID = "device_id";
    /**
     * Each request key is made of lowercase ASCII letters and underscores, so it reads the same
     * before and after URL encoding in a form body or query string.
     */
    public static final String KEY_ANDROID_ID = "android_id";
    public static final String KEY_OPEN_ID = "open_id";
    public static final String KEY_EXTRA_ID = "extra_id";
    public static final String KEY_IMEI = "imei";
    public static final String KEY_GAID = "gaid";
    public static final String KEY_AD_ID = "ad_id";
    public static final String KEY_MAC_ADDRESS = "mac_address";
    public static final String KEY_DEVICE_MAC = "device_mac";
    public static final String KEY_WIFI_MAC = "wifi_mac";
    public static final String KEY_IP = "ip";
    public static final String KEY_BRAND = "brand";
    public static final String KEY_MANUFACTURER = "manufacturer";
    public static final String KEY_MODEL = "model";
    public static final String KEY_OS_VERSION = "os_version";
    public static final String KEY_SYSTEM_VERSION = "system_version";
    public static final String KEY_SDK = "sdk";
    public static final String KEY_SDK_VERSION = "sdk_version";
    public static final String KEY_SDK_TYPE = "sdk_type";
    public static final String KEY_BUILD_ID = "build_id";
    public static final String KEY_DEVICE_STATE = "device_state";
    public static final String KEY_SCREEN_WIDTH = "screen_width";
    public static final String KEY_SCREEN_HEIGHT = "screen_height";
    public static final String KEY_SCREEN_SIZE = "screen_size";
    public static final String KEY_SCREEN_DENSITY = "screen_density";
    public static final String KEY_CPU_COUNT = "cpu_count";
    public static final String KEY_TOTAL_MEMORY = "total_memory";
    public static final String KEY_TOTAL_STORAGE = "total_storage";
    public static final String KEY_AVAILABLE_STORAGE = "available_storage";
    public static final String KEY_BATTERY = "battery";
    public static final String KEY_CARRIER = "carrier";
    public static final String KEY_SIM_OPERATOR = "sim_operator";
    public static final String KEY_SIM_COUNTRY = "sim_country";
    public static final String KEY_CONNECTION_TYPE = "connection_type";
    public static final String KEY_NETWORK_TYPE = "network_type";
    public static final String KEY_NETWORK_STATUS = "network_status";
    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_LOCALE = "locale";
    public static final String KEY_COUNTRY = "country";
    public static final String KEY_TIMEZONE = "timezone";
    public static final String KEY_TIME_ZONE_ID = "time_zone_id";
    public static final String KEY_TIME_ZONE_NAME = "time_zone_name";
    public static final String KEY_TZID = "tzid";
    public static final String KEY_PACKAGE_NAME = "package_name";
    public static final String KEY_APP_PACKAGE = "app_package";
    public static final String KEY_VERSION = "version";
    public static final String KEY_VERSION_CODE = "version_code";
    public static final String KEY_VERSION_NAME = "version_name";
    public static final String KEY_APP_VERSION_CODE = "app_version_code";
    public static final String KEY_APP_VERSION_NAME = "app_version_name";
    public static final String KEY_ATTRIBUTION_ID = "attribution_id";
    public static final String KEY_RESERVED = "reserved";
    public static final String KEY_ENCRYPTED_INFO = "encrypted_info";
    public static final String KEY_SIGN = "sign";
    public static final String KEY_CHANNEL = "channel";
    public static final String KEY_APP_KEY = "app_key";
    public static final String KEY_APP_TYPE = "app_type";

    // ---- Request parameters: user data requests ----
    public static final String PARAM_DEVICE_UID = "device_uid";
    /**
     * Has the same text as COLUMN_ID but names a request parameter, not a column;
     * UserAdLayerRequest sends the PREF_KEY_ID preference under it.
     */
    public static final String PARAM_ID = "id";
    public static final String PARAM_FLAG = "flag";
    /**
     * Value of the pf parameter that UserAdLayerRequest adds, and so UserDlLayerRequest sends it
     * too.
     */
    public static final String PF_VALUE = "android";
    public static final String ACCESS_KEY = "analysis_access_key";
    public static final String SECRET_KEY = "analysis_secret_key";

    // ---- HTTP headers ----
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * BatchManager.post labels its event upload with this type. The charset agrees with the body,
     * which it encodes with getBytes("UTF-8") before writing.
     */
    public static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";
    /**
     * The type for a URL-encoded body, such as the device and customer parameters that
     * UserIdRequest.getBody builds.
     */
    public static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
    public static final String HEADER_USER_AGENT = "User-Agent";
    /**
     * Fixed user agent strings. UserIdRequest and UserAdLayerRequest override getUserAgent to take
     * theirs from DeviceInfo.getUserAgent instead.
     */
    public static final String USER_AGENT_DEFAULT = "Dalvik/2.1.0 (Linux; U; Android)";
    public static final String USER_AGENT_ALT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";
    public static final String HEADER_ACCEPT = "Accept";
    public static final String ACCEPT_VALUE = "application/json";
    public static final String HEADER_ENCODING = "Accept-Charset";
    public static final String ENCODING_VALUE = "utf-8";
    public static final String HEADER_APP_INFO = "X-App-Info";
    public static final String HEADER_AUTH_KEY = "Authorization";
    public static final String HEADER_AUTH_VALUE = "Bearer analysis_auth_token";
    public static final String HEADER_AUTH_VALUE_ALT = "Bearer analysis_auth_token_alt";
    /**
     * These repeat the names and values of HEADER_CONTENT_TYPE, CONTENT_TYPE_FORM, HEADER_ACCEPT
     * and ACCEPT_VALUE, so either spelling sets the same header.
     */
    public static final String HEADER_CONTENT_TYPE_KEY = "Content-Type";
    public static final String HEADER_CONTENT_TYPE_VALUE = "application/x-www-form-urlencoded";
    public static final String HEADER_ACCEPT_KEY = "Accept";
    public static final String HEADER_ACCEPT_VALUE = "application/json";
    public static final String HEADER_TOKEN_KEY = "X-Auth-Token";

    // ---- Log report (LogReporter) ----
    public static final String KEY_UID = "uid";
    public static final String KEY_GUID = "guid";
    public static final String KEY_APP_ID = "app_id";
    public static final String KEY_APP_ID_NUMBER = "app_id_number";
    public static final String KEY_DEVICE_INFO = "device_info";
    public static final String KEY_REFERRER = "referrer";
    public static final String KEY_REFERRER_SOURCE = "referrer_source";
    public static final String KEY_CHARGE_SDK_VERSION = "charge_sdk_version";
    public static final String EXTRA_CHARGE_SDK_VERSION = "charge_sdk_version";
    public static final String KEY_LOG_VERSION = "log_version";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_ACTION = "action";
    public static final String KEY_EXTRA = "extra";
    public static final String FIELD_SEPARATOR = "|";
    public static final String SUMMARY_PREFIX = "requests :";
    public static final String TAG_REPORT_SUMMARY = "report_summary";
    public static final String TAG_REPORT_START = "report_start";
    public static final String TAG_REPORT_GIVE_UP = "report_give_up";
    public static final String TAG_REPORT_RESULT = "report_result";
    // Handed to onComplete as the result when the retries are used up; a JSON answer whose
    // message is not "ok", so the outer listener gets onFail.
    public static final String RESULT_MAX_RETRY = "{\"message\":\"max retry\"}";

    // ---- Login (LoginManager) ----
    public static final String GUEST_TYPE = "guest";
    public static final String FACEBOOK_TYPE = "facebook";
    public static final String PORTAL_TYPE = "portal";
    public static final String CUSTOM_TYPE = "custom";
    public static final String PACKAGE_NAME = "package_name";
    public static final String ACCOUNT_PARAM_KEY = "account";
    public static final String ACCOUNT_ID_KEY = "account_id";
    public static final String TYPE_KEY = "type";
    public static final String EXTRA_KEY = "extra";
    public static final String SDK_NAME_KEY = "sdk_name";
    public static final String SDK_NAME = "analysis_sdk";
    public static final String USER_ID_KEY = "user_id";
    public static final String SDK_VERSION_KEY = "sdk_version";
    public static final String APP_UID_KEY = "app_uid";
    public static final String LOCATION_KEY = "location";
    public static final String RESPONSE_CODE_KEY = "code";
    public static final String SUCCESS_MESSAGE = "ok";
    public static final String ERROR_PREFIX = "error";
    public static final String MARKUP_PREFIX = "<";
    public static final String REPORT_EVENT = "account_login";
    public static final String EVENT_KEY_NAME = "name";
    public static final String EVENT_RESULT_KEY = "result";

    // ---- Install (InstallParams, ReferrerManager) ----
    public static final String KEY_INSTALL = "install";
    public static final String KEY_GMS = "gms";
    public static final String KEY_DEFAULT_VALUE = "default_value";
    public static final String KEY_AMAZON = "amazon";
    public static final String KEY_MAVA = "mava";
    public static final String KEY_PLACEHOLDER = "placeholder";
    public static final String KEY_PDTID = "pdtid";
    public static final String KEY_PLATID = "platid";
    public static final String KEY_PAR1 = "par1";
    public static final String KEY_ERR_DAYS = "err_days";
    public static final String KEY_SOURCE = "source";
    public static final String KEY_SOURCE_TYPE = "source_type";
    public static final String KEY_PROMOTION_CHANNEL = "promotion_channel";
    public static final String KEY_PROMOTION_TOKEN = "promotion_token";
    public static final String KEY_REFERRER_EXTRA = "referrer_extra";
    // Referrer keys whose "(not set)" values mark an unattributed install.
    public static final String KEY_ATTRIBUTION_SOURCE = "utm_source";
    public static final String KEY_ATTRIBUTION_TAG = "utm_medium";
    public static final String SOURCE_NO_TRACK = "organic";
    public static final String SOURCE_TRACK = "track";
    public static final String SOURCE_TRACK_PROMOTION = "track_promotion";
    public static final String SOURCE_PROMOTION_DEFAULT = "promotion";
    /**
     * The same marker in two URL encodings. Here only the spaces are percent-encoded, while
     * NOT_SET_REFERRER_AD also encodes both parentheses, so a referrer that arrives encoded either
     * way can be matched against its raw text.
     */
    public static final String NOT_SET_REFERRER = "(not%20set)";
    public static final String NOT_SET_REFERRER_AD = "%28not%20set%29";
    // A referrer reads "utm_source=x&utm_medium=y".
    public static final String REFERRER_PAIR_SEPARATOR = "&";
    /**
     * Example: utm_source=x&utm_medium=y splits on the pair separator into two pairs, and each
     * pair splits on this separator into a key and a value, giving utm_source to x and utm_medium
     * to y.
     */
    public static final String REFERRER_KV_SEPARATOR = "=";
    public static final String ID_SEPARATOR = "_";
    public static final String CODEC_KEY = "analysis_codec_key";
    // Promotion config in the app's assets, and its keys.
    public static final String CONFIG_FILE = "install_config.json";
    public static final String KEY_CONFIG_PROMOTION = "promotion";
    public static final String KEY_PROMOTION_FLAG = "apk_promotion";
    public static final String KEY_REFERRER_VALUE = "referrer";
    public static final String KEY_REFERRER_AD_VALUE = "referrer_ad";

    // ---- Device: packages and the advertising-id service ----
    public static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";
    public static final String INSTALL_CHECK_PACKAGE = "com.android.vending";
    public static final String INSTALL_CHECK_PACKAGE_ALT = "com.amazon.venezia";
    /**
     * Action, package and interface descriptor for binding straight to the Google Play services
     * advertising-id service. The descriptor is written into each Binder transaction and must
     * match the service's interface exactly, or the call is refused.
     */
    public static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    public static final String SERVICE_PACKAGE = "com.google.android.gms";
    public static final String INTERFACE_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    public static final String BINDING_FAILED_MESSAGE = "Google Play services connection failed";

    // ---- Reflection ----
    public static final String STORAGE_VOLUME_CLASS = "android.os.storage.StorageVolume";
    public static final String GET_VOLUME_LIST_METHOD = "getVolumeList";
    public static final String GET_PATH_METHOD = "getPath";
    public static final String IS_PRIMARY_METHOD = "isPrimary";
    /**
     * WebSettingsClassic and WebViewClassic are not part of the public SDK and exist only on some
     * releases, which is why they are named as strings.
     */
    public static final String USER_AGENT_CLASS = "android.webkit.WebSettingsClassic";
    public static final String USER_AGENT_CONSTRUCTOR_ARG_CLASS = "android.webkit.WebViewClassic";
    public static final String USER_AGENT_METHOD = "getUserAgentString";

    /**
     * True when every String constant above has a non-empty value.
     */
    public static boolean isValid() {
        // Any reflection failure, such as an access check on a field, yields false instead of an
        // exception reaching the caller.
        try {
            for (Field field : ApiNames.class.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // field.get(null) reads a value only for static fields, hence the static check;
                // fields of other types are ignored.
                if (Modifier.isStatic(modifiers) && field.getType() == String.class) {
                    String value = (String) field.get(null);
                    // Example: one String constant declared as an empty string makes isValid
                    // false, whatever the other constants hold.
                    if (value == null || value.length() == 0) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
