/*
 * Stores a reading position (page number, book string, chapter id) and a stored version code as
 * single values in one app-private SharedPreferences file named "preferences". Each public pair of
 * methods maps to one key through the private int or string helpers. Every save writes and commits
 * at once, and every read falls back to a fixed default when the key was never saved.
 */
package com.veltedex.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class BookMarkUtils {
	public static final String PREFERENCES_FILE = "preferences";
	public static final String PAGE_PREFERENCE = "page";
	public static final String BOOK_PREFERENCE = "bookPage";
	public static final String CHAPTERID_PREFERENCE = "chapterId";
	public static final String VERSION_CODE = "versionCode";
	
	public static void saveBookMark(int page, Context context) {
		setIntValue(PAGE_PREFERENCE, page, context);
	}
	
	/**
	 * Returns -1 when no page has been saved, because getIntValue uses -1 as its default, so
	 * callers can tell a missing bookmark from page 0.
	 */
	public static int getBookMark(Context context) {
		return getIntValue(PAGE_PREFERENCE, context);
	}
	
	public static void saveBook(String book, Context context) {
		setStringValue(BOOK_PREFERENCE, book, context);
	}
	
	/**
	 * Returns an empty string rather than null when no book has been saved.
	 */
	public static String getBook(Context context) {
		return getStringValue(BOOK_PREFERENCE, context);
	}
	
	public static void saveChapterId(int id, Context context) {
		setIntValue(CHAPTERID_PREFERENCE, id, context);
	}
	
	public static int getChapterId(Context context) {
		return getIntValue(CHAPTERID_PREFERENCE, context);
	}
	
	public static void savePreferenceVersionCode(int versionCode, Context context) {
		setIntValue(VERSION_CODE, versionCode, context);
	}
	
	/**
	 * Returns -1 if no version code was ever saved, the same default as the other int keys.
	 */
	public static int getPreferenceVersionCode(Context context) {
		return getIntValue(VERSION_CODE, context);
	}

	/**
	 * Every call opens the same file in private mode, so all keys share one store that only this
	 * app can read.
	 */
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_FILE,
				Context.MODE_PRIVATE);
	}

	private static SharedPreferences.Editor getEditor(Context context) {
		return getPreferences(context).edit();
	}

	/**
	 * A fresh editor per call makes each value its own write; commit blocks until the change is on
	 * disk, so a read right after sees it.
	 */
	private static void setIntValue(String preferenceKey, int value,
			Context context) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putInt(preferenceKey, value);
		editor.commit();
	}

	private static int getIntValue(String preferenceKey, Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getInt(preferenceKey, -1);
	}

	private static void setStringValue(String preferenceKey, String value,
			Context context) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putString(preferenceKey, value);
		editor.commit();
	}

	private static String getStringValue(String preferenceKey, Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getString(preferenceKey, "");
	}
}
