/*
 * Stand-in for the account SDK's session (com.ralsadex.account.sdk, a sign-in service that is not
 * available here). Every sign-in is refused: a requested sign-in ends at once in
 * CLOSED_LOGIN_FAILED, its callbacks are told so, and no session ever holds a token. The session's
 * app id and state survive a saved instance state.
 */
package com.ralsadex.account.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralsadex.account.sdkapi.SessionAuthorizationType;
import com.ralsadex.account.sdkapi.SessionStatusCallback;
import com.ralsadex.account.sdkapi.Setting;
import com.ralsadex.account.sdkapi.Token;
import com.ralsadex.account.sdkapi.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AccountSession {
    /** The status callbacks get when a sign-in is refused (UiAccountHelper's cancel sends -5). */
    private static final int STATUS_REFUSED = -1;
    private static final String KEY_APP_ID = "account_session_app_id";
    private static final String KEY_STATE = "account_session_state";

    private static AccountSession activeSession;

    public Token token;
    public boolean releaseOnCancel;
    public final Object lock = new Object();
    public SsoAuthRequest pendingAuth;
    public SessionState state = SessionState.CREATED;
    public final Collection<SsoAuthRequest> pendingRequests = new ArrayList<>();
    public AccountServiceConnection serviceConnection;
    private final Context context;
    private final String appId;
    private final List<SessionStatusCallback> callbacks = new ArrayList<>();

    AccountSession(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public static synchronized AccountSession getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(AccountSession session) {
        activeSession = session;
    }

    /** The application context given to Setting.sdkInitialize. */
    public static Context getContext() {
        return Setting.getApplicationContext();
    }

    /** Drops the token of the active session; the stand-in keeps no other cache. */
    public static synchronized void cleanCache() {
        if (activeSession != null) {
            activeSession.token = null;
        }
    }

    /** No one is ever signed in, so there is no profile. */
    public static User getUserInfo(Context context) {
        return null;
    }

    /** A token passed in is dropped: no token is ever valid here. Null when nothing was saved. */
    public static AccountSession restoreSession(Context context, Token token,
            SessionStatusCallback callback, Bundle savedState) {
        if (savedState == null || !savedState.containsKey(KEY_STATE)) {
            return null;
        }
        AccountSession session = new AccountSession(context.getApplicationContext(),
                savedState.getString(KEY_APP_ID));
        session.state = SessionState.valueOf(savedState.getString(KEY_STATE));
        session.addCallback(callback);
        return session;
    }

    public static void saveSession(AccountSession session, Bundle outState) {
        if (session != null && outState != null) {
            outState.putString(KEY_APP_ID, session.appId);
            outState.putString(KEY_STATE, session.state.name());
        }
    }

    public static SsoAuthRequest createAuthRequest(Context context, SessionAuthorizationType type,
            String appId, SessionStatusCallback callback) {
        return new SsoAuthRequest(callback);
    }

    public boolean isAuthorizing() {
        return state == SessionState.OPENING;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public boolean hasValidToken() {
        return token != null && !token.isInvalid();
    }

    /** The sign-in is refused: the session closes as a failed login and its callbacks are told. */
    public void requestAuth(SsoAuthRequest request) {
        synchronized (lock) {
            state = SessionState.CLOSED_LOGIN_FAILED;
            token = null;
        }
        if (request.callback != null && !callbacks.contains(request.callback)) {
            request.callback.onStatus(this, STATUS_REFUSED);
        }
        notifyStatus(STATUS_REFUSED);
    }

    public void notifyStatus(int status) {
        for (SessionStatusCallback callback : new ArrayList<>(callbacks)) {
            callback.onStatus(this, status);
        }
    }

    /** No sign-in screen is ever started, so no result belongs to this session. */
    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
    }

    public void addCallback(SessionStatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(SessionStatusCallback callback) {
        callbacks.remove(callback);
    }

    public void release() {
        synchronized (lock) {
            callbacks.clear();
            pendingRequests.clear();
        }
    }
}
