/*
 * Stand-in for the device's GPU under Robolectric, whose GLES20 calls do nothing: it reports a
 * maximum texture size, which the renderer sizes its textures by. Everything else stays with
 * Robolectric's own GLES20 shadow.
 */
package de.calrator.mspfree;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class GLDevice extends ShadowGLES20 {
	public static final int MAX_TEXTURE_SIZE = 2048;

	@Implementation
	protected static void glGetIntegerv(int pname, int[] params, int offset) {
		// Only the maximum texture size is answered; other queries leave params as they were.
		if (pname == GLES20.GL_MAX_TEXTURE_SIZE) {
			params[offset] = MAX_TEXTURE_SIZE;
		}
	}
}
