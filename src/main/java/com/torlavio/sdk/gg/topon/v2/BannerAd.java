/*
 * Shows a TopOn banner on top of the TopOnAdInst hooks. doInit builds a vertical container, doLoad
 * replaces the ATBannerView and wires its listener, doShow attaches the container to the activity
 * once and puts the banner at the top or bottom, and doHide hides it. Listener callbacks report
 * load and show outcomes to the base class through onLoad and onShow. Load, show, click and hide
 * are also reported as "mar_banner_ad" events through onTopOnAdCallBack. For bidding placements, a
 * successful load records the top ad's publisher revenue. doInit must run first, since doLoad and
 * doShow both use root.
 */
package com.torlavio.sdk.gg.topon.v2;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.anythink.banner.api.ATBannerListener;
import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;
import com.torlavio.sdk.MARSDK;

public class BannerAd extends TopOnAdInst {

    /**
     * Holds the banner from the latest doLoad only; it stays null until the first load.
     */
    private ATBannerView ad;
    private LinearLayout root;
    /**
     * Set after root has been added to the activity content, so later shows do not add it a second
     * time.
     */
    private boolean isInit;
    // 0: 底部, 1: 顶部
    private int showPos = 0;

    private double mAdRevenue=0.0;

    @Override
    protected void doInit() {
        super.doInit();
        Activity activity = MARSDK.getInstance().getContext();
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.FILL_HORIZONTAL);
    }

    @Override
    protected void doLoad(final String adId) {
        super.doLoad(adId);
        loadStartTime = System.currentTimeMillis();
        // Each load drops and destroys the previous view and creates a new ATBannerView for the placement.
        root.removeAllViews();
        if (ad != null) {
            ad.destroy();
        }

        ad = new ATBannerView(MARSDK.getInstance().getContext());
        ad.setPlacementId(adId);
        // Full width and 180 pixels high, because layout params are in pixels.
        ad.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 180));
        ad.setBannerAdListener(new ATBannerListener() {


            @Override
            public void onBannerLoaded() {
                onLoad(true, null);
                //竞价广告设置ecpm
                if(isBidding){
                    if(ad!=null && ad.checkAdStatus()!=null){
                        ATAdStatusInfo adStatusInfo = ad.checkAdStatus();
                        if(adStatusInfo.getATTopAdInfo()!=null){
                            ATAdInfo topAdInfo = adStatusInfo.getATTopAdInfo();
                            if(topAdInfo!=null) {
                                mAdRevenue = topAdInfo.getPublisherRevenue();
                                setRevenue(mAdRevenue);
                                Log.d("MARSDK-AD", "Banner AdRevenue: "+ mAdRevenue);
                            }
                        }
                    }
                    if(mAdRevenue == 0){
                        setRevenue(0.001);//修复部分竞价广告不拿价格时价格为0的问题
                    }
                }
                onTopOnAdCallBack(genTopOnEvent("mar_banner_ad"), "ad_load_success");
            }

            @Override
            public void onBannerFailed(AdError adError) {
                onLoad(false, adError.toString());
                onTopOnAdCallBack(genTopOnEvent("mar_banner_ad"), "ad_load_failed");
            }

            @Override
            public void onBannerClicked(ATAdInfo entity) {
                onTopOnAdCallBack(genTopOnEvent(entity, "mar_banner_ad"), "ad_click");
            }

            @Override
            public void onBannerShow(ATAdInfo entity) {
                onShow(true, entity.toString());
                onTopOnAdCallBack(genTopOnEvent(entity, "mar_banner_ad"), "ad_play");
            }

            @Override
            public void onBannerClose(ATAdInfo entity) {
                hide();
            }

            @Override
            public void onBannerAutoRefreshed(ATAdInfo entity) {

            }

            @Override
            public void onBannerAutoRefreshFail(AdError adError) {
                Log.e("MARSDK-AD", "onBannerAutoRefreshFail:" + adError.getFullErrorInfo());
            }
        });
        ad.loadAd();
    }

    @Override
    protected void doShow() {
        super.doShow();
        // The first doShow attaches root even when no ad has been created yet.
        if (!isInit) {
            LinearLayout.LayoutParams rootLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            root.requestLayout();
            MARSDK.getInstance().getContext().addContentView(root, rootLp);
        }
        isInit = true;

        if (ad == null) {
            Log.d("MARSDK-AD", "Ad loadSuccess but no ad ");
            return;
        }

        Log.d("MARSDK-AD", "TopOn Ad doShow ");
        root.setVisibility(View.VISIBLE);
        // root sits in the activity's content FrameLayout, so its params are FrameLayout params;
        // any showPos other than 1 puts the banner at the bottom.
        if (showPos == 1) {
            ((FrameLayout.LayoutParams) root.getLayoutParams()).gravity = (Gravity.TOP|Gravity.CENTER_HORIZONTAL);
        }else
            ((FrameLayout.LayoutParams) root.getLayoutParams()).gravity = (Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        // A view can have only one parent, so clearing root first lets repeated shows add the same
        // banner again without an IllegalStateException.
        root.removeAllViews();
        root.addView(ad);
    }

    @Override
    protected void doHide() {
        super.doHide();
        Log.d("MARSDK-AD", "TopOn doHide: ");
        // GONE frees the space the banner took; the banner stays inside root and is not destroyed,
        // so the next doShow can reuse it.
        root.setVisibility(View.GONE);
        onHide();

        onTopOnAdCallBack(genTopOnEvent("mar_banner_ad"), "ad_hide");
    }

    @Override
    public void setShowPos(int pos) {
        // Takes effect at the next doShow, where it picks the gravity.
        showPos = pos;
    }
}
