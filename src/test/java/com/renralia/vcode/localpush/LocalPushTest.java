/*
 * Drives AlertSender and AlertReceiver with Robolectric's alarm and notification shadows. Each
 * push is scheduled as one alarm per tag, and firing that alarm then idling the main looper posts
 * the notification; a cancel removes both. Each test builds its own MainActivity in setUp. The
 * receiver is also called directly to check its fallbacks for a missing title, ticker and icon.
 */
package com.renralia.vcode.localpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.renralia.plugin.MainActivity;
import com.renralia.plugin.binb.unity.BookReaderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {
	private static final String PACKAGE = "com.renralia.vcomi";

	private MainActivity activity;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;
	private final AlertSender sender = new AlertSender();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// These are shadows of the activity's own services, so the alarms set and notifications
		// posted through it can be listed.
		alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		notifications = shadowOf(activity.getSystemService(NotificationManager.class));
	}

	/**
	 * Resolves a drawable's id by name in the app's package; getIdentifier gives 0 for a name it
	 * can't find.
	 */
	private int drawable(String name) {
		return activity.getResources().getIdentifier(name, "drawable", PACKAGE);
	}

	@Test
	public void scheduledAlarmShowsTheNotificationAndCancelRemovesBoth() {
		long before = System.currentTimeMillis();
		// Schedules tag 5 to fire 60000 ms from now, with title, ticker and message set and the
		// icon name app_icon.
		sender.localPushInJava(activity, PACKAGE, "", "お知らせ", "app_icon", "新着", "本が届きました", 60000, 5, "", true);
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		long at = scheduled.get(0).getTriggerAtMs();
		// The trigger time is read from the clock inside the call, so it must lie between the two
		// clock readings plus 60000.
		assertTrue(at >= before + 60000 && at <= System.currentTimeMillis() + 60000);

		alarms.fireAlarm(scheduled.get(0));
		// fireAlarm only sends the alarm's pending intent; idling the main looper runs the
		// receiver that posts the notification.
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = notifications.getNotification(5);
		assertNotNull(n);
		assertEquals("お知らせ", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("本が届きました", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("新着", n.tickerText.toString());
		// The small icon is push_icon even though app_icon was passed.
		assertEquals(drawable("push_icon"), n.getSmallIcon().getResId());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		// A tap opens MainActivity with the notification extra set to true.
		assertTrue(tap.getBooleanExtra(ParamConstant.KEY_NOTIFICATION, false));

		sender.localPushCancelInJava(activity, 5);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		// Cancelling a tag removes both its alarm and its posted notification.
		assertNull(notifications.getNotification(5));
	}

	@Test
	public void sameTagReplacesItsAlarmAndOtherTagsAddTheirOwn() {
		sender.localPushInJava(activity, PACKAGE, "", "", "app_icon", "", "first", 60000, 5, "Asia/Tokyo", true);
		long before = System.currentTimeMillis();
		sender.localPushInJava(activity, PACKAGE, "", "", "app_icon", "", "second", 120000, 5, "", true);
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		// Scheduling tag 5 a second time replaces the first alarm, keeping the new 120000 ms delay
		// and the new message.
		assertEquals(1, scheduled.size());
		assertTrue(scheduled.get(0).getTriggerAtMs() >= before + 120000);
		Intent fired = shadowOf(scheduled.get(0).operation).getSavedIntent();
		assertEquals("second", fired.getStringExtra(ParamConstant.KEY_MESSAGE));
		// An empty title is filled with the app's name before it is scheduled.
		assertEquals("VComi", fired.getStringExtra(ParamConstant.KEY_TITLE));

		sender.localPushInJava(activity, PACKAGE, "", "", "app_icon", "", "other", 60000, 6, "", true);
		// A different tag adds its own alarm beside tag 5's.
		assertEquals(2, alarms.getScheduledAlarms().size());

		activity.finish();
		sender.localPushInJava(activity, PACKAGE, "", "", "app_icon", "", "late", 60000, 7, "", true);
		sender.localPushCancelInJava(activity, 5);
		// After finish, neither scheduling tag 7 nor cancelling tag 5 changes the alarms, so the
		// count stays at 2.
		assertEquals(2, alarms.getScheduledAlarms().size());
	}

	@Test
	public void receiverFallsBackToAppNameMetaDataAndAppIcon() {
		Intent alarm = new Intent(activity, AlertReceiver.class)
				.putExtra(ParamConstant.KEY_PACKAGE_NAME, PACKAGE)
				.putExtra(ParamConstant.KEY_CLASS_NAME, BookReaderActivity.class.getName())
				.putExtra(ParamConstant.KEY_MESSAGE, "本文")
				.putExtra(ParamConstant.KEY_TAG, 9);
		// Called directly with an intent that has no title, ticker or icon extras.
		new AlertReceiver().onReceive(activity, alarm);
		Notification n = notifications.getNotification(9);
		assertEquals("VComi", n.extras.getString(Notification.EXTRA_TITLE));
		// The missing ticker is filled with a fixed default text.
		assertEquals("通知を受け取りました", n.tickerText.toString());
		assertEquals(drawable("push_icon"), n.getSmallIcon().getResId());
		assertNotNull(n.getLargeIcon());
		// The tap target is the class named in KEY_CLASS_NAME, and FLAG_AUTO_CANCEL makes the
		// notification go away when tapped.
		assertEquals(BookReaderActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);

		// An intent with only a tag, and no package or class, posts nothing, so tag 9's
		// notification stays the only one.
		new AlertReceiver().onReceive(activity, new Intent().putExtra(ParamConstant.KEY_TAG, 10));
		assertNull(notifications.getNotification(10));
		assertEquals(1, notifications.size());
	}
}
