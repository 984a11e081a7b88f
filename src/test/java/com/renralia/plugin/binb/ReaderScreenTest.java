/*
 * Drives the book reader end to end under Robolectric. Each test has the bridge open a downloaded
 * or direct-read book, then follows the started intents from the fixture's activity to
 * BookReaderActivity and on to BookViewActivity, and takes the view's BinBView and the JavaScript
 * interface it registers as BinBApp. Tests then play the core's callbacks on that interface and
 * check the screen and the javascript: URLs the view loads back, which loads() collects and
 * payload() turns back into JSON. Each open replaces the reader, viewer, view, web and core
 * fields, so the helpers act on the latest screen. Messages to Unity are checked through the list
 * that unity() returns.
 */
package com.renralia.plugin.binb;

import static com.renralia.plugin.binb.ReaderFixture.CID;
import static com.renralia.plugin.binb.ReaderFixture.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renralia.plugin.binb.unity.BinBAppBridge;
import com.renralia.plugin.binb.unity.BookReaderActivity;

import jp.co.gartevex.binb.app.lib.BinBJaveScriptInterface;
import jp.co.gartevex.binb.app.lib.BinBServer;
import jp.co.gartevex.binb.app.lib.BinBSetting;
import jp.co.gartevex.binb.app.lib.BinBView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderScreenTest {
	/**
	 * TemporaryFolder gives each test a fresh directory for the fixture's contents and deletes it
	 * after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Built anew in setUp; its activity is where the bridge starts the reader, and its server is
	 * stopped in tearDown.
	 */
	private ReaderFixture fx;
	private String files;
	private ActivityController<BookReaderActivity> reader;
	/**
	 * The viewer request that the reader started for result; its intent is reused to hand a result
	 * code back to the reader.
	 */
	private ShadowActivity.IntentForResult toViewer;
	private ActivityController<BookViewActivity> viewer;
	private BookViewActivity view;
	private BinBView web;
	/**
	 * The object the page calls as BinBApp; tests call its callback methods as if the page had.
	 */
	private BinBJaveScriptInterface core;

	@Before
	public void setUp() throws Exception {
		// Content is written, the fixture initialised and CID downloaded before any test, so
		// opening CID as a downloaded book finds it.
		fx = new ReaderFixture(tmp.newFolder("contents"), "", "", "");
		ReaderFixture.writeContent(fx.contents, CID, 3);
		fx.init("", "");
		fx.download(CID, "");
		files = fx.activity.getFilesDir().getPath();
	}

	@After
	public void tearDown() {
		// Running downloads are stopped before the fixture's server goes down, so no task outlives
		// its test.
		BinBServer.stopAllDownloadTask(true);
		fx.server.stop();
	}

	/** Starts the reader as BookReader asks, then the viewer as the reader asks. */
	private void launch() {
		// getNextStartedActivity consumes the intent, so each launch takes the next start the
		// bridge made and must follow exactly one open.
		Intent toReader = shadowOf(fx.activity).getNextStartedActivity();
		assertEquals(BookReaderActivity.class.getName(), toReader.getComponent().getClassName());
		reader = Robolectric.buildActivity(BookReaderActivity.class, toReader).setup();
		// The whole IntentForResult is kept so tests can answer the viewer's request with
		// receiveResult.
		toViewer = shadowOf(reader.get()).getNextStartedActivityForResult();
		viewer = Robolectric.buildActivity(BookViewActivity.class, toViewer.intent).setup();
		view = viewer.get();
		web = view.getBinbView();
		core = (BinBJaveScriptInterface) shadowOf(web).getJavascriptInterface("BinBApp");
	}

	private void open(String display, String settings, String readingInfo, String speedViewMode) {
		BinBAppBridge.binbReadDownloadedBook(CID, display, settings, readingInfo, speedViewMode);
		launch();
	}

	/** Opens and plays the core's open-finished. */
	private ReadingContentInfomation openFinished(String type, int bind) {
		open(type, "", "", "0");
		// The JSON mirrors what the core reports once a book opens: type, a length of 3 and the
		// binding flag; the info is read only after loads() has run every posted task.
		loads(() -> core.callbackOpenFinish("{\"contentType\":\"" + type + "\",\"contentLength\":3,\"bind\":" + bind + "}"));
		return BookReader.sharedManager().GetContentInfo();
	}

	/** The pages the reader's view loads while the action and what it posts run. */
	private List<String> loads(Runnable action) {
		List<String> out = new ArrayList<String>();
		String last = shadowOf(web).getLastLoadedUrl();
		action.run();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (true) {
			String now = shadowOf(web).getLastLoadedUrl();
			// Strings are compared by reference, so a later load of an equal but distinct string
			// still counts as a new load.
			if (now != last) {
				out.add(now);
				last = now;
			}
			// The check comes before running a task, so a load the action made directly is caught
			// even when nothing was posted; only the last load of each task is seen, since only
			// the last loaded URL is read.
			if (looper.isIdle()) {
				return out;
			}
			looper.runOneTask();
		}
	}

	/** The JSON that the view hands to the core's function fn in url. */
	private static JSONObject payload(String url, String fn) throws Exception {
		String prefix = "javascript:window." + fn + "(\"";
		assertTrue(url, url.startsWith(prefix));
		// Dropping the last three characters cuts the closing quote, bracket and semicolon.
		// Example: javascript:window.BBAppGetCntSettingOK("{\"result\":1}"); leaves
		// {\"result\":1}, which the loop below unescapes to {"result":1}.
		String escaped = URLDecoder.decode(url.substring(prefix.length(), url.length() - 3), "UTF-8");
		StringBuilder json = new StringBuilder();
		for (int i = 0; i < escaped.length(); i++) {
			char c = escaped.charAt(i);
			// Each backslash is dropped and the character after it kept as is; ++i skips that
			// character, so a doubled backslash yields one.
			json.append(c == '\\' ? escaped.charAt(++i) : c);
		}
		return new JSONObject(json.toString());
	}

	private JSONObject onlyPayload(List<String> urls, String fn) throws Exception {
		for (String url : urls) {
			// Matches on the function name and an open bracket, so the first such URL wins even
			// when others follow; payload then asserts the quoted form.
			if (url.startsWith("javascript:window." + fn + "(")) {
				return payload(url, fn);
			}
		}
		throw new AssertionError(fn + " not in " + urls);
	}

	private static void invoke(Method method, Object target, Object... args) {
		try {
			// Checked reflective failures, including an exception thrown inside the called method,
			// become test failures.
			method.invoke(target, args);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private <T extends View> T find(int id) {
		return view.findViewById(id);
	}

	private void click(int id) {
		find(id).performClick();
	}

	@Test
	public void eachModeLoadsItsCorePage() throws Exception {
		BinBSetting setting = BookServer.sharedManager().getBinBSetting();
		open("fix", "", "", "0");
		// Fix mode flags the reader intent and passes the setting object itself on to the viewer.
		assertTrue(reader.getIntent().getBooleanExtra(BookReaderActivity.BV_EXTRA_DATA_KEY_FIX, false));
		assertSame(setting, toViewer.intent.getParcelableExtra(BookReaderActivity.BV_EXTRA_DATA_KEY_SETTING));
		// The fixed layout loads speed2.html with both token keys, k and k2.
		assertEquals("file://" + files + "/reader2/speed/speed2.html?cid=" + CID + "&baseurl=file://" + files
				+ "/reader2/book/&k=" + setting.getTokenKey(CID) + "&k2=" + setting.getTokenKeyOld(CID),
				shadowOf(web).getLastLoadedUrl());
		// The speed2.html copied into the files dir names the book's local bookInfo.txt and not
		// the server API path.
		String speed2 = new String(Files.readAllBytes(new File(files, "reader2/speed/speed2.html").toPath()), "UTF-8");
		assertTrue(speed2.contains("file://" + files + "/reader2/book/" + CID + "/bookInfo.txt"));
		assertFalse(speed2.contains("../php/apis/bibGetCntntInfo.php"));
		// The same view shows a reflow book next with the reflow core, not the fixed one's.
		web.showBook(CID, false, false, false);
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("file://" + files + "/reader2/core/binbReader.html?"));

		// Reflow loads the core page with only k2.
		open("reflow", "", "", "0");
		assertEquals("file://" + files + "/reader2/core/binbReader.html?cid=" + CID + "&baseurl=file://" + files
				+ "/reader2/book/&k2=" + setting.getTokenKeyOld(CID), shadowOf(web).getLastLoadedUrl());

		// With an empty reader URL the local core page is loaded, with dURL set to the fixture's
		// base url.
		BinBAppBridge.binbDirectReadBook("20002", "reflow", "", "", "0", "", "");
		launch();
		assertEquals("file://" + files + "/reader2/core/binbReader.html?cid=20002&baseurl=file://" + files
				+ "/reader2/book/&dURL=" + fx.baseUrl, shadowOf(web).getLastLoadedUrl());

		// With a reader URL that page is loaded, and baseurl is its directory.
		BinBAppBridge.binbDirectReadBook("20002", "reflow", "", "", "0", "https://reader.example/r/binb.html", "rk");
		launch();
		assertEquals("https://reader.example/r/binb.html?cid=20002&baseurl=https://reader.example/r/&dURL=" + fx.baseUrl,
				shadowOf(web).getLastLoadedUrl());
		// The token decodes from Base64 to colon-joined text ending with the content id and the
		// key passed to binbDirectReadBook above.
		assertEquals("com.renralia.vcomi:20002:rk",
				new String(android.util.Base64.decode(BinBAppBridge.binbGetSWSToken("20002"), 0)));

		// A content that is not downloaded: the screen opens and loads nothing.
		BinBAppBridge.binbReadDownloadedBook("30003", "fix", "", "", "0");
		launch();
		assertFalse(view.isFinishing());
		assertNull(shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void openFinishedFillsTheMenuAndListsTheContents() throws Exception {
		ReadingContentInfomation info = openFinished("fix", 1);
		// fix is reported as content type 0, and the length and bind come straight from the
		// callback.
		assertEquals(0, info.mContentType);
		assertEquals(3, info.mContentLength);
		assertEquals(1, info.mBind);
		// Search is hidden for fixed books and shown for reflow ones, as the end of this test
		// checks.
		assertEquals(View.GONE, find(R.id.btn_search).getVisibility());
		// Position 0 shows as page 1 of 3.
		assertEquals("1/3", ((TextView) find(R.id.tv_page_pos)).getText().toString());
		// bind 1 mirrors the slider by turning it 180 degrees about its Y axis.
		assertEquals(180f, find(R.id.skb_page_slider).getRotationY(), 0f);

		// The contents are asked for only after a delay; 2000 ms of main-looper time lets that
		// request be the last load.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("javascript:window.BBAppGetContents();", shadowOf(web).getLastLoadedUrl());
		loads(() -> core.callbackGetContents(
				"{\"tocs\":[{\"title\":\"第1章\",\"position\":0},{\"title\":\"第2章\",\"position\":2}]}"));
		ListView toc = find(R.id.lv_toc);
		assertEquals(2, toc.getAdapter().getCount());
		assertEquals("第2章", ((TextView) toc.getAdapter().getView(1, null, toc)).getText().toString());

		// Row 1 is the second chapter: the move sends its position 2, and hiding the menu is the
		// last load.
		List<String> urls = loads(() -> toc.performItemClick(null, 1, 1));
		JSONObject move = payload(urls.get(0), "BBAppMoveContents");
		assertEquals(2, move.getInt("position"));
		assertEquals("javascript:window.BBAppHideMenu();", urls.get(urls.size() - 1));

		openFinished("reflow", 0);
		assertEquals(View.VISIBLE, find(R.id.btn_search).getVisibility());
	}

	@Test
	public void menuShowsThePositionAndTheSliderMovesByRate() throws Exception {
		ReadingContentInfomation info = openFinished("fix", 0);
		loads(() -> core.callbackShowMenu("{\"currentPos\":1}"));
		assertEquals(View.VISIBLE, find(R.id.ll_main_menu_root).getVisibility());
		assertEquals(1, info.mCurrentPos);
		// currentPos is zero based in fixed mode, so 1 shows as 2/3.
		loads(() -> core.callbackMovePage("{\"currentPos\":1,\"registHistory\":false,\"currentRate\":0.5}"));
		assertEquals("2/3", ((TextView) find(R.id.tv_page_pos)).getText().toString());

		SeekBar slider = find(R.id.skb_page_slider);
		// The slider runs on a scale of 10000: rate 0.5 gives progress 5000, and dragging to 2500
		// sends rate 0.25.
		assertEquals(5000, slider.getProgress());
		SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
		List<String> urls = loads(() -> {
			slider.setProgress(2500);
			// The listener is called by hand as from a user, and stopping the drag sends the move.
			drag.onProgressChanged(slider, 2500, true);
			drag.onStopTrackingTouch(slider);
		});
		assertEquals(0.25, payload(urls.get(0), "BBAppMoveRate").getDouble("rate"), 1e-6);
		// showPage is private, so it is reached by reflection; page 2 goes out unchanged as
		// BBAppMovePage.
		Method showPage = BinBJaveScriptInterface.class.getDeclaredMethod("showPage", int.class);
		showPage.setAccessible(true);
		assertEquals(2, payload(loads(() -> invoke(showPage, core, 2)).get(0), "BBAppMovePage").getInt("page"));

		// The first back closes the open menu and keeps the screen; the second finishes it with
		// result 0.
		assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertEquals(View.GONE, find(R.id.ll_main_menu_root).getVisibility());
		assertFalse(view.isFinishing());
		view.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(view.isFinishing());
		assertEquals(0, shadowOf(view).getResultCode());

		openFinished("reflow", 0);
		// Reflow shows the rate as a percentage, so 0.125 becomes 12.5%, and the positions are not
		// shown.
		loads(() -> core.callbackMovePage("{\"currentPos\":10,\"currentEndPos\":20,\"registHistory\":false,\"currentRate\":0.125}"));
		assertEquals("12.5%", ((TextView) find(R.id.tv_page_pos)).getText().toString());
	}

	private static String regSuccess(String id, int pos, int start, int end, String text) {
		// Memo is a JSON string inside the JSON, as the core sends it. Example: regSuccess("b1",
		// 1, 1, -1, "") gives
		// {"ID":"b1","Pos":1,"Memo":"{\"StartAddress\":1,\"EndAddress\":-1,\"Text\":\"\"}"}.
		return "{\"ID\":\"" + id + "\",\"Pos\":" + pos + ",\"Memo\":\"{\\\"StartAddress\\\":" + start
				+ ",\\\"EndAddress\\\":" + end + ",\\\"Text\\\":\\\"" + text + "\\\"}\"}";
	}

	private List<String> redrawnIds(List<String> urls) throws Exception {
		// IDs of the first redraw request, in the order the view sends them; the empty list
		// checked below goes with no memos left.
		JSONArray items = onlyPayload(urls, "BBAppGetMemoRedraw").getJSONArray("items");
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < items.length(); i++) {
			ids.add(items.getJSONObject(i).getString("ID"));
		}
		return ids;
	}

	@Test
	public void bookmarkButtonAddsAndRemovesAndTheListDeletes() throws Exception {
		ReadingContentInfomation info = openFinished("fix", 0);
		loads(() -> core.callbackShowMenu("{\"currentPos\":1}"));
		// A bookmark is sent as a memo whose ID starts with b and whose EndAddress is -1, starting
		// at the current position.
		JSONObject added = onlyPayload(loads(() -> click(R.id.btn_bookmark)), "BBAppAddMemo");
		assertTrue(added.getString("ID").startsWith("b"));
		assertEquals(-1, added.getJSONObject("Memo").getInt("EndAddress"));
		assertEquals(1, added.getJSONObject("Memo").getInt("StartAddress"));
		assertEquals(R.drawable.bookmark_filled, shadowOf(find(R.id.btn_bookmark).getBackground()).getCreatedFromResId());

		loads(() -> core.callbackMemoRegSuccess(regSuccess("b1", 1, 1, -1, "")));
		ListView list = find(R.id.lv_bookmarks);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// Bookmark rows are titled しおり and show their position followed by ページ.
		assertEquals("しおり", ((TextView) row.findViewById(R.id.tv_memo_title)).getText().toString());
		assertEquals("1ページ", ((TextView) row.findViewById(R.id.tv_memo_pos)).getText().toString());

		// Clicking the filled button removes the bookmark: the redraw lists nothing and the info
		// holds no memos.
		assertEquals(new ArrayList<String>(), redrawnIds(loads(() -> click(R.id.btn_bookmark))));
		assertTrue(info.mMemos.isEmpty());
		assertEquals(R.drawable.bookmark, shadowOf(find(R.id.btn_bookmark).getBackground()).getCreatedFromResId());

		loads(() -> core.callbackMemoRegSuccess(regSuccess("b2", 0, 0, -1, "")));
		loads(() -> core.callbackMemoRegSuccess(regSuccess("b3", 2, 2, -1, "")));
		View first = list.getAdapter().getView(0, null, list);
		// Deleting row 0 leaves b3, so b2 is the first row.
		assertEquals(List.of("b3"), redrawnIds(loads(() -> first.findViewById(R.id.btn_delete_memo).performClick())));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void bookmarkMatchesThePageWhenFixedAndTheRangeWhenReflow() throws Exception {
		ReadingContentInfomation info = openFinished("fix", 0);
		// In fixed mode the button fills when a bookmark's page equals the current position: 2
		// matches and 1 does not.
		loads(() -> core.callbackMemoRegSuccess(regSuccess("b1", 2, 2, -1, "")));
		loads(() -> core.callbackShowMenu("{\"currentPos\":2}"));
		assertEquals(R.drawable.bookmark_filled, shadowOf(find(R.id.btn_bookmark).getBackground()).getCreatedFromResId());
		loads(() -> core.callbackShowMenu("{\"currentPos\":1}"));
		assertEquals(R.drawable.bookmark, shadowOf(find(R.id.btn_bookmark).getBackground()).getCreatedFromResId());

		openFinished("reflow", 0);
		loads(() -> core.callbackMemoRegSuccess(regSuccess("b2", 5, 105, -1, "")));
		loads(() -> core.callbackMemoRegSuccess(regSuccess("m3", 5, 102, 104, "memo")));
		// Reflow matches by range: b2 starts at 105, inside 100 to 110, so the button fills; with
		// 100 to 104 it does not, and m3, a memo at 102 to 104, does not fill it.
		loads(() -> core.callbackShowMenu("{\"currentPos\":100,\"currentEndPos\":110}"));
		assertEquals(R.drawable.bookmark_filled, shadowOf(find(R.id.btn_bookmark).getBackground()).getCreatedFromResId());
		loads(() -> core.callbackShowMenu("{\"currentPos\":100,\"currentEndPos\":104}"));
		assertEquals(R.drawable.bookmark, shadowOf(find(R.id.btn_bookmark).getBackground()).getCreatedFromResId());
	}

	private AlertDialog dialog() {
		// Only the newest dialog is checked, and it must still be showing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void memoDialogAddsAndUpdatesMemos() throws Exception {
		ReadingContentInfomation info = openFinished("reflow", 0);
		// Selecting text opens the add dialog; its Memo carries the selected range 100 to 104.
		loads(() -> core.callbackDispMemo("{\"SelStr\":\"吾輩は猫\",\"Pos\":12,\"Memo\":\"{\\\"StartAddress\\\":100,\\\"EndAddress\\\":104}\"}"));
		AlertDialog add = dialog();
		assertEquals("メモ登録", shadowOf(add).getTitle().toString());
		((EditText) add.findViewById(R.id.et_memo_input)).setText("名前はまだない");
		// The new memo's ID starts with m; the selection, position and range go out with the typed
		// text and the color 55ff0000.
		JSONObject memo = onlyPayload(loads(() -> add.getButton(DialogInterface.BUTTON_POSITIVE).performClick()), "BBAppAddMemo");
		String id = memo.getString("ID");
		assertTrue(id.startsWith("m"));
		assertEquals("吾輩は猫", memo.getString("SelStr"));
		assertEquals(12, memo.getInt("Pos"));
		assertEquals("名前はまだない", memo.getJSONObject("Memo").getString("Text"));
		assertEquals("55ff0000", memo.getJSONObject("Memo").getString("Color"));
		assertEquals(104, memo.getJSONObject("Memo").getInt("EndAddress"));

		loads(() -> core.callbackMemoRegSuccess(regSuccess(id, 12, 100, 104, "名前はまだない")));
		// Selecting a registered memo by ID reopens it in the update dialog with its text filled
		// in.
		loads(() -> core.callbackSelectMemo("{\"ID\":\"" + id + "\"}"));
		AlertDialog edit = dialog();
		assertEquals("メモ更新", shadowOf(edit).getTitle().toString());
		EditText input = edit.findViewById(R.id.et_memo_input);
		assertEquals("名前はまだない", input.getText().toString());
		input.setText("改");
		List<String> urls = loads(() -> edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		// An update goes out as a redraw whose items carry Memo as a JSON string, not as an object
		// as in BBAppAddMemo; the memo count stays 1.
		JSONObject item = onlyPayload(urls, "BBAppGetMemoRedraw").getJSONArray("items").getJSONObject(0);
		assertEquals("改", new JSONObject(item.getString("Memo")).getString("Text"));
		assertEquals(1, info.mMemos.size());
	}

	@Test
	public void historyEnablesBackUntilItsLastPosition() throws Exception {
		ReadingContentInfomation info = openFinished("fix", 0);
		View back = find(R.id.btn_back);
		// Back starts disabled, as no history has been recorded.
		assertFalse(back.isEnabled());
		loads(() -> core.callbackMovePage("{\"currentPos\":0,\"registHistory\":true,\"currentRate\":0}"));
		// Both moves ask for history, recording positions 0 and 2.
		loads(() -> core.callbackMovePage("{\"currentPos\":2,\"registHistory\":true,\"currentRate\":0.66}"));
		assertTrue(back.isEnabled());
		assertEquals(1f, back.getAlpha(), 0f);

		// The first back goes to position 2 and stays enabled, with one entry left.
		assertEquals(2, payload(loads(() -> back.performClick()).get(0), "BBAppMoveContents").getInt("position"));
		assertTrue(back.isEnabled());
		// The core answers with a historical move, which is not recorded again.
		loads(() -> core.callbackMovePage("{\"currentPos\":2,\"registHistory\":true,\"currentRate\":0.66}"));
		assertEquals(1, info.mMoveHistory.size());

		assertEquals(0, payload(loads(() -> back.performClick()).get(0), "BBAppMoveContents").getInt("position"));
		// With the history empty, back is disabled and dimmed to alpha 0.1.
		assertFalse(back.isEnabled());
		assertEquals(0.1f, back.getAlpha(), 0f);
	}

	@Test
	public void settingsDialogsSendTheNewValues() throws Exception {
		openFinished("reflow", 0);
		click(R.id.btn_settings);
		AlertDialog reflow = dialog();
		SeekBar font = reflow.findViewById(R.id.skb_font_size);
		JSONObject sent = onlyPayload(loads(() -> {
			font.setProgress(4);
			shadowOf(font).getOnSeekBarChangeListener().onStopTrackingTouch(font);
		}), "BBAppUpdateSetting");
		assertEquals(4, sent.getInt("FontSize"));
		sent = onlyPayload(loads(() -> reflow.findViewById(R.id.rb_effect_off).performClick()), "BBAppUpdateSetting");
		assertFalse(sent.getBoolean("UseEffect"));
		sent = onlyPayload(loads(() -> ((CheckBox) reflow.findViewById(R.id.cb_use_webfont)).performClick()), "BBAppUpdateSetting");
		assertTrue(sent.getBoolean("UseWebFont"));
		// Each update sends the whole setting, so the web-font change still carries FontSize 4.
		assertEquals(4, sent.getInt("FontSize"));

		openFinished("fix", 0);
		click(R.id.btn_settings);
		AlertDialog fixed = dialog();
		sent = onlyPayload(loads(() -> fixed.findViewById(R.id.rb_scroll_vertical).performClick()), "BBAppUpdateSetting");
		// The vertical-scroll choice in the fixed dialog is sent as SpeedViewMode 1.
		assertEquals(1, sent.getInt("SpeedViewMode"));
	}

	private List<String> search(String text, int button) {
		((EditText) find(R.id.et_search_text)).setText(text);
		return loads(() -> click(button));
	}

	@Test
	public void searchFollowsTheBindAndContinuesTheSameText() throws Exception {
		openFinished("reflow", 0);
		click(R.id.btn_search);
		assertEquals(View.VISIBLE, find(R.id.ll_search_root).getVisibility());
		JSONObject start = onlyPayload(search("猫", R.id.bt_search_right), "BBAppStartFind");
		assertEquals("猫", start.getString("text"));
		// With bind 0, the right button starts with direction 1.
		assertEquals(1, start.getInt("searchDirection"));
		// The same text again only steps to the previous or next hit; new text starts a new
		// search, left giving -1.
		assertEquals(List.of("javascript:window.BBAppPrevFind();"), search("猫", R.id.bt_search_left));
		assertEquals(List.of("javascript:window.BBAppNextFind();"), search("猫", R.id.bt_search_right));
		assertEquals(-1, onlyPayload(search("犬", R.id.bt_search_left), "BBAppStartFind").getInt("searchDirection"));

		List<String> closed = loads(() -> click(R.id.bt_search_close));
		assertTrue(closed.contains("javascript:window.BBAppFinishFind();"));
		assertEquals(View.GONE, find(R.id.ll_search_root).getVisibility());
		// After closing, the same text starts a new search.
		onlyPayload(search("犬", R.id.bt_search_right), "BBAppStartFind");

		// A status of 0 is answered with a not-found toast.
		loads(() -> core.callbackFind("{\"sts\":0,\"start\":0,\"end\":0}"));
		assertEquals("検索テキストが見つかりませんでした", ShadowToast.getTextOfLatestToast());

		openFinished("reflow", 1);
		// With bind 1 the buttons swap: right starts with -1 and left steps to the next hit.
		assertEquals(-1, onlyPayload(search("猫", R.id.bt_search_right), "BBAppStartFind").getInt("searchDirection"));
		assertEquals(List.of("javascript:window.BBAppNextFind();"), search("猫", R.id.bt_search_left));
	}

	@Test
	public void readingInfoGoesToUnityAndClosingSavesAndFinishes() throws Exception {
		String settings = "{\"ReaderSetting\":{\"FontSize\":4,\"UseEffect\":false,\"UseWebFont\":true},\"Memo\":[{\"ID\":\"b9\","
				+ "\"SelStr\":\"\",\"Pos\":3,\"Memo\":{\"StartAddress\":30,\"EndAddress\":-1,\"Text\":\"\",\"Color\":\"\"}}]}";
		// Saved settings, reading info and speed view mode are read at open, before any callback.
		open("reflow", settings, "reading-1", "1");
		ReadingContentInfomation info = BookReader.sharedManager().GetContentInfo();
		assertEquals(4, info.mReaderSetting.getFontSize());
		assertEquals(1, info.mReaderSetting.getSpeedViewMode());
		assertEquals("b9", info.mMemos.get(0).getID());

		String answer = loads(() -> core.callbackGetSetting("")).get(0);
		// The reading info given at open goes back as Data with result 1.
		assertEquals("javascript:window.BBAppGetCntSettingOK(\"{\\\"result\\\":1,\\\"Data\\\":\\\"reading-1\\\"}\");", answer);
		loads(() -> core.callbackUdtSetting("reading-2"));
		// A status update reaches Unity as CID, settings, reading info and speed view mode split
		// by |, here with the settings empty.
		assertEquals("BinBHandler.SaveReadStatus(" + CID + "||reading-2|1)", unity().get(unity().size() - 1));
		loads(() -> core.callbackReachedEnd());
		assertEquals("BinBHandler.OnReachEnd(" + CID + ")", unity().get(unity().size() - 1));

		// The configuration change delays a refresh, which is left to run after both screens are
		// gone.
		view.onConfigurationChanged(view.getResources().getConfiguration());
		click(R.id.btn_close);
		assertTrue(view.isFinishing());
		assertEquals(0, shadowOf(view).getResultCode());
		// Only messages sent from here on are checked.
		int from = unity().size();
		viewer.destroy();
		// Result 0 from the viewer makes the reader finish.
		shadowOf(reader.get()).receiveResult(toViewer.intent, 0, new Intent());
		assertTrue(reader.get().isFinishing());
		reader.destroy();
		// The refresh that the rotation delayed finds the view gone and does nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		List<String> closing = unity().subList(from, unity().size());
		assertEquals(2, closing.size());
		// Closing saves the settings JSON with empty reading info; the regex keeps the part
		// between CID| and ||1.
		JSONObject saved = new JSONObject(closing.get(0).replaceAll("^BinBHandler.SaveReadStatus\\(" + CID + "\\|(.*)\\|\\|1\\)$", "$1"));
		assertEquals(4, saved.getJSONObject("ReaderSetting").getInt("FontSize"));
		assertEquals("b9", saved.getJSONArray("Memo").getJSONObject(0).getString("ID"));
		assertEquals("BinBHandler.OnFinishReadBook(" + CID + ")", closing.get(1));
	}

	@Test
	public void otherSitesLeaveTheViewerAndCoreErrorsToastOnTheMainThread() throws Exception {
		openFinished("reflow", 0);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Links to other sites go to an ACTION_VIEW intent and are kept out of the view.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/page"));
		Intent out = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("https://other.example/page", out.getDataString());
		// A window that a script opens, with no link in focus, opens nothing. Robolectric's WebView
		// has no handler, as a device's has.
		WebView opener = new WebView(view) {
			@Override
			public Handler getHandler() {
				return new Handler(Looper.getMainLooper());
			}
		};
		Intent last = shadowOf(view).peekNextStartedActivity();
		assertFalse(shadowOf(web).getWebChromeClient().onCreateWindow(opener, false, false, null));
		assertSame(last, shadowOf(view).peekNextStartedActivity());

		// The error comes from a non-main thread, and the toast appears only after the main looper
		// runs.
		Thread bridge = new Thread(() -> core.callbackBinBError("broken page"));
		bridge.start();
		bridge.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("リーダーエラー：broken page", ShadowToast.getTextOfLatestToast());

		BinBAppBridge.binbDirectReadBook("20002", "reflow", "", "", "0", "https://reader.example/r/binb.html", "rk");
		launch();
		// Pages under the direct reader URL stay in the view.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://reader.example/r/binb.html?p=2"));
	}

	@Test
	public void pagingPastTheEndClosesAndReloadStartsTheViewerAgain() {
		openFinished("fix", 0);
		// Paging past the end reports OnReachEnd to Unity and closes with result 0.
		loads(() -> core.callbackMovePageOver());
		assertEquals("BinBHandler.OnReachEnd(" + CID + ")", unity().get(unity().size() - 1));
		assertTrue(view.isFinishing());
		assertEquals(0, shadowOf(view).getResultCode());

		openFinished("fix", 0);
		click(R.id.btn_reload);
		assertTrue(view.isFinishing());
		// Reload closes with result 2, which the reader answers by starting the viewer again for
		// the same CID.
		assertEquals(2, shadowOf(view).getResultCode());
		shadowOf(reader.get()).receiveResult(toViewer.intent, 2, new Intent());
		assertFalse(reader.get().isFinishing());
		Intent again = shadowOf(reader.get()).getNextStartedActivityForResult().intent;
		assertEquals(BookViewActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(CID, again.getStringExtra(BookReaderActivity.BV_EXTRA_DATA_KEY_CID));
	}
}
