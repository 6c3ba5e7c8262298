/*
 * Connects MoPub banner and interstitial ads to a Unity scene. Callers take the shared instance,
 * set an Activity context, then request ads by ad unit id. One reused MoPubView sits in a
 * full-screen RelativeLayout laid over the activity, while interstitials are cached per ad unit
 * id. The class registers itself as the listener on every ad it creates, and forwards the load,
 * fail and dismiss callbacks to Unity with the ad unit id. Chartboost and Unity Ads events that
 * arrive by location go to the matching custom-event object when a lookup finds one.
 */
package com.fenvono.unityandroidmopubplugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;

import com.mopub.mobileads.ChartboostInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.UnityAdsInterstitialCustomEvent;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class MopubPlugin implements MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener
{
	final public static void MASS_LOG ( String _logText )
	{
		Log.d ( "MassAndroid", _logText );
	}

	// Instance
	
	private static MopubPlugin instance = null;
	
	/**
	 * Each construction replaces the shared instance, so instance() returns the object built last
	 * and creates one only when none exists.
	 */
	public MopubPlugin ( )	{ instance = this; }
	public static MopubPlugin instance ( ) { if ( instance == null ) instance = new MopubPlugin ( ); return instance; }
	
	// ***** YOU HAVE TO CALL THIS PLUGIN's setContext IN JAVA ******
	private Context context;
	/**
	 * Must run before any ad call, and the context must be an Activity, because the banner and
	 * interstitial code casts it to Activity.
	 */
	public void setContext ( Context context ) { this.context = context; }
	
	public static final int MoPubAdPosition_TopLeft = 0;
	public static final int MoPubAdPosition_TopCenter = 1;
	public static final int MoPubAdPosition_TopRight = 2;
	public static final int MoPubAdPosition_Centered = 3;
	public static final int MoPubAdPosition_BottomLeft = 4;
	public static final int MoPubAdPosition_BottomCenter = 5;
	public static final int MoPubAdPosition_BottomRight = 6;
	
	/**
	 * Banner type codes pick the aspect ratio used for sizing, and the same code goes into the ad
	 * request under SIZE_KEY.
	 */
	public static final int MoPubBannerType_Size320x50 = 0;
	public static final int MoPubBannerType_Size300x250 = 1;
	public static final int MoPubBannerType_Size728x90 = 2;
	public static final int MoPubBannerType_Size160x600 = 3;
    public static final String SIZE_KEY = "size";
	
	/**
	 * Holds the single banner view, reused across create calls until _moPubDestroyBanner.
	 * adContainer and adParams hold its host layout and the last computed placement, which
	 * _moPubShowBanner reuses.
	 */
	private MoPubView mAdView;
	private RelativeLayout adContainer;
	private RelativeLayout.LayoutParams adParams;

	/**
	 * Maps each ad unit id to its interstitial. Entries are added by GetMoPubInterstitialById and
	 * this class never removes them.
	 */
	Map < String, MoPubInterstitial > interstitialMap_ = new HashMap < String, MoPubInterstitial > ( );
	
	/**
	 * Returns the cached interstitial for an id, or builds one on first use with this object as
	 * its listener. This way load and show calls for the same id act on one object.
	 */
	public MoPubInterstitial GetMoPubInterstitialById ( String adUnitId )
	{
		MoPubInterstitial _interstitial = interstitialMap_.get ( adUnitId );
		
		if ( _interstitial == null )
		{
			_interstitial = new MoPubInterstitial ( ( Activity ) context, adUnitId );
			_interstitial.setInterstitialAdListener ( this );
			
			interstitialMap_.put ( adUnitId, _interstitial );
		}
		
		return _interstitial;
	}
	
	// Banner
	
	public void _moPubCreateBanner ( int bannerType, int position, String adUnitId )
	{
		Activity _activity = ( Activity ) context;
		
		// The container is created once and added over the activity's content at full size; later
		// calls reuse it.
		if ( adContainer == null )
		{
			// Create a Relativelayout and add that to the content view
			adContainer = new RelativeLayout ( context );
			_activity.addContentView ( adContainer, new RelativeLayout.LayoutParams ( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT ) );
		}
		
		// Sizes scale with the screen width in pixels, and the integer arithmetic truncates. On a
		// 1080 px wide screen, 320x50 gives 1080x168, 300x250 gives 810x675, 728x90 gives 1080x133
		// and 160x600 gives 270x1012. An unknown type leaves both sizes at 0.
		int _screenWidth = _activity.getResources ( ).getDisplayMetrics ( ).widthPixels;
		
		int _width = 0;
		int _height = 0;
		
		switch ( bannerType )
		{
			case MoPubBannerType_Size320x50:
			_width = _screenWidth;
			
			_height = _width * 50 / 320;
			break;
			
			case MoPubBannerType_Size300x250:
			_width = 3 * _screenWidth / 4;
			
			_height = _width * 250 / 300;
			break;
			
			case MoPubBannerType_Size728x90:
			_width = _screenWidth;
			
			_height = _width * 90 / 728;
			break;
			
			case MoPubBannerType_Size160x600:
			_width = _screenWidth / 4;
			
			_height = _width * 600 / 160;
			break;
		}
		
		adParams = new RelativeLayout.LayoutParams ( _width, _height );
		
		// An unknown position adds no rules, so the banner sits at the container's top left.
		switch ( position )
		{
			case MoPubAdPosition_TopLeft:
			adParams.addRule ( RelativeLayout.ALIGN_PARENT_TOP, 1 );
			adParams.addRule ( RelativeLayout.ALIGN_PARENT_LEFT, 1 );
			break;
			
			case MoPubAdPosition_TopCenter:
			adParams.addRule ( RelativeLayout.ALIGN_PARENT_TOP, 1 );
			adParams.addRule ( RelativeLayout.CENTER_HORIZONTAL, 1 );
			break;
			
			case MoPubAdPosition_TopRight:
			adParams.addRule ( RelativeLayout.ALIGN_PARENT_TOP, 1 );
			adParams.addRule ( RelativeLayout.ALIGN_PARENT_RIGHT, 1 );
			break;
			
			case MoPubAdPosition_Centered:
			adParams.addRule ( RelativeLayout.CENTER_VERTICAL, 1 );
			adParams.addRule ( RelativeLayout.CENTER_HORIZONTAL, 1 );
			break;
			
			case MoPubAdPosition_BottomLeft:
			adParams.addRule ( RelativeLayout.ALIGN_PARENT_BOTTOM, 1 );
			adParams.addRule ( RelativeLayout.ALIGN_PARENT_LEFT, 1 );
			break;
			
			case MoPubAdPosition_BottomCenter:
			adParams.addRule ( RelativeLayout.ALIGN_PARENT_BOTTOM, 1 );
			adParams.addRule ( RelativeLayout.CENTER_HORIZONTAL, 1 );
			break;
			
			case MoPubAdPosition_BottomRight:
			adParams.addRule ( RelativeLayout.ALIGN_PARENT_BOTTOM, 1 );
			adParams.addRule ( RelativeLayout.ALIGN_PARENT_RIGHT, 1 );
			break;
		}

		// Only the first create, or the first after a destroy, builds a new MoPubView. Clearing
		// the container before adding keeps exactly one banner in it.
		if ( mAdView == null )
		{
			mAdView = new MoPubView ( _activity );
		}

		adContainer.removeAllViews ( );
		adContainer.addView ( mAdView, adParams );
		mAdView.setBannerAdListener ( this );

        // Add SIZE_KEY to the ad request to retrieve the appropriate banner type
        Map<String, Object> mLocalExtras = new HashMap<>();
        // The request carries the banner type code under SIZE_KEY, not a pixel size.
        mLocalExtras.put(SIZE_KEY, bannerType);
        mAdView.setLocalExtras (mLocalExtras);

		mAdView.setAdUnitId ( adUnitId );
		mAdView.loadAd ( );
	}

	/**
	 * Detaches and destroys the view, then clears the field so the next create builds a fresh one;
	 * the container and last placement stay. Does nothing when no banner exists.
	 */
	public void _moPubDestroyBanner ( )
	{
		if ( mAdView != null )
		{
			// Detach AdView from the Viewport
			adContainer.removeAllViews( );

			mAdView.destroy ( );
			mAdView = null;
		}
	}

	/**
	 * Hiding only detaches the view and keeps it with its loaded ad; showing re-adds it with the
	 * placement from the last create.
	 */
	public void _moPubShowBanner ( boolean shouldShow )
	{
		if ( mAdView != null )
		{
			if ( shouldShow )
			{
				// Re-attach AdView to the Viewport
				adContainer.removeAllViews( );
				adContainer.addView ( mAdView, adParams );
			}
			else
			{
				// Detach AdView from the Viewport
				adContainer.removeAllViews ( );
			}
		}
	}

	// InterstitialAd
	
	public void _moPubRequestInterstitialAd ( String adUnitId, String keywords )
	{
		MoPubInterstitial _interstitial = GetMoPubInterstitialById ( adUnitId );
		
		_interstitial.load ( );
	}
	
	public void _moPubShowInterstitialAd ( String adUnitId )
	{
		// A not-ready interstitial and a refused show both go through onInterstitialFailed. That
		// method ignores the error code, so Unity receives the same message in either case.
		MoPubInterstitial _interstitial = GetMoPubInterstitialById ( adUnitId );
		
		if ( _interstitial.isReady ( ) )
		{
			if ( ! _interstitial.show ( ) )
			{
				// Report a failed show as a load failure
				onInterstitialFailed ( _interstitial, MoPubErrorCode.VIDEO_CACHE_ERROR );
			}
		}
		else
		{
			onInterstitialFailed ( _interstitial, MoPubErrorCode.NO_FILL );
		}
	}
	
	/**
	 * Calls the Unity method methodName on the GameObject named MoPubManager with message as its
	 * argument. Any exception is swallowed, so a failed send is dropped silently.
	 */
	public static void sendMessageToUnity ( String methodName, String message )
	{
		try
		{
			UnityPlayer.UnitySendMessage ( "MoPubManager", methodName, message );
		}
		catch ( Exception e )
		{
		}
	}
	
	// MoPubInterstitial.InterstitialAdListener
	
	@Override	public void onInterstitialClicked ( MoPubInterstitial _interstitial ) { }
	
	/**
	 * Only dismiss, fail and load reach Unity, each carrying the interstitial's ad unit id; click
	 * and show events are ignored.
	 */
	@Override	public void onInterstitialDismissed ( MoPubInterstitial _interstitial ) { sendMessageToUnity ( "interstitialDidDismiss", _interstitial.mAdUnitId ); }
	
	@Override	public void onInterstitialFailed ( MoPubInterstitial _interstitial, MoPubErrorCode errorCode ) { sendMessageToUnity ( "interstitialDidFailToLoadAd", _interstitial.mAdUnitId ); }
	
	@Override	public void onInterstitialLoaded ( MoPubInterstitial _interstitial ) { sendMessageToUnity ( "interstitialDidLoadAd", _interstitial.mAdUnitId ); }
	
	@Override	public void onInterstitialShown ( MoPubInterstitial _interstitial ) { }
	
	// MoPub Chartboost
	
	public void _MoPub_Chartboost_didCacheInterstitial ( String location )
	{
		ChartboostInterstitial _interstitial = ChartboostInterstitial.GetChartboostInterstitialByLocation ( location );
		
		if ( _interstitial != null )
			_interstitial.didCacheInterstitial ( location );
	}

	public void _MoPub_Chartboost_didFailToLoadInterstitial ( String location )
	{
		ChartboostInterstitial _interstitial = ChartboostInterstitial.GetChartboostInterstitialByLocation ( location );
		
		if ( _interstitial != null )
			_interstitial.didFailToLoadInterstitial ( location );
	}

	public void _MoPub_Chartboost_didDismissInterstitial ( String location )
	{
		ChartboostInterstitial _interstitial = ChartboostInterstitial.GetChartboostInterstitialByLocation ( location );
		
		if ( _interstitial != null )
			_interstitial.didDismissInterstitial ( location );
	}

	public void _MoPub_Chartboost_didClickInterstitial ( String location )
	{
		ChartboostInterstitial _interstitial = ChartboostInterstitial.GetChartboostInterstitialByLocation ( location );
		
		if ( _interstitial != null )
			_interstitial.didClickInterstitial ( location );
	}

	public void _MoPub_Chartboost_didDisplayInterstitial ( String location )
	{
		ChartboostInterstitial _interstitial = ChartboostInterstitial.GetChartboostInterstitialByLocation ( location );
		
		if ( _interstitial != null )
			_interstitial.didDisplayInterstitial ( location );
	}

	// MoPub UnityAds

	public void _MoPub_UnityAds_didFailToLoadInterstitial ( String location )
	{
		UnityAdsInterstitialCustomEvent _interstitial = UnityAdsInterstitialCustomEvent.GetUnityAdsInterstitialByLocation ( location );
		
		if ( _interstitial != null )
			_interstitial.didFailToLoadInterstitial ( location );
	}
	
	public void _MoPub_UnityAds_didDismissInterstitial ( String location )
	{
		UnityAdsInterstitialCustomEvent _interstitial = UnityAdsInterstitialCustomEvent.GetUnityAdsInterstitialByLocation ( location );
		
		if ( _interstitial != null )
			_interstitial.didDismissInterstitial ( location );
	}
      
	// MoPubView
	
    @Override	public void onBannerClicked ( MoPubView _banner ) { }

	@Override	public void onBannerCollapsed ( MoPubView _banner ) { }

	@Override	public void onBannerExpanded ( MoPubView _banner ) { }

	/**
	 * Banner failures and loads go to Unity with the banner's ad unit id; clicks, collapses and
	 * expands are ignored.
	 */
	@Override	public void onBannerFailed ( MoPubView _banner, MoPubErrorCode _error ) { sendMessageToUnity ( "adViewDidFailToLoadAd", _banner.getAdUnitId ( ) ); }

	@Override	public void onBannerLoaded ( MoPubView _banner ) { sendMessageToUnity ( "adViewDidLoadAd", _banner.getAdUnitId ( ) ); }
}
