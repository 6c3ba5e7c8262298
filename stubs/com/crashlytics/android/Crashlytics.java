// Stand-in for the Crashlytics kit of the crash-reporting service: once started, it records an
// uncaught exception by logging it under tag "Crashlytics", then hands it on to the handler that
// was there before. Nothing is sent anywhere.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit
{
	@Override
	protected void start ( Context context )
	{
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler ( );

		Thread.setDefaultUncaughtExceptionHandler ( ( thread, ex ) -> {
			Log.e ( "Crashlytics", "Uncaught exception on " + thread.getName ( ), ex );

			if ( previous != null )
				previous.uncaughtException ( thread, ex );
		} );
	}
}
