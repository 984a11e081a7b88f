/*
 * Checks PermissionPlugin's static calls against Robolectric's activity and package manager
 * shadows. A permission should start neither granted nor flagged for a rationale, and a request
 * should go out only while the permission is not granted. The settings call should open the app's
 * detail page in a new task.
 */
package com.renralia.vcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.renralia.plugin.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionPluginTest {
	private static final String CAMERA = "android.permission.CAMERA";

	@Test
	public void checksAndRequestsOnlyWhatIsNotGranted() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A fresh activity has no permissions granted and no rationale set.
		assertFalse(PermissionPlugin.isPermissionGranted(CAMERA));
		assertFalse(PermissionPlugin.isPermissionDisplayed(CAMERA));

		PermissionPlugin.requestPermission(CAMERA);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The request is expected under code 1, carrying only the one permission asked for.
		assertEquals(1, request.requestCode);
		assertArrayEquals(new String[] { CAMERA }, request.requestedPermissions);

		// isPermissionDisplayed follows the should-show-rationale answer, so setting that answer
		// to true flips the result.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
		assertTrue(PermissionPlugin.isPermissionDisplayed(CAMERA));

		MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(granted.getApplication()).grantPermissions(CAMERA);
		assertTrue(PermissionPlugin.isPermissionGranted(CAMERA));
		PermissionPlugin.requestPermission(CAMERA);
		// Once the permission is granted, requestPermission must issue no request, so this
		// activity records none.
		assertNull(shadowOf(granted).getLastRequestedPermission());
	}

	@Test
	public void settingsOpenTheAppDetailsInANewTask() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		PermissionPlugin.launchSettingsToRequestPermissions();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
		// The data URI is package: followed by the app's package name.
		assertEquals("package:com.renralia.vcomi", started.getDataString());
		// Only this bit is tested, since other flags may be set alongside it.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
