/*
 * Covers two helpers. The first is the gate that keeps the discover entry open depending on which
 * cached promoted packages are installed. The second is the opener that sends a store link to the
 * store app when that app is present.
 */
package com.eldevan.ad.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void discoverGateIsOpenWhilePromotedAppIsMissingOrNothingIsCached() {
        // With nothing cached under app_names, the gate is open.
        assertTrue(AndroidUtils.appListInstalled(app));
        PackageInfo info = new PackageInfo();
        info.packageName = "p.one";
        shadowOf(app.getPackageManager()).installPackage(info);
        // p.one is installed and is the only cached name, so the gate closes. Adding p.two, which
        // is not installed, opens it again, so one missing package is enough.
        DiskCache.get(app).put("app_names", "[\"p.one\"]");
        assertFalse(AndroidUtils.appListInstalled(app));
        DiskCache.get(app).put("app_names", "[\"p.one\",\"p.two\"]");
        assertTrue(AndroidUtils.appListInstalled(app));
    }

    @Test
    public void storeLinkOpensInStoreAppWhenInstalled() throws Exception {
        // The store package gets a launcher filter and an https view filter. openGooglePlay must
        // then see it as installed and target the link at it, which the getPackage check confirms.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(store);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(store, launcher);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        pm.addIntentFilterForActivity(store, view);

        String url = "https://play.google.com/store/apps/details?id=p.one";
        AndroidUtils.openGooglePlay(app, url);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(url, opened.getDataString());
        assertEquals("com.android.vending", opened.getPackage());
    }
}
