/*
 * Makes, in one Robolectric run, the calls a Unity game's scripts would make on the mass-pack,
 * MoPub and video plug-ins, then prints the log lines tagged Script, Unity, MassAndroid and
 * Crashlytics. The ad server's answers are system properties. The video uses
 * AndroidVideoPluginTest's assets and its MediaPlayer shadow, which reports 1280x720.
 */
package com.fenvono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.fenvono.unityandroidmasspackplugin.MassPackPlugin;
import com.fenvono.unityandroidmopubplugin.MopubPlugin;
import com.fenvono.videoplugin.AndroidVideoPlugin;
import com.fenvono.videoplugin.AndroidVideoPluginTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;

/**
 * The start: does Unity's part, as its scripts call the three plug-ins, and prints what reached
 * Unity. Not one of the tests; run it with
 * mvn -B test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith ( RobolectricTestRunner.class )
@Config ( qualifiers = "w1080dp-h1920dp-mdpi", shadows = AndroidVideoPluginTest.SizedMediaPlayer.class )
public class UnityExample
{
	@Test
	public void run ( ) throws Exception
	{
		Activity activity = AndroidVideoPluginTest.unityActivity ( );

		MassPackPlugin massPack = MassPackPlugin.instance ( );
		massPack.setContext ( activity );
		unity ( "isTablet() = " + massPack.isTablet ( ) );
		massPack._InitializeCrashlytics ( );
		// The test crash is thrown on a thread of its own, so it reaches the default
		// uncaught-exception handler that crash reporting installed. join waits until that handler
		// has logged it.
		Thread crash = new Thread ( massPack::_CrashlyticsCrash );
		crash.start ( );
		crash.join ( );

		// The ad server's answers
		System.setProperty ( "mopub.banner-unit", "placeholder" );
		// This ad unit is filled by the UnityAds event with zoneId=video, which is why the dismiss
		// callback below names "video".
		System.setProperty ( "mopub.unityads-unit", "com.mopub.mobileads.UnityAdsInterstitialCustomEvent" );
		System.setProperty ( "mopub.unityads-unit.zoneId", "video" );
		// There is no location extra, so ChartboostInterstitial uses "Default", the location that
		// the cache callback below names.
		System.setProperty ( "mopub.chartboost-unit", "com.mopub.mobileads.ChartboostInterstitial" );

		MopubPlugin mopub = MopubPlugin.instance ( );
		mopub.setContext ( activity );
		mopub._moPubCreateBanner ( MopubPlugin.MoPubBannerType_Size320x50, MopubPlugin.MoPubAdPosition_BottomCenter, "banner-unit" );
		mopub._moPubRequestInterstitialAd ( "unityads-unit", "" );
		mopub._moPubShowInterstitialAd ( "unityads-unit" );
		mopub._MoPub_UnityAds_didDismissInterstitial ( "video" );
		mopub._moPubRequestInterstitialAd ( "chartboost-unit", "" );
		mopub._MoPub_Chartboost_didCacheInterstitial ( "Default" );
		// No property exists for this unit, so the MoPubInterstitial stub answers NO_FILL.
		mopub._moPubRequestInterstitialAd ( "unfilled-unit", "" );

		AndroidVideoPluginTest.addAssets ( activity );
		AndroidVideoPlugin video = AndroidVideoPlugin.instance ( );
		video.setContext ( activity, "/data/app" );
		video.androidMoviePlayerPlayTapToSkip ( "movie.mp4" );
		// The surface is created after play, as on a device. idleFor then runs 1.5 s of fake
		// main-looper time.
		AndroidVideoPluginTest.createSurface ( video );
		shadowOf ( Looper.getMainLooper ( ) ).idleFor ( Duration.ofMillis ( 1500 ) );
		video.androidMoviePlayerShowMovieImage ( "image.png", 0.5f, 1920, 1080, 200, 100, 0.5f, 0.5f );
		unity ( "androidMoviePlayerGetMovieState() = " + video.androidMoviePlayerGetMovieState ( ) + ", androidMoviePlayerGetTime() = " + video.androidMoviePlayerGetTime ( ) + ", androidMoviePlayerGetMovieImageState() = " + video.androidMoviePlayerGetMovieImageState ( ) );
		// On a tap-to-skip video a tap stops playback; AndroidVideoPluginTest expects the state to
		// be NONE afterwards.
		video.mSurfaceView.performClick ( );
		unity ( "after a tap, androidMoviePlayerGetMovieState() = " + video.androidMoviePlayerGetMovieState ( ) );

		// Only these four tags are printed, leaving out Robolectric's own log noise.
		for ( ShadowLog.LogItem item : ShadowLog.getLogs ( ) )
			if ( Arrays.asList ( "Script", "Unity", "MassAndroid", "Crashlytics" ).contains ( item.tag ) )
				System.out.println ( item.tag + ": " + item.msg + ( item.throwable == null ? "" : " " + item.throwable ) );
	}

	/** What a Unity script reads back from a call. */
	private static void unity ( String text )
	{
		Log.d ( "Script", text );
	}
}
