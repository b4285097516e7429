/*
 * Wallpaper variant that switches the inherited opengl flag on right after base creation.
 */
package de.calrator.mspfree.effects.bg;

public class MSPWallpaperGLStarter extends MSPWallpaper
{
	@Override
	public void onCreate()
	{
		super.onCreate();    
		opengl = true;
	}
}
