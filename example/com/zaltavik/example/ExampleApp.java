// The example app: plays an app that uses the SDK, with Robolectric as its host device, against the
// stand-in servers of stubs/. Not a test: it asserts nothing; it prints what the SDK got back.
// Run: mvn -q -B test-compile exec:exec -Pexample
package com.zaltavik.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;

import com.zaltavik.account.ALYLogin;
import com.zaltavik.account.ALYLoginListener;
import com.zaltavik.analysis.basicdata.abtest.UserAbTestDataListener;
import com.zaltavik.analysis.basicdata.conversion.AFConversionDataResultListener;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerDataListener;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerDataListener;
import com.zaltavik.analysis.basicdata.userdllayer.UserDlLayerDataListener;
import com.zaltavik.analysis.controller.AnalyticsConfig;
import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.sdk.api.SdkCallback;
import com.zaltavik.analysis.sdk.api.SdkRegistry;
import com.zaltavik.ext.ZFReporterOuterListener;
import com.zaltavik.login.LoginManager;
import com.zaltavik.sdk.ALYAnalysis;
import com.zaltavik.stubs.AdIdService;
import com.zaltavik.stubs.StubServer;
import com.zaltavik.zflog.ZFLogReport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Runs under Robolectric, so the SDK gets an Android application, a main looper and system
 * services; main starts it as a single JUnit test rather than from a test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Any exception thrown by run is reported as a failure; its stack trace is printed, and the
     * exit status is 0 only when the run succeeded.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("example stopped: " + failure.getTrace());
        }
        // Exits explicitly so that threads the SDK's cached pools keep alive after their last task
        // do not hold the JVM open for another minute.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    // What the listeners heard, one line each.
    private final BlockingQueue<String> heard = new ArrayBlockingQueue<>(100);

    /**
     * Order matters: the stub server is started and the ad id service registered before init, and
     * the config fields are set before init reads them.
     */
    @Test
    public void run() throws Exception {
        StubServer.start();
        AdIdService.register();
        Context context = RuntimeEnvironment.getApplication();
        // Every device has a primary storage volume; Robolectric's gets one here.
        File volume = new File(context.getCacheDir(), "volume");
        // The result of mkdirs is ignored; it is false when the directory is already there, which
        // is fine.
        volume.mkdirs();
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary",
                volume, "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        AnalyticsController sdk = AnalyticsController.getInstance();

        // What the app sets itself, before init.
        AnalyticsConfig config = sdk.getConfig();
        config.productId = "1001";
        config.channel = "google_play";
        config.gameCode = "demo_game";
        config.platformId = 2;
        config.appIdNumber = 10001;
        config.versionCode = 1;
        sdk.init(context, "demo-app", "demo-key", false, new SdkCallback() {
            public void doBackgroundOnInting(String promotionData, String userId) {
                System.out.println("SdkCallback.doBackgroundOnInting(promotionData=" + promotionData + ", userId=" + userId + ")");
            }

            public boolean isApkPromotion() {
                return false;
            }

            public void doSomethingAfterInit() {
                System.out.println("SdkCallback.doSomethingAfterInit()");
            }
        });

        // Each user id outcome adds one line to heard, which next at the following line takes.
        SdkRegistry.registGetUserIdListener(new GetUerIdListener() {
            public void onSuccess(String userId) {
                heard.add("user id " + userId);
            }

            public void onFail(String message) {
                heard.add("user id failed: " + message);
            }
        });
        // From here on, each call is paired with what it produced: next waits for a listener's
        // line, and answer waits for the server's last reply on a path. Each waits on its own, so
        // the order of these prints says nothing about the order of the requests.
        print("init -> user id", next());
        print("init -> user id request", answer("/v1/user/id"));
        print("init -> device info", answer("/v1/user/device"));
        print("init -> extra info (event config)", answer("/v1/user/extra"));
        print("init -> A/B parameters", answer("/v1/user/ab"));
        // The reply is dropped; this only waits until at least one install request has arrived,
        // and the loop then prints every one received.
        answer("/install");
        for (StubServer.Request install : StubServer.received("/install")) {
            print("notifyInited -> install stats received, answered", install);
        }

        // Each setter is followed by one next. Because heard is first in, first out, the pairing
        // holds only if every earlier line was taken; a leftover line, such as a second user id
        // outcome, would shift every later pair by one.
        sdk.setUserAbTestDataListener(new Heard());
        print("setUserAbTestDataListener", next());
        Map<String, Object> conversion = new HashMap<>();
        conversion.put("media_source", "example_network");
        conversion.put("campaign", "launch");
        sdk.setConversionData(conversion, new Heard());
        print("setConversionData", next());
        sdk.setPayUserLayerDataListener(new Heard());
        print("setPayUserLayerDataListener", next());
        sdk.setUserAdLayerDataListener(new Heard());
        print("setUserAdLayerDataListener", next());
        Map<String, Object> dl = new HashMap<>();
        dl.put("level", 12);
        sdk.setUserDlLayerData(dl, new Heard());
        print("setUserDlLayerData", next());
        // No listener hears the firebase id or the afid, so what the server replied on their paths
        // is printed instead.
        sdk.setFirebaseId("example-firebase-id");
        print("setFirebaseId", answer("/v1/user/firebase"));
        sdk.setAFid("example-afid");
        print("setAFid", answer("/v1/user/afid"));

        ALYLogin.setLoginListener(new ALYLoginListener() {
            public void onSuccess(String type) {
                heard.add("onSuccess(" + type + ")");
            }

            public void onFail(String type, String message) {
                heard.add("onFail(" + type + ", " + message + ")");
            }
        });
        // The outcome reaches the listener set just above through ALYLogin.
        LoginManager.getInstance().guestLogin("guest-42");
        print("LoginManager.guestLogin", next());
        print("LoginManager.guestLogin answer", answer("/v1.0/account/trace"));

        ZFLogReport.setOuterListener(new ZFReporterOuterListener() {
            public void onSuccess() {
                heard.add("onSuccess()");
            }

            public void onFail(String message) {
                heard.add("onFail(" + message + ")");
            }
        });
        ZFLogReport.logReport("level_complete", "demo-app", "demo-key");
        print("ZFLogReport.logReport", next());
        print("ZFLogReport.logReport answer", answer("/p/ggdirect"));

        Map<String, String> params = new HashMap<>();
        params.put("level", "3");
        // Neither call answers a listener; the events show up only in what the server received.
        SdkRegistry.trackEvent("level_up", params);
        ALYAnalysis.log("purchase", "9.99");
        // Stored, then uploaded in batches on the SDK's own schedule: wait until the last one is in.
        long end = System.currentTimeMillis() + 60000;
        // The string form of all events is searched for a quoted "purchase", the last event
        // logged. The loop ends on that or after 60 s of real time, and whatever arrived is
        // printed either way.
        while (!StubServer.events().toString().contains("\"purchase\"") && System.currentTimeMillis() < end) {
            pump();
        }
        for (JSONObject event : StubServer.events()) {
            print("trackEvent / ALYAnalysis.log / login -> event received", event);
        }
        // Counts the requests on every path, including those on paths not printed above.
        System.out.println("requests the stand-in server received: " + StubServer.received().size());
    }

    private static void print(String call, Object answer) {
        System.out.println(call + " -> " + answer);
    }

    // Lets the SDK's handlers run: the main looper, and the clock their delayed posts wait for.
    private static void pump() throws InterruptedException {
        // idleFor moves Robolectric's clock on by 100 ms and runs the main-looper tasks due by
        // then, so delayed posts fire without waiting for them. The real sleep gives the pool
        // threads time to move on between steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(20);
    }

    // The next thing a listener heard.
    private String next() throws InterruptedException {
        // Real time bounds the wait, not Robolectric's clock, which each pump advances by 100 ms.
        // Returns a message instead of throwing, so the run goes on past a silent listener.
        long end = System.currentTimeMillis() + 30000;
        while (heard.isEmpty() && System.currentTimeMillis() < end) {
            pump();
        }
        // take does not block here: only this thread takes from heard, and heard was checked to be
        // non-empty.
        return heard.isEmpty() ? "(nothing heard in 30 s)" : heard.take();
    }

    // The stand-in server's last answer on a path.
    private static String answer(String path) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        List<StubServer.Request> list = StubServer.await(path, 1, 0);
        // The server is asked again after each pump until the path has a request or 30 s pass.
        while (list.isEmpty() && System.currentTimeMillis() < end) {
            pump();
            list = StubServer.await(path, 1, 0);
        }
        // The last request in the list wins: with two requests on the path, size is 2, so index 1,
        // the later one, is shown.
        return list.isEmpty() ? "(no request arrived in 30 s)" : list.get(list.size() - 1).status + " " + list.get(list.size() - 1).answer;
    }

    /**
     * The five listener interfaces share the methods onSuccess(String) and onFail(String), so one
     * pair of methods serves each of them. Each call gets a new instance, but every instance adds
     * to the same heard queue.
     */
    private class Heard implements UserAbTestDataListener, AFConversionDataResultListener, PayUserLayerDataListener,
            UserAdLayerDataListener, UserDlLayerDataListener {
        public void onSuccess(String json) {
            heard.add("onSuccess(" + json + ")");
        }

        public void onFail(String error) {
            heard.add("onFail(" + error + ")");
        }
    }
}
