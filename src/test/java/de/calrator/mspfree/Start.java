/*
 * The start, with Robolectric as the host: opens the settings, then starts each wallpaper service
 * on a 480x800 surface, touches and drags, lets it draw and saves what it drew under target/.
 */
package de.calrator.mspfree;

import android.view.MotionEvent;

import de.calrator.mspfree.effects.bg.MSPWallpaper;
import de.calrator.mspfree.effects.bg.MSPWallpaperGLStarter;
import de.calrator.mspfree.effects.bg.WallpaperHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs both wallpapers through the same drag and writes each result as a PNG. The canvas
 * wallpaper's PNG is the bitmap its engine drew on. The OpenGL wallpaper draws nothing here, so
 * its PNG is rebuilt by glScreen from the renderer's textures.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Robolectric.buildActivity(MSPSettings.class).setup();

		WallpaperHost canvas = drag(new WallpaperHost(MSPWallpaper.class, 480, 800));
		canvas.save(canvas.screen(), "canvas-wallpaper.png");
		WallpaperHost gl = drag(new WallpaperHost(MSPWallpaperGLStarter.class, 480, 800));
		gl.save(gl.glScreen(), "opengl-wallpaper.png");
	}

	/**
	 * Sends a down at (160, 300) and a move to (320, 500), with 700 ms of frames in all, and
	 * returns the same host so calls can chain.
	 */
	private static WallpaperHost drag(WallpaperHost host) {
		host.run(200);
		host.touch(MotionEvent.ACTION_DOWN, 160, 300);
		host.run(200);
		host.touch(MotionEvent.ACTION_MOVE, 320, 500);
		host.run(300);
		return host;
	}
}
