/*
 * Turns GLSL source into GL handles. loadProgram compiles a vertex and a fragment shader through
 * loadShader, links them and returns the program handle, with 0 standing for any failure after the
 * reason is logged. Every object made on a failing path is deleted before returning, so callers
 * only need to check for 0. Both methods call GLES20 and so must run on a thread with a current GL
 * context.
 */
package de.calrator.mspfree.effects.bg;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Compiles and links the shader programs of the OpenGL wallpaper.
 */
public class ESShader {
	static final String TAG = "MSP-Shader";

	/**
	 * Compiles one shader of the given type; 0 when it does not compile.
	 */
	public static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		// A zero status means compilation failed; the info log is read before the shader is
		// deleted, because the log belongs to that object.
		if (compiled[0] == 0) {
			Log.e(TAG, "Shader does not compile: " + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	/**
	 * Compiles both shaders and links them into a program; returns its handle, or 0 on failure.
	 */
	public static int loadProgram(String vertexSource, String fragmentSource) {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		if (vertexShader == 0) {
			return 0;
		}
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		if (fragmentShader == 0) {
			// The vertex shader already compiled, so it is freed here rather than left behind.
			GLES20.glDeleteShader(vertexShader);
			return 0;
		}
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		// The program keeps the shaders it needs; they are no longer needed on their own.
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		int[] linked = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
		if (linked[0] == 0) {
			Log.e(TAG, "Program does not link: " + GLES20.glGetProgramInfoLog(program));
			// Deleting the program also releases the two shaders that were flagged for deletion
			// while still attached.
			GLES20.glDeleteProgram(program);
			return 0;
		}
		return program;
	}
}
