/*
 * Covers the entry screens MSPSettings and MSPSettingsGL and the OptionsActivity they open, and
 * provides click, latestDialogTitle and start for MenuTest. Each start resets the dialog shadows,
 * so latestDialogTitle reports only dialogs that start opened. The static MSPSettings.needUpdate
 * is cleared before every test. Checked are the first-start dialogs and the vm_needrefresh counter
 * the wallpaper engine watches. Also checked are the opengl extra that hides power-save options,
 * the contact and about entries, and SeekBarPreference storing only on OK.
 */
package de.calrator.mspfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SecretMagicPicture", 0);

	@Before
	public void noChangesYet() {
		// Static fields are not reset with the application, so this one is cleared here.
		MSPSettings.needUpdate = false;
	}

	/** Clicks the preference with this key in the screen's list, as a touch does. */
	static void click(PreferenceActivity activity, String key) {
		ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
		// Every matching position is clicked; a key not on the screen clicks nothing.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
				// The list's item click reaches the preference's own click handling, as a touch
				// would.
				activity.getListView().performItemClick(null, i, i);
			}
		}
		// Idling runs what the click posted, such as showing a dialog or starting an activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String latestDialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert dialog was shown since the last reset.
		return dialog == null ? null : shadowOf(dialog).getTitle().toString();
	}

	static MSPSettings start(Class<? extends MSPSettings> type) {
		// Reset first so a dialog from an earlier start isn't taken for this one's.
		ShadowAlertDialog.reset();
		return Robolectric.buildActivity(type).setup().get();
	}

	@Test
	public void welcomeOnFirstStartThenTheNewsOnce() {
		start(MSPSettings.class);
		assertEquals("Welcome to Magic Secret Picture", latestDialogTitle());
		// left without OK: the next start shows the news alone, the one after nothing
		start(MSPSettings.class);
		assertEquals("Whats new?", latestDialogTitle());
		// The GL screen shares the same first-start state, so it shows nothing either.
		start(MSPSettingsGL.class);
		assertNull(latestDialogTitle());
	}

	@Test
	public void welcomeOkBringsTheNews() {
		start(MSPSettingsGL.class);
		// Confirming the welcome dialog shows the news right away, and after that a start shows
		// nothing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Whats new?", latestDialogTitle());
		start(MSPSettings.class);
		assertNull(latestDialogTitle());
	}

	@Test
	public void editorAndOptionsOpenAndLeavingBumpsTheRefreshCounter() {
		MSPSettings settings = start(MSPSettings.class);
		settings.finish();
		// Leaving without opening anything writes no counter.
		assertEquals(-1, prefs.getInt("vm_needrefresh", -1));

		settings = start(MSPSettings.class);
		click(settings, "editor");
		assertEquals(Menu.class.getName(), shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
		settings.finish();
		// After the editor, leaving writes 0, and after the options 1: each visit bumps the
		// counter, which the canvas engine takes as a reason to reload.
		assertEquals(0, prefs.getInt("vm_needrefresh", -1));

		settings = start(MSPSettings.class);
		click(settings, "options");
		Intent options = shadowOf(settings).getNextStartedActivity();
		assertEquals(OptionsActivity.class.getName(), options.getComponent().getClassName());
		// The canvas screen tells OptionsActivity that OpenGL is off.
		assertFalse(options.getBooleanExtra("opengl", true));
		settings.finish();
		assertEquals(1, prefs.getInt("vm_needrefresh", -1));
	}

	@Test
	public void powerSaveOptionsOnlyOutsideOpenGl() {
		MSPSettings gl = start(MSPSettingsGL.class);
		click(gl, "options");
		Intent options = shadowOf(gl).getNextStartedActivity();
		assertTrue(options.getBooleanExtra("opengl", false));
		OptionsActivity withGl = Robolectric.buildActivity(OptionsActivity.class, options).setup().get();
		// With opengl true the power-save entries are removed while the frame-rate entry stays.
		assertNull(withGl.findPreference("powersave"));
		assertNull(withGl.findPreference("powersaveat"));
		assertNotNull(withGl.findPreference("framerate"));

		OptionsActivity canvas = Robolectric.buildActivity(OptionsActivity.class,
				new Intent().putExtra("opengl", false)).setup().get();
		assertNotNull(canvas.findPreference("powersave"));
		assertNotNull(canvas.findPreference("powersaveat"));
		// imagequality is what MSPEngine.reInit reads to choose half-size frames.
		assertNotNull(canvas.findPreference("imagequality"));
	}

	@Test
	public void contactStartsAMailChooserAndAboutShowsTheVersion() {
		MSPSettings settings = start(MSPSettings.class);
		// The summary is filled in when the screen is created.
		assertEquals("Version 1.1.3", settings.findPreference("about").getSummary());
		click(settings, "contact");
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail intent travels wrapped in the chooser's EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "support@developer.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		click(settings, "about");
		assertEquals("About", latestDialogTitle());
	}

	@Test
	public void seekBarPreferenceStoresAnIntOnOkOnly() {
		OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class,
				new Intent().putExtra("opengl", false)).setup().get();
		click(options, "framerate");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// SeekBarPreference's dialog view is the bar itself, so the shadow's view is cast
		// directly.
		android.widget.SeekBar bar = (android.widget.SeekBar) shadowOf(dialog).getView();
		// 90 comes from android:max and 70 from the default; the 30 stored below gives a frame
		// every (90 - 30) / 2 + 15 = 45 ms in the canvas engine.
		assertEquals(90, bar.getMax());
		assertEquals(70, bar.getProgress());
		bar.setProgress(30);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel stores nothing.
		assertEquals(-1, prefs.getInt("framerate", -1));
		click(options, "framerate");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.SeekBar) shadowOf(dialog).getView()).setProgress(30);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// OK stores the bar's position as an int.
		assertEquals(30, prefs.getInt("framerate", -1));
	}
}
