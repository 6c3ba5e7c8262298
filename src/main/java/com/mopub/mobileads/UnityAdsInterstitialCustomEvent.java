/*
 * Connects MoPub interstitials to a Unity game by registering each loaded instance under its
 * location in a static map. Loading reports success at once, showing sends a message to Unity, and
 * Unity's callbacks reach the listener through the instance found by location. If show runs before
 * load, the location stays "Default".
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class UnityAdsInterstitialCustomEvent extends CustomEventInterstitial {
    public static final String LOCATION_KEY = "zoneId";
    public static final String LOCATION_DEFAULT = "Default";
    private String location = LOCATION_DEFAULT;
    
    private CustomEventInterstitialListener mInterstitialListener;
    
    /**
     * Shared by all instances, with one entry per location, so a later load for the same location
     * replaces the earlier instance.
     */
    static Map<String, UnityAdsInterstitialCustomEvent> interstitialMap_ = new HashMap<String, UnityAdsInterstitialCustomEvent>();
    public static UnityAdsInterstitialCustomEvent GetUnityAdsInterstitialByLocation(String location) {
    	return interstitialMap_.get(location);
    }
	
	public static void SetUnityAdsInterstitialByLocation(String location, UnityAdsInterstitialCustomEvent _interstitial) {
		interstitialMap_.put(location, _interstitial);
	}
	/**
	 * Any exception from the Unity call is swallowed, so a failed send gives the listener no
	 * callback.
	 */
	public static void sendMessageToUnity(String methodName, String message) {
		try {
			UnityPlayer.UnitySendMessage( "MassPack", methodName, message );
		}
		catch(Exception ignored) {
		}
	}
	
    UnityAdsInterstitialCustomEvent() {
    }
    
    @Override
    protected void loadInterstitial(Context context,
            CustomEventInterstitialListener interstitialListener,
            Map<String, Object> localExtras,
            Map<String, String> serverExtras) {

        // A context that is not an Activity fails here, before the location or the listener is
        // set.
        if (!(context instanceof Activity)) {
            interstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        // Without "zoneId" the location is "Default"; extras {"zoneId": "video"} register this
        // instance under "video".
        setLocation(serverExtras.containsKey(LOCATION_KEY) ? serverExtras.get(LOCATION_KEY) : LOCATION_DEFAULT);
        mInterstitialListener = interstitialListener;
        
        SetUnityAdsInterstitialByLocation(location, this);
        
        // Loaded is reported without any network request, so a no-fill can only arrive later
        // through didFailToLoadInterstitial.
        mInterstitialListener.onInterstitialLoaded();
        
    }

    @Override
    protected void showInterstitial() {
    	sendMessageToUnity("MoPub_UnityAds_ShowInterstitial", location);
    }

    @Override
    protected void onInvalidate() {
    	mInterstitialListener = null;
    	// The key is kept with a null value, so lookups for this location return null afterwards,
    	// unless a newer instance has taken the location.
    	if(GetUnityAdsInterstitialByLocation(location) == this) {
    		SetUnityAdsInterstitialByLocation(location, null);
    	}
    }

    private void setLocation(final String location) {
        this.location = location;
    }
	
	/**
	 * The location argument is ignored, and after onInvalidate the null listener makes this do
	 * nothing.
	 */
	public void didFailToLoadInterstitial(String location) {
		if(mInterstitialListener != null) {
			mInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
		}
	}

	public void didDismissInterstitial(String location) {
		if(mInterstitialListener != null) {
			mInterstitialListener.onInterstitialDismissed();
		}
	}
}
