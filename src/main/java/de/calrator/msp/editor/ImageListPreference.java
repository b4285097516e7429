package de.calrator.msp.editor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import de.calrator.mspfree.R;

import java.util.ArrayList;

//This class has been implemented
//to allow images in preferences Lists.
//It gives a visual 
//demonstration about what the setting
//will influence.

public class ImageListPreference extends ListPreference {
	Context mContext;
	private LayoutInflater mInflater;
	CharSequence[] entries;
	CharSequence[] entryValues;
	CustomListPreferenceAdapter customListPreferenceAdapter = null;
	
	ArrayList<RadioButton> rButtonList; 
	
	String selected=null;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	
	public ImageListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;		
		mInflater = LayoutInflater.from(context);
		rButtonList=new ArrayList<RadioButton>();
		// This is the same preferences file MSPSettings uses for its preference manager, so values
		// written here are seen by that screen.
		prefs=context.getSharedPreferences("SecretMagicPicture", Context.MODE_PRIVATE);
		// Rows whose entry value equals this start checked. If nothing is stored for the key yet,
		// "sunset" counts as selected.
		selected=prefs.getString(this.getKey(),"sunset");
		editor=prefs.edit();						
	}
	

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		entries = getEntries();
		entryValues = getEntryValues();

		// Rows index entries and entryValues in parallel by position, so both arrays must exist
		// and be the same length.
		if (entries == null || entryValues == null || entries.length != entryValues.length )
		{
			throw new IllegalStateException(
					"ListPreference requires an entries array and an entryValues array which are both the same length");
		}

		customListPreferenceAdapter = new CustomListPreferenceAdapter(mContext);
		// Row clicks are handled by the listeners set in getView, so the dialog-level listener
		// does nothing.
		builder.setAdapter(customListPreferenceAdapter, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
	}
	

	private class CustomListPreferenceAdapter extends BaseAdapter
	{
				

		public CustomListPreferenceAdapter(Context context)
		{

		}

		public int getCount()
		{
			return entries.length;
		}

		/**
		 * Rows read their data by position from entries and entryValues, not through getItem.
		 */
		public Object getItem(int position)
		{
			return null;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			CustomHolder holder = null;
			// Every row is built, labelled and given its click handler anew: a recycled
			// convertView would keep the label, radio button id and click position it was built for.
			View row = null;

			if(row == null)
			{
				row = mInflater.inflate(R.layout.imagelistpreference, parent, false);
				holder = new CustomHolder(row, position);

				row.setTag(holder);
				row.setClickable(true);		

				row.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						for(RadioButton r : rButtonList){
							// Each radio button's id was set to its row index, so this unchecks
							// every button except the one in the clicked row.
							if(r.getId()!=position){
								r.setChecked(false);
							}
						}

						// "ownimage" is never stored as the key's value. For "coverimage" a
						// full-version prompt is shown; for "secretimage" the request is written
						// under "action" and the dialog closes.
						if(entryValues[position].equals("ownimage")){
							if(getKey().equals("coverimage")){
								// If the user tries to use an own cover image he gets the information that this is only possible within the full version. 									
								AlertDialog.Builder alert = new AlertDialog.Builder(mContext);								
								alert.setTitle("This is a free version");
								alert.setMessage("You can't use own cover images. Do you want to buy the full version? If yes, you support the further developing of the application.");															
								alert.setIcon(R.drawable.icon);
								alert.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int id) {
										Dialog mDialog = getDialog();												
										mDialog.dismiss();

										// go to the market or open the browser
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(Uri.parse("http://market.android.com/details?id=de.calrator.msp"));										
										mContext.startActivity(intent);
									}
								});

								alert.setNegativeButton("No", new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int id){
										Dialog mDialog = getDialog();												
										mDialog.dismiss();				
									}
								});								
								alert.show();
							}				
							// if the key equals "secretimage" the action to load an own secret image is stored
							else {
								if(getKey().equals("secretimage")){
									editor.putString("action", "secretimage");
								}
								// if the key equals "coverimage" the action to load an own cover image is stored
								// BUT THIS WILL NOT HAPPEN IN THIS VERSION. THIS IS A FREE VERSION
								if(getKey().equals("coverimage")){
									editor.putString("action", "coverimage");
								}
								editor.commit();
								Dialog mDialog = getDialog();												
								mDialog.dismiss();	
							}
						}							
						else{
							editor.putString(getKey(), entryValues[position].toString());
							selected=entryValues[position].toString();
							editor.commit();
							if(!entryValues[position].equals("ownimage")){
								setSummary(entries[position]);						
							}	
							Dialog mDialog = getDialog();												
							mDialog.dismiss();							
						}
					}
				});
			}
			return row;	
		}
		class CustomHolder
		{		
			private TextView text = null;
			private RadioButton rButton = null;

			CustomHolder(View row, int position)
			{
				text = (TextView)row.findViewById(R.id.custom_list_view_row_text_view);
				text.setText(entries[position]);

				rButton = (RadioButton)row.findViewById(R.id.custom_list_view_row_radio_button);
				rButton.setId(position);

				ImageView iv=(ImageView)row.findViewById(R.id.icon);						

				// Only these five values get a thumbnail. Any other value keeps the image from the
				// row layout.
				if(entryValues[position].equals("sunset")){
					iv.setImageResource(R.drawable.t_sunset);
				}
				if(entryValues[position].equals("burningsky")){
					iv.setImageResource(R.drawable.t_burningsky);
				}	
				if(entryValues[position].equals("cloud")){
					iv.setImageResource(R.drawable.t_cloud);
				}	
				if(entryValues[position].equals("cat")){
					iv.setImageResource(R.drawable.t_cat);
				}	
				if(entryValues[position].equals("fish")){
					iv.setImageResource(R.drawable.t_fish);
				}
				if(entryValues[position].equals(selected)){				
					rButton.setChecked(true);
					row.requestFocus();
				}
				// The own cover image row is greyed out because choosing it only opens the
				// full-version prompt.
				if(entryValues[position].equals("ownimage") && getKey().equals("coverimage")){				
					text.setTextColor(0xff999999);
				}	
				rButton.setSelected(true);
				// Every button built is kept here so a click can uncheck the others.
				rButtonList.add(rButton);
			}
		}
	}
	
}
