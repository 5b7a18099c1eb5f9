// Stand-in for the servers the SDK talks to: the install statistics server (stat.vendor.example),
// the log report server (ssl08.reports.example), the account service (account.example) and the
// SDK's user data and event log services (api.analysis.example, log.analysis.example; UrlConfig).
// One HTTPS server on 127.0.0.1:443; the JVM reaches it through -Djdk.net.hosts.file=stubs/hosts and
// trusts its certificate (made by the build with keytool) through -Djavax.net.ssl.trustStore.
package com.zaltavik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Routes by Host header and path, keeps every request it gets (and the events uploaded) for the
 * caller to read back, and can be told to fail. Static, one per JVM: start() in a class loader
 * other than the running one's (a new Robolectric sandbox) takes the port over.
 */
public final class StubServer {

    /** One request as it arrived, and what the stand-in answered (kept once answered). */
    public static final class Request {
        public final String method, host, path, query, body;
        /** Header names in lower case. */
        public final Map<String, List<String>> headers;
        /** The query and the body's fields (form, JSON object, or decrypted form) in one map. */
        public final Map<String, String> params = new LinkedHashMap<>();
        public final long time = System.currentTimeMillis();
        /** The plain text of an encrypted part (the login body, DeviceInfoTask's device block). */
        public volatile String decrypted;
        public volatile int status;
        public volatile String answer;

        Request(String method, String host, String path, String query, String body, Map<String, List<String>> headers) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
            this.headers = headers;
        }

        public String param(String name) {
            return params.get(name);
        }

        public String header(String name) {
            List<String> values = headers.get(name.toLowerCase());
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        @Override
        public String toString() {
            return method + " https://" + host + path + " " + params + " -> " + status + " " + answer;
        }
    }

    /** Thrown by an endpoint for a request that lacks what it must have: answered 400. */
    static final class BadRequest extends RuntimeException {
        BadRequest(String message) {
            super(message);
        }
    }

    interface Endpoint {
        String answer(Request request) throws Exception;
    }

    static final String OWNER_THREAD = "stub-server-owner";
    private static final Map<String, Endpoint> routes = Endpoints.routes();
    private static final List<Request> received = new ArrayList<>();
    private static final List<JSONObject> events = new ArrayList<>();
    private static final Map<String, int[]> failures = new ConcurrentHashMap<>();
    private static final Set<String> disabledEvents = ConcurrentHashMap.newKeySet();
    private static Thread owner;

    private StubServer() {
    }

    /** Starts the server unless this class loader's one is running. */
    public static synchronized void start() {
        if (owner != null && owner.isAlive()) {
            return;
        }
        try {
            // Another class loader's server holds the port: its owner thread stops it when
            // interrupted.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (OWNER_THREAD.equals(thread.getName())) {
                    thread.interrupt();
                    thread.join(5000);
                }
            }
            final HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("stub.address", "127.0.0.1")), 443), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            s.createContext("/", StubServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            // Started from a daemon thread, so that its dispatcher thread is a daemon too and does
            // not keep the JVM alive.
            CountDownLatch started = new CountDownLatch(1);
            owner = new Thread(() -> {
                s.start();
                started.countDown();
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException stop) {
                    s.stop(0);
                }
            }, OWNER_THREAD);
            owner.setDaemon(true);
            owner.start();
            started.await();
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start on 127.0.0.1:443: " + e, e);
        }
    }

    /** Stops the server (a later start() starts it again). */
    public static synchronized void stop() {
        if (owner != null && owner.isAlive()) {
            owner.interrupt();
            try {
                owner.join(5000);
            } catch (InterruptedException ignored) {
            }
        }
        owner = null;
    }

    /** Forgets what arrived, the failures asked for, the disabled events and the afids kept. */
    public static void reset() {
        synchronized (received) {
            received.clear();
            events.clear();
        }
        failures.clear();
        disabledEvents.clear();
        Endpoints.afids.clear();
    }

    /** Every request received so far, oldest first. */
    public static List<Request> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The requests to a path ("/v1/user/id") or a whole URL ("https://api.analysis.example/v1/user/id"). */
    public static List<Request> received(String pathOrUrl) {
        List<Request> list = new ArrayList<>();
        for (Request r : received()) {
            if (matches(r, pathOrUrl)) {
                list.add(r);
            }
        }
        return list;
    }

    /** Waits until at least count requests to pathOrUrl have been answered, or the time is up; returns them. */
    public static List<Request> await(String pathOrUrl, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            while (true) {
                List<Request> list = new ArrayList<>();
                for (Request r : received) {
                    if (matches(r, pathOrUrl)) {
                        list.add(r);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (list.size() >= count || left <= 0) {
                    return list;
                }
                received.wait(left);
            }
        }
    }

    /** The events uploaded to the event URL so far, each as the SDK sent it (event, params, time, userId, appId, appKey). */
    public static List<JSONObject> events() {
        synchronized (received) {
            return new ArrayList<>(events);
        }
    }

    /**
     * The next n requests to pathOrUrl are answered with this HTTP status and a failure body. A
     * status of 200 answers 200 with a body whose code and message say it failed.
     */
    public static void failNext(String pathOrUrl, int n, int status) {
        failures.put(pathOrUrl, new int[]{n, status});
    }

    /** Every request to pathOrUrl is answered with this status until setFailing(pathOrUrl, 0). */
    public static void setFailing(String pathOrUrl, int status) {
        if (status <= 0) {
            failures.remove(pathOrUrl);
        } else {
            failures.put(pathOrUrl, new int[]{Integer.MAX_VALUE, status});
        }
    }

    /** The event config the extra-info endpoint answers marks these events disabled ("0"). */
    public static void disableEvents(String... names) {
        Collections.addAll(disabledEvents, names);
    }

    /** The user id the user-id endpoint gives the device uid it receives (DeviceExtras.getDeviceUid). */
    public static String userIdFor(String deviceUid) {
        return "u" + Endpoints.hash(deviceUid).substring(0, 15);
    }

    static Set<String> disabledEvents() {
        return disabledEvents;
    }

    static void addEvents(JSONArray array) throws Exception {
        synchronized (received) {
            for (int i = 0; i < array.length(); i++) {
                events.add(array.getJSONObject(i));
            }
        }
    }

    private static boolean matches(Request r, String pathOrUrl) {
        return pathOrUrl.startsWith("https://") ? pathOrUrl.equals("https://" + r.host + r.path) : pathOrUrl.equals(r.path);
    }

    private static int[] takeFailure(Request r) {
        for (Map.Entry<String, int[]> entry : failures.entrySet()) {
            if (matches(r, entry.getKey())) {
                int[] failure = entry.getValue();
                synchronized (failure) {
                    if (failure[0] <= 0) {
                        continue;
                    }
                    failure[0]--;
                    return failure;
                }
            }
        }
        return null;
    }

    private static void handle(HttpExchange exchange) {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            URI uri = exchange.getRequestURI();
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Map<String, List<String>> headers = new TreeMap<>();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v));
            Request r = new Request(exchange.getRequestMethod(), host, uri.getPath(), uri.getRawQuery(), body, headers);
            r.params.putAll(parseForm(r.query));
            try {
                if (body.startsWith("{")) {
                    JSONObject json = new JSONObject(body);
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        r.params.put(key, String.valueOf(json.get(key)));
                    }
                } else if (String.valueOf(r.header("Content-Type")).contains("x-www-form-urlencoded")) {
                    r.params.putAll(parseForm(body));
                }
            } catch (Exception malformed) {
                // the endpoint finds its fields missing
            }
            int[] failure = takeFailure(r);
            Endpoint endpoint = routes.get(host + r.path);
            r.status = 200;
            if (failure != null) {
                r.status = failure[1];
                r.answer = failure(r.status == 200 ? 500 : r.status, "stub told to fail");
            } else if (endpoint == null) {
                r.status = 404;
                r.answer = failure(404, "no endpoint " + host + r.path);
            } else {
                try {
                    r.answer = endpoint.answer(r);
                } catch (Exception e) {
                    r.status = 400;
                    r.answer = failure(400, e instanceof BadRequest ? e.getMessage() : "malformed request: " + e);
                }
            }
            // Kept before it is answered, so that a caller that has its answer finds its request,
            // and complete, with the status and answer it gets.
            synchronized (received) {
                received.add(r);
                received.notifyAll();
            }
            byte[] bytes = r.answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(r.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    private static String failure(int code, String message) throws Exception {
        return new JSONObject().put("code", code).put("message", message).toString();
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    // The server's key is the one the build made. TLS comes from the first provider that has it:
    // under Robolectric that is Conscrypt, as for the SDK's side.
    private static SSLContext sslContext() throws Exception {
        File file = new File(System.getProperty("stub.keystore", "target/stub/stub.jks"));
        char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        if (!file.isFile()) {
            throw new IllegalStateException(file + " is missing: the build makes it (mvn initialize)");
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(file, password), password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
