/*
 * Tests the license checks under Robolectric against a LicenseGateway started on localhost for
 * each test, whose request list shows what each call fetched or reported. setUp runs AsyncTask
 * work inline and installs CERT as the app's signature, so realSignature gives the fingerprint the
 * checks accept and any other value counts as tampered. Lists named y, z and k are written into
 * the files folder, and the result cache file named after Build.SERIAL is deleted between checks
 * so that each list is tested on its own.
 */
package com.renralia.vg.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.renralia.plugin.MainActivity;
import com.renralia.stub.LicenseGateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
	/**
	 * Installed in setUp and hashed by realSignature, so the expected signature and the installed
	 * one come from the same bytes.
	 */
	private static final byte[] CERT = { 0x30, 0x01, 0x0a, (byte) 0xff };

	private final LicenseGateway gateway = new LicenseGateway();
	private String gatewayUrl;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		gatewayUrl = gateway.start();
		// The background fetch and report run in line, so a test can see what each one did.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
				new Signature[] { new Signature(CERT) };
	}

	@After
	public void tearDown() {
		gateway.stop();
	}

	/** The SHA-1 of the signing certificate in colon hex, as the app's owner would give it. */
	private static String realSignature() throws Exception {
		StringBuilder out = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(CERT)) {
			// Joins upper-case hex pairs with colons; for example, bytes 0x1B and 0x2C give 1B:2C.
			out.append(out.length() > 0 ? ":" : "").append(String.format("%02X", b));
		}
		return out.toString();
	}

	/** Writes a list into the files folder, as the gateway download would. */
	private File writeList(String name, String... lines) throws Exception {
		File file = new File(activity.getFilesDir(), name);
		// Lines are joined with \n, with no final newline.
		Files.write(file.toPath(), String.join("\n", lines).getBytes());
		return file;
	}

	private CheckResult check() {
		return new FileCopier().checkLicense(activity);
	}

	@Test
	public void verifyChecksThenAsksTheGatewayAndRunsTheFullCheck() throws Exception {
		VerifyTask task = new VerifyTask();
		task.verify(activity, gatewayUrl, realSignature());
		// One verify makes three gateway requests, the first of them to /g.
		assertEquals(3, gateway.requests.size());
		assertEquals("/g", gateway.requests.get(0));
		task.verify(activity, gatewayUrl, realSignature());
		// A second verify, made while the first result still waits on the main looper, makes no
		// new request.
		assertEquals(3, gateway.requests.size());
		shadowOf(Looper.getMainLooper()).idle();
		// Idling the main looper delivers the result; with the real signature and no lists, it is
		// code 0.
		assertEquals("0", task.getResult().code);

		task.verify(activity, gatewayUrl, realSignature());
		// After a clean result, a new verify fetches again, adding three more requests.
		assertEquals(6, gateway.requests.size());
		File marker = writeList("marker", "present");
		File list = writeList("y", marker.getPath());
		// List y is written after the fetch but before the looper runs, and it still decides the
		// result. An existing path in y gives code 3, and the list file is removed.
		shadowOf(Looper.getMainLooper()).idle();
		CheckResult result = task.getResult();
		assertEquals("3", result.code);
		assertTrue(result.tampered);
		assertFalse(list.exists());

		// A tampered result is cached, and the gateway is not asked again.
		task.verify(activity, gatewayUrl, realSignature());
		assertEquals("3", task.getResult().code);
		assertEquals(6, gateway.requests.size());

		VerifyTask skipped = new VerifyTask();
		// A verify on a finishing activity gives no result and makes no request.
		activity.finish();
		skipped.verify(activity, gatewayUrl, realSignature());
		assertNull(skipped.getResult());
		assertEquals(6, gateway.requests.size());
	}

	@Test
	public void verifyKeepsATamperedSignatureAndDoesNotFetch() {
		VerifyTask task = new VerifyTask();
		// A signature that does not match is caught before any fetch, giving code 6 and tampered.
		task.verify(activity, gatewayUrl, "AA:BB");
		shadowOf(Looper.getMainLooper()).idle();
		CheckResult result = task.getResult();
		assertEquals("6", result.code);
		assertTrue(result.tampered);
		assertTrue(gateway.requests.isEmpty());
	}

	@Test
	public void downloaderReportsATamperedSignatureUpToThreeTimes() {
		new FileDownloader().start(activity, gatewayUrl, gatewayUrl + "report", "AA:BB", "app-7");
		List<String> requests = gateway.requests;
		// There are six requests in all: three reports, then /g, then two more.
		assertEquals(6, requests.size());
		String prefix = "/report?c=6&t=05&s=";
		for (int i = 0; i < 3; i++) {
			// Each report carries c=6, t=05 and the signature, then the package, manufacturer,
			// model, Android release and the id passed last.
			assertTrue(requests.get(i), requests.get(i).startsWith(prefix));
			assertTrue(requests.get(i).endsWith("&p=com.renralia.vcomi&d=" + Build.MANUFACTURER + "&m=" + Build.MODEL
					+ "&v=" + Build.VERSION.RELEASE + "&i=app-7"));
		}
		assertEquals("/g", requests.get(3));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void reporterOpensTheReportAndFinishesOnTampering() throws Exception {
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
		// Registers an activity for http views so the report's VIEW intent resolves.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("http");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);

		new LicenseReporter().runCheck(activity, gatewayUrl, gatewayUrl + "report", "AA:BB");
		Intent report = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, report.getAction());
		assertTrue(report.getDataString().startsWith(gatewayUrl + "report?c=6&t=05&s="));
		assertTrue(activity.isFinishing());
		// On tampering, the reporter opens the report URL, finishes the activity and kills its own
		// process.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void untamperedCheckPassesWithoutReporting() throws Exception {
		// With the real signature, runCheck neither reports nor finishes, and a direct check then
		// gives code 0.
		new LicenseReporter().runCheck(activity, gatewayUrl, gatewayUrl + "report", realSignature());
		assertFalse(activity.isFinishing());
		CheckResult result = check();
		assertEquals("0", result.code);
		assertFalse(result.tampered);
	}

	@Test
	public void listsGiveTheirCodesAndATamperedResultIsCached() throws Exception {
		File root = new File(activity.getFilesDir(), "fakeroot");
		new File(root, "system/bin").mkdirs();
		// In z, the empty line and the unknown command match nothing. The folder holding
		// system/bin gives code 2, with that path as the signature.
		writeList("z", "", "no-such-command-here", root.getPath());
		CheckResult result = check();
		assertEquals("2", result.code);
		assertEquals(root.getPath() + "/system/bin/", result.signature);

		// The result is cached under the serial: a later check gives it without reading lists.
		CheckResult cached = check();
		assertEquals("2", cached.code);
		assertTrue(cached.tampered);
		// The cache lives in the files folder under Build.SERIAL; deleting it makes the next check
		// read the lists again.
		File cache = new File(activity.getFilesDir(), Build.SERIAL);
		assertTrue(cache.delete());

		writeList("z", "true");
		// A command that runs, here true, is itself reported as the signature.
		assertEquals("true", check().signature);
		cache.delete();

		File marker = writeList("marker", "present");
		// In y, the missing file is skipped and the existing marker gives code 3.
		writeList("y", "/no/such/file", marker.getPath());
		assertEquals("3", check().code);
		cache.delete();

		// In k, an installed package name gives code 1, with that name as the signature.
		writeList("k", "com.example.none", activity.getPackageName());
		result = check();
		assertEquals("1", result.code);
		assertEquals(activity.getPackageName(), result.signature);
		cache.delete();

		writeList("z", "no-such-command-here");
		writeList("y", "/no/such/file");
		writeList("k", "com.example.none");
		result = check();
		assertEquals("0", result.code);
		assertFalse(result.tampered);
		// With no list matching, the result is 0 and untampered, and no cache file is written.
		assertFalse(cache.exists());
	}

	@Test
	public void androidIdWithoutTheVendorStoreGivesCodeFour() {
		// A set Android ID with no com.android.vending package installed gives code 4.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		CheckResult result = check();
		assertEquals("4", result.code);
		assertEquals("com.android.vending", result.signature);
		assertTrue(result.tampered);
		new File(activity.getFilesDir(), Build.SERIAL).delete();

		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(activity.getPackageManager()).installPackage(store);
		assertEquals("0", check().code);
	}

	@Test
	public void securePrefsStoreEncryptedUnderTheHashedKey() throws Exception {
		assertTrue(SecurePrefs.putPref(activity, "user_token", "s3cret-value"));
		assertEquals("s3cret-value", SecurePrefs.getPref(activity, "user_token"));
		assertEquals("", SecurePrefs.getPref(activity, "missing"));
		String stored = new String(Files.readAllBytes(
				new File(activity.getFilesDir().getParentFile(), "shared_prefs/vg_pref.xml").toPath()), "UTF-8");
		// Neither the key nor the value appears in plain text in the prefs file.
		assertFalse(stored.contains("user_token"));
		assertFalse(stored.contains("s3cret-value"));

		assertTrue(SecurePrefs.removePref(activity, "user_token"));
		assertEquals("", SecurePrefs.getPref(activity, "user_token"));
		SecurePrefs.putPref(activity, "a", "1");
		SecurePrefs.putPref(activity, "b", "2");
		assertTrue(SecurePrefs.clearPrefs(activity));
		assertEquals("", SecurePrefs.getPref(activity, "a"));
		assertEquals("", SecurePrefs.getPref(activity, "b"));
	}
}
