/*
 * Stand-in for the account SDK's sign-in configuration (com.ralsadex.account.sdkapi, a sign-in
 * service that is not available here): the kind of sign-in and the app id; the display
 * preferences keep their defaults (no third-party login, no forced web page, no title styling).
 */
package com.ralsadex.account.sdkapi;

public class AuthConfig {
    private final SessionAuthorizationType type;
    private final String appId;

    public AuthConfig(SessionAuthorizationType type, String appId) {
        this.type = type;
        this.appId = appId;
    }

    public SessionAuthorizationType getSessionAuthorizationType() {
        return type;
    }

    public String getAppId() {
        return appId;
    }

    public int getShowWhichThirdLogin() {
        return 0;
    }

    public boolean isForceH5() {
        return false;
    }

    public int getH5TitleHeight() {
        return 0;
    }

    public int getH5TitleColour() {
        return 0;
    }

    public String getDes() {
        return null;
    }
}
