package com.fenvono.videoplugin;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The surface that AndroidVideoPlugin plays its video on.
 */
public class VideoSurfaceView extends SurfaceView
{
	public VideoSurfaceView ( Context context )
	{
		super ( context );
	}
}
