/*
 * Stand-in for the account SDK's FRP check listener (com.ralsadex.account.sdkapi, a sign-in service
 * that is not available here).
 */
package com.ralsadex.account.sdkapi;

public interface OnFrpValidateListener {
    void onSuccess();

    void onCancel();
}
