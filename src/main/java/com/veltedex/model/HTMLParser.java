/*
 * Turns one whole-book HTML string into per-chapter .htm files in app-private storage. splitHTML
 * reads a template asset, puts the book's head contents in place of the HTMLHEADBTGN marker, and
 * splits the book on named anchor tags. Each chunk goes in place of the HTMLBODYBTGN marker and is
 * written to a file named after its anchor. convertHTMLStreamToString reads both the book and the
 * template, and addHtmlInMemory does every write.
 */
package com.veltedex.model;

import android.content.Context;

import com.veltedex.activity.MainActivity;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class parses an html file in parts splitting it.
 *
 */
public class HTMLParser {
	
	private static final String TEMPLATE_FILE = "book_template" + HTMLParser.HTM_FILE_EXTENSION;
	private static final String TEMPLATE_FILE_PATH = "/assets/";
	private static final String TAG_START_BODY = "<body";
	private static final String TAG_START_HTML = "<html";
	private static final String HTML_HEAD = "HTMLHEADBTGN";
	private static final String HTML_BODY = "HTMLBODYBTGN";
	public static final String HTM_FILE_EXTENSION = ".htm";
	
	public static String convertHTMLStreamToString(InputStream is) throws Exception{
        // Reads UTF-8 line by line, so every line in the result, including the last, ends with one
        // newline.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
        StringBuilder sb = new StringBuilder();

      String line = null;
      while ((line = reader.readLine()) != null) {
        sb.append(line).append("\n");
      }
      is.close();

      return sb.toString();
	}

	public static void splitHTML(String sHtml, Context context) throws Exception {
		InputStream isTemplate = MainActivity.class.getResourceAsStream(TEMPLATE_FILE_PATH + TEMPLATE_FILE);
		String sTemplate = HTMLParser.convertHTMLStreamToString(isTemplate);

		Pattern pAnchors = Pattern.compile("<a.*?name[\\s]*=[\\s]*(\"|')(\\w+?)(\"|').*?/.*?>",Pattern.CASE_INSENSITIVE);
		// DOTALL lets a head span several lines; the head tag may carry attributes.
		Pattern pHead = Pattern.compile("<head\\b[^>]*>(.+?)</head>",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		Matcher mHead = pHead.matcher(sHtml);
		Matcher mAnchors = pAnchors.matcher(sHtml);
		String sTemplateHead;
		if (mHead.find()) {
			sTemplateHead = sTemplate.replace(HTML_HEAD, mHead.group(1));
		} else {
			sTemplateHead = sTemplate.replace(HTML_HEAD, "");
		}

		String[] aChapters = pAnchors.split(sHtml);
		for(String chapter : aChapters){
			// Skips any chunk holding an opening html or body tag, such as the text before the
			// first anchor when the body opens there.
			if(!chapter.toLowerCase().contains(TAG_START_BODY.toLowerCase())
					&& !chapter.toLowerCase().contains(TAG_START_HTML.toLowerCase())){
				chapter = chapter.replaceAll("</(body|BODY)>", "")
						.replaceAll("</(html|HTML)>", "");
				String resTemplate = sTemplateHead.replace(HTML_BODY, chapter);
				// Only chunks that pass the filter call find(), so the skipped leading chunk
				// leaves the first anchor's name for the chunk after it; a later skipped chunk
				// would shift every following name.
				if(mAnchors.find()){
					String sAnchor = mAnchors.group(2);
					addHtmlInMemory(context, resTemplate, sAnchor + HTM_FILE_EXTENSION);	
				}
			}
		}		
	}
		
	/**
	 * MODE_PRIVATE replaces any existing file of that name; getBytes uses the platform default
	 * charset.
	 */
	public static void addHtmlInMemory(Context context, String content, String fileName) throws Exception {
		FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		fos.write(content.getBytes());
		fos.close();
	}
}
