package de.calrator.mspfree.effects.bg;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.opengl.GLES20;
import android.util.Log;

import de.calrator.mspfree.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

/**
 * The renderer is responsible for rendering the image displayed in the view.
 *
 */
public class MSPWallpaperGLRenderer implements GLWallpaperService.Renderer, SharedPreferences.OnSharedPreferenceChangeListener {
	static final String TAG = "MSP-GL";
	
	// framerate measure
	private long lastFpsTime = -1;
	private long fpsInterval = 25000;
	private int frameCounter = 0;
	
	static int TEXTURESIZE = 512;
	int BIGTEXTURESIZE;
	int MAXTEXTURESIZE;
	int SMALLTEXTURESIZE;
	private static int FRAME_INTERVAL = 20; // minimum time per frame in ms
	
	// Current width and height of the screen (used when drawing the planes)
	private int mWidth;
	private int mHeight;

	// mouse/touch tracking
	int lastMouseX = 100;
	int lastMouseY = 100;
	boolean isMousePressed = false;
	boolean clearMousePressed = false;
	
	boolean first = false;
	
	Random r = new Random(System.currentTimeMillis());
	
	int lastmWidth = -1;
	int lastmHeight = -1;
	
	int[] secretImage = null;
	int[] hiddenImage = null;     
	
	long  lastReinit = 0;
	
	boolean isError = false;

	// secret and physics effect
	SmokeEffectGL smoke;
	final int Q_FULL = 0;
	final int Q_HALF = 1;
    
	// quality control
	int QUALITY = Q_HALF; 
	
	// power save 
	long lastPowerLowMessagePosChanged = 0;
	int lastPowerLowMessagePos = 0;
	int powerSaveSleepTime = 3000; 
	
    // Handle of the shader program
	private int mProgramObject = -1;
    // Handles to the attribute and sampler variables
	private int mBaseMapLoc;
	private int mLightMapLoc;
	private int mTransMapLoc;
	private int mPositionLoc;
	private int mTexCoordLoc;
	
	// Texture ids
	private int mBaseMapTexId = -1;
	private int mLightMapTexId = -1;
	private int mTransMapTexId = -1;
	
	// Handles to buffer where vertexts are stored 
	private FloatBuffer mVertices;
	private ShortBuffer mIndices;
	
	// Horizontal offset of the texture coordinates
	float TEXTURE_X_OFFSET = 0f;
	
	//Vertices describing a rectangle to draw the image 
	private final float[] mVerticesData = {
		// X, Y, Z, U, V
		1.0f, -1.0f, 0.0f, TEXTURE_X_OFFSET + 0.0f, 0.f,
		1.0f, 1.0f, 0.0f, TEXTURE_X_OFFSET + 0.f, 1.f,
		-1.0f, 1.0f, 0.0f, 1.f - TEXTURE_X_OFFSET, 1.0f,
		-1.0f, -1.0f, 0.0f, 1.f - TEXTURE_X_OFFSET, 0.f };
	
	//Draw order for the vertices of the rectangle
	private final short[] mIndicesData =
	    { 0, 1, 2, 0, 2, 3 };
	

	//Shared preferences
	SharedPreferences mPrefs; 
	
	private Context mContext; //The service context. 

	public MSPWallpaperGLRenderer(Context context){
		this.mContext = context;
		smoke =new SmokeEffectGL();

		//Get the preferences for the service:
		mPrefs = context.getSharedPreferences("SecretMagicPicture",0);
		// Register change listener
		mPrefs.registerOnSharedPreferenceChangeListener(this);

		// "refreshall" is not a stored key. It makes onSharedPreferenceChanged load every setting
		// at once. It also sets needReinit, so the first frame runs a full reInit.
		onSharedPreferenceChanged(mPrefs, "refreshall");

		// Initialize vertex byte buffer for shape coordinates
		mVertices = ByteBuffer.allocateDirect(
				mVerticesData.length * 4).order(
						ByteOrder.nativeOrder()).asFloatBuffer();
		// The vertex data is copied into the buffer only once, here. U runs from 0 at x=1 to 1 at
		// x=-1, so the texture is mirrored horizontally. Changing TEXTURE_X_OFFSET later has no
		// effect on the buffer.
		mVertices.put(mVerticesData).position(0);
		
		// Initialize byte buffer for the draw list
		mIndices = ByteBuffer.allocateDirect( 
				mIndicesData.length * 2).order(
						ByteOrder.nativeOrder()).asShortBuffer();
		mIndices.put(mIndicesData).position(0);
	}
	
	
	 
	
	/**
	 * Resizes an bitmap image to create
	 * a  <code>newWidth</code> x <code>newHeight</code> int[]
	 * Use for resizing the loaded bitmap
	 * to fit the screen.
	 * @param img The original bitmap
	 * @param dwidth Requested with (screen width usually)
	 * @param dheight Requested height (screen heigth usually)
	 * @param PERSPECTIVE256 If true force a square texture
	 * @return The bitmap pixels as int[]
	 */
	public static int[] resizeImage(Bitmap img, int dwidth , int dheight, int TEXTURESIZE, boolean PERSPECTIVE256) {
		//Scale for screen, not for texture.
		Log.d(TAG, "WRI " + img.getWidth() + "x" + img.getHeight() + " to: " + dwidth + "x" + dheight);
				
		// Default value
	    int newWidth = dwidth;
	    // Scales the image to cover the whole screen, keeping its aspect ratio. Example: 1000x500
	    // on 480x800 first gives 480x240. That is too short, so it becomes 1600x800, a scale of
	    // 1.6.
	    int newHeight = img.getHeight() * dwidth / img.getWidth();
	    
	    // Check heigth
	    if (newHeight < dheight || newWidth < dwidth) {
	    	newHeight = dheight;
	    	newWidth = img.getWidth() * dheight / img.getHeight();
	    } 
	    
	    Log.d(TAG, "RT: " + img.getWidth() + " " + img.getHeight() + " to: " + newWidth + " " + newHeight);
	    
		// Create an scale matrix 
	    Matrix matrix = new Matrix();
	    float newX = (float) newWidth / img.getWidth();
	    float newY = (float) newHeight / img.getHeight();
	    
	    int iw = img.getWidth();
	    int ih = img.getHeight();
	    if (PERSPECTIVE256) {
	    	// For gl2
	    	newX *= (float) TEXTURESIZE / dwidth;
	    	// The covering size is squeezed into a square texture. In the example with TEXTURESIZE
	    	// 512: newX = 1.6*512/480 ≈ 1.707 and newY = 1.6*512/800 = 1.024. That gives about
	    	// 1706x512. The full-screen quad stretches it back to the screen's aspect ratio.
	    	newY *= (float) TEXTURESIZE / dheight;
	    	
	    	// the result is a square texture
	    	dwidth = TEXTURESIZE;
	    	dheight = TEXTURESIZE;
	    } 
	    
	    matrix.postScale(newX, newY);
	    Log.d(TAG, "NSF: " + newX + " " + newY);	    
	    
	    // Scale the bitmap (this is before the texture)
	    if (iw != dwidth || ih != dheight ) {
	    	img = Bitmap.createBitmap(img, 0, 0, iw, ih, matrix, false); 
	    }
	    


	    Log.d(TAG, "GLS: " + img.getWidth() + " " + img.getHeight());
	    	
		// Crops centered. In the example x ≈ (1706-512)/2 = 597 and y = 0. With PERSPECTIVE256 the
		// result always has TEXTURESIZE*TEXTURESIZE entries, which mirrorImage and
		// reinitTextureIntern rely on.
		int x = ((img.getWidth() - dwidth) /2);
	    int y = ((img.getHeight() - dheight) /2);
	    int[] pixels = new int[dwidth * dheight];
	    img.getPixels(pixels, 0, dwidth, x, y, dwidth, dheight);
	    return pixels;	
	}
	
	static Bitmap loadImages(Context context, int preScaleWidth, String name, String url, boolean lowMem) {
		int file = 0;
		Bitmap planImage = null;
				
	    // Load plane image
	    if (name.equals("sunset")) {
	    	file = R.drawable.sunset;
	    	planImage = loadScaledBitmap(context, file, null, preScaleWidth, lowMem);
	    }
	    if (name.equals("cloud")) {
	    	file = R.drawable.cloud;
	    	planImage = loadScaledBitmap(context, file, null, preScaleWidth, lowMem);
	    	
	    }
	    
	    if (name.equals("cat")) {
	    	file = R.drawable.cat;
	    	planImage = loadScaledBitmap(context, file, null, preScaleWidth, lowMem);
	    	
	    }
	    if (name.equals("fish")) {
	    	file = R.drawable.fish;
	    	planImage = loadScaledBitmap(context, file, null, preScaleWidth, lowMem);
	    }
	    
	    if (name.equals("burningsky")) {
	    	file = R.drawable.burningsky;
	    	planImage = loadScaledBitmap(context, file, null, preScaleWidth, lowMem);	    	
	    }
	    
	    if (name.equals("ownimage")) {
	    	// own image set by user
	    	planImage = loadScaledBitmap(context, R.drawable.sunset, url, preScaleWidth, lowMem);
	    }			
		// Null for any name not listed. For "ownimage" the file name in url is used and the
		// resource id is ignored.
		return planImage;
	}
    
	// decodes image and scales it to reduce memory consumption
	static Bitmap loadScaledBitmap(Context context, int resId, String fileName, int REQUIRED_SIZE, boolean lowMem) throws OutOfMemoryError {
		Bitmap bitmap = null;
		
		try {
		    BitmapFactory.Options bo = new BitmapFactory.Options();
		    bo.inJustDecodeBounds = true;
		    if (lowMem) {
		    	bo.inTempStorage = new byte[16384];
		    	bo.inPurgeable = true;
		    	bo.inInputShareable = true;
		    }
		    
		    if (fileName != null) {
				FileInputStream fis = context.openFileInput(fileName);
			    BitmapFactory.decodeStream(fis, null, bo);
			    fis.close();
		    } else {		    	
		    	BitmapFactory.decodeResource(context.getResources(), resId, bo);
		    }
		    
		    int width_tmp = bo.outWidth, height_tmp = bo.outHeight, scale = 1;
		    
		    // Halves while both halves stay above REQUIRED_SIZE. inSampleSize is therefore a power
		    // of two, and the decoded smaller side stays above REQUIRED_SIZE unless the source was
		    // already smaller. Example: 4000x3000 with 800 gives scale 2 (2000x1500); halving
		    // again would give 750, which is too small.
		    while (true) {
		        if (width_tmp / 2 <= REQUIRED_SIZE || height_tmp / 2 <= REQUIRED_SIZE)
		            break;
		        width_tmp /= 2;
		        height_tmp /= 2;
		        scale *= 2;
		    }
		    
		    BitmapFactory.Options bo2 = new BitmapFactory.Options();
		    bo2.inSampleSize = scale;
		    if (lowMem) {
		    	bo2.inTempStorage = new byte[16384];
		    	bo2.inPurgeable = true;
		    	bo2.inInputShareable = true;
		    }		    
		    Log.d(TAG, "Scale bitmap " + fileName + " " + bo.outWidth +  "x" + bo.outHeight + " factor: " + scale);
		    bo2.inDither = false; //Disable Dithering mode
		    
		    System.gc();
		    if (fileName == null) {
		    	bitmap = BitmapFactory.decodeResource(context.getResources(), 
		    			resId, bo2);		    	
		    }  else {
		    	FileInputStream fis = context.openFileInput(fileName);
		    	bitmap = BitmapFactory.decodeStream(fis, null, bo2);
		    	fis.close();
		    }
		      
		} catch(IOException e) {
			Log.e("loadscaledbitmap", "error: " + e);
		}		
		// Null when the file cannot be opened or decoding fails.
		return bitmap;		
	}
	
	private int loadTexture(int textureSize) {
		System.gc();
		// Create a texture handle
		int[] textureBuffers = new int[1];
		GLES20.glGenTextures(1, textureBuffers, 0);
		
		int textureHandle = textureBuffers[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);
		   
		// Only the 128 mask texture gets its storage reserved here
		if (textureSize == 128) {
			ByteBuffer textBuffer = ByteBuffer.allocateDirect(textureSize * textureSize * 4);
		    
			// Only the mask texture gets storage here. glTexSubImage2D in onDrawFrame can only
			// overwrite existing storage. The base and light textures get theirs later, from
			// glTexImage2D in reinitTextureIntern.
			GLES20.glTexImage2D(
					GLES20.GL_TEXTURE_2D,
					0,
					GLES20.GL_RGBA, 
					textureSize, 
					textureSize, 
					0, 
					GLES20.GL_RGBA, 
					GLES20.GL_UNSIGNED_BYTE, 
					textBuffer);
		}
		    
		// Filter
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);                     
		// Only level 0 is ever uploaded. The min filter therefore has to stay a non-mipmap filter,
		// or the texture is incomplete in GL ES 2.0 and samples as black.
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		
		//Clamp
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);   
		return textureHandle;
	}
	
	@Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
		// get max texture size
		int[] maxTextureSize = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
		MAXTEXTURESIZE = maxTextureSize[0];
		
		
		// Capped at 1024. SMALLTEXTURESIZE is half of it. Example: a maximum of 4096 gives 1024
		// and 512.
		BIGTEXTURESIZE = MAXTEXTURESIZE;
		if (BIGTEXTURESIZE > 1024) { BIGTEXTURESIZE = 1024; }
		SMALLTEXTURESIZE = BIGTEXTURESIZE / 2;
		
		Log.d(TAG, "Max texture size = " + MAXTEXTURESIZE);
		
		Log.d(TAG, "renderer onSurfaceCreated");
		// Load shader programm. There are two shader:
		// - vShaderStr ist the vertext shader that is responsible for the position of
		//    the image and for the texture cordinates.
		// - fShaderStr ist the fragment shader. Its mixes 3 input texture images for the last pixel value
	    String vShaderStr =
	            "attribute vec4 a_position;   \n" +
	            "attribute vec2 a_texCoord;   \n" +
	            "varying vec2 v_texCoord;     \n" +
	            "void main()                  \n" +
	            "{                            \n" +
	            "   gl_Position = a_position; \n" +
	            "   v_texCoord = a_texCoord;  \n" +
	            "}                            \n";
	    
	    // The fragment shader picks per pixel between the two images by the mask's alpha: alpha 0
	    // shows the light map (hiddenImage), alpha 1 shows the base map (secretImage), and values
	    // in between blend them.
	    String fShaderStr = 
	    		"precision mediump float;                            \n"
	    		+ "varying vec2 v_texCoord;                            \n"
	    		+ "uniform sampler2D s_baseMap;                        \n"
	    		+ "uniform sampler2D s_lightMap;                       \n"
	    		+ "uniform sampler2D s_transMap;                       \n"
	    		+ "void main()                                         \n"
	    		+ "{                                                   \n"
	    		+ "  vec4 baseColor;                                   \n"
	    		+ "  vec4 lightColor;                                  \n"
	    		+ "  vec4 transColor;                                  \n"
	    		+ "                                                    \n"
	    		+ "  baseColor = texture2D( s_baseMap, v_texCoord );   \n"
	    		+ "  lightColor = texture2D( s_lightMap, v_texCoord ); \n"
	    		+ "  transColor = texture2D( s_transMap, v_texCoord ); \n"
	    		+ " gl_FragColor = mix(lightColor, baseColor, transColor.a);  \n"
	    		+ "}                                                   \n";

		// (re-)load programm
		if (mProgramObject != -1) {
			GLES20.glDeleteProgram(mProgramObject);
		}
		mProgramObject = ESShader.loadProgram( vShaderStr, fShaderStr );		
		
	    // Get the attribute locations
	    mPositionLoc = GLES20.glGetAttribLocation(mProgramObject, "a_position");
	    mTexCoordLoc = GLES20.glGetAttribLocation (mProgramObject, "a_texCoord" );

	    // Get the texture samplers
	    mBaseMapLoc = GLES20.glGetUniformLocation (mProgramObject, "s_baseMap" );
	    mLightMapLoc = GLES20.glGetUniformLocation( mProgramObject, "s_lightMap" );
	    mTransMapLoc = GLES20.glGetUniformLocation ( mProgramObject, "s_transMap" );
	    
	    // Delete old textures
	    System.gc();
	    // Ids of -1 are skipped by removeTextures.
	    removeTextures(mBaseMapTexId); removeTextures(mLightMapTexId); removeTextures(mTransMapTexId);
	    	    	    
	    // Load the textrues into tmemory
	    mBaseMapTexId = loadTexture(TEXTURESIZE);
	    // The size argument only matters for 128. These textures get no storage until
	    // reinitTextureIntern, so the static TEXTURESIZE need not be set yet.
	    mLightMapTexId = loadTexture(TEXTURESIZE);
	    mTransMapTexId = loadTexture(128);
	    
	    GLES20.glClearColor ( 0.0f, 0.0f, 0.0f, 0.0f );
	    
	    first = false;
	}

	@Override
	public void onDrawFrame(GL10 glUnused) {
		// Try to init (init does only occur when force re-init)
		if (needReinit) {
			GLES20.glViewport(0, 0, mWidth, mHeight);
	    	GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	    	
	    	reInit(mWidth, mHeight);
		}

		
		if (smoke.init) {
			// record the time
			long startTime = System.currentTimeMillis();
			
			// Set the viewport and clear the color buffer
			GLES20.glViewport(0, 0, mWidth, mHeight);
	    	GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	    							
			GLES20.glUseProgram ( mProgramObject );
			
			// Load the vertex position
	    
			mVertices.position(0); // read from 0
			GLES20.glVertexAttribPointer ( mPositionLoc, 3, GLES20.GL_FLOAT, 
			                     false,
			                     5 * 4, // stride: 5 floats of 4 bytes per vertex
			                     mVertices);

			// Load the texture coordinate
			mVertices.position(3); // read from position 3
			// glVertexAttribPointer takes the buffer's position at call time. The position
			// attribute was set at float 0; texture coordinates start at float 3. Both use a
			// 20-byte stride.
			GLES20.glVertexAttribPointer ( mTexCoordLoc, 2, GLES20.GL_FLOAT,
			                     false,
			                     5 * 4, // stride: 5 floats of 4 bytes per vertex
			                     mVertices );

			GLES20.glEnableVertexAttribArray ( mPositionLoc );
			GLES20.glEnableVertexAttribArray ( mTexCoordLoc );

			int scaledMouseX = (lastMouseX * 256) / mWidth;
			int scaledMouseY = ((mHeight - lastMouseY) * 256 ) / mHeight ;
			
			int mouseX = lastMouseX;
			int mouseY = lastMouseY;
			boolean mousePressed = isMousePressed;
			
			if (isMousePressed){
				smoke.isFast = false;
			}
			
	    	// Bind the base map
			GLES20.glActiveTexture ( GLES20.GL_TEXTURE0 );
			GLES20.glBindTexture ( GLES20.GL_TEXTURE_2D, mBaseMapTexId );
	    
	    	// Set the base map sampler to texture unit 0
	    	GLES20.glUniform1i ( mBaseMapLoc, 0 );
			
	    	// Bind the light map
	    	GLES20.glActiveTexture ( GLES20.GL_TEXTURE1 );

	    	GLES20.glBindTexture ( GLES20.GL_TEXTURE_2D, mLightMapTexId );

	    	// Set the light map sampler to texture unit 1
	    	GLES20.glUniform1i ( mLightMapLoc, 1 );
	    
	    	// Bind the transparent map
	    	GLES20.glActiveTexture ( GLES20.GL_TEXTURE2 );
	    	GLES20.glBindTexture ( GLES20.GL_TEXTURE_2D, mTransMapTexId);

	    	// This update must follow the bind of unit 2 above. glTexSubImage2D writes into the
	    	// texture bound on the active unit. It always covers the full 128x128 area reserved in
	    	// loadTexture. While isFast is true, the mask keeps its last contents.
	    	if (!smoke.isFast) {    	
		    	// Touch coordinates are flipped on both axes because both images are stored
		    	// rotated by 180 degrees (see mirrorImage).
		    	mouseX = mWidth - mouseX; // Invert
		    	mouseY = mHeight - mouseY;

		    	// Update the texture for the mask texture (the part shown in the light)
		    	smoke.draw(null, null, mWidth, mHeight, mouseX, mouseY, mousePressed);

		    	// Bind the data from smoke to the mask texture
		    	GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 128, 128, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, smoke.bMap);
	    	}
	    	
	    	
	    	// Set the transparency sampler to texture unit 2
	    	GLES20.glUniform1i ( mTransMapLoc, 2 );
			    
	    	// Draw the triangles
	    	GLES20.glDrawElements ( GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndices );
			
	    	// Frame Rate Limiter
			long endTime = System.currentTimeMillis();
			long delta = endTime - startTime;
			
			// No sleep when less than 11 ms remain. Example with FRAME_INTERVAL 25: a 12 ms frame
			// sleeps 13 ms, while a 16 ms frame does not sleep.
			if (FRAME_INTERVAL - delta > 10) {
				// Dont sleep less that 10 miliseconds - make no sense here.
				try {
					Thread.sleep(FRAME_INTERVAL - delta);
				} catch (InterruptedException e) {
				}
			}
	    	
			// Frame rate measure
			frameCounter++;
			if (lastFpsTime == -1) {
				// Not yet set
				lastFpsTime = endTime;
			} else {
				if (endTime - lastFpsTime >= fpsInterval) {
					// Ok time for measure
					float fps = frameCounter / ((endTime - lastFpsTime) / 1000.0f);
					frameCounter = 0;
					lastFpsTime = endTime;
				}
			}
		}
	    	
	}
    
    private void drawAkkuLow(Object cv, String text, int BITMAP_WIDTH, boolean debug) {
        Bitmap bitmap;
        Canvas canvas;
        int BITMAP_HEIGHT = 256; 
        // Initialize a Bitmap and make it mutable, so we
        // can add text to it.
        
        Bitmap.Config conf = Bitmap.Config.ARGB_4444; // see other conf types
        bitmap = Bitmap.createBitmap(256, BITMAP_HEIGHT, conf);
        canvas = new Canvas(bitmap);
       
        bitmap.eraseColor(0x00000000);

        Paint paint = new Paint();
        paint.setTextSize(32);
        paint.setAntiAlias(true);
        paint.setARGB(0xff, 0x00, 0x00, 0x00);
        canvas.drawText(text, 16, 112, paint);    	
    }	

	@Override
	public void onSurfaceChanged(GL10 glUnused, int width, int height) {
		mWidth = width;
        mHeight = height;
                         
        // during a Live Wallpaper Preview we get the same screen size.
        // In that case we must not reinitialize because then the secrets disappear.
        // Also if we have issues with the low memory we must not recreate the bitmap.
        if (mWidth == lastmWidth && mHeight == lastmHeight && 
        		secretImage != null && hiddenImage != null) {
        	// on wallpaper preview we only need to reupload the bitmaps
        	reinitTexture(secretImage, hiddenImage, true);    
        	// onSurfaceCreated made fresh empty textures, so the kept arrays must be uploaded
        	// again even when the size is unchanged.
        	smoke.isFast = false;        	
        } else {
        	// We re-initialize the smoke renderer
        	reInit(width, height);
        }
	}

	void removeTextures(int id) {
		int[] tmp = new int[1];
		tmp[0] = id;
		
		if (id != -1) {
			GLES20.glDeleteTextures(1, tmp, 0);
		}
	}
	
	static Bitmap rotateImageIfNeeded(Context context, Bitmap planImage, String filename) {
		int orientation = 1;
		
		try {
			ExifInterface exif = new ExifInterface(context.getFilesDir() + "/" + filename);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (Exception e) {
			Log.w(TAG, "Can't get image orientation " + e);
			e.printStackTrace();
			
			// Any failure reading EXIF keeps the image as decoded.
			return planImage;
		}
		
		Log.d(TAG, "EXIF: " + orientation);
		
		// Only the three pure rotations are applied. Mirrored EXIF orientations leave the image
		// unchanged.
		if (orientation != ExifInterface.ORIENTATION_NORMAL) {			
			boolean ok = false;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				ok = true;
			}
			
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				ok = true;
			}
			
			if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				ok = true;
			}			

			if (ok) {				
				Matrix mat = new Matrix();
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					mat.postRotate(90);
				}
				if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					mat.postRotate(180);
				}
				if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					mat.postRotate(270);
				}
				planImage = Bitmap.createBitmap(planImage, 0, 0, planImage.getWidth(), planImage.getHeight(), mat, true);
			}
		}	  
		return planImage;
	}
	
	private void reInit(int width, int height, boolean lowMem, int QUALITY, int stage) {
		if (stage == 0) {
			secretImage = null;
			hiddenImage = null;
		}
		smoke.setData(covermode, phymode, owncolor, fixedcolor);
	
        first = false;
        
        if (QUALITY == Q_FULL) {
        	TEXTURESIZE = BIGTEXTURESIZE;
        } else {
        	TEXTURESIZE = SMALLTEXTURESIZE;
        }
        
        Bitmap planImage;
        // image object
        
        int psw = width;
        // psw is the longer screen side, halved in lowMem. Example: 480x800 gives 800, or 400 with
        // lowMem.
        if (psw < height) { psw = height; }
        if (lowMem) { psw = psw / 2; }
        
    	if (stage == 0) {
    		System.gc();
        	planImage = loadImages(mContext, psw, secretimage, secretimageurl, false);
        	
        	// Rotate own images according to their EXIF orientation
    	    if (secretimage != null && secretimage.equals("ownimage")) {
    	    	planImage = rotateImageIfNeeded(mContext, planImage, secretimageurl);
    	    }
    	    // A picture that can't be loaded, such as a missing own file, stops the reinit
    	    if (planImage == null) { isError = true; return; }
        	
        	// On fallback the array has SMALLTEXTURESIZE² entries, while TEXTURESIZE stays big.
        	// The texture size is later taken from the array length, so the two textures may
        	// differ in size.
        	if (TEXTURESIZE == BIGTEXTURESIZE) {
	        	try {
		        	secretImage = resizeImage(planImage, width, height, TEXTURESIZE, true);
	        	} catch (OutOfMemoryError e) {
	        		secretImage = resizeImage(planImage, width, height, SMALLTEXTURESIZE, true);
	        	}
        	} else {
        		secretImage = resizeImage(planImage, width, height, TEXTURESIZE, true);
        	}
        	
        	// Free the source bitmap
        	planImage.recycle();
        	planImage = null;

    		for (int i = 0; i < secretImage.length; i++) {
    			// switch byte order from RGB to BGR and set alpa to 0xff
    			int v = secretImage[i] & 0xFFFFFF;
    			// Bitmap pixels are 0xAARRGGBB, but GL reads each int as four bytes in native
    			// order. On a little-endian device 0xAABBGGRR arrives as R,G,B,A, so red and blue
    			// are swapped here. Example: 0x00123456 becomes 0xff563412. The '+' terms are
    			// evaluated before the '|', but none of them overlap, so the result is the same
    			// either way.
    			v = 0xff000000 | ((v & 0x0000FF) <<16) + (v & 0x00FF00) + (v >> 16);
    			secretImage[i] = v;
    		}
    		
    		// Mirror the image on both axes
    		mirrorImage(secretImage);
    	}
    	
    	// lightning image or color
    	if (stage == 1) {
	    	// set data from preferences
	        smoke.setData(covermode, phymode, owncolor, fixedcolor);
	        
	        System.gc();

    		if (smoke.mode == smoke.M_BITMAP) {
    			// use an own image
    	    	planImage = loadImages(mContext, psw, coverimage, coverimageurl, false);
    	    	
    	    	// Rotate own images according to their EXIF orientation
        	    if (coverimage != null && coverimage.equals("ownimage")) {
        	    	planImage = rotateImageIfNeeded(mContext, planImage, coverimageurl);
        	    }    	    	
        	    if (planImage == null) { isError = true; return; }
    	    	
    	    	if (TEXTURESIZE == BIGTEXTURESIZE) {
    	        	try {
    		        	hiddenImage = resizeImage(planImage, width, height, TEXTURESIZE, true);
    	        	} catch (OutOfMemoryError e) {
    	        		hiddenImage = resizeImage(planImage, width, height, SMALLTEXTURESIZE, true);
    	        	}
    	    	} else {
    	    		hiddenImage = resizeImage(planImage, width, height, TEXTURESIZE, true);
    	    	}
    	    	
    	    	// Free the source bitmap
    	    	planImage.recycle();
    	    	planImage = null;
    	    	
    			for (int i = 0; i < hiddenImage.length; i++) {
        			// switch byte order from RGB form the MSP image to BGR
        			int v = hiddenImage[i] & 0xFFFFFF;
        			// Unlike the secret image, no alpha is set here, so the alpha byte of every
        			// hidden pixel is 0.
        			v = ((v & 0x0000FF) <<16) + (v & 0x00FF00) + (v >> 16);
        			hiddenImage[i] = v;
        		}   
    			
				// Mirror the image on both axes
				mirrorImage(hiddenImage);	    	    	
    		} else {
    			// use color
    			int col = 0;
    			if (smoke.mode == smoke.M_COLOR) {
    				// own color
    				col = smoke.owncolor;
    			} else {
    				// Any fixedcolor value outside 0..5 leaves col at 0, which is black.
    				if (smoke.fixedcolor == 0) {col = 0xff0000;} // RED
    				if (smoke.fixedcolor == 1) {col = 0x00ff00;} // GREEN
    				if (smoke.fixedcolor == 2) {col = 0x0000ff;} // BLUE
    				if (smoke.fixedcolor == 3) {col = 0xcccccc;} // LIGHTGREY
    				if (smoke.fixedcolor == 4) {col = 0x999999;} // GRAY
    				if (smoke.fixedcolor == 5) {col = 0x777777;} // DARKGRAY
    			}
    			
    			// switch byte order from RGB form the color above to BGR
    			// The same red/blue swap as for images, so a fixed color shows as written in the
    			// list above. Example: 0xff0000 becomes 0x0000ff.
    			col = ((col & 0x0000FF) <<16) + (col & 0x00FF00) + (col >> 16);			
	  	
    			// A solid color needs no scaling, so a TEXTURESIZE square array is filled
    			// directly.
    			hiddenImage = new int[TEXTURESIZE * TEXTURESIZE];
    			for (int i = 0; i < hiddenImage.length; i++){
    				hiddenImage[i] = col;
    			} 		  
    		} // else - no image
    	}
    	
    	// physics
    	if (stage == 2) {		
	        System.gc();
	        
	        smoke.setup(false);
	        smoke.water_fingersize = water_fingersize;
	        smoke.fingerpaint_fingersize = fingerpaint_fingersize;
	        smoke.smoke_densitybrushsize = smoke_densitybrushsize;
	        smoke.smoke_velocitybrushsize = smoke_velocitybrushsize;
	        smoke.blend_inspeed = blend_inspeed;
	        smoke.blend_outspeed = blend_outspeed;
	        smoke.isFast = false;

	        // needReinit is cleared only in stage 2. If stage 0 or 1 ends with isError, the flag stays
	        // set and onDrawFrame retries reInit on the next frame.
	        needReinit = false;
			reinitTexture(secretImage, hiddenImage, false);
    	}
	}

	
	// Reverses the square image on both axes (rotation by 180 degrees)
	private void mirrorImage(int[] image) {
		// array to old one line of the image
		int len = (int) Math.sqrt(image.length);
		int[] tmp= new int[len];
		
		// image.length must be a perfect square. Pixel (x, y) swaps with (len-1-x, len-1-y), which
		// is a 180 degree rotation.
		for (int y = 0; y<len / 2; y++) {
			int s, v;
			v = (y * len);
			s = ((len - y -1) * len);
			for (int x = 0; x < len; x++) {
				int a = image[v + x];
				image[v + x] = image[s + len - 1 - x];
				image[s + len - 1 - x] = a;
			}
		}
	}
	
	/**
	 * Re-initiate the textures with the image
	 * 
	 * @param secretImage pixels of the base texture
	 * @param hiddenImage pixels of the light texture
	 * @param reSet
	 */
	private void reinitTexture(int[] secretImage, int[] hiddenImage,
			boolean reSet) {
		try {
			// Try to directly set the texture
			reinitTextureIntern(secretImage, hiddenImage, reSet);
		} catch (OutOfMemoryError e) {
			Log.w(TAG, "To low memory for set texture. retry with gc()");
			System.gc();
			
			// Only one retry after gc. A second OutOfMemoryError reaches the caller.
			reinitTextureIntern(secretImage, hiddenImage, reSet);
		}	
	}
	
	private void reinitTextureIntern(int[] secretImage, int[] hiddenImage,
			boolean reSet) {		
		// refresh the first texture
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBaseMapTexId);
		
		// The texture side is derived from the array length, so any square array works. A
		// non-square length would give the wrong side.
		int ts = (int) Math.sqrt(secretImage.length);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,                         //target
				0,                              //level: Level of detail number, default = 0
				GLES20.GL_RGBA,                 //internalformat: Specifies the internal format of the texture.
				ts,                          //width
				ts,                           //height
				0,                      //border
				GLES20.GL_RGBA,                 //format
				GLES20.GL_UNSIGNED_BYTE,        //type
				IntBuffer.wrap(secretImage));                   //data              
		// refresh the second texture
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mLightMapTexId);
				    
		ts = (int) Math.sqrt(hiddenImage.length);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,                         //target
				0,                              //level: Level of detail number, default = 0
				GLES20.GL_RGBA,                 //internalformat: Specifies the internal format of the texture.
				ts,                          //width
				ts,                           //height
				0,                      //border
				GLES20.GL_RGBA,                 //format
				GLES20.GL_UNSIGNED_BYTE,        //type
				IntBuffer.wrap(hiddenImage));                   //data    				    
	}

	void reInit(int aWidth, int aHeight) {
    	lastReinit = System.currentTimeMillis();
    	// Stages must run in order 0, 1, 2. Stage 2 uploads both arrays, so stages 0 and 1 must
    	// have filled them first. lastmWidth/lastmHeight are recorded only after this path, which
    	// is what lets onSurfaceChanged reuse the arrays.
    	isError = false;
    	
    	// power
    	lastPowerLowMessagePosChanged = System.currentTimeMillis() - (powerSaveSleepTime * 2);
    	    	
    	// Re-enable full quality
    	if (QUALITY == Q_HALF) {
    		// reinit to build the secret layer
    		Log.d(TAG, "Set image quality back to full");
    		String imagequality = mPrefs.getString("imagequality", "half");
    		
    		if (imagequality.equals("full")) { QUALITY = Q_FULL; }
    	}
    	
    	// re init image textures
    	reinitOneImage(aWidth, aHeight, 0);
    	if (!isError) {
	    	// init lightning texture
	    	reinitOneImage(aWidth, aHeight, 1);
    	}
    	if (!isError) {
	    	// init fluid simulation
	    	reInit(aWidth, aHeight, false, QUALITY, 2);
	    	
	    	lastmWidth = mWidth;
	    	lastmHeight = mHeight;
    	}
    	
    }	
	
    private void reinitOneImage(int aWidth, int aHeight, int stage) {
    	try {
    		reInit(aWidth, aHeight, false, QUALITY, stage);
    	} catch (OutOfMemoryError e) {
    		// Trow away all physic maps to free needed memory
    		smoke.freeMem();
    		
    		Log.w(TAG, "onSurfaceChanged to low memory for reinit. Retry " + e);   	
    		System.gc();
    		try {
    			// retry but try to free images after a resize
    			reInit(aWidth, aHeight, true, QUALITY, stage);
    		} catch (OutOfMemoryError ie) {
    			// retry with a lower quality
    			if (QUALITY == Q_FULL) {
    				// The fallbacks are: first as is; then with lowMem after smoke.freeMem; then,
    				// only when QUALITY is Q_FULL, with Q_HALF. The lower quality applies to that
    				// call only; the QUALITY field is unchanged. When all fail, isError is set.
    				try {					
    					Log.w(TAG, "To low memory. try to switch to medium quality mode");
    					System.gc();
    					
    					// retry
    					reInit(aWidth, aHeight, true, Q_HALF, stage);
    				} catch (OutOfMemoryError iie) {
    					// give message and log
    					Log.w(TAG, "Cant load images. To low memory: " + 
        						(Runtime.getRuntime().freeMemory() / 1024) + " " + 
        						(Runtime.getRuntime().totalMemory() / 1024));
    					
    					isError = true;
    				}
    			} else {
    				isError = true;
    			}
    		}
    	}
    }
    
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key != null) {
			if (key.equals("refreshall") || key.equals("imagequality")) {
				String imagequality = mPrefs.getString("imagequality", "half");
				
				if (imagequality.equals("half")) {
					QUALITY = Q_HALF;
				} else {
					QUALITY = Q_FULL;
				}
			}
			
			if (key.equals("refreshall") || key.equals("opengl")) {
				opengl = mPrefs.getBoolean("opengl", false);
			}
			
			if (key.equals("refreshall") || key.equals("water_fingersize")) {
				// Stored values are offsets. With the defaults: water 5+10 = 15, fingerpaint 20+5
				// = 25, blend_inspeed 35+5 = 40, blend_outspeed 1+5 = 6, powerSaveAt 10+50 = 60.
				water_fingersize = mPrefs.getInt("water_fingersize", SmokeEffectGL.WATER_FINGERSIZEDEFAULT) + SmokeEffectGL.WATER_FINGERSIZEMIN;
			}
			
			if (key.equals("refreshall") || key.equals("fingerpaint_fingersize")) {
				fingerpaint_fingersize = mPrefs.getInt("fingerpaint_fingersize", SmokeEffectGL.FINGERPAINT_FINGERSIZEDEFAULT) + SmokeEffectGL.FINGERPAINT_FINGERSIZEMIN;
			}
			
			if (key.equals("refreshall") || key.equals("smoke_densitybrushsize")) {
				smoke_densitybrushsize = mPrefs.getInt("smoke_densitybrushsize", 42);
			}			
			
			if (key.equals("refreshall") || key.equals("smoke_velocitybrushsize")) {
				smoke_velocitybrushsize = mPrefs.getInt("smoke_velocitybrushsize", 42);
			}			
			
			if (key.equals("refreshall") || key.equals("blend_inspeed")) {
				blend_inspeed = mPrefs.getInt("blend_inspeed", SmokeEffectGL.BLEND_INSPEEDDEFAULT) + SmokeEffectGL.BLEND_INSPEEDMIN;
			}
			
			if (key.equals("refreshall") || key.equals("blend_outspeed")) {
				blend_outspeed = mPrefs.getInt("blend_outspeed", SmokeEffectGL.BLEND_OUTSPEEDDEFAULT) + SmokeEffectGL.BLEND_OUTSPEEDMIN;
			}
			
			if (key.equals("refreshall") || key.equals("powersave")) {
				powerSave = mPrefs.getBoolean("powersave", false);
			}
			
			if (key.equals("refreshall") || key.equals("powersaveat")) {
				powerSaveAt = 10 + mPrefs.getInt("powersaveat", 50);
			}
			
			if (key.equals("refreshall") || key.equals("framerate")) {
				int fi = mPrefs.getInt("framerate", 70);
				// Example: the default 70 gives (90-70)/2+15 = 25 ms, 90 gives 15 ms and 0 gives
				// 60 ms.
				FRAME_INTERVAL = (90 - fi) / 2 + 15;
			}
						
			if (key.equals("refreshall") || key.equals("coverimage")) {
				coverimage = mPrefs.getString("coverimage", "sunset");
				// Only coverimage and vm_needrefresh request a reload. Other image settings apply
				// at the next reInit.
				needReinit = true;
			}
			
			if (key.equals("refreshall") || key.equals("coverimageurl")) {
				coverimageurl = mPrefs.getString("coverimageurl", null);
			}	
			
			if (key.equals("refreshall") || key.equals("secretimageurl")) {
				secretimageurl = mPrefs.getString("secretimageurl", null);
			}
			
			if (key.equals("refreshall") || key.equals("secretimage")) {
				secretimage = mPrefs.getString("secretimage", "cat");
			}
			
			if (key.equals("refreshall") || key.equals("covermode")) {
				covermode = mPrefs.getString("covermode", "image");
			}
			
			if (key.equals("refreshall") || key.equals("phymode")) {
				phymode = mPrefs.getString("phymode", "water");
			}			

			if (key.equals("refreshall") || key.equals("owncolor")) {
				owncolor = mPrefs.getInt("owncolor", 0xff);
			}
			
			if (key.equals("refreshall") || key.equals("coverfixedcolor")) {
				fixedcolor = mPrefs.getString("coverfixedcolor", "blue");
			}	
			
			if (key.equals("vm_needrefresh")) {
				// preference was set to request a reload of the data 
				needReinit = true;
			}
		}
	}
	
	/**
	 * These initial values never take effect on their own. The constructor's "refreshall" pass
	 * overwrites them with the getString/getInt defaults, for example covermode becomes "image",
	 * not "fixedcolor".
	 */
	boolean opengl = false;
	String coverimage = "sunset";
	String secretimage = "cat";
	String covermode = "fixedcolor";
	String phymode = "smoke";
		
	String coverimageurl = null;
	String secretimageurl = null;
	
	int owncolor = 0xff0000;
	String fixedcolor = "blue";
	
	int water_fingersize;
	int fingerpaint_fingersize;
	int smoke_densitybrushsize;
	int smoke_velocitybrushsize;
	int blend_inspeed;
	int blend_outspeed;
	boolean powerSave = false;
	int powerSaveAt = 50;
	
	volatile boolean needReinit = true;
}
