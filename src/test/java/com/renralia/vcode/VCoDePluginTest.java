/*
 * Checks VCoDePlugin's static getters and its screen flag against a live activity set up with
 * Robolectric. It then repeats them against a finished activity and against a null
 * UnityPlayer.currentActivity, where empty strings, 0 and an untouched window are expected.
 */
package com.renralia.vcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.renralia.plugin.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class VCoDePluginTest {

	@Test
	public void answersFromTheCurrentActivity() {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The carrier name comes from the telephony shadow, so the assert can match the exact
		// string set here.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Renralia Mobile");
		// The default locale and time zone are JVM-wide, so language ja, country JP and the zone
		// ID follow from these two lines.
		Locale.setDefault(Locale.JAPAN);
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));

		assertEquals("1.14.2", VCoDePlugin.getAppliVersion());
		assertEquals(22, VCoDePlugin.getAppliVersionCode());
		assertEquals("Renralia Mobile", VCoDePlugin.getNetworkCarrier());
		assertEquals("Asia/Tokyo", VCoDePlugin.getTimeZone());
		assertEquals("ja", VCoDePlugin.getDeviceLanguage());
		assertEquals("JP", VCoDePlugin.getDeviceCountry());

		VCoDePlugin.setLightingUp(true);
		// setLightingUp is expected to add FLAG_KEEP_SCREEN_ON to the activity's window when
		// passed true and clear it when passed false.
		assertTrue(keepsScreenOn(activity));
		VCoDePlugin.setLightingUp(false);
		assertFalse(keepsScreenOn(activity));
	}

	@Test
	public void withoutALiveActivityGivesFallbacks() {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A finishing activity counts as not live, so version, code and carrier fall back and the
		// screen flag stays clear.
		activity.finish();
		assertEquals("", VCoDePlugin.getAppliVersion());
		assertEquals(0, VCoDePlugin.getAppliVersionCode());
		assertEquals("", VCoDePlugin.getNetworkCarrier());
		VCoDePlugin.setLightingUp(true);
		assertFalse(keepsScreenOn(activity));

		UnityPlayer.currentActivity = null;
		assertEquals("", VCoDePlugin.getAppliVersion());
		assertEquals("", VCoDePlugin.getNetworkCarrier());
	}

	private static boolean keepsScreenOn(Activity activity) {
		// Tests only the keep-screen-on bit of the window's flags.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}
}
