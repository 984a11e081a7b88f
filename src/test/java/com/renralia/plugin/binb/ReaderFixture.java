package com.renralia.plugin.binb;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renralia.plugin.MainActivity;
import com.renralia.plugin.MainActivityTest;
import com.renralia.plugin.binb.unity.BinBAppBridge;
import com.renralia.stub.ContentServer;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays Unity's part for the reader tests: the host activity, the content server and the calls. */
class ReaderFixture {
	static final String CID = "10001";

	final File contents;
	final ContentServer server;
	final String baseUrl;
	final MainActivity activity;

	ReaderFixture(File contents, String appToken, String user, String pass) throws Exception {
		this.contents = contents;
		server = new ContentServer(contents, appToken, user, pass);
		baseUrl = server.start();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Writes a content with its index content.json (pages in reading order, last page folder
	 * first) and one jpg a page.
	 */
	static File writeContent(File root, String cid, int pages) throws Exception {
		File dir = new File(root, cid);
		StringBuilder index = new StringBuilder("{\"pages\":[");
		// Example: pages = 3 gives ["p/0003.jpg/","p/0002.jpg/","p/0001.jpg/"].
		for (int i = pages; i >= 1; i--) {
			// %04d pads to four digits, e.g. 7 gives "p/0007.jpg/"; numbers above 9999 grow
			// longer.
			String page = String.format("p/%04d.jpg/", i);
			new File(dir, page).mkdirs();
			Files.write(new File(dir, page + "M.jpg").toPath(), ("page " + i).getBytes());
			// No comma before the first entry, which is i == pages.
			index.append(i == pages ? "" : ",").append('"').append(page).append('"');
		}
		index.append("],\"tocs\":[{\"title\":\"はじめに\",\"position\":0}]}");
		Files.write(new File(dir, "content.json").toPath(), index.toString().getBytes("UTF-8"));
		return dir;
	}

	void init(String user, String pass) {
		BinBAppBridge.binbInit(activity, baseUrl, user, pass);
		// Counts from the current size, so an OnCompleteInit from an earlier init doesn't end the
		// wait.
		await("BinBHandler.OnCompleteInit(", unity().size());
	}

	/** Downloads the content and waits for Unity's message that ends it. */
	String download(String cid, String appToken) {
		int from = unity().size();
		BinBAppBridge.binbDownloadBook(cid, appToken);
		// Matches OnDownloadSucceeded or OnDownloadFailed but skips OnDownloadProgress, which
		// comes before the end.
		waitFor(() -> find("BinBHandler.OnDownload", from, "Progress") != null);
		return find("BinBHandler.OnDownload", from, "Progress");
	}

	File bookDir(String cid) {
		// Downloads land in the app's files folder under reader2/book/<cid>.
		return new File(activity.getFilesDir(), "reader2/book/" + cid);
	}

	/** Runs the main looper until Unity gets, after its first from messages, one that starts with prefix. */
	static String await(String prefix, int from) {
		waitFor(() -> find(prefix, from, null) != null);
		return find(prefix, from, null);
	}

	private static String find(String prefix, int from, String skip) {
		List<String> now = unity();
		// from is clamped, so a count past the list searches nothing instead of throwing.
		for (String m : now.subList(Math.min(from, now.size()), now.size())) {
			if (m.startsWith(prefix) && (skip == null || !m.startsWith(prefix + skip))) {
				return m;
			}
		}
		return null;
	}

	/** Runs the main looper until the condition holds, 20 s at most. */
	static void waitFor(BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				// The failure lists every Unity message so far, to show where the flow stopped.
				fail("timed out; Unity got " + unity());
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The 2 ms pause lets worker threads progress between looper runs.
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The messages the Unity stand-in logged, as "object.method(message)". */
	static List<String> unity() {
		return MainActivityTest.unityMessages();
	}
}
