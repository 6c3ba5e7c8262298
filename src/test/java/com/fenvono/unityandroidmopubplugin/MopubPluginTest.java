/*
 * Drives MopubPlugin as Unity would. It checks the banner view placed in the activity's content
 * view, and the interstitials built on the MoPubInterstitial stub. Messages for Unity are read
 * back from log lines tagged Unity. The ad server's answers are system properties of the form
 * mopub.<adUnitId>, which are removed after each test. Where a test needs callbacks the plugin
 * does not pass on to Unity, a Recorder replaces the plugin's listener on that interstitial.
 */
package com.fenvono.unityandroidmopubplugin;

import static android.widget.RelativeLayout.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith ( RobolectricTestRunner.class )
public class MopubPluginTest
{
	private static final String UNITY_ADS = "com.mopub.mobileads.UnityAdsInterstitialCustomEvent";
	private static final String CHARTBOOST = "com.mopub.mobileads.ChartboostInterstitial";

	private Activity activity;
	private ViewGroup content;
	private MopubPlugin plugin;

	@Before
	public void setUp ( )
	{
		activity = Robolectric.buildActivity ( Activity.class ).setup ( ).get ( );
		content = activity.findViewById ( android.R.id.content );
		new MopubPlugin ( );
		plugin = MopubPlugin.instance ( );
		plugin.setContext ( activity );
		// Only unit "banner" gets a property; the banner test expects it to load and "empty" to
		// fail.
		System.setProperty ( "mopub.banner", "placeholder" );
	}

	@After
	public void tearDown ( )
	{
		// System properties are JVM-wide, so without this one test's ad answers would fill another
		// test's units.
		System.getProperties ( ).keySet ( ).removeIf ( k -> k.toString ( ).startsWith ( "mopub." ) );
	}

	// Banner

	@Test
	public void createBannerAddsOneContainerAndLoads ( )
	{
		plugin._moPubCreateBanner ( MopubPlugin.MoPubBannerType_Size320x50, MopubPlugin.MoPubAdPosition_BottomCenter, "banner" );
		plugin._moPubCreateBanner ( MopubPlugin.MoPubBannerType_Size320x50, MopubPlugin.MoPubAdPosition_BottomCenter, "empty" );

		// The second create replaces the first. There is still one container, and its banner
		// belongs to the last unit, "empty", though both load results reach Unity.
		assertEquals ( 1, content.getChildCount ( ) );
		MoPubView banner = banner ( );
		assertEquals ( "empty", banner.getAdUnitId ( ) );
		assertEquals ( MopubPlugin.MoPubBannerType_Size320x50, banner.getLocalExtras ( ).get ( MopubPlugin.SIZE_KEY ) );
		assertEquals ( Arrays.asList ( "MoPubManager.adViewDidLoadAd(banner)", "MoPubManager.adViewDidFailToLoadAd(empty)" ), unity ( ) );
	}

	@Test
	public void bannerSizeFollowsTypeAndScreenWidth ( )
	{
		// Expected width and height for banner types 0 to 4; type 4 gets 0x0.
		int [ ] [ ] sizes = { { 320, 50 }, { 240, 200 }, { 320, 39 }, { 80, 300 }, { 0, 0 } };

		for ( int type = 0; type < sizes.length; type++ )
		{
			plugin._moPubCreateBanner ( type, MopubPlugin.MoPubAdPosition_TopLeft, "banner" );
			ViewGroup.LayoutParams lp = banner ( ).getLayoutParams ( );
			assertArrayEquals ( sizes [ type ], new int [ ] { lp.width, lp.height } );
		}
	}

	@Test
	public void bannerRulesFollowPosition ( )
	{
		// Expected RelativeLayout rule verbs for positions 0 to 7; position 7 sets none.
		int [ ] [ ] rules = {
			{ ALIGN_PARENT_TOP, ALIGN_PARENT_LEFT }, { ALIGN_PARENT_TOP, CENTER_HORIZONTAL }, { ALIGN_PARENT_TOP, ALIGN_PARENT_RIGHT },
			{ CENTER_VERTICAL, CENTER_HORIZONTAL },
			{ ALIGN_PARENT_BOTTOM, ALIGN_PARENT_LEFT }, { ALIGN_PARENT_BOTTOM, CENTER_HORIZONTAL }, { ALIGN_PARENT_BOTTOM, ALIGN_PARENT_RIGHT },
			{ } };

		for ( int position = 0; position < rules.length; position++ )
		{
			plugin._moPubCreateBanner ( MopubPlugin.MoPubBannerType_Size320x50, position, "banner" );
			int [ ] set = ( ( RelativeLayout.LayoutParams ) banner ( ).getLayoutParams ( ) ).getRules ( );
			List < Integer > verbs = new ArrayList < > ( );
			// getRules is indexed by verb, and a non-zero entry marks a set rule. Collecting the
			// indices gives the set verbs in ascending order, so the expected verbs are sorted
			// before comparing.
			for ( int verb = 0; verb < set.length; verb++ )
				if ( set [ verb ] != 0 )
					verbs.add ( verb );
			assertEquals ( Arrays.stream ( rules [ position ] ).sorted ( ).boxed ( ).toList ( ), verbs );
		}
	}

	@Test
	public void hideDetachesAndShowReattachesTheSameBanner ( )
	{
		plugin._moPubCreateBanner ( MopubPlugin.MoPubBannerType_Size300x250, MopubPlugin.MoPubAdPosition_Centered, "banner" );
		MoPubView banner = banner ( );
		ViewGroup.LayoutParams lp = banner.getLayoutParams ( );

		// Hiding empties the container but keeps the view. Showing re-adds the same view with the
		// same layout params.
		plugin._moPubShowBanner ( false );
		assertEquals ( 0, container ( ).getChildCount ( ) );

		plugin._moPubShowBanner ( true );
		assertSame ( banner, banner ( ) );
		assertSame ( lp, banner.getLayoutParams ( ) );
	}

	@Test
	public void destroyRemovesTheBannerAndTheNextCreateMakesANewOne ( )
	{
		plugin._moPubCreateBanner ( MopubPlugin.MoPubBannerType_Size320x50, MopubPlugin.MoPubAdPosition_TopLeft, "banner" );
		MoPubView first = banner ( );

		plugin._moPubDestroyBanner ( );
		assertEquals ( 0, container ( ).getChildCount ( ) );
		// After destroy, showing has nothing left to re-add.
		plugin._moPubShowBanner ( true );
		assertEquals ( 0, container ( ).getChildCount ( ) );

		plugin._moPubCreateBanner ( MopubPlugin.MoPubBannerType_Size320x50, MopubPlugin.MoPubAdPosition_TopLeft, "banner" );
		assertEquals ( 1, content.getChildCount ( ) );
		assertNotSame ( first, banner ( ) );
	}

	// Interstitial

	@Test
	public void requestInterstitialLoadsOnePerAdUnit ( )
	{
		System.setProperty ( "mopub.unit-1", UNITY_ADS );
		// This is fetched before any request. The test expects the same object for the unit
		// afterwards, so requests reuse it.
		MoPubInterstitial interstitial = plugin.GetMoPubInterstitialById ( "unit-1" );

		plugin._moPubRequestInterstitialAd ( "unit-1", "" );
		// "empty" has no property, so the stub fails it with NO_FILL and Unity gets
		// interstitialDidFailToLoadAd.
		plugin._moPubRequestInterstitialAd ( "empty", "" );

		assertSame ( interstitial, plugin.GetMoPubInterstitialById ( "unit-1" ) );
		assertTrue ( interstitial.isReady ( ) );
		assertEquals ( Arrays.asList ( "MoPubManager.interstitialDidLoadAd(unit-1)", "MoPubManager.interstitialDidFailToLoadAd(empty)" ), unity ( ) );
	}

	@Test
	public void unityAdsInterstitialShowsAndDismissesThroughUnity ( )
	{
		System.setProperty ( "mopub.unit-2", UNITY_ADS );
		System.setProperty ( "mopub.unit-2.zoneId", "zone-2" );
		plugin._moPubRequestInterstitialAd ( "unit-2", "" );

		plugin._moPubShowInterstitialAd ( "unit-2" );
		plugin._MoPub_UnityAds_didDismissInterstitial ( "zone-2" );
		// The dismiss cleared the stub's ready flag. The test therefore expects this second show
		// to reach Unity as interstitialDidFailToLoadAd and not as a show.
		plugin._moPubShowInterstitialAd ( "unit-2" );
		plugin._moPubRequestInterstitialAd ( "unit-2", "" );
		plugin._MoPub_UnityAds_didFailToLoadInterstitial ( "zone-2" );

		assertEquals ( Arrays.asList (
			"MoPubManager.interstitialDidLoadAd(unit-2)",
			"MassPack.MoPub_UnityAds_ShowInterstitial(zone-2)",
			"MoPubManager.interstitialDidDismiss(unit-2)",
			"MoPubManager.interstitialDidFailToLoadAd(unit-2)",
			"MoPubManager.interstitialDidLoadAd(unit-2)",
			"MoPubManager.interstitialDidFailToLoadAd(unit-2)" ), unity ( ) );
	}

	@Test
	public void unityAdsLocationRules ( )
	{
		System.setProperty ( "mopub.unit-3", UNITY_ADS );
		// With no zoneId extra the event uses "Default", as the first show message shows.
		plugin._moPubRequestInterstitialAd ( "unit-3", "" );
		plugin._moPubShowInterstitialAd ( "unit-3" );
		assertEquals ( "MassPack.MoPub_UnityAds_ShowInterstitial(Default)", unity ( ).get ( 1 ) );

		// A new load invalidates the event for "Default"; the new one has another zone.
		System.setProperty ( "mopub.unit-3.zoneId", "zone-3" );
		plugin._moPubRequestInterstitialAd ( "unit-3", "" );
		// Clearing the log drops the messages from this second load, so the check below sees only
		// what the two stale callbacks produce.
		ShadowLog.clear ( );
		plugin._MoPub_UnityAds_didDismissInterstitial ( "Default" );
		plugin._MoPub_UnityAds_didFailToLoadInterstitial ( "unknown" );
		assertEquals ( Arrays.asList ( ), unity ( ) );

		// With a null context the test expects the request to fail with
		// ADAPTER_CONFIGURATION_ERROR. The Recorder is attached first so it can see that failure.
		plugin.setContext ( null );
		Recorder recorder = recorder ( "unit-4" );
		System.setProperty ( "mopub.unit-4", UNITY_ADS );
		plugin._moPubRequestInterstitialAd ( "unit-4", "" );
		assertEquals ( Arrays.asList ( "failed ADAPTER_CONFIGURATION_ERROR" ), recorder.calls );
	}

	@Test
	public void chartboostInterstitialRunsThroughUnity ( )
	{
		System.setProperty ( "mopub.unit-5", CHARTBOOST );
		System.setProperty ( "mopub.unit-5.location", "loc-5" );
		Recorder recorder = recorder ( "unit-5" );

		plugin._moPubRequestInterstitialAd ( "unit-5", "" );
		// The load only sent Unity the cache request. The stub becomes ready when Unity reports
		// didCacheInterstitial.
		assertFalse ( plugin.GetMoPubInterstitialById ( "unit-5" ).isReady ( ) );
		plugin._MoPub_Chartboost_didCacheInterstitial ( "loc-5" );
		assertTrue ( plugin.GetMoPubInterstitialById ( "unit-5" ).isReady ( ) );
		plugin._moPubShowInterstitialAd ( "unit-5" );
		plugin._MoPub_Chartboost_didDisplayInterstitial ( "loc-5" );
		plugin._MoPub_Chartboost_didClickInterstitial ( "loc-5" );
		plugin._MoPub_Chartboost_didDismissInterstitial ( "loc-5" );
		// The listener survives a dismiss, so a late failure still arrives. "unknown" has no map
		// entry and is dropped.
		plugin._MoPub_Chartboost_didFailToLoadInterstitial ( "loc-5" );
		plugin._MoPub_Chartboost_didCacheInterstitial ( "unknown" );

		// The plugin's own MoPubManager messages are missing because the Recorder replaced its
		// listener. Only the messages ChartboostInterstitial sends remain.
		assertEquals ( Arrays.asList ( "MassPack.MoPub_Chartboost_CacheInterstitial(loc-5)", "MassPack.MoPub_Chartboost_ShowInterstitial(loc-5)" ), unity ( ) );
		assertEquals ( Arrays.asList ( "loaded", "shown", "clicked", "dismissed", "failed NETWORK_NO_FILL" ), recorder.calls );
	}

	private RelativeLayout container ( )
	{
		return ( RelativeLayout ) content.getChildAt ( 0 );
	}

	private MoPubView banner ( )
	{
		return ( MoPubView ) container ( ).getChildAt ( 0 );
	}

	// Returns the Unity-tagged messages in the order they were logged.
	private static List < String > unity ( )
	{
		List < String > messages = new ArrayList < > ( );
		for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag ( "Unity" ) )
			messages.add ( item.msg );
		return messages;
	}

	private Recorder recorder ( String adUnitId )
	{
		Recorder recorder = new Recorder ( );
		// From here on, this unit's events go to the Recorder instead of the plugin, which stops
		// sending MoPubManager messages for it.
		plugin.GetMoPubInterstitialById ( adUnitId ).setInterstitialAdListener ( recorder );
		return recorder;
	}

	/** Stands in MopubPlugin's place as the interstitial's listener, to see the calls it ignores. */
	static class Recorder implements MoPubInterstitial.InterstitialAdListener
	{
		final List < String > calls = new ArrayList < > ( );

		@Override	public void onInterstitialLoaded ( MoPubInterstitial i ) { calls.add ( "loaded" ); }
		@Override	public void onInterstitialFailed ( MoPubInterstitial i, MoPubErrorCode code ) { calls.add ( "failed " + code ); }
		@Override	public void onInterstitialShown ( MoPubInterstitial i ) { calls.add ( "shown" ); }
		@Override	public void onInterstitialClicked ( MoPubInterstitial i ) { calls.add ( "clicked" ); }
		@Override	public void onInterstitialDismissed ( MoPubInterstitial i ) { calls.add ( "dismissed" ); }
	}
}
