/*
 * Stand-in for the account SDK's session builder (com.ralsadex.account.sdk, a sign-in service that
 * is not available here). The app id defaults to the manifest's TCL_APPID meta-data.
 */
package com.ralsadex.account.sdk;

import android.content.Context;

import com.ralsadex.account.sdk.util.MetaDataReader;

public class SessionBuilder {
    private final Context context;
    public String appId;

    public SessionBuilder(Context context) {
        this.context = context;
        this.appId = MetaDataReader.getMetaData(context, "TCL_APPID");
    }

    public AccountSession build() {
        return new AccountSession(context.getApplicationContext(), appId);
    }
}
