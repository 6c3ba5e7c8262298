/*
 * Gives callers device checks and crash reporting through one shared instance. setContext must
 * come first: isTablet reads the display metrics from that context, and _InitializeCrashlytics
 * starts Fabric with Crashlytics on it. _CrashlyticsCrash logs and then always throws.
 */
package com.fenvono.unityandroidmasspackplugin;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class MassPackPlugin
{
	final public static void MASS_LOG ( String _logText )
	{
		Log.d ( "MassAndroid", _logText );
	}

	// Instance
	
	private static MassPackPlugin instance = null;
	
	public MassPackPlugin ( )	{ instance = this; }
	public static MassPackPlugin instance ( ) { if ( instance == null ) instance = new MassPackPlugin ( ); return instance; }
	
	// ***** YOU HAVE TO CALL THIS PLUGIN's setContext IN JAVA ******
	private Context context;
	public void setContext ( Context context ) { this.context = context; }

	/**
	 * Works out the physical diagonal in inches as pixels divided by pixels per inch. For example,
	 * 1080x1920 at 420 dpi gives about 2.57 by 4.57 inches, a 5.2 inch diagonal, so the result is
	 * false. Any failure, a null context included, also gives false.
	 */
	public boolean isTablet ( )
	{
		boolean _return = false;
		
		try
		{
			DisplayMetrics dm = context.getResources ( ).getDisplayMetrics ( );
			
			float screenWidth = dm.widthPixels / dm.xdpi;
			float screenHeight = dm.heightPixels / dm.ydpi;
			double size = Math.sqrt ( Math.pow ( screenWidth, 2 ) + Math.pow ( screenHeight, 2 ) );
			
			if ( size >= 6 )
			{
				_return = true;
			}
		}
		catch ( Throwable t )
		{
			_return = false;
		}
		
		return _return;
	}

	// Crashlytics
	public void _InitializeCrashlytics ( )
	{
		try
		{
			// Init Crashlytics
			Fabric.with ( context, new Crashlytics ( ) );
		}
		catch ( Exception ex )
		{
			MASS_LOG ( "_InitializeCrashlytics Exception: " + ex.toString ( ) );
		}
	}

	public void _CrashlyticsCrash ( )
	{
		MASS_LOG ( "_CrashlyticsCrash" );
		throw new RuntimeException ( "This is a crash" );
	}
}
