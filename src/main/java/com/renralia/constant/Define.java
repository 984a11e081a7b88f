package com.renralia.constant;

public class Define {
	/**
	 * Fully qualified activity class name, kept in step with com.renralia.plugin.MainActivity.
	 */
	public static final String MAIN_ACTIVITY = "com.renralia.plugin.MainActivity";
	public static final String SENDER_ID = "YOUR_SENDER_ID";
}
