/*
 * printed is the shared cursor into the Unity log: runUntil and printUnityMessages advance it, so
 * each message prints exactly once. Every bridge step waits for the Unity message that ends the
 * one before it. Only then does the run follow the started intents by hand into the reader and the
 * viewer.
 */
package com.renralia.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.renralia.plugin.binb.BookViewActivity;
import com.renralia.plugin.binb.R;
import com.renralia.plugin.binb.unity.BinBAppBridge;
import com.renralia.plugin.binb.unity.BookReaderActivity;
import com.renralia.stub.ContentServer;

import jp.co.gartevex.binb.app.lib.BinBJaveScriptInterface;
import jp.co.gartevex.binb.app.lib.BinBView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Plays Unity's part, which can't run here: starts the host activity, serves a small content from
 * the content server replacement, downloads it and opens it in the reader, plays the core's
 * open-finished and the close, and prints each message Unity gets. Not run with the tests:
 * mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	private int printed = 0;

	@Test
	public void run() throws Exception {
		MainActivity unity = Robolectric.buildActivity(MainActivity.class).setup().get();
		File contents = new File(unity.getCacheDir(), "contents");
		// Pages are listed in reading order, and each page folder holds one M.jpg.
		write(contents, "5001/content.json", "{\"pages\":[\"p/0001.jpg/\",\"p/0002.jpg/\",\"p/0003.jpg/\"],"
				+ "\"tocs\":[{\"title\":\"第1章\",\"position\":0}]}");
		for (int i = 1; i <= 3; i++) {
			write(contents, "5001/p/000" + i + ".jpg/M.jpg", "page " + i);
		}
		ContentServer server = new ContentServer(contents, "", "", "");
		String url = server.start();
		System.out.println("content server: " + url);

		// The empty user and password match the server built with empty credentials.
		BinBAppBridge.binbInit(unity, url, "", "");
		runUntil("BinBHandler.OnCompleteInit(");
		BinBAppBridge.binbDownloadBook("5001", "app-token");
		runUntil("BinBHandler.OnDownloadSucceeded(");

		// Opening a downloaded fixed-layout book starts the reader activity, which then starts the
		// viewer for a result; both intents are taken from the shadows and launched here.
		BinBAppBridge.binbReadDownloadedBook("5001", "fix", "", "", "0");
		Intent toReader = shadowOf(unity).getNextStartedActivity();
		ActivityController<BookReaderActivity> reader = Robolectric.buildActivity(BookReaderActivity.class, toReader).setup();
		Intent toViewer = shadowOf(reader.get()).getNextStartedActivityForResult().intent;
		ActivityController<BookViewActivity> viewer = Robolectric.buildActivity(BookViewActivity.class, toViewer).setup();
		BinBView view = viewer.get().getBinbView();
		System.out.println("reader loads: " + shadowOf(view).getLastLoadedUrl());

		// The core's part: the book is open; then the reader's close button.
		BinBJaveScriptInterface core = (BinBJaveScriptInterface) shadowOf(view).getJavascriptInterface("BinBApp");
		// contentLength 3 matches the three pages written above.
		core.callbackOpenFinish("{\"contentType\":\"fix\",\"contentLength\":3,\"bind\":0}");
		// Idling runs whatever the callback posted before the close click.
		shadowOf(Looper.getMainLooper()).idle();
		viewer.get().findViewById(R.id.btn_close).performClick();
		viewer.pause().stop().destroy();
		// The reader sees the viewer's result only when it is delivered with the same intent that
		// started the viewer.
		shadowOf(reader.get()).receiveResult(toViewer, shadowOf(viewer.get()).getResultCode(), new Intent());
		reader.pause().stop().destroy();
		printUnityMessages();
		server.stop();
	}

	private static void write(File root, String path, String text) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private void printUnityMessages() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		for (; printed < logs.size(); printed++) {
			System.out.println("Unity <- " + logs.get(printed).msg);
		}
	}

	/** Runs the main looper, printing Unity's messages, until one starts with prefix. */
	private void runUntil(String prefix) throws InterruptedException {
		// Gives up after 20 seconds and throws an AssertionError naming the prefix.
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			int from = printed;
			printUnityMessages();
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
			// Only messages printed in this pass are matched; earlier ones are never checked
			// again, so the awaited message must arrive after the call.
			for (int i = from; i < logs.size(); i++) {
				if (logs.get(i).msg.startsWith(prefix)) {
					return;
				}
			}
			// The short sleep lets background work move on between looper passes.
			Thread.sleep(5);
		}
		throw new AssertionError("Unity got no " + prefix);
	}
}
