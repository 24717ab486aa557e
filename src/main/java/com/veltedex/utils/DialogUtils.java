/*
 * Builds and shows a list dialog whose entries are the titles from the static chapter list held by
 * MainActivity, and opens the chosen chapter from the app's assets when one is tapped.
 */
package com.veltedex.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.veltedex.activity.BookViewerActivity;
import com.veltedex.activity.MainActivity;
import com.veltedex.model.TOCItem;

import java.util.ArrayList;

public class DialogUtils {
	public static void showChapterDialog(final Context context, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		// The shared list must be filled before this runs; an empty list gives a dialog with a
		// title and no entries.
		ArrayList<TOCItem> chapters = MainActivity.tocItems;
		CharSequence[] items = new CharSequence[chapters.size()];
		for (int i = 0; i < chapters.size(); i++) {
			items[i] = chapters.get(i).getTitle();
		}
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The tapped position is used as the chapter index, which holds because the
				// entries were built in list order.
				BookViewerActivity.showAssetChapter(context, item, false);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
