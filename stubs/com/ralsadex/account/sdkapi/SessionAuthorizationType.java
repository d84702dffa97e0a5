/*
 * Stand-in for the account SDK's sign-in kinds (com.ralsadex.account.sdkapi, a sign-in service that
 * is not available here).
 */
package com.ralsadex.account.sdkapi;

public enum SessionAuthorizationType {
    NORMAL_AUTH,
    EMAIL_PHONE_ONLY_AUTH,
    ACTIVATE_AUTH,
    NO_UI_ACTIVATE_AUTH
}
