/*
 * Checks MassPackPlugin's tablet test against screen qualifiers, and its start of crash reporting,
 * by reading Robolectric's captured log. The default uncaught-exception handler is saved before
 * each test and restored after it, because starting crash reporting replaces it.
 */
package com.fenvono.unityandroidmasspackplugin;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith ( RobolectricTestRunner.class )
public class MassPackPluginTest
{
	private Activity activity;
	private MassPackPlugin plugin;
	private Thread.UncaughtExceptionHandler handler;

	@Before
	public void setUp ( )
	{
		// The Crashlytics stub installs a handler that chains to this one. Without restoring it,
		// later tests would inherit that handler.
		handler = Thread.getDefaultUncaughtExceptionHandler ( );
		activity = Robolectric.buildActivity ( Activity.class ).setup ( ).get ( );
		new MassPackPlugin ( );
		plugin = MassPackPlugin.instance ( );
	}

	@After
	public void tearDown ( )
	{
		Thread.setDefaultUncaughtExceptionHandler ( handler );
	}

	@Test
	public void phoneIsNotATablet ( )
	{
		plugin.setContext ( activity );
		assertFalse ( plugin.isTablet ( ) );
	}

	@Test
	@Config ( qualifiers = "w800dp-h1280dp-mdpi" )
	public void sixInchesOrMoreIsATablet ( )
	{
		plugin.setContext ( activity );
		assertTrue ( plugin.isTablet ( ) );
	}

	@Test
	public void noContextIsNotATablet ( )
	{
		assertFalse ( plugin.isTablet ( ) );
	}

	@Test
	public void startedCrashReportingRecordsTheTestCrash ( ) throws Exception
	{
		plugin.setContext ( activity );
		plugin._InitializeCrashlytics ( );

		// The crash has to escape on another thread, so the default handler records it rather than
		// this test failing.
		Thread thread = new Thread ( ( ) -> plugin._CrashlyticsCrash ( ) );
		thread.start ( );
		thread.join ( );

		assertTrue ( logged ( "MassAndroid", "_CrashlyticsCrash" ) );
		List < ShadowLog.LogItem > recorded = ShadowLog.getLogsForTag ( "Crashlytics" );
		// There is exactly one record, because the stub's handler logs once before passing the
		// exception on.
		assertEquals ( 1, recorded.size ( ) );
		assertEquals ( "This is a crash", recorded.get ( 0 ).throwable.getMessage ( ) );
	}

	@Test
	public void crashReportingBeforeSetContextIsLoggedNotThrown ( )
	{
		plugin._InitializeCrashlytics ( );

		// The whole message must match, including the text of the IllegalArgumentException.
		assertTrue ( logged ( "MassAndroid", "_InitializeCrashlytics Exception: java.lang.IllegalArgumentException: Context must not be null." ) );
		assertSame ( handler, Thread.getDefaultUncaughtExceptionHandler ( ) );
	}

	private static boolean logged ( String tag, String msg )
	{
		for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag ( tag ) )
			if ( item.msg.equals ( msg ) )
				return true;
		return false;
	}
}
