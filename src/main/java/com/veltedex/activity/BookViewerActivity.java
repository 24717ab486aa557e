/*
 * Full-screen reader that shows one HTML chapter at a time in a WebView. Once the page loads, a
 * script lays the body out as side-by-side columns one view wide, and the JavaScript bridge
 * reports the total width back. Taps, flings and the D-pad then scroll one column at a time. At
 * either end of a chapter, the activity replaces itself with a new viewer for the next or previous
 * table-of-contents entry. The page index, chapter id and brightness percent are kept through
 * BookMarkUtils and a private preferences file that volume keys and BrightnessActivity both write.
 */
package com.veltedex.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veltedex.model.Book;
import com.veltedex.tasks.ShareViewTask;
import com.veltedex.utils.BookMarkUtils;
import com.veltedex.utils.DialogUtils;

import java.io.File;
import java.lang.reflect.Method;

public class BookViewerActivity extends Activity implements GestureDetector.OnGestureListener {

	public static final String TEMP_PATH = "BTGNLibrary/.temp";

	public static final String PREFERENCES_FILE = "preferences";

	/**
	 * Holds a brightness percent, or -1 when no manual value is set; the same key string is used
	 * by BrightnessActivity.
	 */
	public static final String BRIGHTNESS_PREFERENCE = "brihgtnessPreference";

	/**
	 * Set by showAssetChapter just before a new viewer starts, and consumed once in initializeBook
	 * to open that chapter at its last column; it is static so the value reaches the next
	 * instance.
	 */
	private static boolean LastPage = false;

	public static final String BRIGHTNESS_RESULT = "brightnessResult";

	public static final int BRIGHTNESS_RESULT_CODE = 1;

	public static final String CHAPTER_ID = "chapterId";

	public static final String CHANGE_STATE = "changeState";

	public static final int DEFAULT_CHAPTER = -1;

	public static final int INDEX_BTN_CONTENTS = 1;

	public static View mView;

	protected WebView mWebView;

	private GestureDetector mGestureDetector;

	private ProgressDialog mLoadingProgress;

	private Book book;

	/**
	 * Stays null until initializeOverridePendingTransition finds the platform method; while null,
	 * the transition call does nothing.
	 */
	private static Method overridePendingTransitionMethod = null;

	/**
	 * True while a scripted page-turn scroll is running; the bridge's animation callback clears it
	 * when the scroll lands.
	 */
	private boolean animation = false;

	private SharedPreferences preferences;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.viewer);
		mView = findViewById(R.id.hide_viewer);
		mView.setVisibility(View.VISIBLE);
		// Shared Preferences
		preferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		// Must follow the preferences lookup, since adjustBrightness reads from it.
		adjustBrightness();

		mWebView = (WebView) findViewById(R.id.book_viewer);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new BookJavaScriptInterface(), "HTMLOUT");
		final int chapterId = getIntent().getIntExtra(CHAPTER_ID, DEFAULT_CHAPTER);
		final File source = getSource(chapterId, savedInstanceState);
		mGestureDetector = new GestureDetector(this);
		mWebView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
				boolean preventDefault = false;
				int brightnessValue = -1;
				switch (keyCode) {
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						preventDefault = true;
						// A missing value is -1, so the first press sets 40 rather than stepping
						// down from -1.
						brightnessValue = preferences.getInt(BRIGHTNESS_PREFERENCE, -1);

						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							if (brightnessValue == -1) {
								brightnessValue = 40;
								updateVolumeKeyBrightness(brightnessValue);
							} else {
								--brightnessValue;
								updateVolumeKeyBrightness(brightnessValue);
							}
						}

						break;
					case KeyEvent.KEYCODE_VOLUME_UP:
						preventDefault = true;
						brightnessValue = preferences.getInt(BRIGHTNESS_PREFERENCE, -1);
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							if (brightnessValue == -1) {
								// The first volume-up press without a stored value sets 45; later
								// presses step by one percent, clamped in
								// updateVolumeKeyBrightness.
								brightnessValue = 45;
								updateVolumeKeyBrightness(brightnessValue);
							} else {
								++brightnessValue;
								updateVolumeKeyBrightness(brightnessValue);
							}
						}
						break;

					case KeyEvent.KEYCODE_DPAD_CENTER:
						preventDefault = true;
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							// The animation flag is set when a turn starts and cleared by the
							// scrolling script, so no new page turn starts while one is still moving.
							if (!animation) {
								next();
							}
						}
						break;
					case KeyEvent.KEYCODE_DPAD_LEFT:
						preventDefault = true;
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							if (!animation) {
								previous();
							}
						}
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						preventDefault = true;
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							if (!animation) {
								next();
							}
						}
						break;
				}

				// Returning true for the handled keys consumes both their down and up events, so
				// volume keys do not change the audio volume while reading.
				return preventDefault;
			}
		});

		mWebView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				// Returning true consumes every touch, so the WebView never scrolls itself and
				// pages move only through the gesture callbacks below.
				return true;
			}
		});

		// Finally, load the page and apply the transformation so we can see
		// columns.
		if (source != null) {
			mLoadingProgress = ProgressDialog.show(BookViewerActivity.this, "", getString(R.string.dialog_loading_text),
					true);
			mWebView.loadUrl("file:" + source.getAbsolutePath());
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(final WebView view, final String url) {
					super.onPageFinished(view, url);
					setTitle(view.getTitle());

					// Splits the body into columns one view high and one view wide; for example, a
					// body 2500px tall in an 800x480 view gives ceil(2500/800) = 4 columns and a
					// body width of 1920px.
					final String javascriptCode = "var b = document.getElementsByTagName('body')[0];" + "var columns = Math.ceil(b.offsetHeight / "
							+ view.getHeight() + ");" + "b.style.width = columns * " + view.getWidth() + " + 'px';" + "b.style.height = "
							+ view.getHeight() + " + 'px';" + "b.style.WebkitColumnCount = columns;" + "b.style.WebkitColumnGap = '0px';"
							+ "b.style.margin = '0px';" + "b.style.padding = '0px';";
					view.loadUrl("javascript:(function(){" + javascriptCode + "})()");
					// Sends the new width string, such as "1920px", to the bridge's initialize,
					// which records it as the book size.
					mWebView.loadUrl("javascript:window.HTMLOUT.initialize(document.getElementsByTagName('body')[0].style.width);");
				}
			});
		}
	}

	/**
	 * Picks the chapter file in this order: the chapter id from the intent, then a saved book
	 * name, then the saved chapter id, and finally chapter 0. Opening a chapter from the intent
	 * resets the page index to 0, unless the activity is being recreated from saved state
	 * (CHANGE_STATE), when the stored page is kept.
	 */
	private File getSource(final int chapterId, Bundle savedInstanceState) {
		File source = null;
		if (chapterId > DEFAULT_CHAPTER) {
			String anchorName = MainActivity.tocItems.get(chapterId).getAnchor();
			if (savedInstanceState != null && savedInstanceState.getBoolean(CHANGE_STATE)) {
				int page = BookMarkUtils.getBookMark(this);
				BookMarkUtils.saveBookMark(page, this);
			} else {
				BookMarkUtils.saveBookMark(0, this);
			}
			BookMarkUtils.saveChapterId(chapterId, this);

			source = Book.getHtmlFile(anchorName + ".htm", this);
		} else if (BookMarkUtils.getBook(this) != null && !"".equals(BookMarkUtils.getBook(this))) {
			source = Book.getHtmlFile(BookMarkUtils.getBook(this) + ".htm", this);
		} else {
			if (BookMarkUtils.getChapterId(this) > -1) {
				int chap = BookMarkUtils.getChapterId(this);
				String chapter = MainActivity.tocItems.get(chap).getAnchor();
				source = Book.getHtmlFile(chapter + ".htm", this);
			} else {
				BookMarkUtils.saveBookMark(0, this);
				BookMarkUtils.saveChapterId(0, this);
				source = Book.getHtmlFile(MainActivity.tocItems.get(0).getAnchor() + ".htm", this);
			}
		}
		return source;
	}

	public static void showAsset(final Context context) {

		Intent intent = new Intent(context, BookViewerActivity.class);
		context.startActivity(intent);
	}

	/**
	 * The context must be an Activity, because it is cast and finished. The calling viewer closes,
	 * the fade transition is queued, and a new viewer opens on the chapter; lastPage tells it to
	 * start at the chapter's last column.
	 */
	public static void showAssetChapter(final Context context, final int chapterId, boolean lastPage) {

		initializeOverridePendingTransition();
		LastPage = lastPage;
		Intent intent = new Intent(context, BookViewerActivity.class);
		intent.putExtra(CHAPTER_ID, chapterId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		((Activity) context).finish();
		overridePendingTransition((Activity) context, R.anim.fade_in, R.anim.none);
		context.startActivity(intent);
	}

	private static void initializeOverridePendingTransition() {
		try {

			overridePendingTransitionMethod = Activity.class.getMethod("overridePendingTransition", new Class[] { Integer.TYPE, Integer.TYPE });

		} catch (NoSuchMethodException e) {
			// Method not available in this version of the android platform. Do
			// nothing.
		}
	}

	/** Calls Activity.overridePendingTransition if the method is available. */
	public static void overridePendingTransition(final Activity activity, final int animationEnter, final int animationExit) {
		if (overridePendingTransitionMethod != null) {
			try {
				overridePendingTransitionMethod.invoke(activity, animationEnter, animationExit);
			} catch (Exception e) {
				Log.e(BookViewerActivity.class.getSimpleName(), "overridePendingTransition", e);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		// Hides the menu item by position (index 1), not by id, when there is no table of
		// contents.
		if (!MainActivity.existToc || MainActivity.tocItems == null || MainActivity.tocItems.size() <= 0) {
			menu.getItem(INDEX_BTN_CONTENTS).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.item_share:
				shareScreen();
				break;
			case R.id.item_contents:
				DialogUtils.showChapterDialog(BookViewerActivity.this, getString(R.string.txt_contents_title));
				break;
			case R.id.item_brightness:
				Intent intent = new Intent(this, BrightnessActivity.class);
				startActivityForResult(intent, BRIGHTNESS_RESULT_CODE);
				break;
			default:
				result = super.onMenuItemSelected(featureId, item);
				break;
		}
		return result;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case BRIGHTNESS_RESULT_CODE: {
				if (resultCode == RESULT_OK) {
					// apply brightness
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					// When the result has no extra, the fallback is the window's current
					// brightness rounded to two decimals, for example 0.456 becomes 0.46.
					lp.screenBrightness = data.getFloatExtra(BRIGHTNESS_RESULT, Math.round(lp.screenBrightness * 100f) / 100f);
					getWindow().setAttributes(lp);
				}
			}
		}
	}

	/**
	 * Applies the stored percent at startup, falling back to the window's current value times 100.
	 * A stored 0 becomes 0.01 so the screen is not fully dark. A stored -1 gives -0.01; the
	 * platform treats a negative screenBrightness as no override.
	 */
	private void adjustBrightness() {
		int scaledValue = 0;
		WindowManager.LayoutParams lp = getWindow().getAttributes();

		scaledValue = Math.round(lp.screenBrightness * 100);

		int brightnessPreference = preferences.getInt(BRIGHTNESS_PREFERENCE, scaledValue);
		// apply brightness
		float brightnessValue = brightnessPreference / 100f;
		if (brightnessValue == 0) {
			brightnessValue = 0.01f;
		}
		lp.screenBrightness = brightnessValue;
		getWindow().setAttributes(lp);
	}

	/**
	 * Clamps the percent into 0..100 before storing it. A value of 0 or less shows 0.01 and stores
	 * 0, and anything above 100 shows and stores 100; for example, volume down from a stored 0
	 * passes -1, which stores 0 again.
	 */
	private void updateVolumeKeyBrightness(final int value) {

		float brightnessValue = value / 100f;
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		int brightnessPreference = -1;

		if (brightnessValue <= 0) {
			brightnessValue = 0.01f;
			brightnessPreference = 0;
		} else if (value > 100) {
			brightnessValue = 100 / 100f;
			brightnessPreference = 100;
		} else {
			brightnessPreference = value;
		}
		lp.screenBrightness = brightnessValue;
		getWindow().setAttributes(lp);
		setBrightnessPreference(brightnessPreference);
	}

	private void setBrightnessPreference(final int brightnessValue) {
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putInt(BRIGHTNESS_PREFERENCE, brightnessValue);
		preferencesEditor.commit();
	}

	private void shareScreen() {

		ShareViewTask shareTask = new ShareViewTask(this);
		shareTask.setRelativeTempPath(TEMP_PATH);
		shareTask.setChooserTitle(getString(R.string.chooser_share_title));
		shareTask.setExtraSubject(getString(R.string.share_title));
		shareTask.setExtraText(getString(R.string.share_body));
		shareTask.setName(getString(R.string.app_name));
		// Captures the whole book layout, not only the WebView.
		View[] views = { findViewById(R.id.book_layout) };
		shareTask.execute(views);

	}

	@Override
	public boolean onDown(final MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
		// A swipe to the left (start x greater than end x) turns forward; every other fling,
		// including a purely vertical one, turns back.
		if (e1.getX() > e2.getX()) {
			if (!animation) {
				next();
			}
		} else {
			if (!animation) {
				previous();
			}
		}
		return false;
	}

	/**
	 * If scrolling back one view width would pass 0, it opens the previous chapter at its last
	 * page, or does nothing on chapter 0. Otherwise it decrements the stored page and starts a
	 * script that moves 40px every 20ms until it snaps to scrollX minus the width.
	 */
	private void previous() {
		int valScrollx = mWebView.getScrollX();
		if (MainActivity.tocItems != null && valScrollx - (mWebView.getWidth()) < 0) {
			int cId = BookMarkUtils.getChapterId(BookViewerActivity.this) - 1;
			if (cId >= 0) {
				BookViewerActivity.showAssetChapter(BookViewerActivity.this, cId, true);
			}
		} else if (valScrollx - (mWebView.getWidth()) >= 0) {
			final int posAnimation = mWebView.getScrollX() - mWebView.getWidth();
			final int page = BookMarkUtils.getBookMark(BookViewerActivity.this);
			BookMarkUtils.saveBookMark(page - 1, BookViewerActivity.this);
			final String javascriptCode = "var t;" + "if((window.scrollX - 40)>= " + posAnimation + "){" + "scrollTo((window.scrollX) - 40, 0);"
					+ "t=setTimeout(doMoveLeft, 20);" + "window.HTMLOUT.animation(true);"
					+ "} else {window.HTMLOUT.animation(false);clearTimeout(t);scrollTo(" + posAnimation + ", 0);" + "}";
			animation = true;
			mWebView.loadUrl("javascript:(function doMoveLeft(){" + javascriptCode + "})()");

		}
	}

	private void next() {

		int valScrollx = mWebView.getScrollX();

		// book.getSize() is the body width from initializeBook. With a 480px view and a 1440px
		// book, scrollX 960 reaches 1440 exactly, so the viewer moves to the next chapter if one
		// exists.
		if (MainActivity.tocItems != null && (mWebView.getWidth() + valScrollx) == book.getSize()) {
			int cId = BookMarkUtils.getChapterId(BookViewerActivity.this) + 1;
			if (cId < MainActivity.tocItems.size()) {
				BookViewerActivity.showAssetChapter(BookViewerActivity.this, cId, false);
			}
		} else if ((mWebView.getWidth() + valScrollx) < book.getSize()) {
			final int posAnimation = mWebView.getScrollX() + mWebView.getWidth();
			// The script moves 40px every 20ms, then snaps to exactly one width further, so a
			// width that is not a multiple of 40 still lands on a column edge.
			final String javascriptCode = "var t;" + "if((window.scrollX + 40) <= " + posAnimation + "){" + "scrollTo((window.scrollX) + 40, 0);"
					+ "t=setTimeout(doMoveRight, 20);" + "window.HTMLOUT.animation(true);"
					+ "} else {window.HTMLOUT.animation(false);clearTimeout(t);scrollTo(" + posAnimation + ", 0);" + "}";
			animation = true;
			mWebView.loadUrl("javascript:(function doMoveRight(){" + javascriptCode + "})()");

			final int page = BookMarkUtils.getBookMark(BookViewerActivity.this);
			BookMarkUtils.saveBookMark(page + 1, BookViewerActivity.this);
		}
	}

	@Override
	public void onLongPress(final MotionEvent e) {

	}

	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(final MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
		final int viewWidth = mWebView.getWidth();
		// Taps left of the midpoint turn back and taps right of it turn forward; with a 480px
		// view, a tap at exactly x = 240 does nothing.
		final int viewMiddle = viewWidth / 2;
		if (e.getX() < viewMiddle) {
			if (!animation) {
				previous();
			}
		} else if (e.getX() > viewMiddle) {
			if (!animation) {
				next();
			}
		}
		return false;
	}

	/**
	 * Class containing methods to be called by JavaScript code, on the WebView's bridge thread.
	 * 
	 */
	class BookJavaScriptInterface {
		/**
		 * The width arrives as a CSS string like "1920px"; the suffix is stripped before parsing,
		 * and the work is posted to the UI thread because the WebView must be touched there.
		 */
		public void initialize(final String size) {
			String sizePX = size.replace("px", "");
			final int sizePixels = Integer.parseInt(sizePX);
			runOnUiThread(new Runnable() {
				public void run() {
					initializeBook(sizePixels);
				}
			});
		}

		public void animation(final boolean anim) {
			setAnimation(anim);
		}

		public void finish() {
			runOnUiThread(new Runnable() {
				public void run() {
					finishInitializeBook();
				}
			});
		}
	}

	private void initializeBook(final int size) {
		book = new Book();
		book.setSize(size);
		// Converts the stored page index into a scroll offset. If the last-page flag is set or the
		// offset is at or past the final column, it jumps to size minus width and saves that page;
		// for example, a size of 1920 with width 480 gives offset 1440 and page 3.
		int bookMark = BookMarkUtils.getBookMark(BookViewerActivity.this) * mWebView.getWidth();
		if (LastPage || bookMark >= book.getSize() - mWebView.getWidth()) {
			LastPage = false;
			bookMark = book.getSize() - mWebView.getWidth();

			BookMarkUtils.saveBookMark((book.getSize() / mWebView.getWidth()) - 1, BookViewerActivity.this);
		}
		final String javascriptCode = "scrollTo(" + bookMark + ", 0);" + //
				"javascript:window.HTMLOUT.finish();";
		mWebView.loadUrl("javascript:(function(){" + javascriptCode + "})()");

	}

	private void setAnimation(final boolean anim) {
		animation = anim;
	}

	/**
	 * Brings the WebView in front of the hide_viewer view shown in onCreate and closes the dialog
	 * opened before loading.
	 */
	private void finishInitializeBook() {
		mWebView.bringToFront();
		mLoadingProgress.dismiss();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Marks the next creation as a restore, so getSource keeps the current page instead of
		// resetting it to 0.
		outState.putBoolean(CHANGE_STATE, true);

	}

}
