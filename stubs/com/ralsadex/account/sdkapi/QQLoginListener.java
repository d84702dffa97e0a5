/*
 * Stand-in for the account SDK's third-party login listener (com.ralsadex.account.sdkapi, a
 * sign-in service that is not available here).
 */
package com.ralsadex.account.sdkapi;

public interface QQLoginListener {
    void onSuccess(String json);

    void onCancel();

    void onError(int errorCode, String errorMessage, String errorDetail);
}
