/*
 * Shows the options preference screen backed by the "SecretMagicPicture" store. When launched with
 * the boolean extra "opengl" set, it removes the "powersave" and "powersaveat" preferences from
 * "group".
 */
package de.calrator.mspfree;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

public class OptionsActivity extends PreferenceActivity {
	SharedPreferences prefs;
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        getPreferenceManager().setSharedPreferencesName("SecretMagicPicture");
			addPreferencesFromResource(R.xml.options);
			
			// getExtras is dereferenced directly, so the launching intent must carry extras.
			boolean opengl = getIntent().getExtras().getBoolean("opengl");
			if( opengl ) {
				findPreference("powersave").setEnabled(false);
				Preference p = findPreference("powersaveat");
				((PreferenceGroup)findPreference("group")).removePreference(p);
	        	p = findPreference("powersave");
	        	((PreferenceGroup)findPreference("group")).removePreference(p);
				
			}
	    }

}
