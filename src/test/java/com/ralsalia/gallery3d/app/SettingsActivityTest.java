/*
 * Checks SettingsActivity against saved preferences: summaries reflect what the shared preferences
 * hold, and the data-report switch writes through to DataReportPrefs. The privacy row opens
 * PrivacyPolicyActivity, which with no agreement server falls back to the bundled asset page.
 */
package com.ralsalia.gallery3d.app;

import android.content.Context;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.webkit.WebView;

import com.ralsalia.gallery3d.PrivacyPolicyActivity;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.util.DataReportPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsShowTheSavedChoicesAndSwitchOffTheDataReport() {
        // Stores the photo choice with commit, which writes synchronously, before the activity is
        // built. The video key is left unset, and its summary reads "Ask every time".
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings.preference", Context.MODE_PRIVATE)
                .edit().putString("pref_photo_key", "2").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);
        assertEquals("Replace the original", settings.findPreference("pref_photo_key").getSummary());
        assertEquals("Ask every time", settings.findPreference("pref_video_key").getSummary());

        SwitchPreference report = (SwitchPreference) settings.findPreference("pref_data_report");
        // The switch starts on, and one click turns data reporting off in DataReportPrefs.
        assertTrue(report.isChecked());
        report.performClick(settings.getPreferenceScreen());
        assertFalse(DataReportPrefs.isEnabled());

        settings.findPreference("pref_privacy_policy_key").performClick(settings.getPreferenceScreen());
        assertEquals(PrivacyPolicyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutTheAgreementServerThePrivacyPolicyIsTheBundledPage() {
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        WebView page = (WebView) activity.findViewById(R.id.webView);
        String bundled = "file:///android_asset/privacy/policy_data/UserAgreement.html";
        // TestMedia.waitFor returns once its rounds run out, whether or not the URL matched, so
        // the assertion after it is what fails.
        TestMedia.waitFor(() -> bundled.equals(shadowOf(page).getLastLoadedUrl()));
        assertEquals(bundled, shadowOf(page).getLastLoadedUrl());
    }
}
