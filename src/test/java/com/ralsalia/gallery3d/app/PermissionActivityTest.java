/*
 * Drives PermissionActivity, the gate in front of GalleryActivity, under Robolectric. It checks
 * four paths: passing straight through when storage is granted and privacy consent is recorded,
 * asking for storage and offering the app's settings page on denial, showing the agreement before
 * an image pick, and showing it again after a rotation. Each test sets the grant on the shadow
 * application and the consent flag in DataReportPrefs before building the activity. The agreement
 * tests poll, with real sleeps between main-looper idles, until the agreement view shows.
 */
package com.ralsalia.gallery3d.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.util.DataReportPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the class name of the next intent the activity started, and the call consumes that
     * intent from the shadow's queue. If nothing was started, getNextStartedActivity returns null
     * and this throws NullPointerException.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theLauncherGoesThroughTheGateToTheMainScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DataReportPrefs.setPrivacyAgreed(true);
        Gallery gallery = Robolectric.buildActivity(Gallery.class).create().get();
        // The launcher activity starts the gate and finishes. Its intent is replayed into
        // PermissionActivity, which has nothing to ask, so it opens GalleryActivity and finishes
        // too.
        Intent gate = shadowOf(gallery).getNextStartedActivity();
        assertTrue(gallery.isFinishing());

        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, gate).create().get();
        assertEquals(GalleryActivity.class.getName(), started(permission));
        assertTrue(permission.isFinishing());
    }

    @Test
    public void withoutStoragePermissionItAsksAndOnDenialOffersTheAppSettings() {
        DataReportPrefs.setPrivacyAgreed(true);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        // Runs main-looper tasks due within 600 ms, so a delayed permission request has been
        // issued before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);

        // Denies both entries under request code 1; the main panel is then hidden and the storage
        // explanation shown.
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permission_write_storage).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.permission_main).getVisibility());
        // The settings row must open this app's own details page, named by a package: URI.
        activity.findViewById(R.id.permission_settings_layout).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());
    }

    @Test
    public void firstRunPickWaitsForConsentAndHandsThePickToItsCaller() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This is a GET_CONTENT pick for images, so the gate must answer its caller with a result.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class, pick).setup();
        PermissionActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_policy).getVisibility());

        activity.findViewById(R.id.btn_start).performClick();
        // No agreement server answers here, so the bundled agreement is shown.
        View content = activity.findViewById(R.id.content);
        // Polls up to 100 times, sleeping 50 ms of real time and idling the main looper each
        // round, so about five seconds pass at most before the assertion below fails.
        for (int i = 0; i < 100 && content.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View agree = activity.findViewById(R.id.tv_agree);
        assertEquals(View.VISIBLE, content.getVisibility());
        assertFalse(agree.isEnabled());
        ((CheckBox) activity.findViewById(R.id.checkbox)).setChecked(true);
        assertTrue(agree.isEnabled());
        agree.performClick();

        // Agreeing records consent and starts GalleryActivity for a result, and the gate stays
        // open to receive it.
        assertTrue(DataReportPrefs.isPrivacyAgreed());
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());
        assertFalse(activity.isFinishing());
        Intent chosen = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        // Pause and stop come before the result, and restart and resume after it, in the order a
        // real return from another activity takes.
        controller.pause().stop();
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, chosen);
        controller.restart().resume();
        // Coming back, it opens no second picker.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The gallery's result code and data URI become the gate's own result, and then it
        // finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(chosen.getData(), shadowOf(activity).getResultIntent().getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterARotationStartStillShowsTheAgreement() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        PermissionActivity activity = controller.get();
        activity.findViewById(R.id.btn_start).performClick();
        awaitAgreement(activity);

        // Copies the current configuration and changes only the orientation, so Robolectric
        // applies a rotation.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        activity.findViewById(R.id.btn_start).performClick();
        awaitAgreement(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content).getVisibility());
    }

    /**
     * Looks the view up again each round and tolerates null. After 100 tries it returns without
     * failing, leaving that to the caller's own assertion.
     */
    private static void awaitAgreement(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            View content = activity.findViewById(R.id.content);
            if (content != null && content.getVisibility() == View.VISIBLE) {
                return;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
