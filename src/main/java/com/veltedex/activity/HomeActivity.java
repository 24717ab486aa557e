/*
 * Start screen with read, contents, more-titles and buy buttons, which fade in on first creation.
 * It hides the contents button when no table of contents exists and the buy button when no
 * "link_buy" string exists, and relabels the read button when a saved reading position exists.
 * Read opens BookViewerActivity, contents opens the chapter dialog, and the two link buttons open
 * their URLs with an ACTION_VIEW intent.
 */
package com.veltedex.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;

import com.veltedex.utils.BookMarkUtils;
import com.veltedex.utils.DialogUtils;

public class HomeActivity extends Activity {

	private static final int CONTINUE_READING = 0;

	private static final String FADE_ENABLED = "fadeEnabled";

	private static final long ANIMATION_DURATION = 2000L;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		// Looks up the string by name at runtime, so the buy link is optional; the lookup returns
		// 0 when no such resource exists.
		final int resId = getResources().getIdentifier("link_buy", "string", getPackageName());

		Animation animationButton = null;
		// When the activity is recreated from saved state, FADE_ENABLED is false, so a zero-length
		// animation replaces the two-second fade and the buttons do not fade in again.
		if (savedInstanceState != null && savedInstanceState.getBoolean(FADE_ENABLED) == false) {
			animationButton = new AlphaAnimation(0f, 0f);
			animationButton.setDuration(0);
		} else {

			animationButton = new AlphaAnimation(0f, 1f);
			animationButton.setDuration(ANIMATION_DURATION);
		}

		Button buttonRead = (Button) findViewById(R.id.btn_read);
		Button buttonContents = (Button) findViewById(R.id.btn_contents);
		Button buttonMoreTitles = (Button) findViewById(R.id.btn_titles);
		Button buttonBuyBook = (Button) findViewById(R.id.btn_buy);

		buttonRead.setAnimation(animationButton);
		buttonMoreTitles.setAnimation(animationButton);
		if (MainActivity.existToc && (MainActivity.tocItems != null) && MainActivity.tocItems.size() > 0) {
			buttonContents.setAnimation(animationButton);
		} else {
			buttonContents.setVisibility(View.GONE);
		}
		// Hides the buy button when the resource is missing or its text is empty.
		if (resId == 0 || "".equals(getString(resId))) {
			buttonBuyBook.setVisibility(View.GONE);
		} else {
			buttonBuyBook.setAnimation(animationButton);
		}
		// Shows "continue" for any page past the first, or for the first page of a chapter after
		// chapter 0. For example, chapter 2 at page 0 shows continue, while chapter 0 at page 0
		// keeps the plain read label.
		if (BookMarkUtils.getBookMark(this) > 0 || ((BookMarkUtils.getChapterId(this) > 0) && (BookMarkUtils.getBookMark(this) == 0))) {
			buttonRead.setText(getString(R.string.button_continue));
		}
		buttonContents.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				DialogUtils.showChapterDialog(HomeActivity.this, getString(R.string.txt_contents_title));
			}

		});
		buttonRead.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				BookViewerActivity.showAsset(HomeActivity.this);
			}

		});

		buttonMoreTitles.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_more_titles)));
				startActivity(viewIntent);
			}
		});

		buttonBuyBook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(resId)));
				startActivity(viewIntent);
			}
		});

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read in onCreate on recreation to skip the fade.
		outState.putBoolean(FADE_ENABLED, false);
	}
}
