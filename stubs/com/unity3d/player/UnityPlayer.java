/*
 * Stand-in for Unity's player (the host engine), which can't run here: the view the host
 * activity shows, the current activity, and UnitySendMessage written to the log under tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
	}

	/** Writes "object.method(message)" to the log under tag "Unity". */
	public static void UnitySendMessage(String object, String method, String message) {
		// Only logs; Unity would invoke the named GameObject's method.
		Log.i("Unity", object + "." + method + "(" + message + ")");
	}

	public void quit() {
		removeAllViews();
	}
}
