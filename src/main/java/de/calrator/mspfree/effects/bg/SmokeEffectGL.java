/*
 * Drives four touch-driven visual modes (smoke, water, fingerpaint, blend) and turns each frame
 * into a 128×128, four-bytes-per-texel texture in bMap. setData picks the mode and colours, setup
 * (through reset) allocates the smoke grids, and draw is then called each frame with the touch
 * state and dispatches to one mode. Every mode leaves its result in the shared smallPixelArray,
 * which drawFieldPixel converts into bMap through NativeSmoke. The shared isFast flag marks a
 * frame that produced nothing visible, so smoke and fingerpaint can skip simulation work until the
 * touch moves or is pressed again.
 */
package de.calrator.mspfree.effects.bg;

import android.graphics.Bitmap;

import de.calrator.msp.effects.NativeSmoke;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SmokeEffectGL
{
	final int n = 127;				// Anzahl der Abschnitte
	final int gridSize = n + 2;		// (n+2)
	int solverIterations=3;						// Iterationen bei Jacobi

	float viscosity=0.0001f; 		// Viskosität
	float dt=0.062f;				// Schritt
	float diff=0.001f;				// Diffusion

	/**
	 * Velocity (u, v) and density fields plus their source buffers, each gridSize*gridSize = 16641
	 * floats; allocated by reset and dropped by freeMem, so the smoke path needs reset before
	 * drawing.
	 */
	float u[];						// Notation einführen
	float v[];
	float uPrev[];
	float vPrev[];
	float dens[];
	float densPrev[];
	
	/**
	 * Used both for the movement deltas in setForce and for the change test in drawSmoke.
	 */
	int prevMouseX,prevMouseY;		// Position der Maus beim letzten Mal

	// Radius der Kreise die angezeigt werden
	final int densityBrushSize = 42;
	final int velocityBrushSize = 42;

	boolean OPENGL = true;
	
	// Stuff for Water Effect
	final int xGridSize = 128+1;
	/**
	 * Equal to gridSize (129), which is why setForceArea can use xGridSize as the row stride of
	 * the smoke arrays.
	 */
	final int yGridSize = 128+1;
	/**
	 * Offsets of the current and previous halves of ripple, 0 and 16641; water mode swaps them
	 * every frame.
	 */
	int index,lastIndex;
	short ripple[];
		
	// Grundeinstellung (nicht ändern)
	boolean isOpenGL = false;
	boolean showDensity = true;	// rendern wir Rauch/Wasser
	
	// Userdefinierte Werte (weiss nicht ob die jetzt auch änderbar sein müssen).
	int water_fingersize = 15;
	int fingerpaint_fingersize = 25;
	int smoke_densitybrushsize = 42;
	int smoke_velocitybrushsize = 42;
	public final static int WATER_FINGERSIZEMIN = 10;
	public final static int FINGERPAINT_FINGERSIZEMIN = 5;
	public final static int WATER_FINGERSIZEDEFAULT = 5;
	public final static int FINGERPAINT_FINGERSIZEDEFAULT = 20;

    int blend_inspeed = 40;			// Schnelligkeit mit er Blend einblendet
    int blend_outspeed = 6;			// Schnelligkeit mit er Blend rausblendet
    public final static int BLEND_INSPEEDMIN = 5;
    public final static int BLEND_OUTSPEEDMIN = 5;
    public final static int BLEND_INSPEEDDEFAULT = 35;
    public final static int BLEND_OUTSPEEDDEFAULT = 1;
	
	int width = 480;
	int height = 800;
	int imgW = 480;
	int imgH = 800;

	boolean init = false;

	int owncolor=0x1122FF;
	int fixedcolor = 2; 		// 0=rot 1=grün 2=blau 3=hellgrau 4=grau 5=dunkelgrau
	
	// Welches Cover?
	int M_BITMAP=1,M_COLOR=2,M_FIXEDCOLOR=3;
	int mode=M_BITMAP;
	// Welche Anzeige
	int     P_SMOKE=10;
	static int P_WATER=11,      P_BLEND=12,   P_FINGERPAINT=13;
	int phyMode=P_SMOKE;

	int[] cicleLines = null;
	long lastTime = System.currentTimeMillis();
	/**
	 * One byte per 129×129 cell; every mode writes its frame here before it is turned into the
	 * texture.
	 */
	byte[] smallPixelArray = new byte[gridSize*gridSize];


	/**
		program loop
	**/

	public void setup(boolean ogl)
	{
		// Only smoke mode allocates here; the water and fingerpaint buffers are created by setData
		// instead.
		isOpenGL = ogl;
		if (phyMode==P_SMOKE)
		{
			reset();
		}
		init=true;
	}

	public void draw(ByteBuffer b,Bitmap bitmap,int w,int h,int mouseX,int mouseY,boolean mousePressed)
	{
		// Stored so setForce can scale touch coordinates onto the grid.
		width = w;
		height = h;
		if (phyMode==P_WATER || phyMode==P_FINGERPAINT)
		{
			drawWater(b,bitmap,w,h,mouseX, mouseY,mousePressed);
		}
		else
		if (phyMode==P_BLEND)
		{
			drawBlend(b,bitmap,w,h,mouseX, mouseY,mousePressed);
		}
		else
		if (phyMode==P_SMOKE)
		{
			drawSmoke(b,bitmap,w,h,mouseX, mouseY,mousePressed);
		}
	}

    boolean isFast = false;
	// Texturpuffer (128*128*4 Bytes)
	ByteBuffer bMap = ByteBuffer.allocateDirect(128*128*4).order(ByteOrder.nativeOrder());

	private void drawSmoke(ByteBuffer b, Bitmap bitmap, int w, int h,int mouseX, int mouseY,	boolean mousePressed)
	{
		// When isFast is true and the touch has not moved, the previous texture in bMap is reused
		// unchanged.
		if (mouseX!=prevMouseX || mouseY!=prevMouseY || isFast == false)	// nur rechnen, wenn sich die Maus bewegt hat oder noch Rauch sichtbar ist
		{
			// Always passed as pressed; with no movement the deltas are zero, so setForceArea adds
			// nothing and the solver only evolves the existing fields.
			setForce(mouseX,mouseY,true);
			calculateVelocity(u,v,uPrev,vPrev,viscosity, dt);
			calculateDensity(dens,densPrev,u,v,diff, dt);
			
			// Update der Pixel!
			drawFieldPixel(b,bitmap,false);
		}
	}


	private void drawWater(ByteBuffer b, Bitmap bitmap, int w, int h,int mouseX, int mouseY,	boolean mousePressed)
	{
		// Maps the touch onto cells 1..n; with w = 480, mouseX 0 gives 1 and mouseX 479 gives
		// 479*127/480 + 1 = 127.
		final int xx = mouseX * n / w + 1;
		final int yy = mouseY * n / h + 1;
		
		int mx,my,size;
	
		if (phyMode==P_FINGERPAINT)	// Fingerpaint reagiert sofort! Also ran an die Buletten!
		{
			// A press wakes the simulation; it only goes back to idle once the height map is
			// entirely zero.
			if (mousePressed)
			{
				isFast=false;
			}
				
			if (isFast==false)
			{
				isFast=false;				// je nach Bewegung wirds auf true oder false gesetzt.

				if (mousePressed)
				{
					mx=xx;
					my=yy;
					size=fingerpaint_fingersize;
					if (ciclemap==null)
					{
						ciclemap = makeFastCicleMap(size);
					}
					drawFastCicleMap(mx,my,false);
				}
				
				// Works on the buffer at offset 0 only; index never changes in this mode because
				// the swap below happens in water mode alone.
				NativeSmoke.makeFastFingerPaintAntialiasing(ripple,xGridSize,yGridSize);

				// Sauberkeit!!! 
				cleanBorders(0,37);
			}
			// else auch trotzdem freiwillig ins Framelimit! 
			
			final int nullCount = NativeSmoke.makeWaterHeightMapByte(ripple,smallPixelArray,index,smallPixelArray.length);
			// A zero count equal to the array length means nothing is left to show, so later
			// frames skip stamping and smoothing.
			if (nullCount==smallPixelArray.length)
			{
				isFast=true;
			}
		} 

		if (phyMode==P_WATER)
		{
			// Änderungen?
			int i = index;
			// Swaps the roles of the two ripple halves, so this frame's previous state is the last
			// frame's current one.
			index = lastIndex;
			lastIndex = i;
	
			if (mousePressed)
			{
				isFast=false;
			}
	
			if (isFast==false && mousePressed==true)
			{
				mx=xx;
				my=yy;
				size=water_fingersize;
				if (ciclemap==null)
				{
					ciclemap = makeFastCicleMap(size);		
				}
				// Water stamps both halves so the wave solver sees a raised area in both states.
				drawFastCicleMap(mx,my,true);
			}
			// else auch trotzdem freiwillig ins Framelimit! 
			
			NativeSmoke.drawWaterInterpolation(ripple,lastIndex,index,xGridSize,yGridSize);
						
			// Unlike fingerpaint, water mode recalculates isFast in both directions every frame.
			final int nullCount = NativeSmoke.makeWaterHeightMapByte(ripple,smallPixelArray,index,smallPixelArray.length);
			if (nullCount==smallPixelArray.length)
			{
				isFast=true;
			}
			else
			{
				isFast=false;
			}
		}
		
		prevMouseX=mouseX;prevMouseY=mouseY;

		// Only uploads smallPixelArray; the smoke colour mapping is skipped because the height map
		// is already in it.
		drawFieldPixel(b,bitmap,true);
	}

	/**
	 * Stamps the cached disc into ripple at cell (mx, my): row y of ciclemap is the half-width of
	 * the chord at height my + y − length/2, and cells from mx − half to mx + half − 1 are set.
	 * Needs ciclemap to be built first.
	 */
	private void drawFastCicleMap(int mx, int my,boolean needLastIndex)
	{
		for (int y=0; y<ciclemap.length; y++)
		{
		   	// With radius 15 the map has 30 rows, so row 0 lands 15 cells above my.
		   	final int yy =my+ y-ciclemap.length/2;
		   	if (yy>=0 && yy<xGridSize)
		   	{
		   		if (ciclemap[y]>0)
		   		{
		   			int xx = mx-ciclemap[y];
		   			int xxto = mx+ciclemap[y];
		   			int yya = yy*xGridSize;

				   	if (xx<0){xx=0;}
				   	// The upper bound is exclusive in the loop below, so clamping to xGridSize
				   	// still keeps writes inside the row.
				   	if (xxto>=xGridSize){xxto=xGridSize;}
	
				   	if (xx<xGridSize && xxto>0)
				   	{
					    for (int i=xx; i<xxto; i++)
					    {
					       	final int yyaa = yya+i;
					       	// Relative to the current half chosen by index; lastIndex reaches the
					       	// other half of the same array.
					       	ripple[index+yyaa]= 512;
					       	if (needLastIndex)
					       	{
					       		ripple[lastIndex+yyaa]= 512;
					       	}
					   	}
				   	}
		   		}
		   	}
		}
	}
	
	
	/**
	 * Zeroes positive values in the top and bottom rows and reduces positive values in the left
	 * and right columns by minus, never below zero; i is the offset of the buffer half to treat.
	 */
	private void cleanBorders(int i,int minus)
	{
		int cell;

		// obere und untere Zeile löschen, linke und rechte Spalte abschwächen
		final int bottomLine = i + xGridSize*(xGridSize-1);
		for (int x=0;x<xGridSize;x++)
		{
			cell = ripple[i + x + 0];
			if (cell>0)
			{
				ripple[i + x + 0]=0;
			}
			cell = ripple[x + bottomLine];
			if (cell>0)
			{
				ripple[x + bottomLine]=0;
			}
		}
		// Example with minus 37: a side cell of 30 becomes −7 and is clamped to 0, while 100
		// becomes 63.
		for (int y=0;y<xGridSize;y++)
		{
			int pos = i + y*xGridSize;

			cell = ripple[pos];
			if (cell>0)
			{
				cell -=minus;
				if (cell < 0)
				{
					cell = 0;
				}
				
				ripple[pos]=(short)cell;
			}
			pos = y*xGridSize + i + (xGridSize-1);
			cell = ripple[pos];
			if (cell>0)
			{
				cell -=minus;
				if (cell < 0)
				{
					cell = 0;
				}
				ripple[pos]=(short)cell;
			}
		}
	}

	/**
	 * All bytes of smallPixelArray share one level, so the first byte is read as the current
	 * level; a press raises it by blend_inspeed up to 255, a release lowers it by blend_outspeed
	 * down to 0.
	 */
	private void drawBlend(ByteBuffer b, Bitmap bitmap, int w, int h,int mouseX, int mouseY,	boolean mousePressed)
	{
		int nullCount=0;
		isFast=false;
		if (mousePressed)
		{
			// The mask turns the signed byte back into 0..255; a level of 250 plus 40 becomes 290
			// and is capped at 255.
			int level=smallPixelArray[0]&0xFF;
			level+=blend_inspeed;
			if (level>255)
			{
				level=255;
			}
			for (int y=0;y<smallPixelArray.length;y++)
			{
				smallPixelArray[y] = (byte)(level & 0xFF);
			}
		}
		else
		{
			int level=smallPixelArray[0]&0xFF;
			level-=blend_outspeed;
			if (level<0)
			{
				level=0;
			}
			// At level 0 the frame is blank, so isFast is set for the caller.
			if (level==0){nullCount=smallPixelArray.length;};
			for (int y=0;y<smallPixelArray.length;y++)
			{
				smallPixelArray[y] = (byte)(level & 0xFF);
			}
		}

		if (nullCount==smallPixelArray.length){isFast=true;}
		
		drawFieldPixel(b,bitmap,true);
		
	}

	/**
		initial values
	**/

	public void reset()
	{	
		// Fresh arrays replace any earlier fields, discarding all smoke state.
		u = new float[gridSize*gridSize];
		v = new float[gridSize*gridSize];
		uPrev = new float[gridSize*gridSize];
		vPrev = new float[gridSize*gridSize];
		dens = new float[gridSize*gridSize];
		densPrev = new float[gridSize*gridSize];
		
		initVelocity();
		initDensity();
	}

	public void initField(float x[])
	{
		// Zeroes every element through the native helper, using the array's own length.
		NativeSmoke.fillArray(x,0,0.0f,x.length);
	}

	public void initVelocity(){initField(u);initField(v);initField(uPrev); initField(vPrev);}
	public void initDensity(){initField(dens);initField(densPrev);}
	
	public void addSource(float x[], float s[], float dt)
	{
		// Adds dt times s to x over the whole grid, boundary cells included.
		NativeSmoke.addSource(x, s, dt,gridSize*gridSize);
	}

	// Reflected Boundary Conditions ( die Ränder selbst abmachen)
    // einige Bereiche, setze seitlichen Wert auf unten oder oben
    // 0 für die Dichte
    // 1 für die Geschwindigkeit in x-Richtung
    // 2 für die Geschwindigkeit in y-Richtung

	public void setBnd(int b, float x[])
	{
		NativeSmoke.setBnd(b, x, n,gridSize);
	}
	public void diffuse (int b, float x[], float x0[], float diff, float dt)
	{
		NativeSmoke.diffuse(b, x, x0, diff, dt,solverIterations,n,gridSize);
	}

	public void project(float u[], float v[], float p[], float div[] )
	{
		NativeSmoke.project(u, v, p, div,solverIterations,n,gridSize);
	}

	public void advect(int b, float d[], float d0[],float u[], float v[])
	{
		NativeSmoke.advect(b, d, d0, u, v,dt,n,gridSize);
	}

	/**
	 * Velocity step: add sources, diffuse, project, advect, project. The swaps only exchange local
	 * references; after two swaps per component the final advect and project write into the
	 * caller's u and v, while u0 and v0 also serve as the last two arguments to project. setForce
	 * clears them before new sources go in.
	 */
	public void calculateVelocity(float u[], float v[],float u0[], float v0[], float visc, float dt)
	{
		addSource ( u, u0, dt); addSource ( v, v0, dt );
		float[] tmp;
		
		// From here on u names the caller's source array, so diffuse writes into it and reads the
		// summed field from the caller's u.
		tmp=u0;u0=u;u=tmp;
		tmp=v0;v0=v;v=tmp;
		
		diffuse ( 1, u, u0, visc, dt);
		diffuse ( 2, v, v0, visc, dt);
		
		// Called between the swaps, this project passes the caller's u and v arrays as the last
		// two arguments.
		project ( u, v, u0, v0 );
		tmp=u0;u0=u;u=tmp;
		tmp=v0;v0=v;v=tmp;
		
		advect ( 1, u, u0, u0, v0 );
		advect ( 2, v, v0, u0, v0 );
		
		// Called again after advection; the advected field goes through project once more.
		project ( u, v, u0, v0 );
	}


	/**
	 * Density step with two reference swaps, so after add, diffuse and advect the result ends in
	 * the caller's x (dens) and x0 holds the diffused intermediate.
	 */
	public void calculateDensity(float x[], float x0[],float u[], float v[], float diff, float dt)
	{
		addSource ( x, x0, dt);
		float[] tmp=x0;x0=x;x=tmp;

		diffuse ( 0, x, x0, diff, dt);
		tmp=x0;x0=x;x=tmp;

		advect ( 0, x, x0, u, v);
	}

	
	int temp=0;
	/**
	 * With onlyDraw false it first maps dens through gradientColours into smallPixelArray; in both
	 * cases it then converts smallPixelArray into the 128×128 texture bMap.
	 */
	public void drawFieldPixel(ByteBuffer b,Bitmap bitmap,boolean onlyDraw)
	{
		// draw in memory

		temp++;
		
		if (onlyDraw==false)
		{
			isFast=false;
			lastTime = System.currentTimeMillis();
		
			final int maxf = numGradientColours-1;
			final int tox = 128;
			final int toy = 128;
		
			int nullCount = NativeSmoke.makeDrawMap(dens,gradientColours,numGradientColours,smallPixelArray, xGridSize, yGridSize,tox,toy,maxf);
			// 16384 is 128×128 texels; a count that large marks the smoke frame as idle for
			// drawSmoke.
			if (nullCount==16384){isFast=true;};
		}
		
		((Buffer) bMap).rewind();
		// Rewinding puts the position back at zero before the texture is rewritten into the reused
		// direct buffer.
		NativeSmoke.make128TransTexture(smallPixelArray,bMap);
	}

	int aa=0;
	/**
	 * Built on first press and reused; setData resets it to null, so a new finger size only takes
	 * effect after the next setData.
	 */
	short[] ciclemap=null;
	/**
	 * Builds 2*size rows; for row offset y it scans x from −radius upward and stores −x at the
	 * first point strictly inside the circle, which is the chord's half-width.
	 */
	short[] makeFastCicleMap(int size)
	{
		int radius = size;
		
		short[] map = new short[radius*2];
		for (int i=0; i<map.length; i++){map[i] =0;}

		final int mx = 0;
		final int my = 0;

		for(int y = -radius; y < radius; y++)
	    {
	       int yyy = (my-y)*(my-y);

	       // now calculate end points of the chord on X-axis 
	       for(int x = -radius; x < radius; x++)
	       {
	          int xxx = (mx-x);
	          // For radius 15, row y = 0 first passes at x = −14 (distance 14 < 15) and stores 14;
	          // row y = −15 never passes and stays 0, so drawFastCicleMap skips it.
	          if(Math.sqrt(xxx*xxx + yyy) < radius)
	          {
	     	      map[radius+y] = (short)-x;
	              break;
	          }
	       }
	    }
		return map;
	}	
	

	// Mathefunktionen
	float myAbs(float value){if (value>=0){return value;}else{return -value;}}
	public static final float pow(float base, float exp){return (float)Math.pow(base, exp);}
	public static final float min(float a, float b){return a<b ? a : b;}
	public static final float max(float a, float b){return a>b ? a : b;}
	public static final int floor(float value){return (int) Math.floor(value);}

	/**
		mouse drags
	**/
	public void setForce(int mouseX, int mouseY, boolean mousePressed)
	{
		// Sources are rebuilt from scratch each frame, so earlier touches don't add up in the
		// source fields.
		initField(densPrev);
		initField(uPrev);
		initField(vPrev);

		if (mousePressed)
		{
			// relative Mauskoordinaten, nach gridsize skaliert
			final int x = (1+(mouseX*n/(width)));
			// Example: height 800, mouseY 400 gives 1 + 400*127/800 = 64.
			final int y = (1+(mouseY*n/(height)));

			// Mausbewegung auf U abbilden (u ist die bewegung von links nach rechts)
			
			setForceArea(uPrev,x,y,(mouseX-prevMouseX),smoke_velocitybrushsize);
			setForceArea(vPrev,x,y,(mouseY-prevMouseY),smoke_velocitybrushsize);

			float m = (mouseX-prevMouseX)+(mouseY-prevMouseY);
			// Density added is the absolute sum of both deltas clamped to 0..2, so a move of (+3,
			// −3) adds no smoke.
			setForceArea(densPrev,x,y,myRange(myAbs(m),0,2),smoke_densitybrushsize);
		}
		prevMouseX = mouseX;
		prevMouseY = mouseY;
	}

	
	float myRange(float value,float low,float high)
	{
		return value<low?low:value>high?high:value;
	}

	/**
	 * Adds s to a square of cells around (x, y), weighted by 1 − distance/r clamped to 0..1, so
	 * the weight is full at the centre and falls linearly to zero at radius r.
	 */
	public void setForceArea(float[] field,int x,int y,float s,float r)
	{
		float h;
		int dx,dy;

		// Bounds are clamped to 1..n so only interior cells are touched; the boundary cells are
		// left to the solver.
		final int from = (int)myRange(x-r,1,n);
		final int to = (int)myRange(x+r,1,n); 
		final int from1 = (int)myRange(y-r,1,n);
		final int to1 = (int)myRange(y+r,1,n);
		
		for(int i = from; i <= to; i++)
		{
			int ii = i*xGridSize;
			dx = x-i;
			final int dxh2 = dx*dx;
	
			for(int j = from1; j <= to1; j++)
			{
				dy = y-j;
				final int yy = ii+j;
			
				// nimmt linear mit dem Abstand zum Mittelpunkt ab
				h = 1.0f - (float)(Math.sqrt(dy*dy + dxh2)/r);
				// With r = 42, a cell 21 cells from the centre gets h = 0.5, adding half of s.
				field[yy] += myRange(h,0.0f,1.0f) * s;
			}
		}
	}
	
	
		/**
			set color
		**/
	public void setData(String covermode,String phymode,int owncolor,String fixedcolorstr)
	{
		// Strings that match none of the options leave the previous colour, cover or mode
		// unchanged.
		this.owncolor=owncolor;

		if (fixedcolorstr.equals("red")){fixedcolor=0;}
		if (fixedcolorstr.equals("green")){fixedcolor=1;}
		if (fixedcolorstr.equals("blue")){fixedcolor=2;}
		if (fixedcolorstr.equals("brightgray")){fixedcolor=3;}
		if (fixedcolorstr.equals("normalgray")){fixedcolor=4;}
		if (fixedcolorstr.equals("darkgray")){fixedcolor=5;}
		
		if (covermode.equals("image")){mode=M_BITMAP;}
		if (covermode.equals("color")){mode=M_COLOR;}
		if (covermode.equals("fixedcolor")){mode=M_FIXEDCOLOR;}

		if (phymode.equals("smoke"))
		{
			phyMode=P_SMOKE;
		}
		if (phymode.equals("blend"))
		{
			phyMode=P_BLEND;
			for (int i=0;i<smallPixelArray.length;i++)
			{
				smallPixelArray[i]=0;
			}
		}
		// Dropping the cache forces the disc to be rebuilt with the current finger size on the
		// next press.
		ciclemap=null;
		if (phymode.equals("water") || phymode.equals("fingerpaint"))
		{
			for (int i=0;i<smallPixelArray.length;i++)
			{
				smallPixelArray[i]=0;
			}

			// Stuff for Water Effect: zwei Puffer hintereinander
			ripple = new short[xGridSize*yGridSize*2];
			index=0;
			// The second buffer starts right after the first, 129*129 = 16641 entries in.
			lastIndex=xGridSize*yGridSize;
			for (int i=0;i<ripple.length;i++){ripple[i]=0;}
			
			phyMode=P_WATER;
			if (phymode.equals("fingerpaint"))
			{
				phyMode=P_FINGERPAINT;
			}
		}
	}


	void freeMem()
	{
		// After this the smoke path cannot run until reset allocates the fields again.
		u=null;v=null;uPrev=null;vPrev=null;dens=null;densPrev=null;
	}
	
	/**
	 * Colour lookup passed to NativeSmoke.makeDrawMap together with its length.
	 */
	int[] gradientColours =
	{
		-16777216, -16776955, -16776694, -16776433, -16775916, -16775655, -16775394,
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
		-2079, -1818, -1301, -1040, -779, -518, -1
	};
	
	/**
	 * Its value minus one is passed as maxf, the highest valid entry in the gradient.
	 */
	final int numGradientColours = gradientColours.length;
}
