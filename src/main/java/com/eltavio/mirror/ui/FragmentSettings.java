/*
 * Builds the settings screen from the preferences resource and wires each entry to the hosting
 * MirrorActivity, which handles purchase, links, dialogs and alerts. onCreate attaches the
 * listeners and then sets the summaries and enabled states that the change listeners only update
 * on later changes. It ends by locking or unlocking options according to the model's app mode. The
 * helper methods show a component info dialog and refresh an OpenGL summary from any thread.
 */
package com.eltavio.mirror.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.view.View;

import com.eltavio.mirror.MirrorActivity;
import com.eltavio.mirror.R;

public class FragmentSettings extends PreferenceFragment {

	/**
	 * Raised only while a declined resolution change is rolled back, so no second confirmation is
	 * asked if the listener runs during the rollback.
	 */
	protected boolean disableResolutionCheck = false;
	
	/** The picture stays under the settings: they cover it with the theme's background. */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TypedValue background = new TypedValue();
		getActivity().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
		view.setBackgroundColor(background.data);
	}

	@Override
	 public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        addPreferencesFromResource(R.xml.preferences);
	        // The cast requires this fragment to be hosted by a MirrorActivity, and every listener
	        // below uses this one activity.
	        final MirrorActivity activity = (MirrorActivity) getActivity();

	        final Preference purchasePreference = findPreference("purchase_pro");
	        purchasePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
			    	// Only in free mode does the click open the purchase flow and count as
			    	// handled; in any other mode, returning false leaves the click to default
			    	// handling.
			    	String appMode = activity.getModel().settings.appMode;
			    	if(appMode == "FREE"){
			    		activity.showPurchase();
			    		return true;
			    	}
					return false;
				}
	        });
	        
	        
	        final ListPreference maxOutputResPreference = (ListPreference) findPreference("max_output_resolution");
	        maxOutputResPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
		        	// Both the new and the stored value must parse as integers, or parseInt
		        	// throws.
		        	int intValue = Integer.parseInt(newValue.toString());
					
					final String oldResStr = maxOutputResPreference.getValue();
		        	final int oldValue = Integer.parseInt(oldResStr);
					// Ask for confirmation when raising the resolution past 6000000; declining restores the old value
					if(oldValue < 6000000 && intValue >= 6000000){
						// Example: going from 3000000 to 8000000 prompts, while 6000000 to
						// 12000000 and 8000000 to 3000000 do not; nothing is asked while
						// disableResolutionCheck is raised.
						if(!disableResolutionCheck){
							activity.proposeAction(getString(R.string.warning_high_workres_title), getString(R.string.warning_high_workres_message), getString(R.string.general_yes), getString(R.string.general_no),
								new Runnable(){
									@Override
									public void run() {
										//Ok...
									}
								},
								new Runnable(){
									@Override
									public void run() {
										//Cancel...
										disableResolutionCheck = true;
										// Declining writes the old string back into the
										// preference.
										maxOutputResPreference.setValue(oldResStr);
										disableResolutionCheck = false;
									}
								});
						}
					}
					// The new value is accepted at once and the dialog answer comes later, so a
					// decline undoes the change rather than blocking it.
					return true;
				}
			});
	        
	        
	        final CheckBoxPreference quickSavePreference = (CheckBoxPreference) findPreference("quick_save");
	        
	        final Preference fileFormatPreference = findPreference("file_format");
	        
	        final Preference followInstagramPreference = findPreference("follow_instagram");
	        followInstagramPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					activity.showInstagramMirrorLabUserAccount();
					return true;
				}
	        });
	        
	        final Preference contactPreferences = findPreference("contact");
	        contactPreferences.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
			        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			        // The rfc822 type limits the chooser to apps that handle mail; the recipient
			        // comes from the support_email string and the body starts empty.
			        emailIntent.setType("message/rfc822");
			        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.support_email)});
			        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "topic: " + activity.getString(R.string.app_name));
			        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
			        try{
			            // If no app can take the intent, the exception is swallowed and the click
			            // still counts as handled.
			            activity.startActivity(Intent.createChooser(emailIntent, "Send Email"));
			        }catch (android.content.ActivityNotFoundException ex) {
			        }
					return true;
				}
	        });
	        
	        
	        final Preference privacyPreference = findPreference("privacy");
	        privacyPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					activity.showPrivacyNotice();
					return true;
				}
	        });
	        
	        final Preference ratePreference = findPreference("rate");
	        ratePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					activity.rateApp();
					return true;
				}
	        });
	        
	        final Preference versionPreference = findPreference("version");
	        versionPreference.setSummary("2.6.5");
	        
	        final Preference devicePreference = findPreference("device");
	        // Shows the build's hardware and device names on two lines.
	        devicePreference.setSummary("Hardware: " + android.os.Build.HARDWARE + "\nDevice: " + android.os.Build.DEVICE);
	        
	        final Preference changeLogPreferenes = findPreference("changelog");
	        changeLogPreferenes.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					activity.showChangeLog();
					return true;
				}
	        });
	        
	        final Preference selectionButtonLocation = findPreference("selection_button_location");
	        final CheckBoxPreference selectionButtonPreference = (CheckBoxPreference) findPreference("show_aoe_ui");
	        selectionButtonPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference pref, Object newValue) {
					// A value that is not a Boolean counts as unchecked. Checking shows a beta
					// notice and enables the button location setting, which is disabled whenever
					// this option is off.
					if(newValue instanceof Boolean && ((Boolean)newValue).booleanValue()){
						pref.setSummary(getString(R.string.activated));
						activity.alert(getString(R.string.beta_aoe_message));
						selectionButtonLocation.setEnabled(true);
					}else{
						pref.setSummary(getString(R.string.deactivated));
						selectionButtonLocation.setEnabled(false);
					}
					return true;
				}
	        });
			// The change listener runs only on changes, so the starting summary and the location's
			// enabled state are set here from the stored value.
			selectionButtonPreference.setSummary(  selectionButtonPreference.isChecked() ? getString(R.string.activated) : getString(R.string.deactivated));
	        if(!selectionButtonPreference.isChecked())
	        	selectionButtonLocation.setEnabled(false);
	        
	        final CheckBoxPreference bookmarkButtonPreference = (CheckBoxPreference) findPreference("show_bookmark_ui");
	        bookmarkButtonPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference pref, Object newValue) {
					if(newValue instanceof Boolean && ((Boolean)newValue).booleanValue()){
						pref.setSummary(getString(R.string.activated));
						activity.alert(getString(R.string.beta_bookmark_message));
					}else{
						pref.setSummary(getString(R.string.deactivated));
					}
					return true;
				}
	        });
			// Same start-up summary sync for the bookmark option.
			bookmarkButtonPreference.setSummary(  bookmarkButtonPreference.isChecked() ? getString(R.string.activated) : getString(R.string.deactivated));

			
	        final CheckBoxPreference betaFiltersPreference = (CheckBoxPreference) findPreference("use_beta_filters");
	        betaFiltersPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference pref, Object newValue) {
					if(newValue instanceof Boolean && ((Boolean)newValue).booleanValue()){
						pref.setSummary(getString(R.string.activated));
						activity.alert(getString(R.string.beta_filters_message));
					}else{
						pref.setSummary(getString(R.string.deactivated));
					}
					return true;
				}
	        });
	        betaFiltersPreference.setSummary(  betaFiltersPreference.isChecked() ? getString(R.string.activated) : getString(R.string.deactivated));

	        
	        // A missing model or missing settings counts as free mode, which disables quick save
	        // and file format. Otherwise the resolution list switches to the pro entries and
	        // values, and the purchase entry's summary reports the purchase.
	        if(activity.getModel() == null || activity.getModel().settings == null || activity.getModel().settings.appMode == "FREE"){
	            quickSavePreference.setEnabled(false);
	            fileFormatPreference.setEnabled(false);
	        }else{
	            maxOutputResPreference.setEntries(R.array.output_resolutions_pro_entries);
	            maxOutputResPreference.setEntryValues(R.array.output_resolutions_pro_values);
	        	
	            purchasePreference.setSummary(activity.getString(R.string.pref_purchase_pro_purchased_summary));
	        }
	 }
	 
	 
	 /**
	  * Logs an analytics event for the component, which needs a MirrorActivity for the cast, and
	  * then shows a dialog with its title and description. Each link button is added only when its
	  * link is non-null, so with both null the dialog has no buttons. A link that no app can open
	  * does nothing.
	  */
	 public void showSoftwareComponentInfo(final Activity activity, final String componentTitle, final String componentDescription, final String webLink, final String licenseLink){
			((com.eltavio.mirror.MirrorActivity)activity).sendGoogleAnalyticsEvent("Settings", "Open Source Licenses", componentTitle);
		 
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    // Add the buttons
		    builder.setTitle(componentTitle);
		    builder.setMessage(componentDescription);
		    if(webLink != null){
			    builder.setNegativeButton("View website", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	    Intent i = new Intent(Intent.ACTION_VIEW);
			        	    i.setData(Uri.parse(webLink));
			        	    try{
			        	        activity.startActivity(i);
			        	    }catch (android.content.ActivityNotFoundException ex) {
			        	    }
			           }
			       });
		    }
		    if(licenseLink != null){
			    builder.setPositiveButton("View license", new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			            	    Intent i = new Intent(Intent.ACTION_VIEW);
			            	    i.setData(Uri.parse(licenseLink));
			            	    try{
			            	        activity.startActivity(i);
			            	    }catch (android.content.ActivityNotFoundException ex) {
			            	    }
			               }
			           });
		    }

		    // Create and show the AlertDialog
		    builder.show();
	 }
	 
	 public void syncOpenGLSummary(final CheckBoxPreference openGLPreference){
		 // Posting to the UI thread lets callers on worker threads update the preference; a
		 // checked box shows the maximum texture size read from GLFrameBufferWorker when the
		 // Runnable runs.
		 getActivity().runOnUiThread(new Runnable() {
		    	@Override
		    	public void run() {
		    		if(openGLPreference.isChecked())
		    			openGLPreference.setSummary(getString(R.string.activated) + " (Max size: " + com.bravotec.util.GLFrameBufferWorker.maxTextureSize + ")");
		    		else
		    			openGLPreference.setSummary(getString(R.string.deactivated));
		    	}
		    });
	 }
	
}
