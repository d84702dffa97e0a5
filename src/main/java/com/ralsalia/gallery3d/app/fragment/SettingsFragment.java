/*
 * Shows the app's settings screen from an XML preference resource stored in the
 * "Settings.preference" file. onCreate loads the screen and wires listeners through
 * initPreferences, which also hides the burst-shots item or the video-recommendation category when
 * their features are off. onResume reads each saved photo, video and burst value, stored either as
 * a 1-based number or as the entry text itself, and shows the matching entry as that item's
 * summary. onPreferenceChange keeps a list item's summary in step with a newly picked value, while
 * the data-report and video-recommendation switches push their state to Analytics, DataReportPrefs
 * and VideoFlowManager.
 */
package com.ralsalia.gallery3d.app.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.ralsalia.gallery3d.PrivacyPolicyActivity;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.analytics.Analytics;
import com.ralsalia.gallery3d.cloudcontrol.flow.VideoFlowManager;
import com.ralsalia.gallery3d.ui.CustomPreferenceCategory;
import com.ralsalia.gallery3d.util.ActivityStarter;
import com.ralsalia.gallery3d.util.DataReportPrefs;
import com.ralsalia.gallery3d.util.FeatureUtil;

/**
 * Fragment that provides controls for the user to configure various options.
 */
public class SettingsFragment extends PreferenceFragment implements
		Preference.OnPreferenceChangeListener {

	private Preference photoPreference;
	private Preference videoPreference;
	private Preference burstPreference;
	private Preference privacyPreference;
	private SwitchPreference videoRecommendPreference;
	private SwitchPreference dataReportPreference;
	private CustomPreferenceCategory settingsCategory;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PreferenceManager preferenceManager = getPreferenceManager();
		// Has to come before addPreferencesFromResource, so the preferences loaded next read and
		// write this named file and not the default one.
		preferenceManager.setSharedPreferencesName("Settings.preference");

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.settings_preferences);
		initPreferences();
	}


	@Override
	public void onResume() {
		super.onResume();

		SharedPreferences sharedPreferences = getPreferenceScreen()
				.getSharedPreferences();
		int which = 1;
		String savePhotoValueSharePref = sharedPreferences.getString(
				"pref_photo_key", "1");
		String[] savePhotoValueStrings = getResources().getStringArray(
				R.array.save_photo_or_video_entries);

		try {
            // A stored value of "2" gives which = 2, so entry index 1, the second entry, is shown.
            which = Integer.parseInt(savePhotoValueSharePref);
        } catch (NumberFormatException e) {
            e.printStackTrace();
			// If the value is not a number it is matched against the entry texts; e.g. a match at
			// i = 2 gives which = 3. With no match, which stays 1 and the first entry is shown.
			for (int i = 0; i < savePhotoValueStrings.length; i++) {
				if (savePhotoValueSharePref.equals(savePhotoValueStrings[i])) {
					which = i + 1;
					break;
				}
			}
        }
		// which is 1-based, so one is taken off to index the entries array.
		String savePhotoValueString = savePhotoValueStrings[which - 1];
		photoPreference.setDefaultValue(savePhotoValueString);
		photoPreference.setSummary(savePhotoValueString);


		String saveVideoValueSharePref = sharedPreferences.getString(
				"pref_video_key", "1");
        // Reset so the photo result is not carried over when the video value neither parses nor
        // matches.
        which = 1;
        try {
            which = Integer.parseInt(saveVideoValueSharePref);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // Video values are looked up in the same entries array as photo values.
            for (int i = 0; i < savePhotoValueStrings.length; i++) {
                if (saveVideoValueSharePref.equals(savePhotoValueStrings[i])) {
                    which = i + 1;
                    break;
                }
            }
        }
		String saveVideoValueString = savePhotoValueStrings[which - 1];
		videoPreference.setDefaultValue(saveVideoValueString);
		videoPreference.setSummary(saveVideoValueString);

		// Burst values use the same number-or-entry-text lookup as photo and video, with their own
		// entries array and a fallback of 1.
		int burstShots = 1;
		String saveburstShotsValueSharePref = sharedPreferences.getString(
				"pref_burst_shorts_key", "1");
		String[] saveburstShotsValueStrings = getResources().getStringArray(
				R.array.save_burst_shots_entries);

        try {
            burstShots = Integer.parseInt(saveburstShotsValueSharePref);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            for (int i = 0; i < saveburstShotsValueStrings.length; i++) {
                if (saveburstShotsValueSharePref.equals(saveburstShotsValueStrings[i])) {
                    burstShots = i + 1;
                    break;
                }
            }
        }
		String saveburstShotsValueString = saveburstShotsValueStrings[burstShots - 1];
		burstPreference.setDefaultValue(saveburstShotsValueString);
		burstPreference.setSummary(saveburstShotsValueString);
	}

	private void initPreferences() {
		photoPreference = findPreference("pref_photo_key");
		videoPreference = findPreference("pref_video_key");
		burstPreference = findPreference("pref_burst_shorts_key");
		privacyPreference = findPreference("pref_privacy_policy_key");
		dataReportPreference = (SwitchPreference) findPreference("pref_data_report");
		// The switch shows the saved DataReportPrefs state, not only the value this screen stored
		// for it.
		dataReportPreference.setChecked(DataReportPrefs.isEnabled());
		settingsCategory = (CustomPreferenceCategory) findPreference("all_setting_key");
		if(FeatureUtil.isFeatureEnabled(getActivity(), "def_Gallery2_hide_burstshots_settings_on")){
		    // Only removes the burst item from its category; the listener below is still set on
		    // it.
		    settingsCategory.removePreference(burstPreference);
        }
		photoPreference.setOnPreferenceChangeListener(this);
		videoPreference.setOnPreferenceChangeListener(this);
		burstPreference.setOnPreferenceChangeListener(this);
		privacyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if(getActivity() != null){
					Intent mIntent = new Intent(getActivity(),
							PrivacyPolicyActivity.class);
					ActivityStarter.startActivitySafely(getActivity(), mIntent);

				}
				return false;
			}
		});
		dataReportPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						if (getActivity() != null) {
							// The switch has already toggled when this listener runs, so isChecked
							// gives the new state. The event is logged only after analytics is
							// switched back on, so it is sent while analytics is enabled.
							if (!dataReportPreference.isChecked()) {
								// close data report
								Analytics.getInstance().setEnabled(false);
								DataReportPrefs.setEnabled(false);
							} else {
								// open data report
								Analytics.getInstance().setEnabled(true);
								DataReportPrefs.setEnabled(true);
								Analytics.getInstance().logEvent("data_report");
							}
						}
						// Returning false lets the normal click handling go on after the listener.
						return false;
					}
				});

		initVideoRecommendation();
	}

	private void initVideoRecommendation() {
		final VideoFlowManager videoFlowManager = VideoFlowManager.getInstance();
		if(videoFlowManager.isFeatureEnabled()) {
			// videoRecommendPreference is looked up only when the feature is on, and stays null
			// otherwise.
			videoRecommendPreference = (SwitchPreference)findPreference("pref_video_recommendation");
			videoRecommendPreference.setChecked(videoFlowManager.isLocalVideoRecommendEnabled());
			videoRecommendPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					boolean isOn = videoRecommendPreference.isChecked();
					Analytics.getInstance().logEvent("video_recommend_switch", "action", isOn ? "open" : "close");
					videoFlowManager.setLocalVideoRecommendEnabled(isOn);
					return true;
				}
			});
		}else {
			PreferenceCategory category = (PreferenceCategory)findPreference("more_settings_key");
			// With the feature off, the whole "more_settings_key" category is taken off the
			// screen, not only the switch.
			getPreferenceScreen().removePreference(category);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Only list items get a new summary; any other item's change is simply accepted.
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;

			CharSequence[] entries = listPreference.getEntries();
			// Maps the chosen value to its position; e.g. a value found at index 1 shows
			// entries[1] as the summary.
			int index = listPreference
					.findIndexOfValue((String) newValue);
			preference.setSummary(((String) entries[index]));
			preference.setDefaultValue(index);
		}
		// Returning true lets the new value be saved.
		return true;
	}

}
