// Stand-in for the MoPub SDK's interstitial. The ad server's answer is a setting: the system
// property "mopub.<adUnitId>" names the CustomEventInterstitial class that fills the ad unit, and
// each "mopub.<adUnitId>.<key>" is a server extra handed to it. Without it the ad unit gets NO_FILL.
package com.mopub.mobileads;

import android.app.Activity;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class MoPubInterstitial implements CustomEventInterstitial.CustomEventInterstitialListener {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);
        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
        void onInterstitialShown(MoPubInterstitial interstitial);
        void onInterstitialClicked(MoPubInterstitial interstitial);
        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    public final String mAdUnitId;
    private final Activity mActivity;
    private InterstitialAdListener mInterstitialAdListener;
    private CustomEventInterstitial mCustomEvent;
    private boolean mReady;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        mActivity = activity;
        mAdUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mInterstitialAdListener = listener;
    }

    /**
     * This stub answers within load(): a missing property fails at once, and a found class is
     * created and asked to load before load() returns. The real SDK asks the ad server over the
     * network and reports the result later.
     */
    public void load() {
        if (mCustomEvent != null) {
            mCustomEvent.onInvalidate();
            mCustomEvent = null;
        }
        mReady = false;

        String key = "mopub." + mAdUnitId;
        String className = System.getProperty(key);
        if (className == null) {
            onInterstitialFailed(MoPubErrorCode.NO_FILL);
            return;
        }

        Map<String, String> serverExtras = new HashMap<String, String>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(key + ".")) {
                serverExtras.put(name.substring(key.length() + 1), System.getProperty(name));
            }
        }

        try {
            // The SDK creates the network's class by name; its constructor need not be public.
            Constructor<? extends CustomEventInterstitial> constructor =
                    Class.forName(className).asSubclass(CustomEventInterstitial.class).getDeclaredConstructor();
            constructor.setAccessible(true);
            mCustomEvent = constructor.newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        mCustomEvent.loadInterstitial(mActivity, this, new HashMap<String, Object>(), serverExtras);
    }

    public boolean isReady() {
        return mReady;
    }

    public boolean show() {
        if (!mReady) {
            return false;
        }
        mCustomEvent.showInterstitial();
        return true;
    }

    @Override
    public void onInterstitialLoaded() {
        mReady = true;
        // The listener is called with no null check. The real SDK skips the callback when no
        // listener is set.
        mInterstitialAdListener.onInterstitialLoaded(this);
    }

    @Override
    public void onInterstitialFailed(MoPubErrorCode errorCode) {
        mReady = false;
        mInterstitialAdListener.onInterstitialFailed(this, errorCode);
    }

    @Override
    public void onInterstitialShown() {
        mInterstitialAdListener.onInterstitialShown(this);
    }

    @Override
    public void onInterstitialClicked() {
        mInterstitialAdListener.onInterstitialClicked(this);
    }

    @Override
    public void onInterstitialDismissed() {
        mReady = false;
        mInterstitialAdListener.onInterstitialDismissed(this);
    }
}
