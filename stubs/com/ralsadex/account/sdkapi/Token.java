/*
 * Stand-in for the account SDK's access token (com.ralsadex.account.sdkapi, a sign-in service that
 * is not available here). No token is ever valid.
 */
package com.ralsadex.account.sdkapi;

public class Token {

    public boolean isInvalid() {
        return true;
    }
}
