/*
 * Stand-in for the outside library GLWallpaperService, which no registry here serves. It has only
 * the members that this project calls and renders nothing itself: there is no EGL surface, so the
 * GLEngine hands the renderer the surface's created and changed events and calls onDrawFrame
 * while the wallpaper is visible, on the engine's thread instead of a GL thread.
 */
package net.rbgrn.android.glwallpaperservice;

import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService {

	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);
		void onSurfaceChanged(GL10 gl, int width, int height);
		void onDrawFrame(GL10 gl);
	}

	public class GLEngine extends Engine {
		/** Time between two frames in ms; the renderer limits its frame rate itself. */
		static final int FRAME_DELAY = 10;
		private final Handler handler = new Handler();
		private final Runnable frame = new Runnable() {
			public void run() {
				// Hands the renderer null for its GL10, where the library passes a real GL context
				// and draws on its own GL thread.
				renderer.onDrawFrame(null);
				handler.postDelayed(this, FRAME_DELAY);
			}
		};
		private Renderer renderer;
		private int eglContextClientVersion = 1;

		public void setEGLContextClientVersion(int version) {
			eglContextClientVersion = version;
		}

		public void setRenderer(Renderer renderer) {
			this.renderer = renderer;
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			renderer.onSurfaceCreated(null, null);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			renderer.onSurfaceChanged(null, width, height);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			handler.removeCallbacks(frame);
			if (visible) {
				handler.post(frame);
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			handler.removeCallbacks(frame);
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onDestroy() {
			handler.removeCallbacks(frame);
			super.onDestroy();
		}
	}
}
