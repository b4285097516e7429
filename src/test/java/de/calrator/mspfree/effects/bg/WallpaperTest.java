/*
 * Runs whole wallpapers through WallpaperHost, mostly with settings committed to the
 * SecretMagicPicture preferences before the host is built, and then checks pixels. The tests
 * cover: the cover colour before a touch, and the secret colour CAT near a drag; each cover mode;
 * the OpenGL renderer's textures and mask; the editor flow through MSPSettings and Menu with a
 * picture from TestMedia; and the power-save and error messages, detected as white text.
 */
package de.calrator.mspfree.effects.bg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.preference.ListPreference;
import android.view.MotionEvent;

import de.calrator.mspfree.MSPSettings;
import de.calrator.mspfree.Menu;
import de.calrator.mspfree.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
	/**
	 * SUNSET and CAT are the cover and secret colours expected where no preference changes them;
	 * BLUE is the test picture's lower half.
	 */
	static final int SUNSET = 0xffff8c00, CAT = 0xff8d6e63, BLUE = 0xff0000ff;
	final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SecretMagicPicture", 0);

	/** Starts the wallpaper, checks the cover shows everywhere, then touches and drags at the centre. */
	static WallpaperHost touched(Class<? extends MSPWallpaper> type, int cover) {
		WallpaperHost host = new WallpaperHost(type, 480, 800);
		host.run(100);
		Bitmap screen = type == MSPWallpaper.class ? host.screen() : host.glScreen();
		// Samples every 60 px from 10: 8 columns by 14 rows, 112 points.
		for (int y = 10; y < 800; y += 60) {
			for (int x = 10; x < 480; x += 60) {
				assertEquals(cover, screen.getPixel(x, y));
			}
		}
		host.touch(MotionEvent.ACTION_DOWN, 240, 400);
		// Four moves 5 px apart, 50 ms each, end at (260, 420), where the callers look for the
		// secret.
		for (int step = 1; step <= 4; step++) {
			host.run(50);
			host.touch(MotionEvent.ACTION_MOVE, 240 + step * 5, 400 + step * 5);
		}
		host.run(100);
		return host;
	}

	/** True when the secret shows somewhere near the point. */
	static boolean revealsNear(Bitmap screen, int x, int y) {
		// Checks 21 x 21 points, 4 px apart, within 40 px; the point must lie at least 40 px
		// inside the screen, or getPixel throws.
		for (int dy = -40; dy <= 40; dy += 4) {
			for (int dx = -40; dx <= 40; dx += 4) {
				if (screen.getPixel(x + dx, y + dy) == CAT) return true;
			}
		}
		return false;
	}

	@Test
	public void canvasRevealsTheSecretAroundTheTouchInEveryPhysicsMode() {
		for (String phymode : new String[] { "water", "smoke", "fingerpaint", "blend" }) {
			prefs.edit().putString("phymode", phymode).commit();
			WallpaperHost host = touched(MSPWallpaper.class, SUNSET);
			assertTrue(phymode, revealsNear(host.screen(), 260, 420));
			// Each mode's engine is destroyed before the next one starts.
			host.engine.onDestroy();
		}
	}

	@Test
	public void canvasShowsEachCoverMode() {
		prefs.edit().putString("covermode", "color").putInt("owncolor", 0x123456).commit();
		// The own colour is stored without alpha and expected on screen with full alpha.
		assertEquals(CAT, touched(MSPWallpaper.class, 0xff123456).screen().getPixel(255, 415));
		prefs.edit().putString("covermode", "fixedcolor").putString("coverfixedcolor", "green").commit();
		assertEquals(CAT, touched(MSPWallpaper.class, 0xff00ff00).screen().getPixel(255, 415));
		prefs.edit().putString("covermode", "image").putString("coverimage", "fish").putString("imagequality", "full").commit();
		assertEquals(CAT, touched(MSPWallpaper.class, 0xff00897b).screen().getPixel(255, 415));
	}

	@Test
	public void openGlRendererHasItsPicturesAndMasksAroundTheTouch() {
		WallpaperHost host = touched(MSPWallpaperGLStarter.class, SUNSET);
		MSPWallpaperGLRenderer renderer = ((MSPWallpaper.MSPGLEngine) host.engine).renderer;
		// half quality: half the reported maximum texture size, capped at 1024
		assertEquals(512 * 512, renderer.secretImage.length);
		// red and blue swapped; the secret gets alpha, the cover not
		assertEquals(0xff636e8d, renderer.secretImage[0]);
		assertEquals(0x00008cff, renderer.hiddenImage[0]);
		// After the drag the centre cell (64, 64) is masked, while cell (5, 5) near the corner
		// stays empty.
		assertTrue(renderer.smoke.bMap.get(4 * (64 * 128 + 64) + 3) != 0);
		assertEquals(0, renderer.smoke.bMap.get(4 * (5 * 128 + 5) + 3));
		assertEquals(CAT, host.glScreen().getPixel(250, 410));
	}

	@Test
	public void editorChangesShowInTheNextFramesOfBothWallpapers() throws Exception {
		WallpaperHost canvas = new WallpaperHost(MSPWallpaper.class, 480, 800);
		WallpaperHost gl = new WallpaperHost(MSPWallpaperGLStarter.class, 480, 800);
		canvas.run(100);
		MSPSettings.needUpdate = false;
		MSPSettings settings = Robolectric.buildActivity(MSPSettings.class).setup().get();
		settings.onPreferenceClick(settings.findPreference("editor"));
		Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
		((ListPreference) menu.findPreference("covermode")).setValue("fixedcolor");
		// an own secret picture, red above and blue below, picked and copied in by the editor
		TestMedia.install();
		Intent picked = new Intent().setData(TestMedia.add(TestMedia.picture("own.jpg", 60, 100, 0xffff0000, BLUE)));
		prefs.edit().putString("action", "secretimage").commit();
		// Hands the picked URI back as the result of the activity Menu started last, with the
		// action preference set to secretimage just before.
		shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivity(), Activity.RESULT_OK, picked);
		settings.finish();
		canvas.run(100);
		assertEquals(BLUE, canvas.screen().getPixel(20, 20));
		assertEquals(BLUE, gl.glScreen().getPixel(20, 20));

		canvas.touch(MotionEvent.ACTION_DOWN, 240, 200);
		canvas.run(200);
		// The touch at (240, 200) reveals the upper half of the picture, red; isNear allows for
		// JPEG error.
		assertTrue(isNear(0xffff0000, canvas.screen().getPixel(240, 200)));
		// turned by 180 degrees: the texture starts with the picture's bottom row, blue
		MSPWallpaperGLRenderer renderer = ((MSPWallpaper.MSPGLEngine) gl.engine).renderer;
		assertTrue(isNear(0xffff0000, renderer.secretImage[0]));
		assertTrue(isNear(0xff0000ff, renderer.secretImage[renderer.secretImage.length - 1]));
	}

	static boolean isNear(int expected, int actual) {
		for (int shift = 0; shift < 24; shift += 8) {
			// Compares the low three bytes, blue, green and red, each within 12; alpha is ignored,
			// so 0xffff0000 and 0x00ff0000 match.
			if (Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff)) > 12) return false;
		}
		return true;
	}

	/** Pixels of the white message text: all channels bright, unlike every cover and secret here. */
	static int whitePixels(Bitmap screen) {
		int count = 0;
		for (int y = 0; y < screen.getHeight(); y++) {
			for (int x = 0; x < screen.getWidth(); x++) {
				int c = screen.getPixel(x, y);
				// All three colour channels must be above 200; alpha is ignored.
				if ((c & 0xff) > 200 && ((c >> 8) & 0xff) > 200 && ((c >> 16) & 0xff) > 200) count++;
			}
		}
		return count;
	}

	@Test
	public void powerSaveShowsItsMessageBelowItsBatteryLevel() {
		prefs.edit().putBoolean("powersave", true).putInt("powersaveat", 40).commit();
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_SCALE, 100);
		// The same intent is reused: the later putExtra replaces level 60 with 49, and each sticky
		// broadcast replaces the one before.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 60));
		WallpaperHost host = new WallpaperHost(MSPWallpaper.class, 480, 800);
		assertEquals(0, whitePixels(host.screen()));
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 49));
		host.run(100);
		assertTrue(whitePixels(host.screen()) > 100);
		// The message leaves the cover visible at the corner.
		assertEquals(SUNSET, host.screen().getPixel(10, 10));
	}

	@Test
	public void picturesThatCannotLoadShowTheErrorMessage() {
		prefs.edit().putString("secretimage", "ownimage").putString("secretimageurl", "missing.jpg").commit();
		WallpaperHost host = new WallpaperHost(MSPWallpaper.class, 480, 800);
		assertEquals(0xff000000, host.screen().getPixel(10, 10));
		assertTrue(whitePixels(host.screen()) > 100);
		WallpaperHost gl = new WallpaperHost(MSPWallpaperGLStarter.class, 480, 800);
		gl.run(100);
		// Only the renderer's isError flag is checked, since glScreen rebuilds the picture from
		// textures and draws no message text.
		assertTrue(((MSPWallpaper.MSPGLEngine) gl.engine).renderer.isError);
	}
}
