/*
 * Screen for picking brightness with a seek bar or switching to automatic with a check box. Each
 * change is applied to this window at once, stored as a percent (-1 for automatic) under the key
 * BookViewerActivity reads, and returned as a float result for the caller's window.
 */
package com.veltedex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

public class BrightnessActivity extends Activity implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

	public static final String BRIGHTNESS_RESULT = "brightnessResult";

	public static final String BRIGHTNESS_PREFERENCE = "brihgtnessPreference";

	public static final String PREFERENCES_FILE = "preferences";

	private CheckBox mCheckBox;

	private SeekBar mSeekBar;

	private SharedPreferences preferences;

	private int mValue = -1;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.brightness);
		preferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		// seek bar brightness
		mSeekBar = (SeekBar) findViewById(R.id.brightness_seekbar);
		mSeekBar.setOnSeekBarChangeListener(this);
		// check automatic
		mCheckBox = (CheckBox) findViewById(R.id.brightness_checkbox);
		mCheckBox.setOnCheckedChangeListener(this);

		// The listeners are already registered, so setChecked and setProgress below fire them
		// whenever they change the state, which stores the preference and sets the result right
		// away.
		mValue = preferences.getInt(BRIGHTNESS_PREFERENCE, -1);

		if (mValue < 0) {
			mCheckBox.setChecked(true);
			mSeekBar.setEnabled(false);
		} else {
			mCheckBox.setChecked(false);
			mSeekBar.setEnabled(true);
			mSeekBar.setProgress(mValue);
		}

	}

	private void updateBrightness(final int value) {

		// The progress is read as a percent; 0 becomes 0.01 so the screen is never fully dark, and
		// -1 (automatic) gives -0.01, which the platform treats as no override.
		float brightnessValue = value / 100f;
		Intent brightnessResult = new Intent();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		if (brightnessValue == 0) {
			brightnessValue = 0.01f;
		}
		lp.screenBrightness = brightnessValue;
		getWindow().setAttributes(lp);
		// Stores the raw value, not the adjusted float, so automatic stays -1 and zero stays 0.
		setBrightnessPreference(value);
		brightnessResult.putExtra(BRIGHTNESS_RESULT, brightnessValue);
		setResult(RESULT_OK, brightnessResult);
	}

	private void setBrightnessPreference(final int brightnessValue) {
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putInt(BRIGHTNESS_PREFERENCE, brightnessValue);
		preferencesEditor.commit();
	}

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
		updateBrightness(progress);
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {

	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		// Checking the box sends -1 for automatic; unchecking re-applies the bar's current
		// position.
		int value = -1;
		if (isChecked) {
			mSeekBar.setEnabled(false);

		} else {
			mSeekBar.setEnabled(true);
			// seek bar value
			value = mSeekBar.getProgress();

		}
		updateBrightness(value);
	}

}
