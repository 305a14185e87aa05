/*
 * Reads ThinkingData analytics settings from SDK params and, once the host application is
 * available, starts a ThinkingData client with them. parseSDKParams has to run before initSDK or
 * initThinkingDataSdk, because the client is created only when the app id and server URL are
 * non-empty. Until then thinkingAnalyticsSDK stays null and customEvent drops events. Starting the
 * client sets super and user properties, enables auto-tracked event types, schedules a delayed
 * identify step, and installs a MARSDK listener that reports a login-success event. Custom events
 * come in as string maps, which are converted to JSON, or as ready JSON objects, and both go
 * through the single track call.
 */
package com.torlavio.sdk;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.torlavio.sdk.base.IMARSDKListener;
import com.torlavio.sdk.log.Log;
import com.torlavio.sdk.verify.UToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TkDaConversionSDK {

    private final String TAG = "MARSDK-ThinkingData";

    // Singleton
    private static TkDaConversionSDK instance = null;

    /**
     * Creates the instance on the first call and hands back the same object on every later call.
     */
    public static TkDaConversionSDK getInstance() {
        if (instance == null) {
            instance = new TkDaConversionSDK();
        }
        return instance;
    }

    private String tkda_app_id;
    private String tkda_server_url;
    /**
     * Used as the Channel property; it keeps this default when parseSDKParams never runs or the
     * TKDA_CHANNEL key is absent.
     */
    private String tkda_channel = "_default";
    /**
     * When true, the delayed step scheduled by initThinkingDataSdk reads and applies the distinct
     * id and forwards it through MARSDK.onResult.
     */
    private boolean tkda_tracking_data;

    private TkDaConversionSDK() {}

    public void initSDKInApplication(SDKParams params) {
        parseSDKParams(params);
    }

    public void parseSDKParams(SDKParams params) {
        if (params == null) {
            return;
        }

        // Each missing key resets its field to the default, so a later call with fewer keys clears
        // earlier values. An empty app id or URL makes initThinkingDataSdk return without creating
        // the client.
        tkda_app_id = params.contains("TKDA_APPID") ? params.getString("TKDA_APPID") : "";
        tkda_server_url = params.contains("TKDA_SERVEL_URL") ? params.getString("TKDA_SERVEL_URL") : "";
        tkda_channel = params.contains("TKDA_CHANNEL") ? params.getString("TKDA_CHANNEL") : "_default";
        tkda_tracking_data = params.contains("TKDA_TRACKING_DATA") ? params.getBoolean("TKDA_TRACKING_DATA") : false;
    }

    public void initSDK() {
        // Does nothing while MARSDK has no application yet, so it can be called again after the
        // application is set.
        if (MARSDK.getInstance().getApplication() != null) {
            initThinkingDataSdk(MARSDK.getInstance().getApplication().getBaseContext());
        }
    }

    //用户付款购买道具 pay
    public void pay(double amount, int playerNum) {//amount 已付款金额
    }

    //赠送游戏币 buy
    public void buy(String itemName, int number, double price) {//itemName 道具名称、number购买数量、price购买单价
    }

    //开始游戏关卡 startLevel
    public void startLevel(String levelName) {//levelName 关卡名称
    }

    //失败游戏关卡 failedLevel
    public void failLevel(String levelName) {//levelName 关卡名称
    }

    //通关游戏关卡 finishLevel
    public void finishLevel(String levelName) {//levelName 关卡名称
    }

    //级别达标，玩法进阶 levelup
    public void levelup(int level) {//level 当前级别
    }

    /**
     * Stays null until initThinkingDataSdk passes its parameter check; setProperties and
     * setTaDistinctId are reached only after it is assigned there.
     */
    private ThinkingAnalyticsSDK thinkingAnalyticsSDK = null;

    /**
     * 自定义事件，通用不适合用此接口的可以自己处理
     */
    public void customEvent(String eventName, Map<String, String> values) {
        // An empty map is still sent, as an event with an empty property object, which is how the
        // login-success report is built.
        if (TextUtils.isEmpty(eventName) || (values == null)) {
            return;
        }
        customEvent(eventName, getThinkingDatEventParam(values));
    }

    public void customEvent(String eventName, JSONObject jsonObject) {
        // Events sent before the client exists are discarded, not queued.
        if (thinkingAnalyticsSDK != null) {
            Log.d(TAG, "track:" + eventName + ":" + jsonObject.toString());
            thinkingAnalyticsSDK.track(eventName, jsonObject);
        }
    }

    public void initThinkingDataSdk(Context context) {
        Log.d(TAG, "TkDaConversionSDK initThinkingDataSdk");
        if (TextUtils.isEmpty(tkda_app_id) || TextUtils.isEmpty(tkda_server_url)) {
            Log.e(TAG, " ThinkingData param is empty");
            return;
        }

        // The first call creates the instance bound to the server URL, and the second fetches that
        // instance by app id to keep a reference.
        ThinkingAnalyticsSDK.sharedInstance(context, tkda_app_id, tkda_server_url);
        thinkingAnalyticsSDK = ThinkingAnalyticsSDK.sharedInstance(context, tkda_app_id);

        // 延迟 5 秒获取 distinctId
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // new Handler() binds to the calling thread's Looper, so this method must run on a
                // thread that has one, normally the main thread; the task runs 5000 ms (1000 * 5)
                // later.
                setTaDistinctId();
            }
        },1000 * 5);

        //设置公共属性和用户属性
        setProperties();

        //自动采集事件
        List<ThinkingAnalyticsSDK.AutoTrackEventType> eventTypeList = new ArrayList<>();
        eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);
        eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_START);
        eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
        eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_VIEW_SCREEN);
        eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CLICK);
        eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CRASH);
        // Six event types are collected automatically from this point on, with no further calls
        // from this class.
        thinkingAnalyticsSDK.enableAutoTrack(eventTypeList);

        // 注册登录成功回调
        MARSDK.getInstance().setSDKListener(new IMARSDKListener() {
            @Override
            public void onLoginResult(String result) {

            }

            @Override
            public void onSwitchAccount(String result) {

            }

            @Override
            public void onRedeemResult(String result) {

            }

            @Override
            public void onLogout() {

            }

            @Override
            public void onAuthResult(UToken result) {

            }

            @Override
            public void onPayResult(int ret, String msg) {

            }

            @Override
            public void onResult(int ret, String msg) {
                // 4: 登录成功
                if (ret == 4) {
                    Log.d(TAG, "TkDaConversionSDK login success report thinkingData");
                    TkDaConversionSDK.this.customEvent("sdk_report_login_success", new HashMap<String, String>());
                }
            }
        });

    }

    /**
     * 设置通用属性
     */
    public void setProperties() {
        // Channel is set both as a super property, attached to every later event, and as a user
        // property. Each step has its own try, so a JSON failure in one still lets the others run.
        Log.d(TAG, "TkDaConversionSDK setProperties");
        // 设置渠道名称
        try {
            JSONObject superProperties = new JSONObject();
            superProperties.put("Channel", tkda_channel);
            thinkingAnalyticsSDK.setSuperProperties(superProperties);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 设置玩家属性
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Channel", tkda_channel);
            thinkingAnalyticsSDK.user_set(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 设置注册时间，仅首次生效
        try {
            JSONObject jsonObjectOnce = new JSONObject();
            jsonObjectOnce.put("RegisterTime", getTodayData("yyyy-MM-dd HH:mm:ss.SSS"));
            // user_setOnce keeps the first value, so repeated initialization does not move the
            // registration time, which is local time to the millisecond.
            thinkingAnalyticsSDK.user_setOnce(jsonObjectOnce);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 按给定格式获取当前时间
     */
    public String getTodayData(String format) {
        // Locale.CHINA fixes the symbols and digits the pattern produces; the time zone is still
        // the device default.
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.CHINA);
        return formatter.format(new Date(System.currentTimeMillis()));
    }

    private JSONObject thinkingDataJsonObject;

    /**
     * Builds a new object on each call and also keeps it in the field. Every value is stored as a
     * string, so {"level" -> "3"} becomes {"level":"3"}. Under Android's JSONObject, a key whose
     * value is null is left out.
     */
    public JSONObject getThinkingDatEventParam(Map<String, String> values) {
        if (thinkingDataJsonObject != null) {
            thinkingDataJsonObject = null;
        }
        thinkingDataJsonObject = new JSONObject();
        try {
            for (String key : values.keySet()) {
                thinkingDataJsonObject.put(key, values.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return thinkingDataJsonObject;
    }

    /**
     * 玩家设置属性接口，该接口修改的属性值会覆盖之前的值
     *
     * @param jsonObject 属性集合
     */
    public void setUserProperty(final JSONObject jsonObject) {
        if (jsonObject == null) {
            Log.e(TAG, "setUserProperty jsonObject is null.");
            return;
        }
        // The user_set call is posted through MARSDK to the main thread; jsonObject is captured as
        // final for the Runnable.
        MARSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                thinkingAnalyticsSDK.user_set(jsonObject);
            }
        });
    }

    private void setTaDistinctId() {
        // When the flag is false, the distinct id is neither applied nor reported.
        if (tkda_tracking_data) {
            String ta_distinct_id = thinkingAnalyticsSDK.getDistinctId();//获取当前用户的 distinctId
            thinkingAnalyticsSDK.identify(ta_distinct_id);//设置生效
            // 114: distinctId 回调
            MARSDK.getInstance().onResult(114, ta_distinct_id);
        }
    }

}
