/*
 * Runs the same settings screen, but with the opengl flag set first.
 */
package de.calrator.mspfree;

import android.os.Bundle;

public class MSPSettingsGL extends MSPSettings {

	@Override
	protected void onCreate(Bundle icicle) {
		opengl=true;
		super.onCreate(icicle);
	}
	
	
}
