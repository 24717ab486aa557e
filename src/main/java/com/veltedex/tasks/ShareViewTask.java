/*
 * Captures a laid-out view as a PNG on a background thread and then, on the main thread, opens a
 * share chooser for that image. The setters feed both halves: relativeTempPath and name choose
 * where doInBackground writes, and subject, text and chooser title go into the intent in
 * onPostExecute. They must all be set before execute. The file returned by doInBackground is the
 * only state passed between the two steps, and a null file means nothing is offered.
 */
package com.veltedex.tasks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Renders a view into a PNG file under external storage, then offers that image for sharing
 * through a chooser.
 */
public class ShareViewTask extends AsyncTask<View, Object, File> {

	private static final String PNG_FILE_EXTENSION = ".png";

	private static final String PNG_MIME_TYPE = "image/png";

	private Context mContext;

	private String relativeTempPath;

	private String chooserTitle;

	private String extraSubject;

	private String extraText;

	private String name;

	public ShareViewTask(Context context) {
		mContext = context;
	}

	public void setRelativeTempPath(String relativeTempPath) {
		this.relativeTempPath = relativeTempPath;
	}

	public void setChooserTitle(String chooserTitle) {
		this.chooserTitle = chooserTitle;
	}

	public void setExtraSubject(String extraSubject) {
		this.extraSubject = extraSubject;
	}

	public void setExtraText(String extraText) {
		this.extraText = extraText;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Draws the first view and writes it as name.png in the temp path. Returns null when the
	 * file can't be written.
	 */
	@Override
	protected File doInBackground(View... views) {
		// Only the first view is drawn, and any other views passed to execute are ignored.
		View view = views[0];
		try {
			// The bitmap takes the view's current size, so the view must already be laid out. A
			// zero width or height makes createBitmap throw, and the catch turns that into null.
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			File dir = new File(Environment.getExternalStorageDirectory(), relativeTempPath);
			// The result of mkdirs isn't checked. If the folder can't be made, opening the stream
			// fails and the catch returns null.
			dir.mkdirs();
			File file = new File(dir, name + PNG_FILE_EXTENSION);
			FileOutputStream fos = new FileOutputStream(file);
			// For PNG the quality value is ignored, because the format is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(File file) {
		// Null means capturing or writing failed, so no chooser is started.
		if (file == null) {
			return;
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType(PNG_MIME_TYPE);
		// The stream extra is a file: URI that points at the PNG just written.
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, extraSubject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
		mContext.startActivity(Intent.createChooser(shareIntent, chooserTitle));
	}
}
