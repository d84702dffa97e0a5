/*
 * Stand-in for the account SDK's sign-in request (com.ralsadex.account.sdk, a sign-in service that
 * is not available here): the caller's display preferences and the callback told of the result.
 */
package com.ralsadex.account.sdk;

import android.app.Activity;

import com.ralsadex.account.sdkapi.SessionStatusCallback;

public class SsoAuthRequest {

    /** The screen a request is shown from; the stand-in shows no sign-in screen. */
    public interface ActivitySource {
        Activity getActivity();
    }

    public int showWhichThirdLogin;
    public boolean forceH5;
    public int h5TitleHeight;
    public int h5TitleColour;
    public String des;
    public ActivitySource activitySource;
    public int requestCode;
    final SessionStatusCallback callback;

    SsoAuthRequest(SessionStatusCallback callback) {
        this.callback = callback;
    }
}
