/*
 * Wraps one shared, static active AccountSession for an Android host. The constructor initialises
 * the SDK, onCreate restores or builds the active session, and requestSSOAuth replaces a missing
 * or closed session before handing it an SsoAuthRequest. onActivityResult routes results: the two
 * private request codes go to the QQ-login or FRP listener stored by the launching methods, and
 * every other code is forwarded to the active session. The session lives in AccountSession, so all
 * helper instances and the static methods see the same one; onSaveInstanceState saves it and
 * onDestroy releases it. The launch methods start account-service activities by intent action and
 * return false instead of throwing when the launch fails.
 */
package com.ralsadex.account.sdkapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralsadex.account.sdk.util.MetaDataReader;
import com.ralsadex.account.sdk.AccountSession;
import com.ralsadex.account.sdk.SsoAuthRequest;
import com.ralsadex.account.sdk.SessionBuilder;
import com.ralsadex.account.sdk.AccountServiceConnection;
import com.ralsadex.account.sdk.Logger;
import com.ralsadex.account.sdk.SessionState;

/**
 * Helper class for SSO.
 * Reduces the boilerplate code necessary for using SSO on Android.
 */
public final class UiAccountHelper {

    private final Context mContext;
    /**
     * Added to each session this helper builds in onCreate or requestSSOAuth, and passed to
     * restoreSession; when null, no callback is attached.
     */
    private SessionStatusCallback mCallback;
    /**
     * Stored by requestFrp and read only when a result arrives under REQUEST_CODE_FRP_VALIDATE; a
     * later requestFrp call replaces it, so only the latest listener hears back.
     */
    private OnFrpValidateListener frpValidateListener;
    /**
     * Stored by qqLogin or qqLoginWithCache; only the most recently passed listener receives the
     * QQ-login result.
     */
    private QQLoginListener qqLoginListener;
    private final String TAG = "UiAccountHelper";


    /**
     * These codes let onActivityResult tell helper-launched screens apart from session
     * authorization; a session request using either value would be routed to a listener instead of
     * the session.
     */
    private static final int REQUEST_CODE_FRP_VALIDATE = 0xBBBB;
    private static final int REQUEST_CODE_QQ_LOGIN = 0xAAAA;

    /**
     * Same as the two-argument constructor with no status callback.
     */
    public UiAccountHelper(final Context context) {
        this(context, null);
    }

    /**
     * Creates a new helper object.
     * @param context
     *            the android context object, e.g. Activity or
     *            Application
     * @param callback
     *            callback class that implements SessionStatusCallback
     */
    public UiAccountHelper(final Context context, final SessionStatusCallback callback) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        mContext = context;
        mCallback = callback;
        Setting.sdkInitialize(mContext);
    }

    /**
     * You may clean the account cache.
     * It clears the cached session and asks the account provider, if
     * present, to clean its cache too.
     */
    public static void cleanCache() {
        // The local cache is cleared first and unconditionally; the provider call only happens
        // when AccountSession still holds a context.
        AccountSession.cleanCache();
        final Context context = AccountSession.getContext();
        if (null != context) {
            try {
                // The authority is resolved before calling, so nothing is sent when no such
                // provider is installed; any exception from the call is swallowed, so this method
                // does not throw from here.
                if (context.getPackageManager().resolveContentProvider(
                        "com.ralsadex.account.sdk.provider", 0) != null) {
                    final Uri uri = Uri.parse("content://com.ralsadex.account.sdk.provider");
                    context.getContentResolver().call(uri,
                            "cleanCache", null, null);
                }
            } catch (Exception exception) {
                // do nothing
            }
        }
    }

    /**
     * You may get the current token.
     */
    public static Token getCurrentToken(final Context context) {
        // Prefers the active session; otherwise a session is built from the given context but not
        // made active, so the token comes from that fresh session and may be null.
        AccountSession session = AccountSession.getActiveSession();
        if (session == null) {
            Logger.debug("getCurrentToken", "session == null");
            session = new SessionBuilder(context).build();
        } else {
            Logger.debug("getCurrentToken", "session != null");
        }
        return session.token;
    }

    /**
     * You may get the current user profile info.
     */
    public static User getUserInfo(final Context context) {
        return AccountSession.getUserInfo(context);
    }

    /**
     * Indicate that a request won't be used anymore.
     */
    public final void cancel() {
        // Only a session that is still authorizing is cancelled; in any other case this returns
        // with no effect.
        final AccountSession session = AccountSession.getActiveSession();
        if ((session == null) || !session.isAuthorizing()) {
            return;
        }
        // The flag is cleared as the session is detached, so this runs once; afterwards
        // onActivityResult no longer reaches this session.
        if (session.releaseOnCancel) {
            session.releaseOnCancel = false;
            AccountSession.setActiveSession((AccountSession) null);
        }

        // Finishing the pending activity by its own request code closes the authorization screen
        // this session started.
        synchronized (session.lock) {
            if (session.pendingAuth != null) {
                session.pendingAuth.activitySource.getActivity()
                        .finishActivity(session.pendingAuth.requestCode);
            }
            // For example, a session in OPENING ends as CLOSED_LOGIN_FAILED and one in OPENED ends
            // as CLOSED; other states keep their state but still lose their token below.
            switch (session.state) {
                case CREATED:
                case OPENING:
                    session.state = SessionState.CLOSED_LOGIN_FAILED;
                    break;
                case CREATED_TOKEN_LOADED:
                case OPENED:
                case OPENED_TOKEN_UPDATED:
                    session.state = SessionState.CLOSED;
                    break;
                default:
                    break;
            }

            // The token is cleared before callbacks are notified, so they observe no token; queued
            // requests are dropped only after notification.
            session.token = null;
            session.notifyStatus(-5);
            session.pendingRequests.clear();
        }
    }

    /**
     * Handle activity results received by your {@link Activity}.
     */
    public final void onActivityResult(final int requestCode, final int responseCode,
            final Intent data) {
        Logger.debug(TAG,
                "onActivityResult requestCode=" + requestCode + ",resultCode=" + responseCode);
        // For RESULT_OK and result code 3 the returned Intent is read, so it must be non-null; a
        // missing errorCode extra becomes -987.
        if (requestCode == REQUEST_CODE_QQ_LOGIN) {
            if (qqLoginListener != null) {
                switch (responseCode) {
                    case Activity.RESULT_OK:
                        qqLoginListener.onSuccess(data.getStringExtra("json"));
                        break;
                    case Activity.RESULT_CANCELED:
                        qqLoginListener.onCancel();
                        break;
                    case 3:
                        qqLoginListener.onError(data.getIntExtra("errorCode", -987),
                                data.getStringExtra("errorMessage"),
                                data.getStringExtra("errorDetail"));
                        break;
                    // Every unrecognised result code is reported as a cancel.
                    default:
                        qqLoginListener.onCancel();
                        break;
                }
            }
        } else if (requestCode == REQUEST_CODE_FRP_VALIDATE) {
            // Only RESULT_OK counts as success; every other result is a cancel, and with no
            // listener the result is dropped.
            if (frpValidateListener != null) {
                switch (responseCode) {
                    case Activity.RESULT_OK:
                        frpValidateListener.onSuccess();
                        break;
                    default:
                        frpValidateListener.onCancel();
                        break;

                }
            }
        } else {
            // Any other request code belongs to the session's authorization flow; with no active
            // session the result is ignored.
            final AccountSession session = AccountSession.getActiveSession();
            if (session != null) {
                session.onActivityResult(mContext, requestCode, responseCode, data);
            }
        }
    }

    /**
     * Restores the session from the saved state, or creates a new one.
     */
    public final void onCreate(final Bundle savedInstanceState) {
        // An existing active session is left untouched, so recreating the activity keeps the same
        // session and its callbacks.
        AccountSession session = AccountSession.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = AccountSession.restoreSession(mContext, null, mCallback, savedInstanceState);
            }
            // When restoring yields nothing, a new session is built and given mCallback; the
            // restored path already received mCallback through restoreSession.
            if (session == null) {
                session = new SessionBuilder(mContext).build();
                session.addCallback(mCallback);
            }
            AccountSession.setActiveSession(session);
        }
    }

    /**
     * Releases the session and unbinds the account service.
     */
    public final void onDestroy() {
        // The session stays registered as active after release; resetting bound prevents a second
        // onDestroy from unbinding the same connection again.
        final AccountSession session = AccountSession.getActiveSession();
        if (session != null) {
            session.release();
            if (session.serviceConnection != null) {
                AccountServiceConnection connection = session.serviceConnection;
                if (connection.bound) {
                    connection.context.unbindService(connection.serviceConnection);
                    connection.bound = false;
                }
            }
        }
    }

    /**
     * Lifecycle hooks kept as no-ops so callers can forward every lifecycle event.
     */
    public final void onResume() {
    }

    public final void onPause() {
    }

    /**
     * Save the session to outState
     */
    public final void onSaveInstanceState(final Bundle outState) {
        // Saves whichever session is active, which may be null.
        AccountSession.saveSession(AccountSession.getActiveSession(), outState);
    }

    /**
     * Requests SSO authorization with the given configuration.
     *
     * @param config
     * @param authCallback
     */
    public final void requestSSOAuth(final AuthConfig config, final SessionStatusCallback authCallback) {
        if (config == null) {
            throw new IllegalArgumentException("authConfig == null");
        }
        SessionAuthorizationType type = config.getSessionAuthorizationType();
        AccountSession session = AccountSession.getActiveSession();
        String appid = config.getAppId();
        // A missing or closed session is replaced: both callbacks are detached from the old one, a
        // new session is built with the config's app id when non-empty, made active and given
        // mCallback. An open session is reused as is.
        if (session == null || session.isClosed()) {
            if (session != null && authCallback != null) {
                session.removeCallback(authCallback);
            }
            if (session != null && mCallback != null) {
                session.removeCallback(mCallback);
            }
            SessionBuilder builder = new SessionBuilder(mContext);
            if (!TextUtils.isEmpty(appid)) {
                builder.appId = appid;
            }
            session = builder.build();
            AccountSession.setActiveSession(session);
            if (mCallback != null) {
                session.addCallback(mCallback);
            }
        }
        // Refuses to re-authorize while the session holds a valid token; cleanCache must be called
        // first.
        if (session.hasValidToken()) {
            throw new IllegalStateException(
                    "has valid token, no need to request sso. you should invoke cleanCache method before");
        }
        // The request carries the caller's authCallback; the config's display options are copied
        // onto it before requestAuth starts the flow.
        SsoAuthRequest authRequest = AccountSession.createAuthRequest(mContext, type, appid, authCallback);
        // user set preferences
        authRequest.showWhichThirdLogin = config.getShowWhichThirdLogin();
        authRequest.forceH5 = config.isForceH5();
        authRequest.h5TitleHeight = config.getH5TitleHeight();
        authRequest.h5TitleColour = config.getH5TitleColour();
        authRequest.des = config.getDes();
        session.requestAuth(authRequest);
    }

    /**
     * Set the request data
     * 
     * @param type
     * @param appid
     * @param authCallback
     */
    public final void requestSSOAuth(final SessionAuthorizationType type,
            final String appid, final SessionStatusCallback authCallback) {
        // These three types are rejected before any session is touched; the remaining flow matches
        // the AuthConfig overload but sets no display options.
        if (SessionAuthorizationType.EMAIL_PHONE_ONLY_AUTH.equals(type)
                || SessionAuthorizationType.ACTIVATE_AUTH.equals(type)
                || SessionAuthorizationType.NO_UI_ACTIVATE_AUTH.equals(type)) {
            throw new IllegalArgumentException("not support the authorization type " + type);
        }
        AccountSession session = AccountSession.getActiveSession();
        if (session == null || session.isClosed()) {
            if (session != null && authCallback != null) {
                session.removeCallback(authCallback);
            }
            if (session != null && mCallback != null) {
                session.removeCallback(mCallback);
            }
            SessionBuilder builder = new SessionBuilder(mContext);
            if (!TextUtils.isEmpty(appid)) {
                builder.appId = appid;
            }
            session = builder.build();
            AccountSession.setActiveSession(session);
            if (mCallback != null) {
                session.addCallback(mCallback);
            }
        }
        if (session.hasValidToken()) {
            throw new IllegalStateException(
                    "has valid token, no need to request sso. you should invoke cleanCache method before");
        }
        SsoAuthRequest authRequest = AccountSession.createAuthRequest(mContext, type,
                appid, authCallback);
        session.requestAuth(authRequest);
    }

    /**
     * go to qq login
     * 
     * @param activity
     * @param listener
     */
    public final boolean qqLogin(final Activity activity, final QQLoginListener listener) {
        // The listener is replaced before launching, so it changes even when the launch then
        // fails.
        qqLoginListener = listener;
        try {
            Intent intent = new Intent("com.ralsadex.sso.accountservice.QQ_LOGIN");
            intent.putExtra("APP_ID",
                    MetaDataReader.getMetaData(activity, "TCL_APPID"));
            intent.putExtra("PACKAGE_NAME", activity.getPackageName());
            // The login type value is the only difference from qqLoginWithCache, which sends 2.
            intent.putExtra("QQ_LOGIN_TYPE", 1);
            // The result returns through onActivityResult under REQUEST_CODE_QQ_LOGIN, so the
            // activity must forward its results to this helper; any exception, such as no activity
            // handling the action, makes this return false.
            activity.startActivityForResult(intent, REQUEST_CODE_QQ_LOGIN);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Starts QQ login with the cached login type.
     * 
     * @param activity
     * @param listener
     */
    public final boolean qqLoginWithCache(final Activity activity, final QQLoginListener listener) {
        qqLoginListener = listener;
        try {
            Intent intent = new Intent("com.ralsadex.sso.accountservice.QQ_LOGIN");
            intent.putExtra("APP_ID",
                    MetaDataReader.getMetaData(activity, "TCL_APPID"));
            intent.putExtra("PACKAGE_NAME", activity.getPackageName());
            // Same launch as qqLogin except for login type 2.
            intent.putExtra("QQ_LOGIN_TYPE", 2);
            activity.startActivityForResult(intent, REQUEST_CODE_QQ_LOGIN);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * go to FRP Validate
     * 
     * @param activity
     * @param userId
     * @param listener
     */
    public final boolean requestFrp(final Activity activity, final String userId,
            final OnFrpValidateListener listener) {
        // The user id is sent as given; the outcome arrives under REQUEST_CODE_FRP_VALIDATE and is
        // passed to this listener.
        frpValidateListener = listener;
        try {
            Intent intent = new Intent("com.ralsadex.sso.accountservice.FRP_VALIDATE");
            intent.putExtra("APP_ID",
                    MetaDataReader.getMetaData(activity, "TCL_APPID"));
            intent.putExtra("frp_userId", userId);
            activity.startActivityForResult(intent, REQUEST_CODE_FRP_VALIDATE);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * go to user info screen
     * 
     * @param activity
     */
    public final boolean showUserInfo(final Activity activity) {

        try {
            // check if login sate
            Token token = getCurrentToken(activity.getApplicationContext());
            // Without a valid token nothing is launched and false is returned; getCurrentToken may
            // build a fresh session to find one.
            if (token == null || token.isInvalid()) {
                return false;
            } else {
                Intent intent = new Intent("com.ralsadex.sso.accountservice.USER_INFO");
                intent.putExtra("APP_ID",
                        MetaDataReader.getMetaData(activity, "TCL_APPID"));
                intent.putExtra("PACKAGE_NAME", activity.getPackageName());
                // Started without a request code, so no result comes back to onActivityResult.
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * this is for settingActivity only
     * 
     * @param activity
     */
    public final boolean showUserInfoForSetting(final Activity activity) {

        try {
            // Unlike showUserInfo, no token check is made, and FOR_SETTING is added to the intent.
            Intent intent = new Intent("com.ralsadex.sso.accountservice.USER_INFO");
            intent.putExtra("APP_ID",
                    MetaDataReader.getMetaData(activity, "TCL_APPID"));
            intent.putExtra("PACKAGE_NAME", activity.getPackageName());
            intent.putExtra("FOR_SETTING", true);
            activity.startActivity(intent);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
