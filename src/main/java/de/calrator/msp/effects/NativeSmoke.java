/*
 * Declares the Java side of a native library: every method is a static native entry point with no
 * Java body, and the class holds no fields, so any state between calls lives only in the native
 * code. The library is loaded once, when the class is first initialized, before any of these
 * methods can run. The separator comments group the methods into image resizing and smoke
 * simulation; each call passes caller-owned arrays, buffers or bitmaps together with the sizes
 * that describe them.
 */
package de.calrator.msp.effects;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class NativeSmoke {
	
	
static{
	// The name is mapped to the platform's file name for a shared library. If it cannot be found
	// or loaded, an UnsatisfiedLinkError is thrown from class initialization, and every later use
	// of the class then fails.
	System.loadLibrary( "smoke");
}

/**
 * Any of these methods called before the library has loaded its matching symbol throws
 * UnsatisfiedLinkError at the call.
 */
public static native boolean isNeonSupport();

public static native void make128TransTexture(byte[] pixels, ByteBuffer buffer);

public static native int makeDrawMap(float[] map, int[] pixelGradient, int gradientWidth, byte[] bwImage, int imageWidth, int imageHeight, int drawWidth, int drawHeight, int maxGradientIndex);

public static native int makeWaterHeightMap(int[] height0, int[] height1, int width, int height);
public static native int makeWaterHeightMapByte(short[] ripple, byte[] mask, int offset, int count);

public static native void makeFastFingerPaintAntialiasing(short[] shortBuffer, int texWidth, int texHeight);

public static native void drawWaterInterpolation(short[] ripple, int from, int to, int width, int height);


//######################### BILINEAR RESIZE ###################################################################################
public static native void resizeBilinearImageBufferIntWithDraw(byte[] byteBuffer, int[] intBuffer, Buffer  buffer,int[] tmpBuffer,int pixels1width,int pixels1height,int pixels2width,int pixels2height);
/**
 * This overload and the one above share a name, so the Java compiler picks between them by
 * argument types: byte[], int[] and Buffer there; int[] and int[] here.
 */
public static native void resizeBilinearImageBufferIntWithDraw(int[] ss, int[] pixels, int[] tmpBuffer,int pixels1width,int pixels1height,int pixels2width,int pixels2height);
public static native void resizeBilinearImageIntWithDraw(int[] ss, int[] pixels, Buffer hardwareBuffer,Bitmap processTexture,int[] tmpBuffer,int pixels1width,int pixels1height,int pixels2width,int pixels2height);
/**
 * Unlike the neighbouring methods, this one takes a ByteBuffer rather than a general Buffer, so
 * callers must pass exactly that type.
 */
public static native void resizeBilinearImageByteWithDraw(byte[] mask, int[] pixels, ByteBuffer hardwareBuffer,Bitmap processTexture, int[] coverPixels,int pixels1width,int pixels1height,int pixels2width,int pixels2height);
public static native void resizeBilinearColorIntWithDraw(byte[] mask, int[] pixels, Buffer hardwareBuffer,Bitmap processTexture,int color,int pixels1width,int pixels1height,int pixels2width,int pixels2height);
public static native void resizeBilinearGrayIntWithDraw(byte[] mask, int[] pixels, Buffer hardwareBuffer,Bitmap processTexture,int fixedColor,int pixels1width,int pixels1height,int pixels2width,int pixels2height);

//#############################################################################################################################


//######################### SMOKE SIMULATION ############################
public static native void addSource(float[] x, float[] s, float dt, int size);
/**
 * The int arguments b, n and gridSize are passed straight through to native code; nothing on the
 * Java side checks them against the length of x.
 */
public static native void setBnd(int b, float[] x, int n, int gridSize);
public static native void fillArray(float[] d, int start, float value, int count);

public static native void diffuse (int b, float[] x, float[] x0, float diff, float dt, int iter, int n, int gridSize);
public static native void project(float[] velocX, float[] velocY, float[] p,float[] div, int iter, int N, int gridSize);
public static native void advect(int b, float[] d, float[] d0, float[] velocX, float[] velocY, float dt, int n, int gridSize);
//#################################################################################################

}
