/*
 * Stand-in for Firebase's message forwarding service (push service, not served): it logs the
 * intent that it would forward.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MessageForwardingService {
	public static void enqueueWork(Context context, Intent intent) {
		Log.i("MessageForwardingService", "enqueueWork " + intent.getAction() + " " + intent.getExtras());
	}
}
