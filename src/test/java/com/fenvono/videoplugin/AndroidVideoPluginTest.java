/*
 * Tests AndroidVideoPlugin's full-screen playback on a 1080x1920 dp mdpi full-screen activity.
 * Assets are built at run time, and a MediaPlayer shadow reports 1280x720 video. Playback starts
 * in two steps that the tests reproduce. A play call attaches a new surface view. Only when the
 * test fires surfaceCreated does a MediaPlayer appear. The main looper must then be idled for
 * prepare and start to run. UnityExample reuses the static helpers.
 */
package com.fenvono.videoplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith ( RobolectricTestRunner.class )
@Config ( qualifiers = "w1080dp-h1920dp-mdpi", shadows = AndroidVideoPluginTest.SizedMediaPlayer.class )
public class AndroidVideoPluginTest
{
	/** The device's decoder: Robolectric's answers a video size of 0x0. */
	@Implements ( MediaPlayer.class )
	public static class SizedMediaPlayer extends ShadowMediaPlayer
	{
		// A fixed 1280x720 gives the scaling checks below real numbers to work with.
		@Implementation	protected int getVideoWidth ( ) { return 1280; }
		@Implementation	protected int getVideoHeight ( ) { return 720; }
	}

	private Activity activity;
	private AndroidVideoPlugin plugin;

	@Before
	public void setUp ( ) throws Exception
	{
		activity = unityActivity ( );
		addAssets ( activity );

		new AndroidVideoPlugin ( );
		plugin = AndroidVideoPlugin.instance ( );
		plugin.setContext ( activity, "/data/app" );
	}

	/** Unity's activity is full screen, with no title bar. */
	public static Activity unityActivity ( )
	{
		ActivityController < Activity > controller = Robolectric.buildActivity ( Activity.class );
		// The theme is set before setup() runs onCreate, so the window is created full screen with
		// no title bar taking height.
		controller.get ( ).setTheme ( android.R.style.Theme_NoTitleBar_Fullscreen );
		return controller.setup ( ).get ( );
	}

	/** Adds movie.mp4 (5 s to the decoder) and image.png (20x10) to the activity's assets. */
	public static void addAssets ( Activity activity ) throws Exception
	{
		Bitmap bitmap = Bitmap.createBitmap ( 20, 10, Bitmap.Config.ARGB_8888 );
		ByteArrayOutputStream png = new ByteArrayOutputStream ( );
		bitmap.compress ( Bitmap.CompressFormat.PNG, 100, png );

		// The assets are packed in a zip of stored entries added as an extra asset path.
		// AssetManager.openFd only opens uncompressed assets, and the plugin's player needs that
		// for the movie.
		File zip = File.createTempFile ( "assets", ".zip" );
		zip.deleteOnExit ( );
		try ( ZipOutputStream out = new ZipOutputStream ( new FileOutputStream ( zip ) ) )
		{
			// The movie's bytes don't matter: the shadow player plays the MediaInfo registered
			// below, which lasts 5000 ms and has no preparation delay.
			store ( out, "assets/movie.mp4", new byte [ 1024 ] );
			store ( out, "assets/image.png", png.toByteArray ( ) );
		}
		activity.getAssets ( ).addAssetPath ( zip.getPath ( ) );

		// Robolectric names a file-descriptor data source through this transform. Keying it by
		// offset gives the movie the same name here and in the plugin's player, so the MediaInfo
		// matches.
		DataSource.setFileDescriptorTransform ( ( fd, offset ) -> "movie@" + offset );
		try ( AssetFileDescriptor afd = activity.getAssets ( ).openFd ( "movie.mp4" ) )
		{
			ShadowMediaPlayer.addMediaInfo ( DataSource.toDataSource ( afd.getFileDescriptor ( ), afd.getStartOffset ( ), afd.getLength ( ) ), new ShadowMediaPlayer.MediaInfo ( 5000, 0 ) );
		}
	}

	private static void store ( ZipOutputStream out, String name, byte [ ] data ) throws Exception
	{
		ZipEntry entry = new ZipEntry ( name );
		CRC32 crc = new CRC32 ( );
		crc.update ( data );
		// A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream throws
		// a ZipException.
		entry.setMethod ( ZipEntry.STORED );
		entry.setSize ( data.length );
		entry.setCrc ( crc.getValue ( ) );
		out.putNextEntry ( entry );
		out.write ( data );
	}

	/** The device creates the surface some time after the view is attached. */
	public static void createSurface ( AndroidVideoPlugin plugin )
	{
		// Robolectric never creates the surface itself, so every registered callback is fired by
		// hand.
		ShadowSurfaceView surface = Shadow.extract ( plugin.mSurfaceView );
		for ( SurfaceHolder.Callback callback : surface.getFakeSurfaceHolder ( ).getCallbacks ( ) )
			callback.surfaceCreated ( surface.getFakeSurfaceHolder ( ) );
	}

	private static void idle ( )
	{
		shadowOf ( Looper.getMainLooper ( ) ).idle ( );
	}

	private void play ( boolean tapToSkip )
	{
		if ( tapToSkip )
			plugin.androidMoviePlayerPlayTapToSkip ( "movie.mp4" );
		else
			plugin.androidMoviePlayerPlay ( "movie.mp4" );
		// The first idle lets posted work attach the view. The second lets the player, created on
		// surfaceCreated, prepare and start.
		idle ( );
		createSurface ( plugin );
		idle ( );
	}

	@Test
	public void playWaitsForTheSurfaceAndCoversTheScreen ( )
	{
		plugin.androidMoviePlayerPlay ( "movie.mp4" );
		VideoSurfaceView replaced = plugin.mSurfaceView;
		// A second play detaches the first view even though no surface existed yet. No player
		// exists and the state stays INITIALIZING until surfaceCreated.
		plugin.androidMoviePlayerPlay ( "movie.mp4" );
		idle ( );
		assertNull ( replaced.getParent ( ) );
		assertSame ( activity.getWindow ( ).getDecorView ( ), plugin.mSurfaceView.getRootView ( ) );
		assertNull ( plugin.mMediaPlayer );
		assertEquals ( AndroidVideoPlugin.MOVIE_STATE_INITIALIZING, plugin.androidMoviePlayerGetMovieState ( ) );

		createSurface ( plugin );
		MediaPlayer first = plugin.mMediaPlayer;
		// A repeated surfaceCreated must not create a second player.
		createSurface ( plugin );
		assertSame ( first, plugin.mMediaPlayer );
		idle ( );
		assertEquals ( AndroidVideoPlugin.MOVIE_STATE_PLAYING, plugin.androidMoviePlayerGetMovieState ( ) );
		assertTrue ( first.isPlaying ( ) );

		ViewGroup.LayoutParams lp = plugin.mSurfaceView.getLayoutParams ( );
		// To cover 1080x1920 (mdpi, so px equals dp) with 1280x720, scale = max(1080/1280,
		// 1920/720) ≈ 2.667. That gives 1280 × 2.667 ≈ 3413 wide by 1920 high, covering the screen
		// instead of fitting inside it.
		assertEquals ( 3413, lp.width );
		assertEquals ( 1920, lp.height );

		plugin.androidMoviePlayerPlay ( "movie.mp4" );
		// Playing again releases the old player, which reaches END.
		assertEquals ( ShadowMediaPlayer.State.END, shadowOf ( first ).getState ( ) );
		assertNotSame ( first, plugin.mMediaPlayer );
	}

	@Test
	public void missingAssetFailsToInitialize ( )
	{
		plugin.androidMoviePlayerPlay ( "missing.mp4" );
		createSurface ( plugin );

		// The missing asset shows up only once the surface exists and the player tries to open it.
		assertEquals ( AndroidVideoPlugin.MOVIE_STATE_INITIALIZATION_FAILED, plugin.androidMoviePlayerGetMovieState ( ) );
	}

	@Test
	public void tapStopsOnlyATapToSkipVideo ( )
	{
		play ( false );
		plugin.mSurfaceView.performClick ( );
		assertEquals ( AndroidVideoPlugin.MOVIE_STATE_PLAYING, plugin.androidMoviePlayerGetMovieState ( ) );

		play ( true );
		VideoSurfaceView surface = plugin.mSurfaceView;
		surface.performClick ( );
		assertEquals ( AndroidVideoPlugin.MOVIE_STATE_NONE, plugin.androidMoviePlayerGetMovieState ( ) );
		assertNull ( surface.getParent ( ) );
	}

	@Test
	public void controlsPauseResumeTimeStopAndCompletion ( )
	{
		// With nothing playing, these controls leave the state NONE and the time 0 without
		// throwing.
		plugin.androidMoviePlayerPause ( );
		plugin.androidMoviePlayerResume ( );
		plugin.androidMoviePlayerStop ( );
		assertEquals ( AndroidVideoPlugin.MOVIE_STATE_NONE, plugin.androidMoviePlayerGetMovieState ( ) );
		assertEquals ( 0.0f, plugin.androidMoviePlayerGetTime ( ), 0 );

		play ( false );
		// 2500 ms of fake time gives 2.5 s, within 0.01.
		shadowOf ( Looper.getMainLooper ( ) ).idleFor ( Duration.ofMillis ( 2500 ) );
		assertEquals ( 2.5f, plugin.androidMoviePlayerGetTime ( ), 0.01f );
		plugin.androidMoviePlayerPause ( );
		assertEquals ( AndroidVideoPlugin.MOVIE_STATE_PAUSED, plugin.androidMoviePlayerGetMovieState ( ) );
		plugin.androidMoviePlayerResume ( );
		assertEquals ( AndroidVideoPlugin.MOVIE_STATE_PLAYING, plugin.androidMoviePlayerGetMovieState ( ) );
		VideoSurfaceView surface = plugin.mSurfaceView;
		plugin.androidMoviePlayerStop ( );
		assertEquals ( AndroidVideoPlugin.MOVIE_STATE_NONE, plugin.androidMoviePlayerGetMovieState ( ) );
		assertNull ( surface.getParent ( ) );
		assertNull ( plugin.mMediaPlayer );

		play ( false );
		// 6000 ms is past the 5000 ms duration, so completion resets the state to NONE and frees
		// the player.
		shadowOf ( Looper.getMainLooper ( ) ).idleFor ( Duration.ofMillis ( 6000 ) );
		assertEquals ( AndroidVideoPlugin.MOVIE_STATE_NONE, plugin.androidMoviePlayerGetMovieState ( ) );
		assertNull ( plugin.mMediaPlayer );
	}

	@Test
	public void imageIsScaledAndAnchoredOverAPlayingVideo ( )
	{
		// A request with no video playing is ignored: no view is made and the image state stays
		// invisible.
		plugin.androidMoviePlayerShowMovieImage ( "image.png", 0.5f, 1920, 1080, 200, 100, 0.5f, 0.5f );
		assertNull ( plugin.mImageView );
		assertEquals ( AndroidVideoPlugin.MOVIE_IMAGE_STATE_INVISIBLE, plugin.androidMoviePlayerGetMovieImageState ( ) );

		play ( false );
		plugin.androidMoviePlayerShowMovieImage ( "image.png", 0.5f, 1920, 1080, 200, 100, 0.5f, 0.5f );
		RelativeLayout.LayoutParams lp = ( RelativeLayout.LayoutParams ) plugin.mImageView.getLayoutParams ( );
		// The image's centre is expected at the screen centre (540, 960) for anchor 0.5, 0.5. Left
		// = 540 − 234/2 = 423, and top = 960 − 117/2 = 901.5, which becomes 901.
		assertArrayEquals ( new int [ ] { 234, 117, 423, 901 }, new int [ ] { lp.width, lp.height, lp.leftMargin, lp.topMargin } );
		assertNotNull ( plugin.mImageView.getDrawable ( ) );
		assertEquals ( AndroidVideoPlugin.MOVIE_IMAGE_STATE_VISIBLE, plugin.androidMoviePlayerGetMovieImageState ( ) );

		plugin.androidMoviePlayerHideMovieImage ( );
		// Hiding detaches the view but keeps the field set.
		assertNull ( plugin.mImageView.getParent ( ) );
		assertEquals ( AndroidVideoPlugin.MOVIE_IMAGE_STATE_INVISIBLE, plugin.androidMoviePlayerGetMovieImageState ( ) );
	}
}
