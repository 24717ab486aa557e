/*
 * Checks HomeActivity's buttons on a prepared book. Read opens the viewer with no chapter chosen.
 * The two link buttons open ACTION_VIEW URLs taken from string resources. Contents lists the three
 * chapter titles and opens the one picked. A saved bookmark relabels Read as Continue.
 */
package com.veltedex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.veltedex.utils.BookMarkUtils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void buttonsOpenTheBookTheChaptersAndTheLinks() throws Exception {
		Intent intent = Books.prepare();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		Button read = home.findViewById(R.id.btn_read);
		assertEquals(home.getString(R.string.button_read), read.getText().toString());

		read.performClick();
		Intent viewer = shadowOf(home).getNextStartedActivity();
		assertEquals(BookViewerActivity.class.getName(), viewer.getComponent().getClassName());
		// With the default as the fallback, this passes whether the intent carries DEFAULT_CHAPTER
		// or no chapter at all.
		assertEquals(BookViewerActivity.DEFAULT_CHAPTER, viewer.getIntExtra(BookViewerActivity.CHAPTER_ID, BookViewerActivity.DEFAULT_CHAPTER));

		home.findViewById(R.id.btn_titles).performClick();
		// peek leaves the intent queued, so the next get still returns the same titles intent.
		assertEquals(Intent.ACTION_VIEW, shadowOf(home).peekNextStartedActivity().getAction());
		assertEquals(home.getString(R.string.link_more_titles), shadowOf(home).getNextStartedActivity().getDataString());
		home.findViewById(R.id.btn_buy).performClick();
		assertEquals(home.getString(R.string.link_buy), shadowOf(home).getNextStartedActivity().getDataString());

		home.findViewById(R.id.btn_contents).performClick();
		ShadowAlertDialog contents = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Arrays.asList("I. The Question at the Window", "II. A Walk Along the River", "III. What the Morning Kept"),
				Arrays.asList(contents.getItems()));
		// Item 2, the third title, opens chapter index 2, and Home finishes itself.
		contents.clickOnItem(2);
		assertEquals(2, shadowOf(home).getNextStartedActivity().getIntExtra(BookViewerActivity.CHAPTER_ID, -1));
		assertTrue(home.isFinishing());

		// A stored bookmark makes a newly created Home label Read as Continue; the earlier
		// instance isn't checked again.
		BookMarkUtils.saveBookMark(3, home);
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		assertEquals(home.getString(R.string.button_continue), ((Button) again.findViewById(R.id.btn_read)).getText().toString());
	}
}
