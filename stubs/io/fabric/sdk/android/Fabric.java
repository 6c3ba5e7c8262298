// Stand-in for Fabric, the crash-reporting service's entry point: with() starts each kit.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric
{
	public static void with ( Context context, Kit... kits )
	{
		if ( context == null )
			throw new IllegalArgumentException ( "Context must not be null." );

		for ( Kit kit : kits )
			kit.start ( context );
	}
}
