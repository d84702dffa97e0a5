/*
 * Stand-in for the account SDK's session callback (com.ralsadex.account.sdkapi, a sign-in service
 * that is not available here): told the session and a status code when the session's state changes.
 */
package com.ralsadex.account.sdkapi;

import com.ralsadex.account.sdk.AccountSession;

public interface SessionStatusCallback {
    void onStatus(AccountSession session, int status);
}
