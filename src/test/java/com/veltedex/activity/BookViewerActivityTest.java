/*
 * Drives BookViewerActivity under Robolectric by playing the page's part by hand. open loads a
 * chapter, checks the URL and the scripts the viewer sends to the WebView, and answers through
 * HTMLOUT as the page's JavaScript would. turn, touch and key imitate the end of a scroll, a tap
 * or swipe, and a key press, so each test can trace bookmarks, chapter changes, the menu,
 * brightness and sharing. Every test calls Books.prepare first, because the viewer reads chapter
 * files that only the split step writes.
 */
package com.veltedex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.veltedex.model.Book;
import com.veltedex.model.HTMLParser;
import com.veltedex.utils.BookMarkUtils;

import java.io.File;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BookViewerActivityTest {

	/**
	 * initialize reports a content width of PAGES view widths, so the tests expect pages 0 to 2 in
	 * each chapter.
	 */
	private static final int PAGES = 3;

	private BookViewerActivity viewer;

	private WebView web;

	/**
	 * The object registered as HTMLOUT, fetched after the first load; the tests call it as the
	 * page's script would.
	 */
	private BookViewerActivity.BookJavaScriptInterface htmlout;

	/** Opens the viewer as the app does and plays the renderer's part up to the bookmarked page. */
	private void open(Intent intent, String anchor) throws Exception {
		// setup runs the lifecycle through resume, and Books.idle then runs whatever those steps
		// posted to the main looper.
		viewer = Robolectric.buildActivity(BookViewerActivity.class, intent).setup().get();
		Books.idle();
		web = viewer.findViewById(R.id.book_viewer);
		// Robolectric's WebView has no renderer to take the frame that layout gives it.
		web.setRight(web.getMeasuredWidth());
		// Width and height now come from the measure pass. Without them getWidth stays 0, and
		// every scroll offset below, page times width, would also be 0.
		web.setBottom(web.getMeasuredHeight());
		ShadowWebView page = shadowOf(web);
		// The viewer must first load the chapter's own .htm file, named by its anchor, from where
		// the split wrote it.
		assertEquals("file:" + Book.getHtmlFile(anchor + HTMLParser.HTM_FILE_EXTENSION, viewer).getAbsolutePath(), page.getLastLoadedUrl());
		// Reporting the page as finished must make the viewer load a script URL that calls
		// window.HTMLOUT.initialize.
		page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
		assertTrue(page.getLastLoadedUrl().contains("window.HTMLOUT.initialize("));
		htmlout = (BookViewerActivity.BookJavaScriptInterface) page.getJavascriptInterface("HTMLOUT");
		// Answers with the content width in CSS pixels. For a view 480 pixels wide this is 1440px,
		// which is three pages.
		bridge(() -> htmlout.initialize(PAGES * web.getWidth() + "px"));
		// Scrolls to the bookmarked page, as the page's script would, so the next check can
		// compare against getScrollX.
		web.scrollTo(BookMarkUtils.getBookMark(viewer) * web.getWidth(), 0);
		// The viewer must have asked for that same offset. For example, page 2 at width 480 gives
		// scrollTo(960, 0);.
		assertTrue(page.getLastLoadedUrl().contains("scrollTo(" + web.getScrollX() + ", 0);"));
		// finish closes the setup exchange, and the first test expects the loading dialog to be
		// hidden after it.
		bridge(htmlout::finish);
	}

	/** As on a device, the page's HTMLOUT calls come on the WebView's bridge thread. */
	private static void bridge(Runnable call) throws Exception {
		// With a null result, the FutureTask gives get something to wait on, and get rethrows any
		// failure of the call as an ExecutionException.
		FutureTask<Void> task = new FutureTask<Void>(call, null);
		// The call runs on its own thread, so any work the viewer hands back to the main thread
		// goes the same way as on a device.
		new Thread(task).start();
		task.get();
		// Runs what the call posted to the main looper; without this the effects would not be
		// visible to the next assertion.
		Books.idle();
	}

	/** The scrolling script's last step: it reaches the page and reports the animation over. */
	private void turn(int expectedPage) {
		// The bookmark must already name the page the viewer scrolled towards; only then is that
		// scroll completed.
		assertEquals(expectedPage, BookMarkUtils.getBookMark(viewer));
		web.scrollTo(expectedPage * web.getWidth(), 0);
		// animation(false) is the script's report that the scrolling animation has ended.
		htmlout.animation(false);
	}

	private void touch(float fromX, float toX) {
		// Down, the optional move and up share one down time, with event times 10 ms apart. Only x
		// varies, and y is always 100.
		long time = SystemClock.uptimeMillis();
		web.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		// Equal ends make a tap with no move event. Different ends add one move at the midpoint;
		// for example, from width-10 to 10 it passes through width/2.
		if (fromX != toX) {
			web.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		}
		web.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	/** As the WebView's dispatch hands a key that the page leaves to the view's key listener. */
	private boolean key(int keyCode) {
		// View has no getter for its key listener, so reflection reads the one the viewer set from
		// View's internal ListenerInfo.
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
		// The non-short-circuit & sends the up event even when down isn't consumed, and the result
		// is true only when both are consumed.
		return keys.onKey(web, keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
				& keys.onKey(web, keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void readsTheChapterAndTurnsPagesIntoTheNextAndPreviousChapters() throws Exception {
		Books.prepare();
		// As Home's Read button opens it: no chapter, so chapter 0 from page 0.
		open(null, "chapter1");

		// The loading dialog must have been shown, and it must be hidden again once finish has
		// returned.
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(viewer.getString(R.string.dialog_loading_text), shadowOf(loading).getMessage());
		assertFalse(loading.isShowing());
		ViewGroup layout = viewer.findViewById(R.id.book_layout);
		// The WebView must be the last child, so it is drawn over the rest of the book layout.
		assertEquals(web, layout.getChildAt(layout.getChildCount() - 1));
		assertTrue(web.getWidth() > 0);

		// A tap 10 px from the right edge turns forward to page 1.
		touch(web.getWidth() - 10, web.getWidth() - 10);
		turn(1);
		// DPAD_LEFT turns back to page 0.
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		turn(0);
		// A right-to-left swipe also turns forward.
		touch(web.getWidth() - 10, 10);
		turn(1);
		// DPAD_RIGHT turns to page 2, the last of the three.
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		turn(2);
		// On the last page, DPAD_CENTER starts the viewer for chapter index 1, and this viewer
		// finishes itself.
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		Intent next = shadowOf(viewer).getNextStartedActivity();
		assertEquals(1, next.getIntExtra(BookViewerActivity.CHAPTER_ID, -1));
		assertTrue(viewer.isFinishing());

		// Chapter index 1 loads chapter2.htm and starts at page 0.
		open(next, "chapter2");
		turn(0);
		// A tap 10 px from the left edge on page 0 goes to the previous chapter.
		touch(10, 10);
		Intent previous = shadowOf(viewer).getNextStartedActivity();
		assertEquals(0, previous.getIntExtra(BookViewerActivity.CHAPTER_ID, -1));
		// Going back opens the previous chapter at its last page: bookmark PAGES - 1 = 2, scrolled
		// to 2 × width.
		open(previous, "chapter1");
		assertEquals(PAGES - 1, BookMarkUtils.getBookMark(viewer));
		assertEquals((PAGES - 1) * web.getWidth(), web.getScrollX());
	}

	@Test
	public void menuHidesContentsWithoutChaptersAndBrightnessComesBackToTheViewer() throws Exception {
		Books.prepare();
		open(null, "chapter1");
		Menu menu = new RoboMenu(viewer);
		viewer.onCreateOptionsMenu(menu);
		assertTrue(menu.getItem(BookViewerActivity.INDEX_BTN_CONTENTS).isVisible());
		// existToc is static, so every test shares it. It is reset before any assertion, so a
		// failure can't leave it false for later tests.
		MainActivity.existToc = false;
		menu = new RoboMenu(viewer);
		viewer.onCreateOptionsMenu(menu);
		MainActivity.existToc = true;
		// The item at INDEX_BTN_CONTENTS must still be the contents item, only hidden.
		assertEquals(R.id.item_contents, menu.getItem(BookViewerActivity.INDEX_BTN_CONTENTS).getItemId());
		assertFalse(menu.getItem(BookViewerActivity.INDEX_BTN_CONTENTS).isVisible());

		// Clicking the hidden item still opens the contents list, with one entry for each of the
		// three chapters.
		shadowOf(viewer).clickMenuItem(R.id.item_contents);
		assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);

		shadowOf(viewer).clickMenuItem(R.id.item_brightness);
		ShadowActivity.IntentForResult request = shadowOf(viewer).getNextStartedActivityForResult();
		assertEquals(BookViewerActivity.BRIGHTNESS_RESULT_CODE, request.requestCode);
		// Robolectric doesn't launch started activities, so BrightnessActivity is built from the
		// requested intent and driven directly.
		BrightnessActivity brightness = Robolectric.buildActivity(BrightnessActivity.class, request.intent).setup().get();
		CheckBox automatic = brightness.findViewById(R.id.brightness_checkbox);
		SeekBar bar = brightness.findViewById(R.id.brightness_seekbar);
		// With fresh preferences it starts in automatic mode, with the bar disabled.
		assertTrue(automatic.isChecked());
		assertFalse(bar.isEnabled());
		automatic.setChecked(false);
		assertTrue(bar.isEnabled());
		// Setting progress 60 saves it at once and sets RESULT_OK while the activity is still
		// open.
		bar.setProgress(60);
		assertEquals(60, brightnessPreference());
		assertEquals(Activity.RESULT_OK, shadowOf(brightness).getResultCode());
		// The result is handed back by hand, and the viewer applies progress 60 as window
		// brightness 0.6, which is progress divided by 100.
		shadowOf(viewer).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(brightness).getResultIntent());
		assertEquals(0.6f, viewer.getWindow().getAttributes().screenBrightness, 0.001f);

		// A second BrightnessActivity reads the saved state: manual mode, at 60.
		BrightnessActivity again = Robolectric.buildActivity(BrightnessActivity.class, request.intent).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.brightness_checkbox)).isChecked());
		assertEquals(60, ((SeekBar) again.findViewById(R.id.brightness_seekbar)).getProgress());
	}

	@Test
	public void volumeKeysStepTheBrightnessWithinZeroToHundred() throws Exception {
		Books.prepare();
		open(null, "chapter1");
		// The first volume-down must be consumed and must leave 40 stored. Volume up then adds
		// exactly 1.
		assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(40, brightnessPreference());
		key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(41, brightnessPreference());
		// Window brightness is the stored value divided by 100, so 41 gives 0.41.
		assertEquals(0.41f, viewer.getWindow().getAttributes().screenBrightness, 0.001f);

		// At the top value of 100, volume up keeps 100 and a window brightness of 1.0.
		setBrightnessPreference(100);
		key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(100, brightnessPreference());
		assertEquals(1f, viewer.getWindow().getAttributes().screenBrightness, 0.001f);
		// At 0 the stored value stays 0, but the window gets 0.01 rather than 0.
		setBrightnessPreference(0);
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(0, brightnessPreference());
		assertEquals(0.01f, viewer.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void shareLeavesThePngAndOffersItWithSubjectAndText() throws Exception {
		Books.prepare();
		open(null, "chapter1");
		shadowOf(viewer).clickMenuItem(R.id.item_share);
		// Books set AsyncTasks to run inline, so the PNG is already written; idle runs the posted
		// onPostExecute that starts the chooser.
		Books.idle();

		// The task wrote the file as the app name plus .png, inside TEMP_PATH under external
		// storage.
		File png = new File(Environment.getExternalStorageDirectory(), BookViewerActivity.TEMP_PATH + "/" + viewer.getString(R.string.app_name) + ".png");
		// A non-empty file shows the capture was written, and it is still there after the chooser
		// was started.
		assertTrue(png.length() > 0);
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(viewer.getString(R.string.chooser_share_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		// The chooser carries the ACTION_SEND intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertEquals(Uri.fromFile(png), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(viewer.getString(R.string.share_title), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(viewer.getString(R.string.share_body), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	private int brightnessPreference() {
		// Returns -1 when nothing is stored, so a missing value can't pass for a real setting.
		return viewer.getSharedPreferences(BookViewerActivity.PREFERENCES_FILE, 0).getInt(BookViewerActivity.BRIGHTNESS_PREFERENCE, -1);
	}

	private void setBrightnessPreference(int value) {
		// commit writes synchronously, so the next key press already sees the value.
		viewer.getSharedPreferences(BookViewerActivity.PREFERENCES_FILE, 0).edit().putInt(BookViewerActivity.BRIGHTNESS_PREFERENCE, value).commit();
	}
}
