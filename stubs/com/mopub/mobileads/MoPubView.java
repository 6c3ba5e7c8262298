// Stand-in for the MoPub SDK's banner view. An ad unit is filled when the system property
// "mopub.<adUnitId>" is set (see MoPubInterstitial); the ad is then a plain solid placeholder.
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import java.util.Map;

public class MoPubView extends FrameLayout {
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);
        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
        void onBannerClicked(MoPubView banner);
        void onBannerExpanded(MoPubView banner);
        void onBannerCollapsed(MoPubView banner);
    }

    private BannerAdListener mBannerAdListener;
    private Map<String, Object> mLocalExtras;
    private String mAdUnitId;

    public MoPubView(Context context) {
        super(context);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mBannerAdListener = listener;
    }

    public void setLocalExtras(Map<String, Object> localExtras) {
        mLocalExtras = localExtras;
    }

    public Map<String, Object> getLocalExtras() {
        return mLocalExtras;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    /**
     * This stub calls the listener before loadAd returns, whereas the MoPub SDK requests the ad
     * over the network and calls back later.
     */
    public void loadAd() {
        if (System.getProperty("mopub." + mAdUnitId) == null) {
            mBannerAdListener.onBannerFailed(this, MoPubErrorCode.NO_FILL);
            return;
        }
        setBackgroundColor(Color.rgb(0x3F, 0x51, 0xB5));
        mBannerAdListener.onBannerLoaded(this);
    }

    public void destroy() {
        mBannerAdListener = null;
    }
}
