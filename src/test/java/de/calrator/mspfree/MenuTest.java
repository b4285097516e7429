/*
 * Drives the Menu settings screen in Robolectric through the touch helpers from SettingsTest and
 * checks what lands in the SecretMagicPicture preferences the wallpaper reads. Picture lists open
 * as dialogs whose rows are built from the adapter. Picking a row, a physics option or a colour is
 * then checked against the stored value. Row 5 of each picture list is the own-image entry: it
 * opens the free-version prompt for the cover and a system picker for the secret. Tests that need
 * preferences before the screen builds commit them before start.
 */
package de.calrator.mspfree;

import static de.calrator.mspfree.SettingsTest.click;
import static de.calrator.mspfree.SettingsTest.latestDialogTitle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * The same file the wallpaper engine reads; Robolectric starts each test with a fresh
	 * application, so every test begins from defaults.
	 */
	final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SecretMagicPicture", 0);

	static Menu start() {
		// setup() takes the activity through create, start and resume, so its preferences and
		// listeners are in place.
		return Robolectric.buildActivity(Menu.class).setup().get();
	}

	/** The rows of the picture list's dialog, as its list shows them. */
	static View[] rows(Menu menu, String key) {
		click(menu, key);
		// The dialog the click opened is the latest one Robolectric recorded.
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		View[] rows = new View[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++) {
			// A null convertView makes the adapter build each row from scratch.
			rows[i] = list.getAdapter().getView(i, null, list);
		}
		return rows;
	}

	static void idle() {
		// Runs tasks posted to the main looper, such as work queued by a dialog button.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void everyListShowsItsSummary() {
		// Committed before start so the summaries are computed from these values.
		prefs.edit().putString("secretimage", "ownimage").putString("phymode", "blend").commit();
		Menu menu = start();
		assertEquals("Own selected image", menu.findPreference("secretimage").getSummary());
		assertEquals("Sunset", menu.findPreference("coverimage").getSummary());
		assertEquals("Image", menu.findPreference("covermode").getSummary());
		assertEquals("Blue", menu.findPreference("coverfixedcolor").getSummary());
		assertEquals("Blend", menu.findPreference("phymode").getSummary());
		((ListPreference) menu.findPreference("coverfixedcolor")).setValue("darkgray");
		// The summary must also follow a value set after the screen is built, not just the initial
		// one.
		assertEquals("Dark gray", menu.findPreference("coverfixedcolor").getSummary());
	}

	@Test
	public void eachCoverModeEnablesItsOwnSetting() {
		Menu menu = start();
		String[] modes = { "image", "color", "fixedcolor" };
		String[] settings = { "coverimage", "covercolor", "coverfixedcolor" };
		// Each mode is checked against all three settings, so exactly one is enabled at a time.
		for (String mode : modes) {
			((ListPreference) menu.findPreference("covermode")).setValue(mode);
			for (int i = 0; i < 3; i++) {
				assertEquals(mode + " " + settings[i], modes[i].equals(mode), menu.findPreference(settings[i]).isEnabled());
			}
		}
	}

	@Test
	public void pictureListsShowThumbnailsAndStoreThePick() {
		Menu menu = start();
		View[] rows = rows(menu, "secretimage");
		// Six rows: the five built-in pictures checked below plus the own-image row at index 5.
		assertEquals(6, rows.length);
		int[] colors = { 0xffff8c00, 0xffd32f2f, 0xffb3e5fc, 0xff8d6e63, 0xff00897b };
		for (int i = 0; i < colors.length; i++) {
			ImageView thumbnail = rows[i].findViewById(R.id.icon);
			// One pixel near the corner is enough to tell the thumbnails apart.
			assertEquals(colors[i], ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(4, 4));
		}
		// a row the list recycles shows and stores its own entry
		View fish = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getView(4, rows[0], null);
		assertEquals("Fish", ((TextView) fish.findViewById(R.id.custom_list_view_row_text_view)).getText().toString());
		// Clicking stores the key rather than the label and closes the dialog.
		fish.performClick();
		assertEquals("fish", prefs.getString("secretimage", null));
		assertEquals("Fish", menu.findPreference("secretimage").getSummary());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theSamePictureForCoverAndSecretWarns() {
		Menu menu = start();
		// Picking cover row 3 while the secret is at its default must raise the settings warning.
		rows(menu, "coverimage")[3].performClick();
		assertEquals("Please check your settings", latestDialogTitle());
		// Resetting lets the next assertion see only dialogs opened after this point.
		ShadowAlertDialog.reset();
		prefs.edit().putString("secretimage", "ownimage").putString("coverimage", "ownimage").commit();
		// Writing both keys directly raises no warning, so the check belongs to the list pick, not
		// to preference changes.
		assertNull(latestDialogTitle());
	}

	@Test
	public void physicsOptionsStoreOnOkAndNotOnCancel() {
		Menu menu = start();
		// blend appears twice because that mode has two bars, each stored under its own key.
		String[] modes = { "water", "fingerpaint", "blend", "blend" };
		int[] bars = { R.id.sb_fingersize, R.id.sb_fingerpaint_size, R.id.sb_blend_inspeed, R.id.sb_blend_outspeed };
		String[] keys = { "water_fingersize", "fingerpaint_fingersize", "blend_inspeed", "blend_outspeed" };
		for (int i = 0; i < modes.length; i++) {
			((ListPreference) menu.findPreference("phymode")).setValue(modes[i]);
			// Cancel runs before OK, so the first round shows that cancelling stores nothing.
			for (int button : new int[] { R.id.cancel, R.id.ok }) {
				click(menu, "phymodesetting");
				Dialog dialog = ShadowDialog.getLatestDialog();
				((SeekBar) dialog.findViewById(bars[i])).setProgress(3);
				dialog.findViewById(button).performClick();
				assertFalse(dialog.isShowing());
				// With -1 as the fallback, Cancel must leave the key missing and OK must store the
				// bar's 3.
				assertEquals(keys[i], button == R.id.ok ? 3 : -1, prefs.getInt(keys[i], -1));
			}
			for (String key : keys) {
				// Keys are removed so the next mode's cancel round starts without a stored value.
				prefs.edit().remove(key).commit();
			}
		}
		((ListPreference) menu.findPreference("phymode")).setValue("smoke");
		// Smoke has no options dialog; the click only shows a toast.
		click(menu, "phymodesetting");
		assertEquals("Not yet options availible. Please wait for new release", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void colourPickerStoresTheOwnColour() {
		Menu menu = start();
		((ListPreference) menu.findPreference("covermode")).setValue("color");
		for (int button : new int[] { R.id.cancel, R.id.ok }) {
			click(menu, "covercolor");
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Checked on both openings: after the cancel round the bar still starts at 0x11, so
			// Cancel changed nothing.
			assertEquals(0x11, ((SeekBar) dialog.findViewById(R.id.red_bar)).getProgress());
			((SeekBar) dialog.findViewById(R.id.red_bar)).setProgress(0x12);
			((SeekBar) dialog.findViewById(R.id.green_bar)).setProgress(0x34);
			((SeekBar) dialog.findViewById(R.id.blue_bar)).setProgress(0x56);
			dialog.findViewById(button).performClick();
			assertFalse(dialog.isShowing());
		}
		// Only the OK round's bars reach owncolor, as 0x12 << 16 | 0x34 << 8 | 0x56.
		assertEquals(0x123456, prefs.getInt("owncolor", 0));
	}

	@Test
	public void ownCoverPictureAsksForTheFullVersion() {
		Menu menu = start();
		View[] rows = rows(menu, "coverimage");
		// In the cover list the own-image row opens a prompt instead of a picker.
		rows[5].performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This is a free version", shadowOf(prompt).getTitle().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the activity start queued by the button's handler be recorded.
		idle();
		Intent store = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market.android.com", store.getData().getHost());
		// Confirming leaves the cover at its default and stores no pending action.
		assertEquals("sunset", prefs.getString("coverimage", null));
		assertNull(prefs.getString("action", null));

		rows(menu, "coverimage")[5].performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// The negative button starts nothing.
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void ownSecretPictureIsCopiedWhenItIsAJpg() throws Exception {
		// Installs the media store that picker results are resolved against.
		TestMedia.install();
		Menu menu = start();
		rows(menu, "secretimage")[5].performClick();
		Intent picker = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		assertEquals("image/*", picker.getType());

		File png = TestMedia.picture("own.png", 20, 20, 0xffff0000, 0xff0000ff);
		// A PNG result is rejected with a toast.
		shadowOf(menu).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(TestMedia.add(png)));
		assertEquals("This images can't use. Please take a other picture.", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// a picture the media store has no row for
		shadowOf(menu).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://testmedia/images/9")));
		assertEquals("This images can't use. Please take a other picture.", ShadowToast.getTextOfLatestToast());
		// Both rejections leave the secret picture at its default.
		assertEquals("cat", prefs.getString("secretimage", null));
		// the copy leaves the app's other files as they are
		Files.write(new File(menu.getFilesDir(), "settings.dat").toPath(), new byte[] { 1, 2 });

		File jpg = TestMedia.picture("own.jpg", 20, 20, 0xffff0000, 0xff0000ff);
		shadowOf(menu).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(TestMedia.add(jpg)));
		// The JPG is copied byte for byte into the app's files as secretimage.jpg.
		assertArrayEquals(Files.readAllBytes(jpg.toPath()), Files.readAllBytes(new File(menu.getFilesDir(), "secretimage.jpg").toPath()));
		assertEquals("ownimage", prefs.getString("secretimage", null));
		// Only the file name is stored as the URL; the wallpaper passes it with ownimage to
		// loadPicture.
		assertEquals("secretimage.jpg", prefs.getString("secretimageurl", null));
		// settings.dat keeps its bytes, so the copy writes only its own file.
		assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(new File(menu.getFilesDir(), "settings.dat").toPath()));
	}
}
