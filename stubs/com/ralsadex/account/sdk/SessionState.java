/*
 * Stand-in for the account SDK's session states (com.ralsadex.account.sdk, a sign-in service that
 * is not available here). The stand-in's sessions never reach a state that holds a token.
 */
package com.ralsadex.account.sdk;

public enum SessionState {
    CREATED,
    OPENING,
    CREATED_TOKEN_LOADED,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
