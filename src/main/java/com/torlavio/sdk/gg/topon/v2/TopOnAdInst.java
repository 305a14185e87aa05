/*
 * Base for TopOn ad types: the public init, load, show and hide calls run overridable do* hooks,
 * and doLoad keeps the placement id that logging and events use. Subclasses report progress
 * through the on* methods, which only write debug logs under the MARSDK-AD tag. They build event
 * properties with genTopOnEvent, and onTopOnAdCallBack then sends those properties as a
 * TkDaConversionSDK custom event.
 */
package com.torlavio.sdk.gg.topon.v2;

import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.torlavio.sdk.TkDaConversionSDK;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the TopOn ads: the public calls run the subclass's do* steps, and each ad event is
 * tracked through TkDaConversionSDK.
 */
public abstract class TopOnAdInst {

    protected String adId;
    protected boolean isBidding;
    protected long loadStartTime;
    private double revenue;

    public void init() {
        doInit();
    }

    public void load(String adId) {
        doLoad(adId);
    }

    public void show() {
        doShow();
    }

    public void hide() {
        doHide();
    }

    protected void doInit() {
    }

    /**
     * A subclass that overrides doLoad must call this, or adId keeps the previous placement id in
     * logs and events.
     */
    protected void doLoad(String adId) {
        this.adId = adId;
    }

    protected void doShow() {
    }

    protected void doHide() {
    }

    public abstract void setShowPos(int pos);

    public void setBidding(boolean bidding) {
        isBidding = bidding;
    }

    protected void setRevenue(double revenue) {
        this.revenue = revenue;
    }

    protected void onLoad(boolean success, String msg) {
        Log.d("MARSDK-AD", "onLoad " + adId + ": " + success + " " + msg);
    }

    protected void onShow(boolean success, String msg) {
        Log.d("MARSDK-AD", "onShow " + adId + ": " + success + " " + msg);
    }

    protected void onHide() {
        Log.d("MARSDK-AD", "onHide " + adId);
    }

    protected Map<String, String> genTopOnEvent(String adType) {
        Map<String, String> properties = new HashMap<>();
        properties.put("ad_type", adType);
        properties.put("placement_id", adId);
        // This is the value from setRevenue; it stays 0.0 until set, which String.valueOf writes
        // as "0.0".
        properties.put("revenue", String.valueOf(revenue));
        // Milliseconds since loadStartTime, which only a subclass sets; a load started at 1000 and
        // reported at 1250 gives "250".
        properties.put("load_time", String.valueOf(System.currentTimeMillis() - loadStartTime));
        return properties;
    }

    protected Map<String, String> genTopOnEvent(ATAdInfo adInfo, String adType) {
        Map<String, String> properties = genTopOnEvent(adType);
        // Replaces the stored revenue with the ad's publisher revenue, after the shared fields are
        // filled.
        properties.put("revenue", String.valueOf(adInfo.getPublisherRevenue()));
        return properties;
    }

    protected void onTopOnAdCallBack(Map<String, String> properties, String eventName) {
        TkDaConversionSDK.getInstance().customEvent(eventName, properties);
    }
}
