/*
 * Exercises the reader library end to end against the local content server. It covers core install
 * at init, download request order, progress, files, token keys, server type 2, failures, basic
 * credentials, parcel round trips, stop and resume, parallel downloads and core updates. Each test
 * starts its own fixture in a temporary folder through start. tearDown relies on that fixture and
 * stops every download task before the server.
 */
package com.renralia.plugin.binb;

import static com.renralia.plugin.binb.ReaderFixture.CID;
import static com.renralia.plugin.binb.ReaderFixture.await;
import static com.renralia.plugin.binb.ReaderFixture.unity;
import static com.renralia.plugin.binb.ReaderFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Parcel;
import android.util.Base64;

import com.renralia.plugin.binb.unity.BinBAppBridge;

import jp.co.gartevex.binb.app.lib.BinBResultCode;
import jp.co.gartevex.binb.app.lib.BinBServer;
import jp.co.gartevex.binb.app.lib.BinBSetting;
import jp.co.gartevex.binb.app.lib.BinBView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ReaderLibraryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by start; tearDown dereferences it, so every test must call start.
	 */
	private ReaderFixture fx;

	private ReaderFixture start(String appToken, String user, String pass) throws Exception {
		fx = new ReaderFixture(tmp.newFolder("contents"), appToken, user, pass);
		return fx;
	}

	@After
	public void tearDown() {
		BinBServer.stopAllDownloadTask(true);
		fx.server.stop();
	}

	/** The src of each file request, in order. */
	private List<String> fileRequests() throws Exception {
		List<String> out = new ArrayList<String>();
		// A copy is walked, so requests logged meanwhile cannot disturb the loop.
		for (String r : new ArrayList<String>(fx.server.requests)) {
			if (r.contains("sbcGetDlCntnt")) {
				// For sbcGetDlCntnt the decoded src parameter is the file; for raw requests it is
				// the path after /raw/ up to the query, e.g. /raw/p/0003.jpg/M.jpg?x gives
				// p/0003.jpg/M.jpg. All other requests are skipped.
				out.add(URLDecoder.decode(r.replaceAll(".*[?&]src=([^&]*).*", "$1"), "UTF-8"));
			} else if (r.contains("/raw/")) {
				out.add(r.replaceAll(".*/raw/([^?]*).*", "$1"));
			}
		}
		return out;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void initInstallsTheCoreOnceAndReportsTheBookFolder() throws Exception {
		start("", "", "").init("", "");
		File reader = new File(fx.activity.getFilesDir(), "reader2");
		assertEquals("BinBHandler.OnCompleteInit(" + new File(reader, "book") + ")", unity().get(unity().size() - 1));
		for (String f : new String[] { "main.html", "v1.0.cinfo", "core/binbReader.html", "speed/speed.html", "book" }) {
			assertTrue(f, new File(reader, f).exists());
		}
		assertEquals("1.0", BinBView.checkInstalledBinBCoreVersion(fx.activity));

		// A file the core lacks survives a second init, showing that the installed core is left
		// alone.
		File marker = new File(reader, "marker.txt");
		assertTrue(marker.createNewFile());
		fx.init("", "");
		assertTrue(marker.exists());
	}

	@Test
	public void downloadTakesShallowFilesThenTheFirstPagesThenTheRest() throws Exception {
		start("", "", "");
		ReaderFixture.writeContent(fx.contents, CID, 6);
		fx.init("", "");
		int from = unity().size();
		File book = fx.bookDir(CID);
		// Six pages plus content.json make seven file requests: the index first, then the first
		// three entries of the pages list, which writeContent orders from p/0006 down.
		assertEquals("BinBHandler.OnDownloadSucceeded(" + CID + "|" + book + ")", fx.download(CID, "app-token"));

		List<String> files = fileRequests();
		assertEquals(7, files.size());
		assertEquals("content.json", files.get(0));
		assertEquals(Arrays.asList("p/0006.jpg/M.jpg", "p/0005.jpg/M.jpg", "p/0004.jpg/M.jpg"), files.subList(1, 4));

		List<String> progress = new ArrayList<String>();
		for (String m : unity().subList(from, unity().size())) {
			if (m.startsWith("BinBHandler.OnDownloadProgress(")) {
				progress.add(m.substring("BinBHandler.OnDownloadProgress(".length(), m.length() - 1));
			}
		}
		// Each entry is CID|done/total to two decimals|readable flag: 1/7 gives 0.14, and 5/7
		// gives 0.71, where the flag turns to 1.
		assertEquals(Arrays.asList(CID + "|0.14|0", CID + "|0.29|0", CID + "|0.43|0", CID + "|0.57|0",
				CID + "|0.71|1", CID + "|0.86|1", CID + "|1.00|1"), progress);

		// Pages are stored as M_H.jpg, and no M.jpg is left in the book folder.
		assertEquals("page 6", read(new File(book, "p/0006.jpg/M_H.jpg")));
		assertFalse(new File(book, "p/0006.jpg/M.jpg").exists());
		assertTrue(read(new File(book, "bookInfo.txt")).startsWith("BBAppGetCntntInfoOK({\"result\":1"));
		assertEquals("var BinBContent = " + read(new File(book, "content.json")) + ";", read(new File(book, "content.js")));
		// dlinfo.js holds the download state, and onDone true marks it finished.
		assertTrue(new JSONObject(read(new File(book, "dlinfo.js")).trim()).getBoolean("onDone"));

		// A finished content downloads again at once, without asking the server.
		int requests = fx.server.requests.size();
		assertEquals("BinBHandler.OnDownloadSucceeded(" + CID + "|" + book + ")", fx.download(CID, "app-token"));
		assertEquals(requests, fx.server.requests.size());
	}

	@Test
	public void swsTokenIsTheKeyTheServerGot() throws Exception {
		start("", "", "");
		ReaderFixture.writeContent(fx.contents, CID, 2);
		fx.init("", "");
		fx.download(CID, "");
		String info = fx.server.requests.get(0);
		String k = URLDecoder.decode(info.replaceAll(".*[?&]k=([^&]*).*", "$1"), "UTF-8");
		assertEquals(k, BinBAppBridge.binbGetSWSToken(CID));
		// The decoded key is the app id and content id joined by colons, followed by a colon and
		// the reader key, which is not set here.
		assertEquals("com.renralia.vcomi:" + CID + ":", new String(Base64.decode(k, Base64.DEFAULT)));
	}

	@Test
	public void serverTypeTwoDownloadsTheSameThroughRaw() throws Exception {
		start("", "", "").server.setServerType(2);
		ReaderFixture.writeContent(fx.contents, CID, 3);
		fx.init("", "");
		assertTrue(fx.download(CID, "").startsWith("BinBHandler.OnDownloadSucceeded("));
		// With server type 2, three pages plus the index still make four file requests.
		assertEquals(4, fileRequests().size());
		assertTrue(fx.server.requests.get(1).startsWith("/sbc/" + CID + "/raw?"));
		assertEquals("page 3", read(new File(fx.bookDir(CID), "p/0003.jpg/M_H.jpg")));
		assertTrue(read(new File(fx.bookDir(CID), "bookInfo.txt")).contains("\"ServerType\":0"));
	}

	@Test
	public void failuresEndInOnDownloadFailedAndRemoveThePartialFolder() throws Exception {
		start("good-token", "", "");
		ReaderFixture.writeContent(fx.contents, CID, 3);
		fx.init("", "");
		// An unknown content id, a wrong app token and a stopped server each end in
		// OnDownloadFailed carrying only the content id, and leave no book folder.
		assertEquals("BinBHandler.OnDownloadFailed(99999)", fx.download("99999", "good-token"));
		assertFalse(fx.bookDir("99999").exists());
		assertEquals("BinBHandler.OnDownloadFailed(" + CID + ")", fx.download(CID, "bad-token"));
		assertFalse(fx.bookDir(CID).exists());

		fx.server.stop();
		assertEquals("BinBHandler.OnDownloadFailed(" + CID + ")", fx.download(CID, "good-token"));
		assertFalse(fx.bookDir(CID).exists());
		fx.server.start();

		// A content archive that is not there is no success.
		Method extract = BinBView.class.getDeclaredMethod("extractContentZip", String.class, String.class, boolean.class);
		extract.setAccessible(true);
		assertEquals(false, extract.invoke(null, CID, new File(tmp.getRoot(), "missing.zip").getPath(), true));
	}

	@Test
	public void basicUserAndPasswordGoWithEveryRequest() throws Exception {
		start("", "reader", "pw");
		ReaderFixture.writeContent(fx.contents, CID, 3);
		fx.init("", "");
		// Without the basic credentials the download fails; a second init with them makes the same
		// download succeed.
		assertEquals("BinBHandler.OnDownloadFailed(" + CID + ")", fx.download(CID, "app-token"));
		fx.init("reader", "pw");
		assertTrue(fx.download(CID, "app-token").startsWith("BinBHandler.OnDownloadSucceeded("));
		assertEquals(4, fileRequests().size());

		// The reader gets the setting through an intent, so it must come through a parcel whole.
		BinBSetting setting = BookServer.sharedManager().getBinBSetting();
		// Setting a reader URL and key lets the round trip cover the last two fields, and equal
		// token keys show that the reader key survived.
		setting.setReaderURL("https://reader.example/r/", "rk");
		Parcel parcel = Parcel.obtain();
		setting.writeToParcel(parcel, 0);
		// Rewinds the parcel so reading starts at the first written field.
		parcel.setDataPosition(0);
		BinBSetting copy = BinBSetting.CREATOR.createFromParcel(parcel);
		assertEquals("reader", copy.getBasicUser());
		assertEquals("pw", copy.getBasicPass());
		assertEquals(setting.getTokenKey(CID), copy.getTokenKey(CID));
		assertEquals(fx.baseUrl, copy.getSWSURL());
		assertEquals("https://reader.example/r/", copy.getFixReaderURL());
	}

	@Test
	public void contentWithoutAnIndexDownloadsWithoutContentJs() throws Exception {
		start("", "", "");
		assertTrue(new File(ReaderFixture.writeContent(fx.contents, CID, 3), "content.json").delete());
		fx.init("", "");
		int from = unity().size();
		assertTrue(fx.download(CID, "").startsWith("BinBHandler.OnDownloadSucceeded("));
		// Without content.json only the three pages are requested, and no content.js is made.
		assertEquals(3, fileRequests().size());
		assertFalse(new File(fx.bookDir(CID), "content.js").exists());
		// With no first pages to wait for, the content is readable once the first page is in.
		List<String> messages = unity().subList(from, unity().size());
		// 1/3 gives 0.33 with flag 0, and 2/3 gives 0.67 with flag 1.
		assertTrue(messages.contains("BinBHandler.OnDownloadProgress(" + CID + "|0.33|0)"));
		assertTrue(messages.contains("BinBHandler.OnDownloadProgress(" + CID + "|0.67|1)"));
	}

	@Test
	public void shortFileNamesDownload() throws Exception {
		start("", "", "");
		Files.write(new File(ReaderFixture.writeContent(fx.contents, CID, 2), "a.js").toPath(), "var a;".getBytes());
		fx.init("", "");
		assertTrue(fx.download(CID, "").startsWith("BinBHandler.OnDownloadSucceeded("));
		assertEquals("var a;", read(new File(fx.bookDir(CID), "a.js")));
	}

	/** Stops the download at its first progress and checks that it kept its state. */
	private int stopAtFirstProgress(String cid, Runnable stop) throws Exception {
		int from = unity().size();
		BinBAppBridge.binbDownloadBook(cid, "");
		// Stops at this content's first progress; the sleep and idle give the task time to write
		// its state and post any last message.
		await("BinBHandler.OnDownloadProgress(" + cid, from);
		stop.run();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject info = new JSONObject(read(new File(fx.bookDir(cid), "dlinfo.js")).trim());
		// onDone false, with no succeeded or failed message, shows that the download paused rather
		// than ended.
		assertFalse(info.getBoolean("onDone"));
		for (String m : unity().subList(from, unity().size())) {
			assertFalse(m, m.startsWith("BinBHandler.OnDownloadSucceeded(") || m.startsWith("BinBHandler.OnDownloadFailed("));
		}
		return info.getInt("downloadedSize");
	}

	@Test
	public void stoppedDownloadsKeepTheirStateAndResume() throws Exception {
		start("", "", "");
		ReaderFixture.writeContent(fx.contents, CID, 40);
		ReaderFixture.writeContent(fx.contents, "10002", 40);
		fx.init("", "");

		int done = stopAtFirstProgress(CID, () -> BinBAppBridge.binbStopDownload(CID));
		// Forty pages plus the index make 41 files, so a resume after 3 files must request only
		// the other 38.
		assertTrue(done >= 1 && done < 41);
		int before = fileRequests().size();
		assertTrue(fx.download(CID, "").startsWith("BinBHandler.OnDownloadSucceeded(" + CID));
		assertEquals(41 - done, fileRequests().size() - before);

		// This content is stopped through stop-all rather than by its id, and it must resume the
		// same way.
		done = stopAtFirstProgress("10002", BinBAppBridge::binbStopDownloadAll);
		before = fileRequests().size();
		assertTrue(fx.download("10002", "").startsWith("BinBHandler.OnDownloadSucceeded(10002"));
		assertEquals(41 - done, fileRequests().size() - before);
	}

	@Test
	public void twoDownloadsAtOnceKeepTheirOwnTokens() throws Exception {
		start("", "", "");
		String[] cids = { "6002", "6003" };
		for (String cid : cids) {
			ReaderFixture.writeContent(fx.contents, cid, 120);
		}
		fx.init("", "");
		int from = unity().size();
		BinBAppBridge.binbDownloadBook(cids[0], "");
		// The second download starts once the first is in progress, so both run at the same time.
		await("BinBHandler.OnDownloadProgress(" + cids[0], from);
		BinBAppBridge.binbDownloadBook(cids[1], "");
		for (String cid : cids) {
			// Each folder must hold its own index and all 120 pages with the right text, so
			// neither download used the other's state.
			await("BinBHandler.OnDownloadSucceeded(" + cid + "|" + fx.bookDir(cid) + ")", from);
			assertEquals(read(new File(fx.contents, cid + "/content.json")), read(new File(fx.bookDir(cid), "content.json")));
			for (int i = 1; i <= 120; i++) {
				assertEquals("page " + i, read(new File(fx.bookDir(cid), String.format("p/%04d.jpg/M_H.jpg", i))));
			}
		}
	}

	private static void writeCore(File zip, String version) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Writes the four files that init installs, each holding core and the version, e.g.
			// core 2.0.
			for (String name : new String[] { "main.html", "v" + version + ".cinfo", "core/binbReader.html", "speed/speed.html" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(("core " + version).getBytes());
			}
		}
	}

	private BinBServer.BinBCoreCheckResult checkCore(Context context) {
		BinBServer.BinBCoreCheckResult[] result = new BinBServer.BinBCoreCheckResult[1];
		// The callback fills a one-slot array, and waitFor runs the looper until it is set.
		BookServer.sharedManager().getBinbServer().checkBinBCoreUpdate(context, fx.baseUrl + "binbcore", 5000, r -> result[0] = r);
		waitFor(() -> result[0] != null);
		return result[0];
	}

	private BinBServer.BinBNetworkResult updateCore(Context context, BinBServer.BinBCoreCheckResult check) {
		BinBServer.BinBNetworkResult[] result = new BinBServer.BinBNetworkResult[1];
		// Progress from onUpdate is ignored; only the final result is returned.
		BookServer.sharedManager().getBinbServer().updateBinBCore(context, check, 5000, new BinBServer.IBinBNetworkCallback() {
			@Override
			public void onUpdate(BinBServer.BinBNetworkResult r) {
			}

			@Override
			public void onDone(BinBServer.BinBNetworkResult r) {
				result[0] = r;
			}
		});
		waitFor(() -> result[0] != null);
		return result[0];
	}

	@Test
	public void newerCoreIsDownloadedCheckedForSizeAndInstalled() throws Exception {
		start("", "", "");
		File zip = new File(fx.contents, "binbcore_v2.0.zip");
		writeCore(zip, "2.0");
		fx.init("", "");
		Context context = fx.activity;

		BinBServer.BinBCoreCheckResult check = checkCore(context);
		assertTrue(check.existsLatestVersion());
		assertEquals("2.0", check.getLatestVersionString());
		assertEquals(check.getURL(), check.clone().getURL());
		assertEquals(check.getDestination(), check.clone().getDestination());

		// One byte appended after the check makes the archive differ from what the check reported,
		// so this update must fail, and a fresh check then succeeds.
		Files.write(zip.toPath(), new byte[] { 1 }, java.nio.file.StandardOpenOption.APPEND);
		assertEquals(BinBResultCode.Failed, updateCore(context, check).getResultCode());

		check = checkCore(context);
		assertEquals(BinBResultCode.Success, updateCore(context, check).getResultCode());
		// The update only keeps the archive under _binbTemp; the install happens in
		// BinBView.initialize.
		assertTrue(new File(context.getFilesDir(), "_binbTemp/binbcore_v2.0.zip").exists());
		BinBView.initialize(context, true);
		assertEquals("2.0", BinBView.checkInstalledBinBCoreVersion(context));
		assertEquals("core 2.0", read(new File(context.getFilesDir(), "reader2/main.html")));
		// The old version marker is gone, so the 2.0 core replaced the 1.0 files instead of adding
		// to them.
		assertFalse(new File(context.getFilesDir(), "reader2/v1.0.cinfo").exists());
	}

	@Test
	public void coreNoNewerThanTheAssetsOneIsNotUsed() throws Exception {
		start("", "", "");
		writeCore(new File(fx.contents, "binbcore_v0.9.zip"), "0.9");
		fx.init("", "");
		Context context = fx.activity;
		BinBServer.BinBCoreCheckResult check = checkCore(context);
		// 0.9 is older than the installed 1.0, so nothing is offered; updating anyway reports
		// success, but initialize keeps 1.0.
		assertFalse(check.existsLatestVersion());
		assertEquals(BinBResultCode.Success, updateCore(context, check).getResultCode());
		BinBView.initialize(context, true);
		assertEquals("1.0", BinBView.checkInstalledBinBCoreVersion(context));
	}
}
