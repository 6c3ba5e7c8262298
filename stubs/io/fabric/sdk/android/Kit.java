// Stand-in for Fabric's Kit: a part of the crash-reporting service that Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit
{
	protected abstract void start ( Context context );
}
