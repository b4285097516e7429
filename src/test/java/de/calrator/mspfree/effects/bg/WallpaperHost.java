/*
 * The host's part under Robolectric: starts a wallpaper service as the system does, hands its
 * engine a surface of a given size backed by a bitmap, sends touches and lets frames run.
 */
package de.calrator.mspfree.effects.bg;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Serves as the engine's SurfaceHolder. lockCanvas hands out a new Canvas on the one screen
 * bitmap, so whatever the canvas engine draws stays there for screen() to read, and
 * unlockCanvasAndPost does nothing. The constructor makes the lifecycle calls in order: create,
 * surface created, surface changed, then visible. After that, frames run only when run() advances
 * the main looper's clock. The OpenGL renderer draws nothing here, so glScreen recomputes its
 * picture from the renderer's arrays.
 */
public class WallpaperHost implements SurfaceHolder {
	public final WallpaperService service;
	public final WallpaperService.Engine engine;
	final Bitmap screen;

	public WallpaperHost(Class<? extends WallpaperService> type, int width, int height) {
		screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		service = Robolectric.setupService(type);
		engine = service.onCreateEngine();
		engine.onCreate(this);
		engine.onSurfaceCreated(this);
		// Reports the bitmap's own size, so the engine lays out for the same pixels it later draws
		// into.
		engine.onSurfaceChanged(this, PixelFormat.RGBA_8888, width, height);
		// Visibility comes last; the GL engine in the stubs starts posting frames only on this
		// call.
		engine.onVisibilityChanged(true);
	}

	public void touch(int action, int x, int y) {
		// Down time and event time are both 0, and each call obtains a new event.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Lets the wallpaper draw for the given time. */
	public void run(int millis) {
		// Advances the paused main looper by the given time and runs every posted task that falls
		// due, including repeated frame posts; between calls nothing runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The canvas wallpaper's screen. */
	public Bitmap screen() {
		return screen;
	}

	/**
	 * What the OpenGL wallpaper shows: the renderer's secret and cover textures mixed by the mask
	 * texture's alpha, as its fragment shader does, on its quad whose texture runs from the
	 * bottom right.
	 */
	public Bitmap glScreen() {
		MSPWallpaperGLRenderer renderer = ((MSPWallpaper.MSPGLEngine) engine).renderer;
		int w = screen.getWidth(), h = screen.getHeight();
		Bitmap shown = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Both axes are mirrored and sampled at pixel centres: for w = 480, x = 0 gives u
				// ≈ 0.999, the texture's right edge.
				float u = 1f - (x + 0.5f) / w, v = 1f - (y + 0.5f) / h;
				int base = texel(renderer.secretImage, u, v), light = texel(renderer.hiddenImage, u, v);
				// Reads the mask as a 128 x 128 RGBA buffer and uses only its alpha byte, at 4 *
				// index + 3; since u and v stay below 1, row and column stay below 128.
				int alpha = renderer.smoke.bMap.get(4 * ((int) (v * 128) * 128 + (int) (u * 128)) + 3) & 0xff;
				int color = 0xff000000;
				for (int shift = 0; shift < 24; shift += 8) {
					// texels are R, G, B, A bytes in memory: red is the lowest byte of the int
					int mixed = (((light >> shift) & 0xff) * (255 - alpha) + ((base >> shift) & 0xff) * alpha) / 255;
					// Red at shift 0 moves to bits 16 to 23 and blue at shift 16 to bits 0 to 7,
					// giving Bitmap's ARGB order.
					color |= mixed << (16 - shift);
				}
				shown.setPixel(x, y, color);
			}
		}
		return shown;
	}

	private static int texel(int[] texture, float u, float v) {
		// Takes the texture to be square: 512 * 512 entries give size 512; v picks the row and u
		// the column.
		int size = (int) Math.sqrt(texture.length);
		return texture[(int) (v * size) * size + (int) (u * size)];
	}

	public void save(Bitmap picture, String file) throws IOException {
		// The target folder is relative to the working directory and is created if missing.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File("target", file))) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	public Canvas lockCanvas() { return new Canvas(screen); }
	/**
	 * The dirty rectangle is ignored; the whole screen is always handed out.
	 */
	public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
	public void unlockCanvasAndPost(Canvas canvas) { }
	public Rect getSurfaceFrame() { return new Rect(0, 0, screen.getWidth(), screen.getHeight()); }
	public Surface getSurface() { return null; }
	public void addCallback(Callback callback) { }
	public void removeCallback(Callback callback) { }
	public boolean isCreating() { return false; }
	public void setType(int type) { }
	public void setFixedSize(int width, int height) { }
	public void setSizeFromLayout() { }
	public void setFormat(int format) { }
	public void setKeepScreenOn(boolean screenOn) { }
}
