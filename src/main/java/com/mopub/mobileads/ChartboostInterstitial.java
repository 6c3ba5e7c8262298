/*
 * Links a MoPub interstitial slot to Chartboost on the Unity side, keyed by a location string.
 * loadInterstitial keeps the MoPub listener, registers the instance in a static location map and
 * asks Unity to cache. The map exists because Unity's callbacks name only a location:
 * GetChartboostInterstitialByLocation finds the instance, and each did method passes the event on
 * to the saved listener. onInvalidate clears the listener and the map entry, so later callbacks do
 * nothing.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Chartboost through MoPub. Chartboost runs in Unity: loading asks Unity to cache, showing asks
 * it to show, and Unity's callbacks come back through MopubPlugin's _MoPub_Chartboost_ methods.
 */
public class ChartboostInterstitial extends CustomEventInterstitial {
    public static final String LOCATION_KEY = "location";
    public static final String LOCATION_DEFAULT = "Default";
    private String location = LOCATION_DEFAULT;

    private CustomEventInterstitialListener mInterstitialListener;

    /**
     * Shared by all instances, with one entry per location. The latest load wins, so two ad units
     * with the same location overwrite each other and callbacks go to the newer one.
     */
    static Map<String, ChartboostInterstitial> interstitialMap_ = new HashMap<String, ChartboostInterstitial>();
    public static ChartboostInterstitial GetChartboostInterstitialByLocation(String location) {
        return interstitialMap_.get(location);
    }

    public static void SetChartboostInterstitialByLocation(String location, ChartboostInterstitial _interstitial) {
        interstitialMap_.put(location, _interstitial);
    }

    /**
     * MoPubInterstitial builds this class by name through getDeclaredConstructor and
     * setAccessible, so the constructor need not be public.
     */
    ChartboostInterstitial() {
    }

    @Override
    protected void loadInterstitial(Context context,
            CustomEventInterstitialListener interstitialListener,
            Map<String, Object> localExtras,
            Map<String, String> serverExtras) {

        // A null or non-Activity context fails here. Nothing is registered and Unity is sent no
        // message.
        if (!(context instanceof Activity)) {
            interstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        // With the server extra location=loc-5 the key is "loc-5"; with no such extra it is
        // "Default".
        location = serverExtras.containsKey(LOCATION_KEY) ? serverExtras.get(LOCATION_KEY) : LOCATION_DEFAULT;
        mInterstitialListener = interstitialListener;

        // This must come before the cache request, so that a callback for this location can
        // already find this instance.
        SetChartboostInterstitialByLocation(location, this);

        // Loaded is reported when Unity calls back didCacheInterstitial.
        UnityAdsInterstitialCustomEvent.sendMessageToUnity("MoPub_Chartboost_CacheInterstitial", location);
    }

    @Override
    protected void showInterstitial() {
        UnityAdsInterstitialCustomEvent.sendMessageToUnity("MoPub_Chartboost_ShowInterstitial", location);
    }

    @Override
    protected void onInvalidate() {
        mInterstitialListener = null;
        // The entry is removed only if it still points here, so a newer instance loaded for the
        // same location keeps its registration.
        if(GetChartboostInterstitialByLocation(location) == this) {
            SetChartboostInterstitialByLocation(location, null);
        }
    }

    // After onInvalidate the listener is null and Unity's callbacks are dropped.

    public void didCacheInterstitial(String location) {
        if(mInterstitialListener != null) {
            mInterstitialListener.onInterstitialLoaded();
        }
    }

    /**
     * The location argument is not read here or in the other callbacks; only the saved listener
     * matters.
     */
    public void didFailToLoadInterstitial(String location) {
        if(mInterstitialListener != null) {
            mInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    public void didDisplayInterstitial(String location) {
        if(mInterstitialListener != null) {
            mInterstitialListener.onInterstitialShown();
        }
    }

    public void didClickInterstitial(String location) {
        if(mInterstitialListener != null) {
            mInterstitialListener.onInterstitialClicked();
        }
    }

    public void didDismissInterstitial(String location) {
        if(mInterstitialListener != null) {
            mInterstitialListener.onInterstitialDismissed();
        }
    }
}
