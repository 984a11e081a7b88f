/*
 * Checks helpers shared across the plugin under Robolectric: ResourceUtil's preference and
 * manifest meta-data reads, the current-activity lookup in CommonPlugin and ActivityUtility, and
 * how Logger joins its arguments. Both lookups keep a saved activity in static state, which the
 * @After step resets so one test's activity is not seen by the next.
 */
package com.renralia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.renralia.plugin.MainActivity;
import com.renralia.util.log.LogDto;
import com.renralia.util.log.Logger;
import com.renralia.vcode.ActivityUtility;
import com.renralia.vcode.VCoDeDefine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@After
	public void clearSavedActivities() {
		CommonPlugin.setSaveActivity(null);
		ActivityUtility.setSaveActivity(null);
	}

	@Test
	public void prefsRoundTripInThePlayerPrefsFile() {
		Context context = RuntimeEnvironment.getApplication();
		// Values land in the private shared preferences file named below, and a key never saved
		// reads as null.
		ResourceUtil.savePrefs(context, "last_book", "1234");
		assertEquals("1234", ResourceUtil.loadPrefs(context, "last_book"));
		assertEquals("1234", context.getSharedPreferences("com.renralia.vcomi.v2.playerprefs", Context.MODE_PRIVATE)
				.getString("last_book", null));
		assertNull(ResourceUtil.loadPrefs(context, "never_saved"));
	}

	@Test
	public void metaDataIsReadFromTheManifestWithDefaults() {
		Context context = RuntimeEnvironment.getApplication();
		// RETURN_ACTIVITY_KEY and the notification message are set in the manifest; SENDER_ID_KEY
		// and the toast flag are not, so their defaults come back.
		assertEquals("com.renralia.plugin.MainActivity",
				ResourceUtil.loadMetaData(context, VCoDeDefine.RETURN_ACTIVITY_KEY, "x"));
		assertEquals("通知を受け取りました", ResourceUtil.loadMetaData(context, VCoDeDefine.NOTIFICATION_MESSAGE_KEY, "x"));
		assertEquals("x", ResourceUtil.loadMetaData(context, VCoDeDefine.SENDER_ID_KEY, "x"));
		assertFalse(ResourceUtil.loadMetaData(context, VCoDeDefine.NOTIFICATION_IS_TOAST_KEY, false));
		// A string value is not a boolean, so the default is given.
		assertTrue(ResourceUtil.loadMetaData(context, VCoDeDefine.RETURN_ACTIVITY_KEY, true));
	}

	@Test
	public void currentActivityPrefersTheSavedOneAndSkipsFinishingOnes() {
		Activity unity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity saved = Robolectric.buildActivity(Activity.class).setup().get();
		// With nothing saved, both lookups find the activity built from MainActivity, not the
		// later plain one.
		assertSame(unity, CommonPlugin.getCurrentActivity());
		assertSame(unity, ActivityUtility.getCurrentActivity());

		CommonPlugin.setSaveActivity(saved);
		ActivityUtility.setSaveActivity(saved);
		assertSame(saved, CommonPlugin.getCurrentActivity());
		assertSame(saved, ActivityUtility.getCurrentActivity());

		saved.finish();
		// A finishing saved activity gives null rather than falling back to the MainActivity one.
		assertNull(CommonPlugin.getCurrentActivity());
		assertNull(ActivityUtility.getCurrentActivity());
	}

	@Test
	public void loggerJoinsMessagesAndLogDtoLists() {
		// Varargs are joined with ", " and a LogDto list as key=value pairs; a null LogDto logs
		// "=".
		Logger.info("T", "a", "b", "c");
		Logger.info("T", "one");
		Logger.info("T", Arrays.asList(new LogDto("x", "1"), new LogDto("y", "2")));
		Logger.info("T", (LogDto) null);
		// An empty tag is dropped, and nothing is logged under it.
		Logger.info("", "dropped");
		assertEquals(Arrays.asList("a, b, c", "one", "x=1, y=2", "="),
				ShadowLog.getLogsForTag("T").stream().map(item -> item.msg).collect(java.util.stream.Collectors.toList()));
		assertTrue(ShadowLog.getLogsForTag("").isEmpty());
	}
}
