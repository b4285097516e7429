/*
 * Runs a preference screen whose values live in the "SecretMagicPicture" shared preferences. It
 * keeps list summaries and the enabled state of the cover options in step with the stored values,
 * and it opens per-mode option dialogs and a color picker. Changes reach
 * onSharedPreferenceChanged. A value written under "action" is removed and passed to action, which
 * starts an image picker. onActivityResult copies the picked JPEG into app-private storage with
 * copyFile and marks the cover or secret image as "ownimage". The listener registered in onCreate
 * is unregistered in onDestroy, which also waits briefly while copyingFile is set.
 */
package de.calrator.mspfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Toast;

import de.calrator.msp.editor.RainbowColorPickerDialog;
import de.calrator.mspfree.effects.bg.SmokeEffect;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Menu extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String LOG_TAG = "MSP-Menu";
	
	/**
	 * Points at the same named store the preference manager uses, so reads here see what the
	 * preference widgets write.
	 */
	SharedPreferences prefs;
	Context mContext;
	/**
	 * Set true only while copyFile runs; onDestroy polls it before tearing down.
	 */
	boolean copyingFile = false;
	
	final String TAG;

	public Menu( ) {
		TAG = LOG_TAG;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext=this;
        // Must come before addPreferencesFromResource so the inflated preferences read and write
        // "SecretMagicPicture" rather than the default store that prefs would not see.
        getPreferenceManager().setSharedPreferencesName("SecretMagicPicture");
		addPreferencesFromResource(R.xml.bgsetting);
		prefs = getSharedPreferences("SecretMagicPicture",0);
		// Paired with the unregister call in onDestroy; this listener drives summaries, enabling
		// and the image-picker action.
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		findPreference("phymodesetting").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showPhyOptions();
				// Returning false leaves the preference's own click handling to continue after the
				// dialog is shown.
				return false;
			}
		});
		
		findPreference("covercolor").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				RainbowColorPickerDialog dlg = new RainbowColorPickerDialog(
						mContext, prefs.getInt("owncolor", 0x1111ff), new RainbowColorPickerDialog.RainbowColorInterface() {
					@Override
					public void onOk(RainbowColorPickerDialog dialog, int color) {
						SharedPreferences.Editor  edit = prefs.edit();
						edit.putInt("owncolor", color);
						edit.commit();
					}
					@Override
					public void onCancel(RainbowColorPickerDialog dialog) {;}
				});
			
				dlg.show();
				return true;
			}
			
		});
		// The listener only reacts to later changes, so summaries and enabled states are set once
		// here for the values already stored.
		updateListPreferenceSummary("secretimage");
		updateListPreferenceSummary("coverimage");
		updateSubPrefs();
		
    }

	
    

  
    protected void showPhyOptions() {
    	// The mode defaults to "water" when unset; "smoke" has no option layout and ends with a
    	// toast before any dialog is built.
    	String mode = prefs.getString("phymode","water");
    	if( mode.equals("smoke") ) {
    		Toast.makeText(mContext, "Not yet options availible. Please wait for new release", Toast.LENGTH_LONG).show();
    		return;
    	}
    	final Dialog dialog = new Dialog(mContext);
    	
    	if( mode.equals("water") )
    		dialog.setContentView(R.layout.options_water);
    	if( mode.equals("fingerpaint") )
    		dialog.setContentView(R.layout.options_fingerpaint);
    	if( mode.equals("blend") )
    		dialog.setContentView(R.layout.options_blend);
    	
    	// The cancel button in every layout only dismisses, so nothing is written unless OK is
    	// pressed.
    	dialog.setCancelable(true);
    	
    	Button cancel = (Button)dialog.findViewById(R.id.cancel);
    	cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {dialog.dismiss();;}
		});
    	
    	if( mode.equals("water")  ) {
    		dialog.setTitle("Set options for water");
    		
    		final SeekBar sb_fingersize = (SeekBar) dialog.findViewById(R.id.sb_fingersize);
    		// The max is set before the progress so the stored or default size is clamped to
    		// 0..20.
    		sb_fingersize.setMax(20);
    		sb_fingersize.setProgress(prefs.getInt("water_fingersize", SmokeEffect.WATER_FINGERSIZEDEFAULT));
    		
    		Button ok = (Button)dialog.findViewById(R.id.ok);
        	ok.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View arg0) {
    				// commit writes synchronously and notifies onSharedPreferenceChanged, which
    				// ignores this key.
    				prefs.edit().putInt("water_fingersize", sb_fingersize.getProgress()).commit();
    				dialog.dismiss();
    			}
    		});
    	}
    			
    	if( mode.equals("fingerpaint")) {
    		dialog.setTitle("Set options for fingerpaint");
    		final SeekBar sb_fingersize = (SeekBar) dialog.findViewById(R.id.sb_fingerpaint_size);
    		// Same pattern as water, but the fingerpaint size range is 0..30.
    		sb_fingersize.setMax(30);
    		sb_fingersize.setProgress(prefs.getInt("fingerpaint_fingersize", SmokeEffect.FINGERPAINT_FINGERSIZEDEFAULT));
    		
    		Button ok = (Button)dialog.findViewById(R.id.ok);
        	ok.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View arg0) {
    				prefs.edit().putInt("fingerpaint_fingersize", sb_fingersize.getProgress()).commit();
    				dialog.dismiss();
    			}
    		});
    	}
    	
     	if( mode.equals("blend")) {
    		dialog.setTitle("Set options for blend");
    		final SeekBar sb_inspeed = (SeekBar) dialog.findViewById(R.id.sb_blend_inspeed);
    		// Both blend speeds range 0..40 and are seeded from their own keys or SmokeEffect
    		// defaults.
    		sb_inspeed.setMax(40);
    		sb_inspeed.setProgress(prefs.getInt("blend_inspeed", SmokeEffect.BLEND_INSPEEDDEFAULT));
    		final SeekBar sb_outspeed = (SeekBar) dialog.findViewById(R.id.sb_blend_outspeed);
    		sb_outspeed.setMax(40);
    		sb_outspeed.setProgress(prefs.getInt("blend_outspeed", SmokeEffect.BLEND_OUTSPEEDDEFAULT));
    		Button ok = (Button)dialog.findViewById(R.id.ok);
        	ok.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View arg0) {
    				// Two separate commits, so the listener is notified once per key.
    				prefs.edit().putInt("blend_outspeed", sb_outspeed.getProgress()).commit();
    				prefs.edit().putInt("blend_inspeed", sb_inspeed.getProgress()).commit();
    				dialog.dismiss();
    			}
    		});
    	}
    	
     	
     	dialog.show();
	}

	/**
	 * Enables exactly one of covercolor, coverfixedcolor and coverimage to match "covermode",
	 * which defaults to "image". An unknown mode leaves the enabled states as they were. The three
	 * list summaries are refreshed afterwards in every case.
	 */
	private void updateSubPrefs( )
    {
		String cmode = prefs.getString("covermode","image");
		
		if( cmode.equals("color")) {
			findPreference("covercolor").setEnabled(true);
			findPreference("coverfixedcolor").setEnabled(false);
			findPreference("coverimage").setEnabled(false);
		}
		if( cmode.equals("image")) {
			findPreference("covercolor").setEnabled(false);
			findPreference("coverfixedcolor").setEnabled(false);
			findPreference("coverimage").setEnabled(true);
		}
		if( cmode.equals("fixedcolor")) {
			findPreference("covercolor").setEnabled(false);
			findPreference("coverfixedcolor").setEnabled(true);
			findPreference("coverimage").setEnabled(false);
		}

		updateListPreferenceSummary("covermode");
		updateListPreferenceSummary("coverfixedcolor");
		updateListPreferenceSummary("phymode");
    	
    }
	/**
	 * Sets the summary to the entry label whose value equals the stored value. For example, with
	 * entry values a, b and labels A, B, a stored b gives summary B. "ownimage" gets a fixed label
	 * because it names a picked file, not a listed picture. If no value matches, including an
	 * unset key whose default "Sunset" is not a value (equals is case-sensitive), the summary is
	 * left unchanged.
	 */
	private void updateListPreferenceSummary(String name) {
		ListPreference lp = (ListPreference)findPreference(name);
		CharSequence values [] = lp.getEntryValues();
		CharSequence names [] = lp.getEntries();
		
		String selVal = prefs.getString(name, "Sunset");
		
		for( int i = 0 ; i < values.length ; i++ ) {
			if( values[i].equals(selVal) ) {
				if( values[i].equals("ownimage") )
					lp.setSummary("Own selected image");
				else 
					lp.setSummary( names[i] );
			}
		}
	}
	

	

	/**
	 * Request codes that tell the two picker results apart in onActivityResult.
	 */
	public static final int OWNCOVERIMAGE 	 = 11;
	static final int OWNSECRETIMAGE  = 12;
	/**
	 * Name of the file at the external storage root that serves as the fallback secret-image
	 * source and is created by getTempFile.
	 */
	private static final String TEMP_PHOTO_FILE = "temporary_holder.jpg";

    /**
     * Reads at most 8192 bytes per read until read returns -1 and returns the total written. A
     * 20000-byte input read in full chunks is written as 8192, 8192 and 3616 and returns 20000.
     * Neither stream is closed here.
     */
    public static int copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024 * 8];
        int count = 0, n = 0;
        while (-1 != (n = input.read(buffer))) {
                output.write(buffer, 0, n);
                count += n;
        }
        return count;
}

    /**
     * Copies src into the app-private file dest, overwriting it. The copyingFile flag is true only
     * while this runs. Returns false on any exception, with the streams closed.
     */
    boolean copyFile(String dest, String src) {
        BufferedInputStream in = null;
        FileOutputStream out = null;
        try {
        	copyingFile = true;
                in = new BufferedInputStream(new FileInputStream(src));
                // MODE_PRIVATE replaces any existing file of that name, so a new pick overwrites
                // the previous copy.
                out = openFileOutput(dest,Context.MODE_PRIVATE);
                // Opening in append mode and closing at once creates "settings.dat" if absent
                // without changing its contents.
                openFileOutput("settings.dat",Context.MODE_APPEND).close();
                int count = copy(in, out);
                System.out.println("copyed count: " + count);
                in.close();
                out.close();
                copyingFile=false;
        } catch (Exception e) {
                Log.w(LOG_TAG, "Error on copy image: " + e);
                e.printStackTrace();
                try { if (in != null) in.close(); if (out != null) out.close(); } catch (IOException ce) {}
                copyingFile=false;
                return false;
        }
        return true;

    }    

	@Override
	protected void onDestroy() {
		// Polls the flag up to 10 times, 100 ms apart, so teardown waits about one second at most.
		// After the last round the flag is cleared here so the loop ends.
		int maxWaitCount = 10;
		while(copyingFile) {
			Log.d(LOG_TAG,"Wait for finishing copying file.");
			try { Thread.sleep(100); } catch (InterruptedException e) {	e.printStackTrace(); }
			maxWaitCount--;
			if( maxWaitCount <= 0 ) {
				Log.w(LOG_TAG,"To long time needed to finished");
				copyingFile=false;
			}
		}
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
		
	}


	@Override
    protected void onActivityResult(int requestCode, int resultcode, Intent intent) {
        super.onActivityResult(requestCode, resultcode, intent);

        // A null intent counts as a cancelled pick and only logs.
        if(requestCode == OWNCOVERIMAGE) {
            if( intent != null)
            {

                Log.d(LOG_TAG,"Photopicker: " + intent.getDataString());
                Uri uri = intent.getData();
                
                
                String fileSrc = null;

                // The picked content URI is turned into a file path through the MediaStore DATA
                // column. No row or no DATA column leaves fileSrc null, which is refused below.
                Cursor cursor = getContentResolver().query( uri, null, null, null, null);
                if (cursor != null) {
                	int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                	if (cursor.moveToFirst() && idx >= 0) fileSrc = cursor.getString(idx);
                	cursor.close();
                }
                Log.d(LOG_TAG,"Picture:" + fileSrc);
                

                // The path must contain ".jpg" anywhere, ignoring case. "/x/IMG.JPG" passes, while
                // "/x/a.png" or "/x/a.jpeg" are refused with a toast.
                if( fileSrc!= null && (fileSrc.toLowerCase().indexOf(".jpg") >=0) ) {
                	if( copyFile("coverimage.jpg", fileSrc) ) {
        				// The url and "ownimage" are committed only after a successful copy. This
        				// commit notifies the listener for "coverimage", where the same-image
        				// check skips "ownimage".
        				SharedPreferences.Editor p = prefs.edit();
        				p.putString("coverimageurl", "coverimage.jpg");
        				p.putString("coverimage","ownimage");
        				p.commit();
        				
        				Log.d(LOG_TAG,"File copyed to intern app memory");
        			}
        			else {
        				Log.w(LOG_TAG,"Cant use own image. " + fileSrc);
        			}
                	
                }
                else {
                	Log.d(LOG_TAG,"Not a valid JPG File");
                	Toast.makeText(this, "This images can't use. Please take a other picture.", Toast.LENGTH_LONG).show();
                }
            }
            else {
            	Log.d(LOG_TAG,"idButSelPic Photopicker canceled");
            }
        }

        // Unlike the cover branch, this runs only when the request is OWNSECRETIMAGE and the
        // result is RESULT_OK.
        if( requestCode == OWNSECRETIMAGE & resultcode == RESULT_OK) {
            Log.d(LOG_TAG,"Photopicker: " + (intent != null ? intent.getDataString() : null));


            String fileSrc = null;

            // With no data URI, the source falls back to TEMP_PHOTO_FILE at the external storage
            // root.
            if( intent == null || intent.getData() == null ) {
                fileSrc = Environment.getExternalStorageDirectory()+"/"+TEMP_PHOTO_FILE;
            }
            else {
                Cursor cursor = getContentResolver().query( intent.getData(), null, null, null, null);
                if (cursor != null) {
                	int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                	if (cursor.moveToFirst() && idx >= 0) fileSrc = cursor.getString(idx);
                	cursor.close();
                }
            }
            Log.d(LOG_TAG,"Picture:" + fileSrc);

            if( fileSrc!= null && (fileSrc.toLowerCase().indexOf(".jpg") >=0) ) {
            	// Copies to a different file than the cover image, so both can be "ownimage" at
            	// once.
            	if( copyFile("secretimage.jpg", fileSrc) ) {
    				SharedPreferences.Editor p = prefs.edit();
    				p.putString("secretimageurl", "secretimage.jpg");
    				p.putString("secretimage","ownimage");
    				p.commit();
    				
    				Log.d(LOG_TAG,"File copyed to intern app memory");
    			}
    			else {
    				Log.w(LOG_TAG,"Cant use own image. " + fileSrc);
    			}
            	
            }
            else {
            	Log.d(LOG_TAG,"Not a valid JPG File");
            	Toast.makeText(this, "This images can't use. Please take a other picture.", Toast.LENGTH_LONG).show();
            }
        }
        
    }
	
	/**
	 * Only MEDIA_MOUNTED counts; any other state, such as a read-only mount, returns false.
	 */
	private boolean isSDCARDMounted(){
        String status = Environment.getExternalStorageState();
        if(status.equals(Environment.MEDIA_MOUNTED)){
                return true;
        }
        return false;
}
	
	private Uri getTempUri() {
		return Uri.fromFile(getTempFile());
	}
	
	
	
	/**
	 * On mounted storage the file is created empty if absent, with IOException ignored. It returns
	 * null when storage is not mounted.
	 */
	private File getTempFile() {
		if(isSDCARDMounted()){
			File f = new File(Environment.getExternalStorageDirectory(),TEMP_PHOTO_FILE );
			try {
				f.createNewFile();
			} catch (IOException e) {}
	
			return f;
		} else {
			return null;
		}
	}
	

    
    /**
     * Starts a picker for any image type, with the request code matching the key; other keys do
     * nothing. The result arrives in onActivityResult.
     */
    private void action( String key ) {
    	if( key.equals("coverimage") ) {
    		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType( "image/*");
            startActivityForResult(photoPickerIntent, OWNCOVERIMAGE);
       }
    	
    	if( key.equals("secretimage") ) {
    		
    		    		
    		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType( "image/*");
            startActivityForResult(photoPickerIntent, OWNSECRETIMAGE);
            
    	}
    	
    	
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
		String key) {
		// Null or empty keys carry nothing to act on.
		if( key == null || key.length() < 1)
			return;
		
		if( key.equals("action") ) {
			String v = prefs.getString("action", null);
			if( v != null && v.length() > 0) {
				// Removing the value first keeps it from being dispatched again. The removal
				// itself fires a second "action" notification, where getString returns null and
				// nothing happens.
				prefs.edit().remove("action").commit();
				action(v);
			}
		}
			
		if( key.equals("secretimage") || key.equals("coverimage") ) {
			String secret = prefs.getString("secretimage","cat");
			String cover = prefs.getString("coverimage","sunset");
			// Warns only when both hold the same built-in picture. "ownimage" on both sides is
			// exempt because they are separate copied files. The differing defaults "cat" and
			// "sunset" mean unset keys never warn.
			if( !secret.equals("ownimage") && secret.equals(cover) ) {
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
	            alert.setTitle("Please check your settings");
	            alert.setMessage("You have selected the same image for cover and secret so the application makes no effect. Please choice different images.");
	            alert.setIcon(R.drawable.icon);
	            
		    	
		    	
		    	
		        // Create the Button
		    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		            
		            // The button only closes the alert; no setting is changed.
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }
		        });
		        alert.show();
					
			}
		}
		
		if( key.equals("coverfixedcolor")  ) {
			updateListPreferenceSummary("coverfixedcolor");
		}
		
		// "refreshall" re-runs both refreshes below, so one write to that key updates the physics
		// summary and all cover sub-preferences.
		if( key.equals("refreshall") || key.equals("phymode") ) {
			updateListPreferenceSummary("phymode");
		}

		if( key.equals("refreshall") || key.equals("covermode") ) {
			updateSubPrefs();
		}
		
}
}
