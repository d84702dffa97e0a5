/*
 * Checks the account helper on a device with no account app. An SSO request must report one
 * CLOSED_LOGIN_FAILED state to its callback, the token and user info must be null, and the calls
 * that open account screens must return false. The plain Application config keeps the app's own
 * Application class out of the run.
 */
package com.ralsadex.account.sdkapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.ralsadex.account.sdk.AccountSession;
import com.ralsadex.account.sdk.SessionState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UiAccountHelperTest {

    @Test
    public void signInIsRefusedAndAccountScreensAreMissing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<SessionState> told = new ArrayList<>();
        UiAccountHelper helper = new UiAccountHelper(activity);
        helper.onCreate(null);

        helper.requestSSOAuth(SessionAuthorizationType.NORMAL_AUTH, "demo",
                new SessionStatusCallback() {
                    @Override
                    public void onStatus(AccountSession session, int status) {
                        told.add(session.state);
                    }
                });

        // The callback must fire exactly once before requestSSOAuth returns, since the list is
        // read straight afterwards.
        assertEquals(1, told.size());
        assertEquals(SessionState.CLOSED_LOGIN_FAILED, told.get(0));
        assertNull(UiAccountHelper.getCurrentToken(activity));
        assertNull(UiAccountHelper.getUserInfo(activity));
        assertFalse(helper.showUserInfo(activity));
        // No account app: starting its screens fails as on a device without it.
        shadowOf(activity.getApplication()).checkActivities(true);
        // checkActivities(true) makes starting an activity with no matching component throw, so
        // these calls must handle that and return false.
        assertFalse(helper.qqLogin(activity, null));
        assertFalse(helper.showUserInfoForSetting(activity));
    }
}
