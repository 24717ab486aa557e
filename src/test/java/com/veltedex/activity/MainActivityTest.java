/*
 * Covers MainActivity's start: the licence refusal and its alert, and the split of the book into
 * one .htm file per chapter, including when a split is skipped or done again. Each test begins
 * with Books.start. The split tests then run parseHtml through Books.prepare and read the written
 * files back by anchor.
 */
package com.veltedex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.veltedex.model.Book;
import com.veltedex.model.HTMLParser;
import com.veltedex.utils.BookMarkUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void refusedLicenceShowsTheAlertAndOkEndsTheActivity() {
		MainActivity main = Books.start();

		// The first dialog shown is the licence-check progress dialog, and the refusal must have
		// hidden it.
		ProgressDialog check = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals(main.getString(R.string.dialog_license_text), shadowOf(check).getMessage());
		assertFalse(check.isShowing());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.oops), shadowOf(alert).getTitle());
		assertEquals(main.getString(R.string.dialog_license_failed_text), shadowOf(alert).getMessage());
		// The alert alone doesn't end the activity. Only OK does, and no other activity is
		// started.
		assertFalse(main.isFinishing());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog delivers the button click through a handler message, so the listener's finish
		// is seen only after idle.
		Books.idle();
		assertTrue(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void splitsTheBookIntoChapterFilesOnceAVersion() throws Exception {
		MainActivity main = Books.start();
		Intent home = Books.prepare(main);

		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// The split records the version code, here 1. A stored code that differs makes the next
		// start split the book again.
		assertEquals(1, BookMarkUtils.getPreferenceVersionCode(main));
		String[] titles = { "I. The Question at the Window", "II. A Walk Along the River", "III. What the Morning Kept" };
		for (int i = 0; i < titles.length; i++) {
			// Each TOC item's anchor names its chapter file, the anchor plus .htm.
			String chapter = read(MainActivity.tocItems.get(i).getAnchor(), main);
			assertTrue(chapter, chapter.startsWith("<html>\n<head><meta"));
			assertTrue(chapter.contains("<title>The Blue Bowl</title>"));
			assertTrue(chapter.contains("<body>\n<h2>" + titles[i] + "</h2>"));
			assertTrue(chapter.endsWith("</body>\n</html>\n"));
			// split gives n+1 parts for n matches, so exactly one h2 gives 1.
			assertEquals(1, chapter.split("<h2>").length - 1);
		}

		// Files and version present: nothing is rewritten.
		HTMLParser.addHtmlInMemory(main, "kept", "chapter1.htm");
		// addHtmlInMemory has just replaced chapter1.htm with the text kept, which shows whether
		// this prepare writes the files again.
		Books.prepare(Books.start());
		assertEquals("kept", read("chapter1", main));

		// Another version code rewrites them.
		BookMarkUtils.savePreferenceVersionCode(0, main);
		// The stored code 0 now differs from the app's version, so chapter1 is written again and
		// contains its title.
		Books.prepare(Books.start());
		assertTrue(read("chapter1", main).contains(titles[0]));
	}

	@Test
	public void splitsABookWhoseTagsCarryAttributesAndWhoseHeadSpansLines() throws Exception {
		MainActivity main = Books.start();
		// Attributes on html, head and body must be dropped, and each a name tag marks where a
		// chapter starts.
		HTMLParser.splitHTML("<html lang=\"en\">\n<head lang=\"en\">\n<title>T</title>\n</head>\n<body class=\"book\">\n"
				+ "<a name=\"x\"/>B\n<a name=\"y\"/>C\n</body>\n</html>\n", main);
		// Chapter x gets the text between its anchor and the next one, B and a newline; the anchor
		// tags themselves are removed.
		assertEquals("<html>\n<head>\n<title>T</title>\n</head>\n<body>B\n</body>\n</html>\n", read("x", main));
		// The last chapter takes what follows its anchor up to the end of the body; the expected
		// text is C followed by three newlines.
		assertEquals("<html>\n<head>\n<title>T</title>\n</head>\n<body>C\n\n\n</body>\n</html>\n", read("y", main));
	}

	private static String read(String anchor, MainActivity main) throws Exception {
		File file = Book.getHtmlFile(anchor + HTMLParser.HTM_FILE_EXTENSION, main);
		// The bytes are read as UTF-8, so the checks compare exact characters and newlines.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
