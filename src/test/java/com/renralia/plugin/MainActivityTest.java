/*
 * Drives the host activity under Robolectric and checks what it sends out. Messages to Unity are
 * read from the log tag Unity as object.method(message), forwarded push intents from the
 * MessageForwardingService tag. Each test builds its own activity, and unityMessages is shared
 * with other test classes.
 */
package com.renralia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** The messages the Unity stand-in logged, as "object.method(message)". */
	public static List<String> unityMessages() {
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			out.add(item.msg);
		}
		return out;
	}

	@Test
	public void startShowsUnityAndRegistersChannel() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
		assertSame(activity, UnityPlayer.currentActivity);
		NotificationManager nm = activity.getSystemService(NotificationManager.class);
		// The general_1 channel must already be registered by the time setup returns.
		assertNotNull(nm.getNotificationChannel("general_1"));
	}

	@Test
	public void deepLinkReachesUnityOnceOnResume() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vcomi://open/book?id=7"));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// The deep link's full URI is sent as the message, once, during setup.
		assertEquals(List.of("AdjustDeepLinkManager.ReceiveLink(vcomi://open/book?id=7)"), unityMessages());
		controller.pause().resume();
		// Pausing and resuming must not send the same link again, so the count stays at 1.
		assertEquals(1, unityMessages().size());
	}

	@Test
	public void newIntentWithMessageIdIsForwardedAndKept() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// The google.message_id extra marks an intent for forwarding; the forwarded log must name
		// the receive action and carry the body extra.
		Intent push = new Intent().putExtra("google.message_id", "m-1").putExtra("body", "hello");
		controller.newIntent(push);
		List<ShadowLog.LogItem> forwarded = ShadowLog.getLogsForTag("MessageForwardingService");
		assertEquals(1, forwarded.size());
		assertTrue(forwarded.get(0).msg.contains("com.google.android.c2dm.intent.RECEIVE"));
		assertTrue(forwarded.get(0).msg.contains("body=hello"));
		assertSame(push, controller.get().getIntent());

		Intent before = controller.get().getIntent();
		// An intent with no extras neither replaces the current intent nor is forwarded.
		controller.newIntent(new Intent());
		assertSame(before, controller.get().getIntent());
		assertEquals(1, ShadowLog.getLogsForTag("MessageForwardingService").size());
	}

	@Test
	public void newIntentWithoutGoogleMessageIdIsKeptButNotForwarded() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// A message_id key without the google. prefix is kept as the intent but not forwarded.
		Intent other = new Intent().putExtra("message_id", "m-2");
		controller.newIntent(other);
		assertTrue(ShadowLog.getLogsForTag("MessageForwardingService").isEmpty());
		assertSame(other, controller.get().getIntent());
	}

	@Test
	public void permissionResultReachesUnity() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A grant result of 0 is PERMISSION_GRANTED, and the message names the permission.
		activity.onRequestPermissionsResult(1, new String[] { "android.permission.CAMERA" }, new int[] { 0 });
		assertEquals(List.of("RequestPermissionResultReceiver.OnRequestPermissionResult(android.permission.CAMERA)"),
				unityMessages());
	}

	@Test
	public void emptyPermissionAnswerSendsNothing() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Empty arrays, which Android passes when a request is interrupted, must send nothing.
		activity.onRequestPermissionsResult(2, new String[0], new int[0]);
		assertTrue(unityMessages().isEmpty());
	}

	@Test
	public void deviceNameAndIdComeFromTheDevice() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// ANDROID_ID is set after setup, so getDeviceId has to read it at call time to return
		// a1b2c3.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals(Build.MODEL, MainActivity.getDeviceName());
		assertEquals("a1b2c3", MainActivity.getDeviceId(activity));
	}
}
