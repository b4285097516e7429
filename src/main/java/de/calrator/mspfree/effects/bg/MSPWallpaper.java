/*
 * Chooses one of two engines for each wallpaper instance. With opengl set, MSPGLEngine hands touch
 * state to MSPWallpaperGLRenderer, which draws on its own. Otherwise MSPEngine runs a handler loop
 * in which drawFrame reloads settings and pictures through reInit when needReinit is set. That
 * flag is set by a surface change or by the preferences that mark new pictures. SmokeEffect then
 * draws into a possibly half-sized bitmap, which is stretched over the surface before the loop
 * reposts itself. Touch events only store the last position and pressed state, which the next
 * frame reads.
 */
package de.calrator.mspfree.effects.bg;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import de.calrator.mspfree.MSPUtil;
import de.calrator.mspfree.R;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

/**
 * The live wallpaper service: a cover over a secret picture that a touch reveals. The canvas
 * engine draws through SmokeEffect; MSPWallpaperGLStarter sets opengl, and its engine draws
 * through MSPWallpaperGLRenderer.
 */
public class MSPWallpaper extends GLWallpaperService {

	/**
	 * Read only when an engine is created, so a change affects engines created afterwards.
	 */
	boolean opengl = false;

	@Override
	public Engine onCreateEngine() {
		if (opengl) {
			return new MSPGLEngine();
		}
		return new MSPEngine();
	}

	/**
	 * Every action except UP and CANCEL counts as pressed, so DOWN, MOVE and even a second finger
	 * lifting keep the effect active.
	 */
	static boolean isPressed(MotionEvent event) {
		int action = event.getActionMasked();
		return action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
	}

	class MSPGLEngine extends GLEngine {
		final MSPWallpaperGLRenderer renderer;

		MSPGLEngine() {
			renderer = new MSPWallpaperGLRenderer(MSPWallpaper.this);
			// The client version is set before the renderer is attached, so the renderer gets an
			// OpenGL ES 2.0 context for the shaders ESShader builds.
			setEGLContextClientVersion(2);
			setRenderer(renderer);
		}

		@Override
		public void onCreate(SurfaceHolder holder) {
			super.onCreate(holder);
			setTouchEventsEnabled(true);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// These fields are written straight from the touch callback; the renderer picks them
			// up when it next draws.
			renderer.lastMouseX = (int) event.getX();
			renderer.lastMouseY = (int) event.getY();
			renderer.isMousePressed = isPressed(event);
		}
	}

	class MSPEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		/**
		 * Bound to the thread that creates the engine, so every posted draw runs there too.
		 */
		final Handler handler = new Handler();
		final Runnable drawer = new Runnable() {
			public void run() {
				drawFrame();
			}
		};
		final SmokeEffect smoke = new SmokeEffect();
		final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		SharedPreferences prefs;
		SurfaceHolder surface;
		// the frame SmokeEffect draws into; half the surface's size in half image quality
		Bitmap frame;
		/**
		 * Surface size in pixels, used to stretch the frame and to map touches down to frame
		 * pixels.
		 */
		int width, height;
		boolean visible = false;
		/**
		 * Starts true so the first frame loads settings and pictures.
		 */
		boolean needReinit = true;
		/**
		 * When set, drawFrame shows an error message and never touches frame, which may not exist
		 * yet.
		 */
		boolean isError = false;

		// mouse/touch tracking
		int lastMouseX = 0;
		int lastMouseY = 0;
		boolean isMousePressed = false;

		/**
		 * Milliseconds between frames; 25 is also what reInit's formula gives for the default
		 * framerate of 70.
		 */
		int frameInterval = 25;
		boolean powerSave = false;
		/**
		 * Battery percentage below which frames slow down; 60 is 10 plus the stored default offset
		 * of 50.
		 */
		int powerSaveAt = 60;
		/**
		 * Delay in milliseconds between frames while the battery is low.
		 */
		int powerSaveSleepTime = 3000;

		@Override
		public void onCreate(SurfaceHolder holder) {
			super.onCreate(holder);
			setTouchEventsEnabled(true);
			// The same preference file the settings screens write, so their changes reach
			// onSharedPreferenceChanged.
			prefs = getSharedPreferences("SecretMagicPicture", 0);
			prefs.registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onDestroy() {
			// Pending draws are dropped first, so none runs after the engine is gone.
			handler.removeCallbacks(drawer);
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			super.onDestroy();
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Other settings still take effect, because leaving the settings screens bumps
			// vm_needrefresh.
			if ("vm_needrefresh".equals(key) || "secretimage".equals(key) || "coverimage".equals(key)) {
				needReinit = true;
			}
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			if (visible) {
				// Restarts the draw loop; drawFrame clears any pending post first, so this never
				// starts a second loop.
				drawFrame();
			} else {
				handler.removeCallbacks(drawer);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			surface = holder;
			this.width = width;
			this.height = height;
			// Frame and pictures depend on the surface size, so they are rebuilt on the next
			// frame.
			needReinit = true;
			drawFrame();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			// drawFrame checks for null, so a draw that still runs after this does nothing.
			surface = null;
			handler.removeCallbacks(drawer);
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			lastMouseX = (int) event.getX();
			lastMouseY = (int) event.getY();
			isMousePressed = isPressed(event);
		}

		/**
		 * Loads the settings the renderer reads, the pictures at the frame's size, and sets up
		 * the physics. isError is set when the pictures can't be loaded.
		 */
		void reInit() {
			// Cleared first, so a failed load is not retried on every frame; only a new trigger
			// retries it.
			needReinit = false;
			isError = false;
			// Maps the framerate setting to a delay: the default 70 gives (90 - 70) / 2 + 15 = 25
			// ms, 0 gives 60 ms and 90 gives 15 ms.
			frameInterval = (90 - prefs.getInt("framerate", 70)) / 2 + 15;
			powerSave = prefs.getBoolean("powersave", false);
			// The stored value is an offset: the default 50 means slowing down below 60 percent.
			powerSaveAt = 10 + prefs.getInt("powersaveat", 50);
			boolean half = prefs.getString("imagequality", "half").equals("half");
			// Half quality halves each side, e.g. 1080 x 1920 becomes 540 x 960, a quarter of the
			// pixels.
			int w = half ? width / 2 : width;
			int h = half ? height / 2 : height;

			smoke.setData(prefs.getString("covermode", "image"), prefs.getString("phymode", "water"),
					prefs.getInt("owncolor", 0xff), prefs.getString("coverfixedcolor", "blue"));
			try {
				int[] secret = loadPicture(w, h, prefs.getString("secretimage", "cat"), prefs.getString("secretimageurl", null));
				int[] cover = null;
				// A cover picture is needed only in bitmap mode; in other modes cover stays null.
				if (smoke.mode == smoke.M_BITMAP) {
					cover = loadPicture(w, h, prefs.getString("coverimage", "sunset"), prefs.getString("coverimageurl", null));
				}
				// Returning with isError set leaves frame and the smoke setup as they were.
				if (secret == null || (smoke.mode == smoke.M_BITMAP && cover == null)) {
					isError = true;
					return;
				}
				smoke.setup(false, secret, cover);
				frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				isError = true;
				return;
			}
			// Stored values are offsets, as in the renderer
			smoke.water_fingersize = prefs.getInt("water_fingersize", SmokeEffect.WATER_FINGERSIZEDEFAULT) + SmokeEffect.WATER_FINGERSIZEMIN;
			smoke.fingerpaint_fingersize = prefs.getInt("fingerpaint_fingersize", SmokeEffect.FINGERPAINT_FINGERSIZEDEFAULT) + SmokeEffect.FINGERPAINT_FINGERSIZEMIN;
			smoke.smoke_densitybrushsize = prefs.getInt("smoke_densitybrushsize", 42);
			smoke.smoke_velocitybrushsize = prefs.getInt("smoke_velocitybrushsize", 42);
			smoke.blend_inspeed = prefs.getInt("blend_inspeed", SmokeEffect.BLEND_INSPEEDDEFAULT) + SmokeEffect.BLEND_INSPEEDMIN;
			smoke.blend_outspeed = prefs.getInt("blend_outspeed", SmokeEffect.BLEND_OUTSPEEDDEFAULT) + SmokeEffect.BLEND_OUTSPEEDMIN;
			smoke.isFast = false;
		}

		/**
		 * A picture's pixels, scaled and cropped to w x h; own pictures are turned by their EXIF
		 * orientation. Null when it can't be loaded.
		 */
		int[] loadPicture(int w, int h, String name, String url) {
			// The longer side bounds the loading resolution; resizeImage then brings the picture
			// to exactly w x h.
			Bitmap picture = MSPWallpaperGLRenderer.loadImages(MSPWallpaper.this, Math.max(w, h), name, url, false);
			if (picture == null) {
				return null;
			}
			if (name.equals("ownimage")) {
				picture = MSPWallpaperGLRenderer.rotateImageIfNeeded(MSPWallpaper.this, picture, url);
			}
			int[] pixels = MSPWallpaperGLRenderer.resizeImage(picture, w, h, 0, false);
			// The source bitmap is no longer needed once resizeImage has returned the pixel array.
			picture.recycle();
			return pixels;
		}

		/**
		 * True when power save is on and the battery is below its level.
		 */
		boolean isPowerLow() {
			if (!powerSave) {
				return false;
			}
			// With a null receiver this returns the current sticky battery broadcast without
			// registering anything.
			Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (battery == null) {
				return false;
			}
			// Scales the level to a percentage, e.g. level 30 on a scale of 50 gives 60, which is
			// not below the default 60.
			int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 100) * 100
					/ battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			return level < powerSaveAt;
		}

		/**
		 * Draws one frame while visible and schedules the next; in power save only every few
		 * seconds.
		 */
		void drawFrame() {
			// Removing first means each call leaves at most one pending draw, whichever callback
			// called it.
			handler.removeCallbacks(drawer);
			if (!visible || surface == null) {
				return;
			}
			// The reload happens here in the draw loop, so preference callbacks only set a flag.
			if (needReinit) {
				reInit();
			}
			boolean powerLow = isPowerLow();
			// lockCanvas can return null when the surface can't be drawn on; the frame is then
			// skipped, but the loop still reschedules.
			Canvas canvas = surface.lockCanvas();
			if (canvas != null) {
				try {
					if (isError) {
						canvas.drawColor(Color.BLACK);
						MSPUtil.drawMultiLineMessage(canvas, getString(R.string.erroriniwpmessage), true);
					} else {
						int w = frame.getWidth();
						int h = frame.getHeight();
						// Touches arrive in surface pixels and are scaled to frame pixels,
						// multiplying before dividing to keep precision: x 800 on a 1080-wide
						// surface with a 540-wide frame becomes 400.
						smoke.draw(null, frame, w, h, lastMouseX * w / width, lastMouseY * h / height, isMousePressed);
						// A null source rect stretches the whole frame over the surface, smoothed
						// by the filtering paint.
						canvas.drawBitmap(frame, null, new Rect(0, 0, width, height), paint);
						if (powerLow) {
							MSPUtil.drawMultiLineMessage(canvas, getString(R.string.powersavemessage), true);
						}
					}
				} finally {
					// In finally, so the canvas is posted even if drawing throws.
					surface.unlockCanvasAndPost(canvas);
				}
			}
			// A low battery slows the loop to one frame every 3000 ms instead of every
			// frameInterval ms.
			handler.postDelayed(drawer, powerLow ? powerSaveSleepTime : frameInterval);
		}
	}
}
