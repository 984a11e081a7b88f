/*
 * Pairs each manifest meta-data key with a default value for the vcode plugins: a sender id, the
 * class name of the activity to return to, the notification text, and whether notifications are
 * shown as a toast.
 */
package com.renralia.vcode;

public class VCoDeDefine {

	// SenderID
	public static final String SENDER_ID_KEY = "com.renralia.vcode.SENDER_ID";
	public static final String SENDER_ID = "YOUR_SENDER_ID";

	// RETURN ACTIVITY
	public static final String RETURN_ACTIVITY_KEY = "com.renralia.vcode.RETURN_ACTIVITY";
	/**
	 * A fully qualified class name kept as a string, so nothing here checks that the class exists.
	 */
	public static final String RETURN_ACTIVITY = "com.renralia.plugin.MainActivity";

	// NOTIFICATION MESSAGE
	public static final String NOTIFICATION_MESSAGE_KEY = "com.renralia.vcode.NOTIFICATION_MESSAGE";
	public static final String NOTIFICATION_MESSAGE = "通知を受け取りました";

	// NOTIFICATION IS TOAST
	public static final String NOTIFICATION_IS_TOAST_KEY = "com.renralia.vcode.NOTIFICATION_IS_TOAST";
	public static final boolean NOTIFICATION_IS_TOAST = false;

	// PACKAGE
	public static final String INTENT_SERVICE_CLASS_PACKAGE = "com.renralia.vcode";
	private static final String VCODE_PLUGIN_PACKAGE_NAME = INTENT_SERVICE_CLASS_PACKAGE;
}
