/*
 * Plays a video from the app's assets on a SurfaceView laid over the activity, with an optional
 * image overlay, and reports progress through integer state codes. Callers set an Activity
 * context, then call one of the two play methods. These create a fresh surface and either run
 * PlayVideo at once or defer it until surfaceCreated fires. PlayVideo builds the MediaPlayer and
 * sizes the surface to the video's aspect ratio, and onPrepared starts playback. Completion, stop
 * and a new play all pass through androidMoviePlayerHide, which releases the player and resets the
 * state to NONE.
 */
package com.fenvono.videoplugin;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.InputStream;

public class AndroidVideoPlugin implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback
{
	// Logging is disabled
	final public static void MASS_LOG ( String _logText )
	{
	}

	// Instance
	
	private static AndroidVideoPlugin instance = null;
	
	public AndroidVideoPlugin ( )
	{
		instance = this;
		
		MASS_LOG ( "AndroidVideoPlugin" );
	}
	
	public static AndroidVideoPlugin instance ( ) { if ( instance == null ) instance = new AndroidVideoPlugin ( ); return instance; }
	
	// ***** YOU HAVE TO CALL THIS PLUGIN's setContext IN JAVA ******
	private Context context;
	
	/**
	 * Must run before any play, because the context is used to open assets and is cast to Activity
	 * to add layouts. SetAssetsDirectory does not read the path it is passed.
	 */
	public void setContext ( Context context, String _applicationDataPath )
	{
		MASS_LOG ( "setContext" );
		
		this.context = context;
		
		SetAssetsDirectory ( _applicationDataPath );
	}

	// State

	public static final int MOVIE_STATE_NONE = 0;
	public static final int MOVIE_STATE_INITIALIZATION_FAILED = 2;
	public static final int MOVIE_STATE_INITIALIZING = 1;

	public static final int MOVIE_STATE_STOPPED = 0;
	public static final int MOVIE_STATE_PLAYING = 3;
	public static final int MOVIE_STATE_PAUSED = 4;

	public static final int MOVIE_STATE_INITIALIZE = 1;
	public static final int MOVIE_STATE_PLAY = 2;
	public static final int MOVIE_STATE_PAUSE = 3;
	public static final int MOVIE_STATE_STOP = 4;

	public static final int MOVIE_IMAGE_STATE_INVISIBLE = 0;
	public static final int MOVIE_IMAGE_STATE_VISIBLE = 1;

	/**
	 * movieState_ only ever holds NONE, INITIALIZING, INITIALIZATION_FAILED, PLAYING, PAUSED or
	 * STOPPED. STOPPED and NONE share the value 0, so a reader of the state cannot tell them
	 * apart.
	 */
	private int movieState_ = MOVIE_STATE_NONE;
	private int movieImageState_ = MOVIE_IMAGE_STATE_INVISIBLE;

	// Android Video Plugin

	private String videoFileName_;

	public MediaPlayer mMediaPlayer = null;	
	public VideoSurfaceView mSurfaceView = null;
	private SurfaceHolder mSurfaceHolder = null;
	private FrameLayout mLayout = null;
	private RelativeLayout mRelativeLayout = null;
	/**
	 * bIsSurfaceViewCreated_ follows the surface callbacks. bPlayVideoFileAfterSurfaceCreated_
	 * marks a play requested before the surface existed, and surfaceCreated consumes it once.
	 */
	private boolean bIsSurfaceViewCreated_ = false;
	private boolean bPlayVideoFileAfterSurfaceCreated_ = false;
	
	/**
	 * PlayVideo opens videoFileName_ through the AssetManager without using this prefix.
	 */
	public static String assetsDirectory = "";

	void SetAssetsDirectory ( String _applicationDataPath )
	{
		assetsDirectory = "assets/";
		
		MASS_LOG ( "SetAssetsDirectory: " + assetsDirectory );
	}

	public boolean androidMoviePlayerShow ( )
	{
		// Any existing player and surface view are released first, so only one video plays at a time.
		if ( mMediaPlayer != null || mSurfaceView != null )
		{
			androidMoviePlayerHide ( );
		}

		try
		{
			// Create your FrameLayout layout

			if ( mLayout == null )
			{
				// Both full-screen layouts are created and added once, then kept across plays.
				// mLayout hosts the video surface, and mRelativeLayout, added after it, hosts the
				// overlay image.
				mLayout = new FrameLayout ( context );
				( ( Activity ) context ).addContentView ( mLayout, new ViewGroup.LayoutParams ( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );

				mRelativeLayout = new RelativeLayout ( context );
				( ( Activity ) context ).addContentView ( mRelativeLayout, new ViewGroup.LayoutParams ( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
			}
			
			// Create your Surface view
			mSurfaceView = new VideoSurfaceView ( context );

			// Listen for surface lifecycle callbacks
			mSurfaceHolder = mSurfaceView.getHolder ( );
			// Registering this object makes surfaceCreated run once the new surface is ready, and
			// a deferred play starts there.
			mSurfaceHolder.addCallback ( this );

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams ( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER );
			mLayout.addView ( mSurfaceView, lp );

			mSurfaceView.setZOrderOnTop ( true );
			mSurfaceView.setZOrderMediaOverlay ( true );
			mSurfaceView.getHolder ( ).setFormat ( PixelFormat.RGB_888 );
			mSurfaceView.setVisibility ( View.VISIBLE );

			mSurfaceView.setOnClickListener (
											  new View.OnClickListener ( )
											  {
												  @Override
												  public void onClick ( View v )
												  {
													  // The flag is static and set by whichever play
													  // method ran last, so a tap stops and hides the
													  // video only in tap-to-skip mode.
													  if ( moviePlayerIsTapToSkip_ )
													  {
													  	androidMoviePlayerStop ( );
													  }
												  }
											  }
											);
		}
		catch ( Exception e )
		{
			return false;
		}

		MASS_LOG ( "androidMoviePlayerShow" );

		return true;
	}

	/**
	 * Releases the player and detaches the surface. Because the catch is empty, it still hides the
	 * overlay image and resets the state to NONE even when the release throws.
	 */
	public void androidMoviePlayerHide ( )
	{
		try
		{
			// Release the Media Player
			if ( mMediaPlayer != null )
			{
				mMediaPlayer.release ( );
				mMediaPlayer = null;
			}
	
			if ( mSurfaceView != null )
			{
				// Hide the View and detach it from the layout
				mSurfaceView.setVisibility ( View.INVISIBLE );
				
				if ( mLayout != null )
					mLayout.removeView ( mSurfaceView );				
			}
		}
		catch ( Exception e ) { }

		MASS_LOG ( "androidMoviePlayerHide" );

		androidMoviePlayerHideMovieImage ( );
		
		movieState_ = MOVIE_STATE_NONE;
	}

	static boolean moviePlayerIsTapToSkip_ = false;
	
	public void androidMoviePlayerPlayTapToSkip ( String _fileName )
	{
		// The two play methods differ only in this flag.
		moviePlayerIsTapToSkip_ = true;
				
		videoFileName_ = _fileName;
		
		try
		{	
			androidMoviePlayerShow ( );

			// The state stays INITIALIZING until PlayVideo fails or onPrepared starts playback. If
			// the surface already exists the video is set up now; otherwise surfaceCreated sets it
			// up once the new surface is ready.
			movieState_ = MOVIE_STATE_INITIALIZING;
			
			bPlayVideoFileAfterSurfaceCreated_ = false;
			
			if ( bIsSurfaceViewCreated_ )
			{
				PlayVideo ( );
			}
			else
			{
				bPlayVideoFileAfterSurfaceCreated_ = true;
			}
		}
		catch ( Exception ex )
		{
			MASS_LOG ( "moviePlayerPlay error: " + ex.toString ( ) );
		}
	}
	
	public void androidMoviePlayerPlay ( String _fileName )
	{
		moviePlayerIsTapToSkip_ = false;
				
		videoFileName_ = _fileName;
		
		try
		{	
			androidMoviePlayerShow ( );

			movieState_ = MOVIE_STATE_INITIALIZING;
			
			bPlayVideoFileAfterSurfaceCreated_ = false;
			
			if ( bIsSurfaceViewCreated_ )
			{
				PlayVideo ( );
			}
			else
			{
				bPlayVideoFileAfterSurfaceCreated_ = true;
			}
		}
		catch ( Exception ex )
		{
			MASS_LOG ( "moviePlayerPlay error: " + ex.toString ( ) );
		}
	}

	/**
	 * Builds a new player for the asset named videoFileName_, attaches it to the current surface
	 * and prepares it synchronously. Any exception, such as a missing asset, sets
	 * INITIALIZATION_FAILED.
	 */
	void PlayVideo ( )
	{
		try
		{
			if ( mMediaPlayer != null )
			{
				mMediaPlayer.release ( );
				mMediaPlayer = null;
			}
			
			mMediaPlayer = new MediaPlayer ( );

			AssetManager assetManager = context.getAssets ( );
			AssetFileDescriptor descriptor = assetManager.openFd ( videoFileName_ );

			try
			{
				mMediaPlayer.setDataSource ( descriptor.getFileDescriptor(), descriptor.getStartOffset ( ), descriptor.getLength ( ) );
			}
			finally
			{
				// MediaPlayer keeps its own reference to the file, so closing the descriptor right
				// after setDataSource, even a failed one, does not affect playback.
				descriptor.close ( );
			}

			// setDisplay needs the mSurfaceHolder from the latest androidMoviePlayerShow.
			mMediaPlayer.setDisplay ( mSurfaceHolder );			
			mMediaPlayer.prepare ( );
			mMediaPlayer.setOnCompletionListener ( this );
			mMediaPlayer.setOnPreparedListener ( this );
			mMediaPlayer.setAudioStreamType ( AudioManager.STREAM_MUSIC );
			
			// Adjust surface size to maintain the video aspect ratio
	
			int width = mSurfaceView.getWidth ( );
			int height = mSurfaceView.getHeight ( );
			
			float boxWidth = width;
			float boxHeight = height;
			
			MASS_LOG ( "Surface width: " + width + " height: " + height );
			
			float videoWidth = mMediaPlayer.getVideoWidth ( );
			float videoHeight = mMediaPlayer.getVideoHeight ( );
			
			MASS_LOG ( "vide width: " + videoWidth + " height: " + videoHeight );
			
			// Fill box
			float wr = boxWidth / videoWidth;
			float hr = boxHeight / videoHeight;
			float ar = videoWidth / videoHeight;
			
			// The branch follows the larger of the two scale ratios, so the video covers the
			// surface and may reach past one edge. For example, a 1920x1080 surface with 640x480
			// video gives wr 3.0 and hr 2.25, so the size becomes 1920 by 1920/1.333 = 1440. A
			// 1280x720 video gives equal ratios and exactly 1920x1080.
			if ( wr > hr )
			{
				width = ( int ) ( boxWidth );
				height = ( int ) ( width / ar );
			}
			else
			{
				height = ( int ) ( boxHeight );
				width = ( int ) ( height * ar );
			}
	
			// Only the surface view's layout size changes, and its CENTER gravity in mLayout
			// splits any overflow between both sides.
			ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
			lp.width = width;
			lp.height = height;
			mSurfaceView.setLayoutParams(lp);
		}
		catch ( Exception ex )
		{
			MASS_LOG ( "PlayVideo error: " + ex.toString() );
			
			movieState_ = MOVIE_STATE_INITIALIZATION_FAILED;
		}
	}	

	/**
	 * Resume, pause and stop act only when a player exists; otherwise they do nothing and leave
	 * the state unchanged.
	 */
	public void androidMoviePlayerResume ( )
	{
		try
		{
			if ( mMediaPlayer != null )
			{
				mMediaPlayer.start ( );
		
				movieState_ = MOVIE_STATE_PLAYING;
			}
		}
		catch ( Exception ex )
		{
			MASS_LOG ( "androidMoviePlayerResume error: " + ex.toString ( ) );
		}
	}

	public void androidMoviePlayerPause ( )
	{
		try
		{
			if ( mMediaPlayer != null )
			{
				mMediaPlayer.pause ( );
		
				movieState_ = MOVIE_STATE_PAUSED;
			}
		}
		catch ( Exception ex )
		{
			MASS_LOG ( "androidMoviePlayerPause error: " + ex.toString ( ) );
		}
	}

	public void androidMoviePlayerStop ( )
	{
		try
		{
			if ( mMediaPlayer != null )
			{
				mMediaPlayer.stop ( );
				 
				// Stopping goes through androidMoviePlayerHide, so the state ends as NONE, not
				// STOPPED.
				androidMoviePlayerHide ( );
			}
		}
		catch ( Exception ex )
		{
			MASS_LOG ( "androidMoviePlayerStop error: " + ex.toString ( ) );
		}
	}

	public float androidMoviePlayerGetTime ( )
	{
		try
		{
			if ( mMediaPlayer != null )
			{
				// Converts milliseconds to seconds, so 2500 ms gives 2.5. Returns 0 when there is
				// no player or on error.
				return mMediaPlayer.getCurrentPosition ( ) / 1000.0f;
			}
		}
		catch ( Exception e )
		{
			// Do nothing

		}

		return 0.0f;

	}

	@Override
	public void onCompletion ( MediaPlayer mp )
	{
		MASS_LOG ( "onCompletion" );
		 
		// A natural end of playback tears everything down the same way a stop does, leaving the
		// state NONE.
		androidMoviePlayerHide ( );
	}
	
	@Override
	public void onPrepared ( MediaPlayer mp )
	{
		try
		{
			MASS_LOG ( "onPrepared" );
	
			mMediaPlayer.start ( );
	
			movieState_ = MOVIE_STATE_PLAYING;
		}
		catch ( Exception ex )
		{
			// If start throws, the state becomes STOPPED, which has the same value as NONE.
			movieState_ = MOVIE_STATE_STOPPED;
		}
	}

	@Override
	public void surfaceCreated ( SurfaceHolder holder )
	{
		bIsSurfaceViewCreated_ = true;
		MASS_LOG ( "surfaceCreated 2" );
		
		// The flag is cleared before PlayVideo runs, so a deferred play starts only once.
		if ( bPlayVideoFileAfterSurfaceCreated_ )
		{
			bPlayVideoFileAfterSurfaceCreated_ = false;
			
			PlayVideo ( );
		}
	}
	

	@Override
	public void surfaceChanged ( SurfaceHolder holder, int format, int width, int height )
	{
		MASS_LOG ( "surfaceChanged 2" );
	}
	

	@Override
	public void surfaceDestroyed ( SurfaceHolder holder )
	{ 
		// Marks the surface as unavailable, so a later play waits for surfaceCreated.
		bIsSurfaceViewCreated_ = false;
		MASS_LOG ( "surfaceDestroyed 2" );
	}


	public ImageView mImageView = null;

    /**
     * Shows an asset image over the video, placed in the coordinates of a reference canvas. It
     * replaces any earlier image, and does nothing unless a player, a surface view and a created
     * surface all exist.
     */
    public void androidMoviePlayerShowMovieImage ( String _name, float _canvasScaler, float _canvasWidth, float _canvasHeight, float _width, float _height, float _anchorX, float _anchorY )
	{
		MASS_LOG ( "androidMoviePlayerShowMovieImage" );

		if ( mImageView != null )
		{
			androidMoviePlayerHideMovieImage ( );
		}

		if ( mMediaPlayer == null )
		{
			MASS_LOG ( "androidMoviePlayerShowMovieImage 1" );
		}
		else
		if ( mSurfaceView == null )
		{
			MASS_LOG ( "androidMoviePlayerShowMovieImage 2" );
		}
		else
		if ( bIsSurfaceViewCreated_ == false )
		{
		}
		else
		{
			try
			{
				// Create your ImageView layout

				mImageView = new ImageView ( context );

				InputStream _stream = context.getAssets ( ).open ( _name );
				Drawable _drawable = Drawable.createFromStream ( _stream, null );
				_stream.close ( );
				mImageView.setImageDrawable ( _drawable );

				float boundsWidth = mRelativeLayout.getWidth ( );
				float boundsHeight = mRelativeLayout.getHeight ( );

				float _scale;
				
				// _canvasScaler -> 0.0: Fit Width / 1.0: Fit Height
				
				_scale = ( 1.0f - _canvasScaler ) * ( boundsWidth / _canvasWidth ) + ( boundsHeight / _canvasHeight ) * _canvasScaler;
				
				// _scale blends the layout-to-canvas width and height ratios by _canvasScaler. For
				// example, bounds 1440x720, canvas 1920x1080 and scaler 0.5 give 0.5*0.75 +
				// 0.5*0.667 = 0.708, so a 400 wide image becomes 283 px after truncation.
				float _imageWidth = ( int ) ( _width * _scale );
				float _imageHeight = ( int ) ( _height * _scale );
				
				// Anchors place the image within the leftover space, with 0 at the left or top and
				// 1 at the right or bottom. With anchorX 0.5 in the example above, the left margin
				// is (1440 - 283) * 0.5 = 578.
				float _imageOriginX = ( boundsWidth - _imageWidth ) * _anchorX;
				float _imageOriginY = ( boundsHeight - _imageHeight ) * _anchorY;
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams ( ( int ) _imageWidth, ( int ) _imageHeight );

				lp.leftMargin = ( int ) ( _imageOriginX );
				lp.topMargin = ( int ) ( _imageOriginY );

				mRelativeLayout.addView ( mImageView, lp );

				mImageView.setVisibility ( View.VISIBLE );

				mImageView.bringToFront ( );
				
				movieImageState_ = MOVIE_IMAGE_STATE_VISIBLE;
			}
			catch ( Exception ex )
			{
				MASS_LOG ( "androidMoviePlayerShowMovieImage error: " + ex.toString ( ) );
			}
			}
		}

	/**
	 * Detaches the image when one exists, and always sets the image state to INVISIBLE. mImageView
	 * keeps the old view until the next show replaces it.
	 */
	public void androidMoviePlayerHideMovieImage ( )
	{
		MASS_LOG ( "androidMoviePlayerHideMovieImage" );

		try
		{
			if ( mImageView != null )
			{
				mImageView.setVisibility ( View.INVISIBLE );

				if ( mRelativeLayout != null )
				{
					mRelativeLayout.removeView ( mImageView );
				}
			}
		}
		catch ( Exception e ) { }		

		movieImageState_ = MOVIE_IMAGE_STATE_INVISIBLE;
	}

    /**
     * The two getters only read the fields that the play, hide and image methods update.
     */
    public int androidMoviePlayerGetMovieState ( )
	{
    	return movieState_;
	}

    public int androidMoviePlayerGetMovieImageState ( )
	{
    	return movieImageState_;
	}
}
