/*
 * Stand-in for the account SDK's binding to the account service (com.ralsadex.account.sdk, a
 * sign-in service that is not available here). The stand-in binds no service, so no session holds
 * one of these.
 */
package com.ralsadex.account.sdk;

import android.content.Context;
import android.content.ServiceConnection;

public class AccountServiceConnection {
    public boolean bound;
    public Context context;
    public ServiceConnection serviceConnection;
}
