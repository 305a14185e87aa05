/*
 * Keeps one shared SDK object that a game starts with init, which stores the Activity and its
 * Application and then passes the settings to TkDaConversionSDK, first through
 * initSDKInApplication and then through initSDK. Results given to onResult go to every registered
 * IMARSDKListener, in the order the listeners were added.
 */
package com.torlavio.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.torlavio.sdk.base.IMARSDKListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's entry point: the game calls init from its Activity, and results are handed on to
 * every listener set with setSDKListener.
 */
public class MARSDK {

    private static MARSDK instance = null;

    public static MARSDK getInstance() {
        if (instance == null) {
            instance = new MARSDK();
        }
        return instance;
    }

    private Activity context;
    private Application application;
    private final List<IMARSDKListener> listeners = new ArrayList<>();

    private MARSDK() {}

    public void init(Activity activity, SDKParams params) {
        context = activity;
        application = activity.getApplication();
        TkDaConversionSDK.getInstance().initSDKInApplication(params);
        TkDaConversionSDK.getInstance().initSDK();
    }

    public Application getApplication() {
        return application;
    }

    public Activity getContext() {
        return context;
    }

    /**
     * Listeners are only added, never removed, so a listener added twice hears each result twice.
     */
    public void setSDKListener(IMARSDKListener listener) {
        listeners.add(listener);
    }

    public void onResult(int code, String msg) {
        for (IMARSDKListener listener : listeners) {
            listener.onResult(code, msg);
        }
    }

    public void runOnMainThread(Runnable runnable) {
        // The runnable is posted, not run inline, so it runs later even when this is called from
        // the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
