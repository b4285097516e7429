/*
 * Runs a touch-driven background effect on a 129 by 129 grid and scales the result up to the
 * output size. draw dispatches on phyMode to one of three paths: a stable-fluid smoke step
 * (velocity, then density, computed by NativeSmoke), a double-buffered ripple height map for water
 * and finger painting, or a per-cell fade for blend. Each path leaves one byte per cell in
 * smallPixelArray, and drawFieldPixel resizes that map onto the buffer and bitmap in the cover
 * mode chosen by setData. Water and fingerpaint need setData first because it allocates ripple,
 * while the smoke fields come from reset, which setup calls only when phyMode is smoke at that
 * moment. isFast lets frames skip the costly steps while the map stays empty.
 */
package de.calrator.mspfree.effects.bg;

import android.graphics.Bitmap;

import de.calrator.msp.effects.NativeSmoke;

import java.nio.ByteBuffer;
import java.util.Random;

public class SmokeEffect {
	/**
	 * n counts interior cells per axis; gridSize adds one boundary cell on each side, giving 129,
	 * the same as xGridSize and yGridSize, so the float fields and the byte map share one index
	 * layout.
	 */
	final int n = 127;
	final int gridSize = n + 2;
	/**
	 * Passed to the native diffuse and project calls as their iteration count.
	 */
	int solverIterations = 3;
	float viscosity = 0.0001f;
	/**
	 * Time step handed to addSource, diffuse and advect on every smoke frame.
	 */
	float dt = 0.062f;

	// * u and v are the velocity grid
	// * uPrev and vPrev are the velocity sources
	// * dens and densPrev are for density
	float[] u, v, uPrev, vPrev;
	/**
	 * Each array holds gridSize * gridSize floats and is allocated only in reset.
	 */
	float[] dens, densPrev;

	public static final int FINGERPAINT_FINGERSIZEMIN = 5;
	public static final int FINGERPAINT_FINGERSIZEDEFAULT = 20;
	
	public static final int BLEND_INSPEEDMIN = 5;
	public static final int BLEND_INSPEEDDEFAULT = 35;
	public static final int BLEND_OUTSPEEDMIN = 5;
	public static final int BLEND_OUTSPEEDDEFAULT = 1;

	public static final int WATER_FINGERSIZEMIN = 10;
	public static final int WATER_FINGERSIZEDEFAULT = 5;

	/**
	 * Per-frame step added to or subtracted from every byte in drawBlend, clamped to 0..255.
	 */
	int blend_inspeed;
	int blend_outspeed;
	/**
	 * Disc radii in grid cells for stamping in drawWater.
	 */
	int fingerpaint_fingersize;
	int water_fingersize;
	
	final int densityBrushSize = 42;
	/**
	 * Radius in grid cells passed to setForceArea for density and velocity strokes.
	 */
	int smoke_densitybrushsize;
	final int velocityBrushSize = 42;
	int smoke_velocitybrushsize;
	
	/**
	 * Pointer position of the previous frame in pixels; smoke turns the difference into force, and
	 * drawSmoke skips work when it is unchanged.
	 */
	int prevMouseX, prevMouseY;

	final int xGridSize = 129;
	final int yGridSize = 129;

	boolean isOpenGL = false;

	boolean showDensity = true;

	/**
	 * Overwritten by draw on every frame and used both to map pointer pixels to cells and as the
	 * target size of the resize.
	 */
	int width = 480, height = 800;		// output size in pixels

	// colour gradient used to draw the density
	int[] gradientColours = new int[]{-16777216, -16776955, -16776694, -16776433, -16775916, -16775655, -16775394,
			-16775134, -16774616, -16774355, -16774094, -16773833, -16773316, -16773056, -16772795, -16772534,
			-16772016, -16771755, -16771494, -16771233, -16770716, -16770455, -16770194, -16769933, -16769416,
			-16769155, -16768895, -16768634, -16768117, -16767856, -16767595, -16767334, -16766816, -16766555,
			-16766294, -16766033, -16765516, -16765255, -16764994, -16764733, -16764216, -16763955, -16763694,
			-16763433, -16762916, -16762655, -16762394, -16762133, -16761616, -16761355, -16761094, -16760577,
			-16760065, -16759297, -16758785, -16758017, -16757505, -16756737, -16756225, -16755457, -16754945,
			-16754177, -16753665, -16752897, -16752385, -16751617, -16751105, -16750337, -16749825, -16749057,
			-16748545, -16747777, -16747265, -16746497, -16745985, -16745217, -16744705, -16743937, -16743425,
			-16742657, -16742145, -16741377, -16740865, -16740097, -16739585, -16738817, -16738305, -16737537,
			-16737025, -16736257, -16735745, -16734977, -16734465, -16733697, -16733185, -16732417, -16731905,
			-16731137, -16730625, -16729857, -16729345, -16728577, -16727809, -16466438, -16139531, -15812368,
			-15485461, -15158298, -14831391, -14504228, -14177321, -13850158, -13523251, -13196088, -12869181,
			-12542018, -12215111, -11887948, -11561041, -11233878, -10906971, -10579808, -10252901, -9925738,
			-9598831, -9271668, -8944761, -8617598, -8225156, -7897993, -7571086, -7243923, -6917016, -6589853,
			-6262946, -5935783, -5608875, -5281712, -4954805, -4627642, -4300735, -3973572, -3646665, -3319502,
			-2992595, -2665432, -2338525, -2011362, -1684455, -1357292, -1030385, -703222, -376315, -49152, -48640,
			-47872, -47360, -46592, -46080, -45312, -44800, -44032, -43520, -42752, -42240, -41472, -40960, -40192,
			-39680, -38912, -38400, -37632, -37120, -36352, -35840, -35072, -34560, -33792, -33280, -32512, -32000,
			-31232, -30720, -29952, -29440, -28672, -28160, -27392, -26880, -26112, -25600, -24832, -24320, -23552,
			-23040, -22272, -21760, -20992, -20480, -19712, -19200, -18432, -17920, -17152, -16384, -16123, -15862,
			-15601, -15340, -14823, -14562, -14301, -14040, -13523, -13262, -13001, -12740, -12223, -11962, -11701,
			-11440, -10923, -10662, -10401, -10140, -9879, -9362, -9101, -8840, -8579, -8062, -7801, -7540, -7279,
			-6762, -6501, -6240, -5979, -5462, -5201, -4940, -4679, -4418, -3901, -3640, -3379, -3118, -2601, -2340,
			-2079, -1818, -1301, -1040, -779, -518, -1};
	/**
	 * makeDrawMap receives this count, and drawFieldPixel passes count - 1 as the highest valid
	 * index.
	 */
	final int numGradientColours = gradientColours.length;
	
	//mode
    int M_BITMAP=1;
    int M_COLOR=2;
    int M_FIXEDCOLOR=3;
    /**
     * Selects which native resize routine drawFieldPixel calls; any other value draws nothing.
     */
    int mode = M_BITMAP;

    //phymode
    int P_SMOKE=10;
    static int P_WATER=11;
    static int P_BLEND=12;
    static int P_FINGERPAINT=13;
    int phyMode = P_SMOKE;


	void makeCicleLines() {
		cicleLines = new int[258];
	}
	int[] cicleLines = null;

	void plot4points(int cx, int cy, int x, int y) { //Bresenham
	}
	void plot8points(int cx, int cy, int x, int y) { //Bresenham
		plot4points(cx,cy,x,y);
		if (x != y) plot4points(cx,cy,y,x);
	}
	/**
	 * Integer midpoint circle: error starts at -radius and grows by 2y+1 per step; when it reaches
	 * zero, x drops and error falls by 2x-1. For radius 3 the visited first-octant points are
	 * (3,0), (3,1), (2,2), each mirrored by plot8points.
	 */
	void circle(int cx, int cy, int radius) { //Bresenham
		int error = -radius;
		int x = radius;
		int y = 0;

		while (x >= y) {
			plot8points(cx, cy, x, y);
			error += y;
			++y;
			error += y;
			if (error >= 0) {
				error -= x;
				--x;
				error -= x;
			}
		}
	}

	// fills a circle into the ripple frame starting at index, line by line
	void drawFilledCircle(int index, int cx, int cy, int radius) {
		// For each dy, dx is the half chord at distance r - dy from the centre, and the same span
		// is written into row cy + r - dy and row cy - r + dy. With r = 5 and dy = 1, dx = 3, so
		// rows cy+4 and cy-4 are filled from cx-3 up to cx+2; columns are clamped, rows are not.
		double r = radius;
		for (double dy = 1; dy <= r; dy += 1) {
			double dx = Math.sqrt(2.0 * r * dy - dy * dy);
			int x = (int) (cx - dx);
			if (x < 0) x = 0;
			int pixelA = (int) (cy + r - dy) * xGridSize + index + x;
			int pixelB = (int) (cy - r + dy) * xGridSize + index + x;
			int to = (int) (cx + dx);
			if (to > xGridSize) to = xGridSize;
			while (x < to) {
				ripple[pixelA++] = 512;
				ripple[pixelB++] = 512;
				x++;
			}
		}
	}

    /**
     * Drops the smoke fields; reset must run again before another smoke step.
     */
    void freeMem() {
        u = null;
        v = null;
        uPrev = null;
        vPrev = null;
        dens = null;
        densPrev = null;
     }

	/**
	 * Copies pixels so later changes to the caller's array do not reach the image, while
	 * topImagePixel is kept by reference.
	 */
	public void setup(boolean ogl, int[] pixels, int[] topImagePixel){
		isOpenGL=ogl;
		this.topImagePixel = topImagePixel;
		imgPixels = new int[pixels.length];
		System.arraycopy(pixels, 0, imgPixels, 0, pixels.length);
		if(phyMode==P_SMOKE){
			reset();
		}
	}
	/**
	 * Any phyMode other than the four known values draws nothing.
	 */
	public void draw(ByteBuffer b, Bitmap bitmap, int w, int h, int mouseX, int mouseY, boolean mousePressed){
		width=w;
		height=h;

		if ((phyMode==P_WATER)||(phyMode==P_FINGERPAINT)){
			drawWater(b, bitmap, w, h, mouseX, mouseY, mousePressed);
		} else if (phyMode==P_BLEND){
			drawBlend(b, bitmap, w, h, mouseX, mouseY, mousePressed);
		} else if (phyMode==P_SMOKE){
			drawSmoke(b, bitmap, w, h, mouseX, mouseY, mousePressed);
		}
	}

	long lastTime = System.currentTimeMillis();
	/**
	 * setForce is always called with pressed = true, so any pointer movement injects force.
	 * Velocity is solved before density so the density moves with the updated flow. Once a
	 * rendered map is all zero, isFast stops stepping until the pointer moves.
	 */
	private void drawSmoke(ByteBuffer b, Bitmap bitmap, int w, int h, int mouseX, int mouseY, boolean mousePressed){
		if((mouseX != prevMouseX) || (mouseY != prevMouseY) || isFast==false) {
            setForce(mouseX, mouseY, true);
            calculateVelocity(u, v, uPrev, vPrev, viscosity, dt);

            calculateDensity(dens, densPrev, u, v, this.diff, dt);

            drawFieldPixel(b, bitmap, false);
        }

    }
	private void drawWater(ByteBuffer b, Bitmap bitmap, int w, int h, int mouseX, int mouseY, boolean mousePressed) {
	    int pixel=0;
		// Maps pixels to interior cells 1..n; with width 480, mouseX 240 gives 240*127/480 + 1 =
		// 64, and mouseX 479 gives 127.
		int xx = (mouseX*n/width)+1;
		int yy = (mouseY*n/height)+1;

		// Fingerpaint uses only the frame at offset index, which stays 0 because this branch never
		// swaps. A press clears isFast, so the disc is stamped and the native pass runs.
		if(phyMode==P_FINGERPAINT){
			if(mousePressed) isFast=false;
			if (isFast==false){
				isFast = false;
	            if(mousePressed){
					int mx = xx;
					int my = yy;
					int x,y;
					int dx,dy;
					
					int size = fingerpaint_fingersize;
					// Stamps 512 into every cell whose Euclidean distance from (mx, my) is below
					// size; rows farther than size are skipped before the inner loop.
					for(y=0;y<xGridSize;y++) {
						if(Math.abs(my - y)<size) {
							dy = (my-y) * (my-y);
							pixel = y * xGridSize;
							for(x=0;x<yGridSize;x++) {
								dx = mx - x;
								if(Math.sqrt(dx * dx + dy) < size)
									ripple[pixel + x] = 512;
							}
						}
					}
				}

				NativeSmoke.makeFastFingerPaintAntialiasing(ripple, xGridSize, yGridSize);
				// Row 0 and row 128 are zeroed, and the left and right columns lose 37 per frame,
				// so an edge value of 512 reaches 0 after 14 frames without new stamps.
				cleanBorders(0, 37);

			}


            // Copies the frame into the byte map, clamping values above 255. An all-zero frame
            // sets isFast, so stamping and the native pass pause until the next press.
            int nullCount=0;
            int a=0;
            for(int i=0;i< smallPixelArray.length;i++){
                a = ripple[index+i];
                if(a==0) nullCount++;
                if(a>255) smallPixelArray[i]=(byte)255;
                else smallPixelArray[i] = (byte)(a&0xff);
            }
            if(nullCount== smallPixelArray.length){
                isFast=true;
            }
		}

		if(phyMode==P_WATER) {
			// Swapping offsets each frame makes the two halves of ripple alternate as current and
			// previous frame.
			int temp;
			temp = lastIndex;
	        lastIndex = index;
	        index = temp;
	        if(mousePressed) isFast=false;

			if (isFast==false){
	            if(mousePressed){
					int mx = xx;
					int my = yy;
					int x,y;
					int dx,dy;
					
					int size;
					size = water_fingersize;
					int div=20;
					
					int randWidth = width/div;
					int randHeight=0;
					if(height<width) randHeight= height/div;
					
					Random rand=new Random(System.currentTimeMillis());
					for(y=0;y<xGridSize;y++) {
						if(Math.abs(my - y)<size) {
							dy = (my-y) * (my-y);
							pixel = y * xGridSize;
							for(x=0;x<yGridSize;x++) {
								dx = mx - x;
								// Writing 512 into both frames keeps the disc present whichever
								// half the native step reads as the previous frame.
								if(Math.sqrt(dx * dx + dy) < size){
									ripple[pixel + x + index] = 512;
									ripple[pixel + x + lastIndex] = 512;
								}
							}
						}
					}
				}
			}
			// Runs every water frame, even when isFast is set. The native calls advance the ripple
			// between the two frames and turn the frame at index into bytes, returning how many
			// cells are zero.
			NativeSmoke.drawWaterInterpolation(ripple, lastIndex, index, xGridSize, yGridSize);
			int nullCount = NativeSmoke.makeWaterHeightMapByte(ripple, smallPixelArray, index, smallPixelArray.length);
			if(nullCount== smallPixelArray.length) isFast=true;
			else isFast=false;
		}
		
		// Water and fingerpaint track the pointer here; smoke does so inside setForce.
		prevMouseX = mouseX;
		prevMouseY = mouseY;

		drawFieldPixel(b, bitmap, true);

	}
	/**
	 * i is the offset of the frame inside ripple, and minus is the amount taken from nonzero
	 * edge-column values, floored at 0. Index 128 is the last row, xGridSize - 1.
	 */
	private void cleanBorders(int i, int minus) {
		int a=0;
		int pos=0;

		int topLine = 128*xGridSize+i;
		for(int x=0;x<xGridSize;x++){
			a = ripple[x+i+0];
			if(a>0) ripple[x+i+0]=0;
			a = ripple[x+topLine];
			if(a>0) ripple[x+topLine]=0;
		}

		for(int y=0;y<yGridSize;y++){
			pos = y*xGridSize+i;
			a = ripple[pos];
			if(a>0) {
				a-=minus;
				if(a<0) a=0;
				ripple[pos]=(short)a;
			}
			pos = y*xGridSize+i+xGridSize-1;
			a = ripple[pos];
			if(a>0) {
				a-=minus;
				if(a<0) a=0;
				ripple[pos]=(short)a;
			}
		}
	}
	/**
	 * Set when the last map needed no further work: all zero for smoke, water and fingerpaint, or
	 * all at the limit for blend.
	 */
	boolean isFast=false;
	
	/**
	 * With inspeed 35, a cell climbs 0, 35, ..., 245 and then reaches 255 after 8 frames; with
	 * outspeed 1 it takes 255 frames to fade out. nullCount counts cells sitting at the limit, but
	 * drawing happens on every call.
	 */
	private void drawBlend(ByteBuffer b, Bitmap bitmap, int w, int h, int mouseX, int mouseY, boolean mousePressed) {
		isFast=false;
		int a=0;
		int nullCount=0;
		if(mousePressed){
			for(int i=0;i< smallPixelArray.length;i++){
	    		a = smallPixelArray[i]&0xff;
				a+=blend_inspeed;
				if(a>255) a=255;
	    		if(a==255) nullCount++;
				smallPixelArray[i] = (byte)(a&0xff);
			}
		} else {
			for(int i=0;i< smallPixelArray.length;i++){
	    		a = smallPixelArray[i]&0xff;
				a-=blend_outspeed;
				if(a<0) a=0;
	    		if(a==0) nullCount++;
				smallPixelArray[i] = (byte)(a&0xff);
			}
		}

		if(nullCount== smallPixelArray.length) isFast=true;

		drawFieldPixel(b, bitmap, true);
	}

	/**
	 * Diffusion rate passed to calculateDensity for the density field.
	 */
	float diff=0.001f;
	int[] imgPixels;
	int[] topImagePixel;
    int imgW=480;
    int imgH=800;
	/**
	 * Native fill of the whole array with 0f.
	 */
	public void initField(float[] f){
		NativeSmoke.fillArray(f, 0, 0f, f.length);
	}
	public void initVelocity()
	{
		initField(u);
		initField(v);
		initField(uPrev);
		initField(vPrev);
	}

	public void initDensity()
	{
		initField(dens);
		initField(densPrev);	
	}

	/**
	 * Allocates 129*129 = 16641 floats per field, then zeroes velocity and density.
	 */
	public void reset() {
        u = new float[gridSize * gridSize];
        v = new float[gridSize * gridSize];
        uPrev = new float[gridSize * gridSize];
        vPrev = new float[gridSize * gridSize];
        
        dens = new float[gridSize * gridSize];
        densPrev = new float[gridSize * gridSize];
        
		initVelocity();
		initDensity();
	}
	public void addSource(float[] x, float[] s, float dt) {
		NativeSmoke.addSource(x, s, dt, gridSize * gridSize);
    }

	/**
	 * b is 0 for density, 1 for u and 2 for v, as used by the calls below.
	 */
	public void setBnd(int b, float[] x) {
		NativeSmoke.setBnd(b, x, n, xGridSize);
	}

	public void diffuse(int b, float[] x, float[] x0, float diff, float dt)
	{
		NativeSmoke.diffuse(b, x, x0, diff, dt, solverIterations, n, xGridSize);
	}

	public void project(float[] u, float[] v, float[] p, float[] div) {
		NativeSmoke.project(u, v, p, div, solverIterations, n, xGridSize);
	}

	public void advect(int b, float[] d, float[] d0, float[] u, float[] v) {
		NativeSmoke.advect(b, d, d0, u, v, dt, n, xGridSize);
	}	

	/**
	 * The swaps only exchange local references. With u = A and u0 = B: addSource adds B into A;
	 * after the swap, diffuse writes B from A; project uses A as scratch; the second swap lets
	 * advect write A from B. The result therefore ends in the caller's u, while uPrev and vPrev
	 * are left as scratch, which is why setForce clears them each step.
	 */
	public void calculateVelocity(float[] u, float[] v, float[] u0, float[] v0, float visc, float dt) {
		float[] t;
		addSource(u, u0, dt);
		addSource(v, v0, dt);

		t=u; u=u0; u0=t;
		t=v; v=v0; v0=t;
		
		diffuse(1, u, u0, visc, dt);
		diffuse(2, v, v0, visc, dt);

		project(u, v, u0, v0);

		t=u; u=u0; u0=t;
		t=v; v=v0; v0=t;

		advect(1, u, u0, u0, v0);
		advect(2, v, v0, u0, v0);

		project(u, v, u0, v0);
	}

	/**
	 * With x = A and x0 = B: the source is added into A, diffuse writes B from A, and advect
	 * writes A back from B. The new density lands in dens, and densPrev is scratch until setForce
	 * clears it.
	 */
	public void calculateDensity(float[] x, float[] x0, float[] u, float[] v, float diff, float dt) {
		float[] t;

		addSource(x, x0, dt);
		t=x; x=x0; x0=t;

		diffuse(0, x, x0, diff, dt);

		t=x; x=x0; x0=t;

		advect(0, x, x0, u, v);
	}
	
	// renders density
	public void drawFieldPixel(ByteBuffer b, Bitmap bitmap, boolean onlyDraw){
		// Only smoke passes false: the density interior, tox*toy = 127*127 = 16129 cells, is
		// mapped through the gradient into smallPixelArray. If every cell is zero, isFast is set.
		if(onlyDraw==false){
			isFast=false;
			
			lastTime = System.currentTimeMillis();

			int maxf = numGradientColours-1;
			int tox=xGridSize-2;
			int toy=yGridSize-2;
			int nullCount= NativeSmoke.makeDrawMap(dens, gradientColours, numGradientColours, smallPixelArray, xGridSize, yGridSize, tox, toy, maxf);
			if((nullCount== tox*toy))
				isFast=true;
		}

		if (mode == M_BITMAP) {
			NativeSmoke.resizeBilinearImageByteWithDraw(smallPixelArray, imgPixels, b, bitmap, topImagePixel, xGridSize, yGridSize, width, height);

        } else if (mode == M_FIXEDCOLOR) {
			NativeSmoke.resizeBilinearGrayIntWithDraw(smallPixelArray, imgPixels, b, bitmap, fixedcolor, xGridSize, yGridSize, width, height);

        } else if (mode == M_COLOR) {
			NativeSmoke.resizeBilinearColorIntWithDraw(smallPixelArray, imgPixels, b, bitmap, owncolor, xGridSize, yGridSize, width, height);

        }

	}

    /**
     * Index 0..5 set from colour names in setData; the default 2 is the same value "blue" maps to.
     * owncolor is the colour passed for M_COLOR.
     */
    int fixedcolor=2;
    int owncolor=0x1122ff;

	private void resizeBilinearGrayIntWithDraw(int[] sourcePixels, int w, int h, int w2, int h2) {
		int a, b, c, d, gray, i, j, index;
		long one_min_y_diff;
		long x;
		int xr;
		long y = 0;
		long x_diff, y_diff, one_min_x_diff;

		int x_ratio = ((w-1)<<16)/w2 ;
		int y_ratio = ((h-1)<<16)/h2 ;
		int y_index;
		int offset = 0;
		
		for (i=0;i<h2;i++) {
			xr = (int)(y>>16);
			y_diff = y - (xr<<16);
			one_min_y_diff = 65536 - y_diff;
			y_index = xr * w;
			x = 0;
			for (j=0;j<w2;j++) {
				xr = (int)(x>>16);
				x_diff = x - (xr<<16);
				one_min_x_diff = 65536 - x_diff;
				index = y_index + xr;			
				
				a = sourcePixels[index];
				b = sourcePixels[index+1];
				c = sourcePixels[index+w];
				d = sourcePixels[index+w+1];

				gray = (int)((a*one_min_x_diff*one_min_y_diff + b*x_diff*one_min_y_diff + c*y_diff*one_min_x_diff + d*x_diff*y_diff)>>32);
				int pixel = imgPixels[offset];
				int alpha = gray & 0xff;
				int inverseAlpha = 255 - alpha;
				offset++;
				
				x += x_ratio;
			}
			y += y_ratio;
	    }
	}

	/**
	 * 16.16 fixed point: for w = 129 and w2 = 480 the step is (128<<16)/480 = 17476, about 0.267
	 * source cells. Using w - 1 keeps xr + 1 in range: 479*17476 >> 16 = 127. The four weights sum
	 * to 2^32, so >> 32 yields a weighted average of the low bytes, computed in long to avoid
	 * overflow.
	 */
	public int[] resizeBilinearGrayInt(int[] pixels, int w, int h, int w2, int h2) {
		int[] temp = new int[w2*h2] ;
		int a, b, c, d, gray, i, j, index;
		long one_min_y_diff;
		long x;
		int xr;
		long y = 0;
		long x_diff, y_diff, one_min_x_diff;

		int x_ratio = ((w-1)<<16)/w2 ;
		int y_ratio = ((h-1)<<16)/h2 ;
		int y_index;
		int offset = 0;
		
		for (i=0;i<h2;i++) {
			xr = (int)(y>>16);
			y_diff = y - (xr<<16);
			one_min_y_diff = 65536 - y_diff;
			y_index = xr * w;
			x = 0;
			for (j=0;j<w2;j++) {
				xr = (int)(x>>16);
				x_diff = x - (xr<<16);
				one_min_x_diff = 65536 - x_diff;
				index = y_index + xr;			
				
				a = pixels[index] & 0xff;
				b = pixels[index+1] & 0xff;
				c = pixels[index+w] & 0xff;
				d = pixels[index+w+1] & 0xff;

				gray = (int)((a*one_min_x_diff*one_min_y_diff + b*x_diff*one_min_y_diff + c*y_diff*one_min_x_diff + d*x_diff*y_diff)>>32);
				temp[offset++] = gray;
				
				x += x_ratio;
			}
			y += y_ratio;
	    }
		return temp;
	}
	/**
	 * Same sampling as resizeBilinearGrayInt in float arithmetic; the int cast truncates rather
	 * than rounds.
	 */
	public int[] resizeBilinearGray(int[] pixels, int w, int h, int w2, int h2) {
		int[] temp = new int[w2*h2] ;
		int a, b, c, d, x, y, index, gray, yw;
		float x_ratio = ((float)(w-1))/w2 ;
		float y_ratio = ((float)(h-1))/h2 ;
		float x_diff, y_diff;
		int offset = 0 ;
		for (int i=0;i<h2;i++) {
			y = (int)(y_ratio * i) ;
			y_diff = (y_ratio * i) - y ;
			yw = y*w;
			for (int j=0;j<w2;j++) {
				x = (int)(x_ratio * j) ;
				x_diff = (x_ratio * j) - x ;
				index = yw+x ;
				
				a = pixels[index] & 0xff;
				b = pixels[index+1] & 0xff;
				c = pixels[index+w] & 0xff;
				d = pixels[index+w+1] & 0xff;

				gray = (int)(a*(1-x_diff)*(1-y_diff) + b*(x_diff)*(1-y_diff) +
						c*(y_diff)*(1-x_diff) + d*(x_diff*y_diff));
				temp[offset++] = gray;
			}
		}
		return temp ;
	}
	/**
	 * Interpolates blue, green and red separately from the low three bytes and forces alpha
	 * opaque, since each channel average stays within 0..255.
	 */
	public static int[] resizeBilinear(int[] pixels, int w, int h, int w2, int h2) {
		int[] temp = new int[w2*h2] ;
		int a, b, c, d, x, y, index;
		float x_ratio = ((float)(w-1))/w2 ;
		float y_ratio = ((float)(h-1))/h2 ;
		float x_diff, y_diff,blue, red, green ;
		int offset = 0 ;
		for (int i=0;i<h2;i++) {
			for (int j=0;j<w2;j++) {
				x = (int)(x_ratio * j) ;
				y = (int)(y_ratio * i) ;
				x_diff = (x_ratio * j) - x ;
				y_diff = (y_ratio * i) - y ;
				index = (y*w+x) ;			
				
				a = pixels[index] ;
				b = pixels[index+1] ;
				c = pixels[index+w] ;
				d = pixels[index+w+1] ;
				
				// blue element
				// Yb = Ab(1-w)(1-h) + Bb(w)(1-h) + Cb(h)(1-w) + Db(wh)
				blue = (a&0xff)*(1-x_diff)*(1-y_diff) + (b&0xff)*(x_diff)*(1-y_diff) +
						(c&0xff)*(y_diff)*(1-x_diff)   + (d&0xff)*(x_diff*y_diff);

				// green element
				// Yg = Ag(1-w)(1-h) + Bg(w)(1-h) + Cg(h)(1-w) + Dg(wh)
				green = ((a>>8)&0xff)*(1-x_diff)*(1-y_diff) + ((b>>8)&0xff)*(x_diff)*(1-y_diff) +
						((c>>8)&0xff)*(y_diff)*(1-x_diff)   + ((d>>8)&0xff)*(x_diff*y_diff);

				// red element
				// Yr = Ar(1-w)(1-h) + Br(w)(1-h) + Cr(h)(1-w) + Dr(wh)
				red = ((a>>16)&0xff)*(1-x_diff)*(1-y_diff) + ((b>>16)&0xff)*(x_diff)*(1-y_diff) +
						((c>>16)&0xff)*(y_diff)*(1-x_diff)   + ((d>>16)&0xff)*(x_diff*y_diff);

				temp[offset++] = 
						0xff000000 | ((((int)red)<<16)&0xff0000) | ((((int)green)<<8)&0xff00) | ((int)blue);
			}
		}
		return temp ;
	}

	/**
	 * Offsets of the current and previous frame in ripple, 0 and 16641 after setData, swapped
	 * every water frame.
	 */
	int index;
	int lastIndex;
	short[] ripple;

	/**
	 * One byte per grid cell; the shared output of all three physics paths and the input of every
	 * resize.
	 */
	byte[] smallPixelArray = new byte[(xGridSize)*(yGridSize)];

	public SmokeEffect(){
	}

	public final static float pow(float a, float b) {
		return (float) Math.pow(a,b);
	};
	/**
	 * On equal inputs min and max both return b.
	 */
	public final static float min(float a, float b) {
		return a >= b ? b : a;
	};
	public final static float max(float a, float b) {
		return a <= b ? b : a;
	};
	public final static int floor(float what){
		return (int)Math.floor(what);
	}
	
	float myAbs(float f){
		if(f>=0) return f;
		return -f;
	}
	
	/**
	 * Sources are cleared on every call so force does not pile up across frames. Velocity force is
	 * the pointer delta in pixels, and density is |dx + dy| clamped to [0, 2]: moving from
	 * (100,100) to (110,95) gives 5, clamped to 2, while (100,100) to (105,95) gives 0 and adds no
	 * density.
	 */
	public void setForce(int mouseX, int mouseY, boolean mousePressed){
		//first reset forces
		initField(densPrev);
		initField(uPrev);
		initField(vPrev);

		if(mousePressed) {
			int x, y;
			x = (mouseX * n) / width + 1;
			y = (mouseY * n) / height + 1;
			
			//xVelForce
			setForceArea(uPrev, x, y, mouseX - prevMouseX, smoke_velocitybrushsize);
			//yVelForce
			setForceArea(vPrev, x, y, mouseY - prevMouseY, smoke_velocitybrushsize);
	
			int m = (mouseX - prevMouseX) + (mouseY - prevMouseY);
	
			setForceArea(densPrev, x, y, myRange(myAbs(m), 0, 2), smoke_densitybrushsize);
		}
		prevMouseX = mouseX;
		prevMouseY = mouseY;
	}
	
	// clamps f to [minf, maxf]
	float myRange(float f, float minf, float maxf) {
		if(f<minf) f=minf;
		else {
			if(f>maxf) f=maxf;
		}
		return f;
	}
	// adds force s around (x,y), falling off linearly to zero at radius r
	public void setForceArea(float[] field, int x, int y, float s, float r) {
		float DR;
		// loops over square from lower left to upper right of smoke_brush
		int from = (int)myRange(x-r,1, n);
		int to = (int)myRange(x+r,1, n);
		int from2 = (int)myRange(y-r,1, n);
		int to2 = (int)myRange(y+r,1, n);
		int dx,dy;
		int i,j,ii;
		// loop over square increment steps of 1
		for(i=from;i<=to;i++){
			ii = i * (xGridSize);
			dx = (x - i);
			dx = dx*dx;
			for(j=from2;j<=to2;j++){
				dy = (y - j);
				DR = 1 - (float)(Math.sqrt(dy*dy +dx) / r); // DR is a falloff value that mitigates the force down to zero the farther from origen of smoke_brush
				field[ii + j] += myRange(DR,0,1) * s; // changes field by the mitigated smoke_brushstroke force
			}
		}
	}
	
	/**
	 * Each string comparison replaces the value only on a match, so unknown strings keep the
	 * previous setting. Blend clears the byte map so fading starts from zero. Water and
	 * fingerpaint also allocate a fresh 2*16641-cell ripple and reset the frame offsets; phyMode
	 * is set to water first, then overridden for fingerpaint.
	 */
	public void setData(String covermode, String phymode, int owncolor, String fixedcolorstr){
		this.owncolor=owncolor;
		fixedcolor=fixedcolorstr.equals("red") ? 0:fixedcolor;
		fixedcolor=fixedcolorstr.equals("green") ? 1:fixedcolor;
		fixedcolor=fixedcolorstr.equals("blue") ? 2:fixedcolor;
		fixedcolor=fixedcolorstr.equals("brightgray") ? 3:fixedcolor;
		fixedcolor=fixedcolorstr.equals("normalgray") ? 4:fixedcolor;
		fixedcolor=fixedcolorstr.equals("darkgray") ? 5:fixedcolor;
		
		mode=covermode.equals("image") ? M_BITMAP:mode;
		mode=covermode.equals("color") ? M_COLOR:mode;
		mode=covermode.equals("fixedcolor") ? M_FIXEDCOLOR:mode;
		
		phyMode=phymode.equals("smoke") ? P_SMOKE:phyMode;
		if(phymode.equals("blend")) {
			phyMode=P_BLEND;
			for(int i=0;i< smallPixelArray.length;i++) {
				smallPixelArray[i]=0;
			}
		}
		if(phymode.equals("water") || (phymode.equals("fingerpaint"))){
			for(int i=0;i< smallPixelArray.length;i++) {
				smallPixelArray[i]=0;
			}
			// Two frames (129 x 129) are declared to double buffer
			ripple = new short[2 * xGridSize * yGridSize];
			index = 0;
			lastIndex = xGridSize * yGridSize;
	        for (int i=0; i < ripple.length; i++){
	        	ripple[i] = 0;
	        }

	        phyMode=P_WATER;
			if(phymode.equals("fingerpaint")) {
				phyMode=P_FINGERPAINT;
			}
		}
	}
	

}
