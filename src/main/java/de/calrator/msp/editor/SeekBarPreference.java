/*
 * Keeps an int in the preferences. The constructor reads the bar's upper limit from android:max,
 * or 100 if absent, and onSetInitialValue loads the stored or default value. Each dialog opening
 * builds a fresh bar at that value, and closing with the positive button writes the bar's position
 * back.
 */
package de.calrator.msp.editor;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * Stores an int (0 to android:max) picked with a seek bar in its dialog; the wallpapers read it
 * with getInt.
 */
public class SeekBarPreference extends DialogPreference {
	final int max;
	int value;
	SeekBar bar;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// Falls back to the XML default when nothing is stored; with no default given it keeps the
		// current field, which is 0 at first.
		value = getPersistedInt(defaultValue == null ? value : (Integer) defaultValue);
	}

	@Override
	protected View onCreateDialogView() {
		bar = new SeekBar(getContext());
		bar.setMax(max);
		bar.setProgress(value);
		return bar;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Cancel, or a change listener returning false, leaves both the field and the stored value
		// untouched.
		if (positiveResult && callChangeListener(bar.getProgress())) {
			value = bar.getProgress();
			persistInt(value);
		}
	}
}
