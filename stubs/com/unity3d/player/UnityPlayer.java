// Stand-in for the Unity engine's UnityPlayer: only UnitySendMessage, which logs each message
// under tag "Unity" as gameObject.method(message) instead of delivering it to a scene.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	public static void UnitySendMessage ( String gameObject, String methodName, String message )
	{
		Log.d ( "Unity", gameObject + "." + methodName + "(" + message + ")" );
	}
}
