/*
 * Robolectric tests that start the SDK through MARSDK.init and read each JSON record that
 * ThinkingAnalyticsSDK posts to a loopback HTTP server. setUp starts the server once and clears
 * the MARSDK and TkDaConversionSDK singletons, start passes the settings, and take and takeEvent
 * wait on the queue of received records. Work posted to the main looper runs only when a test
 * idles that looper, so tests idle it before reading results it produces.
 */
package com.torlavio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;
import com.torlavio.sdk.base.IMARSDKListener;
import com.torlavio.sdk.gg.topon.v2.BannerAd;
import com.torlavio.sdk.verify.UToken;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Runs each job as a game does, from MARSDK.init, and reads what reaches a local receiver. */
@RunWith(RobolectricTestRunner.class)
public class MARSDKTest {

    /**
     * The field is static, so one server serves every test in the class; port 0 lets the system
     * pick a free loopback port.
     */
    private static HttpServer server;
    /**
     * The server's thread fills this queue and take drains it, waiting for records that were sent
     * from a background thread.
     */
    private static final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    private final List<String> results = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                try {
                    // Each request body must be one JSON object. A body that fails to parse throws
                    // before any response is sent, so the record never reaches the queue and take
                    // fails on its timeout.
                    received.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            server.start();
        }
        // Both singletons keep their state in a private static field named instance. Nulling it
        // gives each test a fresh TkDaConversionSDK and a fresh MARSDK, so listeners added by
        // earlier tests are not called.
        for (Class<?> singleton : new Class<?>[] {MARSDK.class, TkDaConversionSDK.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Drops records left from earlier tests, so each take sees only this test's traffic.
        received.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void start(String appId, String trackingData) {
        Map<String, String> params = new HashMap<>();
        params.put("TKDA_APPID", appId);
        // The server's context on / accepts any path, so /sync reaches the same handler.
        params.put("TKDA_SERVEL_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/sync");
        params.put("TKDA_CHANNEL", "google");
        params.put("TKDA_TRACKING_DATA", trackingData);
        MARSDK.getInstance().init(activity, new SDKParams(params));
    }

    private JSONObject take() throws Exception {
        // Sends run on a background thread, so records arrive late; ten seconds bounds the wait.
        JSONObject record = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing reached ThinkingData", record);
        return record;
    }

    /**
     * Every event is expected to carry the TKDA_CHANNEL value from start as its Channel property.
     */
    private JSONObject takeEvent(String eventName) throws Exception {
        JSONObject record = take();
        assertEquals("track", record.getString("type"));
        assertEquals(eventName, record.getString("event_name"));
        assertEquals("google", record.getJSONObject("properties").getString("Channel"));
        return record.getJSONObject("properties");
    }

    /**
     * Init first sends two user-property records, Channel and then RegisterTime, as
     * startSendsChannelAndRegisterTime checks. Taking them leaves the test's own events next in
     * the queue.
     */
    private void startAndSkipUserProperties(String trackingData) throws Exception {
        start("app", trackingData);
        take();
        take();
    }

    @Test
    public void startSendsChannelAndRegisterTime() throws Exception {
        start("app", "false");
        JSONObject channel = take();
        assertEquals("user_set", channel.getString("type"));
        assertEquals("google", channel.getJSONObject("properties").getString("Channel"));
        JSONObject registerTime = take();
        assertEquals("user_setOnce", registerTime.getString("type"));
        assertTrue(registerTime.getJSONObject("properties").getString("RegisterTime")
                .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
    }

    @Test
    public void emptySettingsTrackNothing() throws Exception {
        // An empty app id with tracking on must send nothing, not even user properties, and must
        // log the empty-settings message.
        start("", "true");
        TkDaConversionSDK.getInstance().customEvent("level", new HashMap<String, String>());
        assertNull(received.poll(1, TimeUnit.SECONDS));
        assertTrue(ShadowLog.getLogsForTag("MARSDK-ThinkingData").stream()
                .anyMatch(log -> log.msg.contains("ThinkingData param is empty")));
    }

    @Test
    public void customEventsCarryChannelAndDropEmptyOnes() throws Exception {
        startAndSkipUserProperties("false");
        Map<String, String> values = new HashMap<>();
        values.put("id", "3");
        // An empty event name and a null map must both be dropped. Records leave one sender thread
        // in order, so had either been sent, the next take would return it instead of level.
        TkDaConversionSDK.getInstance().customEvent("", values);
        // The cast picks the Map overload of customEvent rather than the JSONObject one used
        // below.
        TkDaConversionSDK.getInstance().customEvent("level", (Map<String, String>) null);
        TkDaConversionSDK.getInstance().customEvent("level", values);
        assertEquals("3", takeEvent("level").getString("id"));
        TkDaConversionSDK.getInstance().customEvent("score", new JSONObject().put("points", 5));
        assertEquals(5, takeEvent("score").getInt("points"));
    }

    @Test
    public void loginIsReported() throws Exception {
        startAndSkipUserProperties("false");
        // Result code 4 with the message login is expected to be reported as a login-success
        // event.
        MARSDK.getInstance().onResult(4, "login");
        takeEvent("sdk_report_login_success");
    }

    private void listen() {
        MARSDK.getInstance().setSDKListener(new IMARSDKListener() {
            @Override public void onLoginResult(String result) {}
            @Override public void onSwitchAccount(String result) {}
            @Override public void onRedeemResult(String result) {}
            @Override public void onLogout() {}
            @Override public void onAuthResult(UToken result) {}
            @Override public void onPayResult(int ret, String msg) {}
            @Override public void onResult(int ret, String msg) {
                results.add(ret + ":" + msg);
            }
        });
    }

    @Test
    public void distinctIdReachesGameAfterFiveSeconds() throws Exception {
        listen();
        startAndSkipUserProperties("true");
        // The main looper runs posted work only as the test advances its clock: no result by 4.9
        // seconds, and one result once the clock reaches 5 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, results.size());
        // This event is sent only to read the distinct id attached to it; the result message must
        // equal that id.
        TkDaConversionSDK.getInstance().customEvent("level", new HashMap<String, String>());
        assertEquals("114:" + take().getString("distinct_id"), results.get(0));
    }

    @Test
    public void distinctIdNotSentWithoutTracking() throws Exception {
        listen();
        startAndSkipUserProperties("false");
        // With TKDA_TRACKING_DATA false, no result comes even a second past the five-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(results.isEmpty());
    }

    @Test
    public void userPropertyIsSetOnMainThread() throws Exception {
        startAndSkipUserProperties("false");
        TkDaConversionSDK.getInstance().setUserProperty(null);
        TkDaConversionSDK.getInstance().setUserProperty(new JSONObject().put("Level", 7));
        // The property set is posted to the main looper, so no record arrives before the looper is
        // idled.
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject record = take();
        assertEquals("user_set", record.getString("type"));
        assertEquals(7, record.getJSONObject("properties").getInt("Level"));
    }

    @Test
    public void bannerLoadsShowsClicksAndCloses() throws Exception {
        startAndSkipUserProperties("false");
        BannerAd banner = new BannerAd();
        banner.setBidding(true);
        banner.init();
        banner.load("b1");
        // The load result is posted to the main looper, so the test idles it before reading the
        // event.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject loaded = takeEvent("ad_load_success");
        assertEquals("b1", loaded.getString("placement_id"));
        assertEquals("0.001", loaded.getString("revenue"));

        banner.show();
        shadowOf(Looper.getMainLooper()).idle();
        takeEvent("ad_play");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner's root is the last view added to the activity's content.
        ViewGroup root = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        // By default the banner sits at the bottom: its root ends at the content height and starts
        // below the top.
        assertEquals(content.getHeight(), root.getBottom());
        assertTrue(root.getTop() > 0);

        // Position 1 moves the banner to the top, and showing it again reports a second ad_play.
        banner.setShowPos(1);
        banner.show();
        shadowOf(Looper.getMainLooper()).idle();
        takeEvent("ad_play");
        assertEquals(0, root.getTop());

        // The root's first child is the ad view, and a click on it reports ad_click. The ad view's
        // own first child is the Close control, whose click hides the root and reports ad_hide.
        ViewGroup ad = (ViewGroup) root.getChildAt(0);
        ad.performClick();
        takeEvent("ad_click");
        ad.getChildAt(0).performClick();
        assertEquals(View.GONE, root.getVisibility());
        takeEvent("ad_hide");

        // An empty placement id fails on the main looper, and the failure event carries the empty
        // id.
        banner.load("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", takeEvent("ad_load_failed").getString("placement_id"));
    }
}
