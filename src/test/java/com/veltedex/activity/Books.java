/*
 * Shared start-up for the activity tests. start builds MainActivity with AsyncTasks running
 * inline, prepare splits the book and returns the Home intent, and idle drains the main looper
 * that every step posts to.
 */
package com.veltedex.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as Android does. The licence stand-in refuses, so the tests go on behind the
 * check by running MainActivity's own parse step after the refusal.
 */
final class Books {

	static MainActivity start() {
		// The background step of every later AsyncTask runs on the calling thread, so one idle is
		// enough to deliver its result.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	/** Splits the book and returns the intent that MainActivity started. */
	static Intent prepare(MainActivity main) throws Exception {
		// parseHtml is private, so it is called by reflection. If its name changes, this fails at
		// run time with NoSuchMethodException.
		Method parseHtml = MainActivity.class.getDeclaredMethod("parseHtml");
		parseHtml.setAccessible(true);
		parseHtml.invoke(main);
		idle();
		return shadowOf(main).getNextStartedActivity();
	}

	static Intent prepare() throws Exception {
		return prepare(start());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
