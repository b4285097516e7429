/*
 * Settings screen bound to a named preferences file, with one-time welcome and news dialogs
 * tracked in the default preferences. onCreate first shows the welcome dialog on a first run,
 * whose OK button then opens the news dialog; on later runs it opens the news dialog directly. It
 * then wires click handling for four preference entries and puts the installed version into the
 * "about" summary. Opening the editor or options screens sets the static needUpdate flag, and
 * finish() turns that flag into one increment of the NEED_REINIT counter; a refresh result from
 * the editor increments the same counter.
 */
package de.calrator.mspfree;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class MSPSettings extends PreferenceActivity implements 
SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	// Key marking that the welcome message has been shown
    final String welcomeScreenShownPref = "welcomeScreenShown";
             
    // Key to store the version of the last shown news message
    final String lastShowedNewsVersion = "lastShowedNewsVersion";
                 	
	public static final String EFFECT_TYPE_KEY = "effectStylePref";
	public static final String BG_TYPE_KEY = "bgStylePref";
	public static final String NEED_REINIT = "vm_needrefresh";
	private static final int T_SCENE_EDIT = 330;	
	/**
	 * Static, so one flag is shared by this activity and its GL subclass. It is set on opening the
	 * editor or options and cleared in finish().
	 */
	public static boolean needUpdate=false;
	/**
	 * Set to true by MSPSettingsGL before super.onCreate runs, then forwarded to OptionsActivity
	 * as the "opengl" extra.
	 */
	boolean opengl = false;

	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The name has to be set before addPreferencesFromResource, so that the preferences
		// inflated from XML read and write this named file rather than the default one.
		this.getPreferenceManager().setSharedPreferencesName("SecretMagicPicture");
        addPreferencesFromResource(R.xml.settings);

        
        // This flag and the news version are kept in the default shared preferences, a different
        // file from the one the settings screen uses.
        boolean welcomeScreenShown = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(welcomeScreenShownPref, false);
                        
        // The flag is saved right after show() returns, not when OK is tapped, so closing the
        // welcome dialog some other way still counts it as shown. The news dialog then first
        // appears on the next launch.
        if (!welcomeScreenShown) {
        	String whatsNewTitle = "Welcome to Magic Secret Picture";
                       String whatsNewText="Thank you for downloading this application. This is a Live-Wallpaper. To activate this click on Settings -> Backgrounds -> Live-Wallaper from Homescreen and select Magic Secret Picture to use this application.";

                       new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(whatsNewTitle).setMessage(whatsNewText).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int which) {
                                  dialog.dismiss();
                                  // The news dialog opens only after the welcome dialog is
                                  // dismissed, so the two never stack on a first run.
                                  showNewsPopup();
                              }
                       }).show();
                       
                       SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                       editor.putBoolean(welcomeScreenShownPref, true);
                       editor.commit();

               }  else {      
            	   this.showNewsPopup();
               }
                        
                     
                        
        this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // findPreference returns null for a key that is not in the settings XML, so these four
        // keys must exist there or this line throws.
        findPreference("editor").setOnPreferenceClickListener(this);
        findPreference("options").setOnPreferenceClickListener(this);
        findPreference("contact").setOnPreferenceClickListener(this);
        findPreference("about").setOnPreferenceClickListener(this);
        PackageManager pm=this.getPackageManager();
        String versionName = "";
        
        // Two separate checks, one per package name. Only the one matching the running package
        // does a lookup; any exception is swallowed and leaves versionName empty, so the summary
        // then shows nothing.
        try{
        	if(this.getPackageName().equals("de.calrator.msp")){
        	PackageInfo pi = pm.getPackageInfo("de.calrator.msp", 0);
        	versionName = "Version " + pi.versionName;
        	}
        }catch (Exception e) { 
        	
        }
        
        try{
        	if(this.getPackageName().equals("de.calrator.mspfree")){
        	PackageInfo pi = pm.getPackageInfo("de.calrator.mspfree", 0);
        	versionName = "Version " + pi.versionName;
        	}
        }catch (Exception e) { 
        	
        }
        findPreference("about").setSummary(versionName);        
	}
	
	protected void showNewsPopup(){
        // A missing value defaults to 100, which is below 112, so a fresh install sees the news
        // once. For example, stored 100 shows the dialog and writes 112; on the next call 112 <
        // 112 is false and nothing is shown.
        int shownNewsVersion = PreferenceManager.getDefaultSharedPreferences(this).getInt(lastShowedNewsVersion, 100);
                        
        // show the news only if they have not been shown for this version yet
        if (shownNewsVersion<112) {
        	String whatsNewTitle = "Whats new?";
             String whatsNewText="V1.1.3\nAdd support for ICS (Android 4.0)\n\nV1.1.1 / V1.1.2\nSome Open-GL bugs removed.\n\nV1.1.0\nAdd Open-GL Support. This increase speed and reduce strong the battery consumption. Try the Open-GL version from the list of installed wallpapers\n\nV1.0.2\nFirst Version";

             new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(whatsNewTitle).setMessage(whatsNewText).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                         dialog.dismiss();
                 }
         }).show();

                       // and store the number of the last pop up message
                       SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                       editor.putInt(lastShowedNewsVersion, 112);
                       editor.commit();                               
               }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			
	}
	
	/**
	 * Returns true only for the keys handled here, so any other preference click keeps its default
	 * handling.
	 */
	public boolean onPreferenceClick(Preference pref) {
		boolean found = false;
		
		if (pref.getKey().equals("contact")) {
			found = true;
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/html");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Magic Secret Picture Support");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@developer.example"});			
			startActivity(Intent.createChooser(emailIntent, "Email to Developer"));		
		} 
		
		else if(pref.getKey().equals("about")){
			found=true;			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("About");
			alert.setMessage("Magic Secret Picture was developed in january 2012 from Example Studio. If you have some questions please do not hesitate to contact us. We can't answer direct on the marked comments.");

			alert.setIcon(R.drawable.icon);				
								
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){					
				}
			});			
			alert.show();		
		} 
		
		else if (pref.getKey().equals("editor")) {
			found = true;
			// Marks the session so that finish() bumps the reinit counter, however the editor's
			// result turns out.
			MSPSettings.needUpdate=true;
			Intent ii = new Intent(this, Menu.class);
			// Started for a result so that onActivityResult can see whether the editor asked for a
			// refresh.
			startActivityForResult(ii, T_SCENE_EDIT);
		}
		
		else if (pref.getKey().equals("options")) {
			found = true;
			MSPSettings.needUpdate=true;
			Intent ii = new Intent(this, OptionsActivity.class);
			if(opengl){
				ii.putExtra("opengl", true);
			} else {
				ii.putExtra("opengl", false);
			}
			startActivity(ii);
		} 
		
		else if (pref.getKey().equals("menu")) {
			found = true;
			Intent ii = new Intent(this, Menu.class);
			startActivity(ii);
		} 
		
		return found;
	}
	
	/**
	 * Expects the editor's OK result to carry extras holding a "needrefresh" boolean; data and its
	 * extras are read without a null check.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == T_SCENE_EDIT) && (resultCode == RESULT_OK)) {
			Bundle extras = data.getExtras();	
			if (extras.getBoolean("needrefresh") == true) {
				// A missing counter reads as -1, so the first bump stores 0, then 1, and so on.
				// Each request therefore writes a new value, which readers of the counter can see
				// as a change.
				int val = this.getPreferenceManager().getSharedPreferences().getInt(NEED_REINIT, -1);
				// Writes through the editor of the preference with this key, so settings.xml must
				// declare a preference named NEED_REINIT.
				this.findPreference(NEED_REINIT).getEditor().putInt(NEED_REINIT, val+1).commit();
			}
		}
	}
	
	@Override
	public void finish(){
		// However many times editor or options were opened, the counter is bumped only once per
		// session, and the flag is cleared so the next finish() does not bump it again.
		if(MSPSettings.needUpdate){
		int val = this.getPreferenceManager().getSharedPreferences().getInt(NEED_REINIT, -1);
		this.findPreference(NEED_REINIT).getEditor().putInt(NEED_REINIT, val+1).commit();
		MSPSettings.needUpdate=false;
		}
		super.finish();
	}
}
