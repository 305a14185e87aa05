/*
 * Stand-in for ThinkingData's Android client, which no package registry serves here. Each track,
 * user_set and user_setOnce is POSTed as one JSON record (type, event_name, distinct_id,
 * properties) to the server URL on a background thread; auto-track types are only kept.
 */
package cn.thinkingdata.android;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ThinkingAnalyticsSDK {

    public enum AutoTrackEventType {
        APP_INSTALL, APP_START, APP_END, APP_VIEW_SCREEN, APP_CLICK, APP_CRASH
    }

    private static final Map<String, ThinkingAnalyticsSDK> instances = new HashMap<>();
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    private final String serverUrl;
    private String distinctId = UUID.randomUUID().toString();
    private JSONObject superProperties = new JSONObject();
    private List<AutoTrackEventType> autoTrackTypes = new ArrayList<>();

    private ThinkingAnalyticsSDK(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public static synchronized ThinkingAnalyticsSDK sharedInstance(Context context, String appId, String serverUrl) {
        if (!instances.containsKey(appId)) {
            instances.put(appId, new ThinkingAnalyticsSDK(serverUrl));
        }
        return instances.get(appId);
    }

    public static synchronized ThinkingAnalyticsSDK sharedInstance(Context context, String appId) {
        return instances.get(appId);
    }

    /**
     * This stub replaces the whole set, unlike ThinkingData's client, which adds these keys to the
     * super properties already set.
     */
    public void setSuperProperties(JSONObject properties) {
        superProperties = properties;
    }

    public void enableAutoTrack(List<AutoTrackEventType> types) {
        autoTrackTypes = new ArrayList<>(types);
    }

    public String getDistinctId() {
        return distinctId;
    }

    public void identify(String id) {
        distinctId = id;
    }

    /**
     * ThinkingData's client also adds its own preset properties to these merged keys, which this
     * stub never does. That client tracks a null properties object as an event with no extra keys;
     * here source.keys() throws on null, so the event is logged and dropped.
     */
    public void track(String eventName, JSONObject properties) {
        JSONObject merged = new JSONObject();
        try {
            for (JSONObject source : new JSONObject[] {superProperties, properties}) {
                for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    merged.put(key, source.get(key));
                }
            }
        } catch (Exception e) {
            Log.e("ThinkingAnalyticsSDK", "track " + eventName + ": " + e);
            return;
        }
        send("track", eventName, merged);
    }

    public void user_set(JSONObject properties) {
        send("user_set", null, properties);
    }

    public void user_setOnce(JSONObject properties) {
        send("user_setOnce", null, properties);
    }

    private void send(String type, String eventName, JSONObject properties) {
        final String record;
        try {
            record = new JSONObject().put("type", type).put("event_name", eventName)
                    .put("distinct_id", distinctId).put("properties", properties).toString();
        } catch (Exception e) {
            Log.e("ThinkingAnalyticsSDK", type + ": " + e);
            return;
        }
        sender.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(record.getBytes(StandardCharsets.UTF_8));
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e("ThinkingAnalyticsSDK", "send failed: HTTP " + connection.getResponseCode());
                }
                connection.disconnect();
            } catch (Exception e) {
                Log.e("ThinkingAnalyticsSDK", "send failed: " + e);
            }
        });
    }
}
