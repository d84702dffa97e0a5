package com.ralsalia.gallery3d.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class PlayStoreUtil {

    private static final String TAG = PlayStoreUtil.class.getSimpleName();

    /**
     * extraParams is appended as-is, so it should start with "&", matching what parseDetailsUrl
     * returns.
     */
    public static void openPlayStoreListing(Context context, String packageName, String extraParams) {

        if (context == null || TextUtils.isEmpty(packageName)) {
            return;
        }

        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append("https://play.google.com/store/apps/details?id=");
        urlBuffer.append(packageName);

        if (extraParams != null) {
            urlBuffer.append(extraParams);
        }

        String url = urlBuffer.toString();
        String STORE_PACKAGE = "com.android.vending";

        // First try to open the listing in the Google Play app
        if (context.getPackageManager().getLaunchIntentForPackage(
                STORE_PACKAGE) != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Limits the intent to the Play app. Otherwise another handler could take the https
            // URL.
            intent.setPackage(STORE_PACKAGE);

            if (startActivityIfResolvable(context, intent)) {
                return;
            }
        }

        // If the Google Play app can't be used, open the URL instead
        openUrl(context, urlBuffer.toString());
    }

    /**
     * A null url or a failed start is caught and logged, never thrown.
     */
    public static void openUrl(Context context, String url) {
        try {
            startActivityIfResolvable(context,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Start the activity specified by fallbackIntent, or launch the app specified by
     * packageName if that intent can't be started.
     *
     * @return true if fallbackIntent or the app was successfully started
     */
    public static boolean startAppOrPackage(
            Context context, Intent fallbackIntent, String packageName) {

        // The fallback intent is tried first. The package's launcher activity is used only when
        // the intent cannot be resolved.
        if (TextUtils.isEmpty(packageName) || context == null) {
            return false;
        }

        if (startActivityIfResolvable(context, fallbackIntent)) {
            return true;
        }

        // Otherwise try to launch with the package name
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        if (launchIntent != null) {
            // NEW_TASK lets a non-Activity context start the app.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return startActivityIfResolvable(context, launchIntent);
        }

        return false;
    }

    /** @return true if activity has been started */
    public static boolean startActivityIfResolvable(Context context, Intent intent) {
        if (intent != null
                && intent.resolveActivity(context.getPackageManager()) != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Determine the package id of a details URL and any trailing query params
     *
     * @return array with [0] = package id, [1] = additional params starting with "&",
     *         where [0] is NULL if not a valid details url
     */
    public static String[] parseDetailsUrl(String detailsUrl) {

        String[] details = { null, null };

        if (isPlayStoreUrl(detailsUrl)) {
            int gplayStatic = detailsUrl.indexOf("details?id=");
            if (gplayStatic > 0) {
                int gplayParams = detailsUrl.indexOf("&");
                if (gplayParams == -1) {
                    details[0] = detailsUrl.substring(gplayStatic + "details?id=".length());
                } else {
                    details[0] = detailsUrl.substring(gplayStatic + "details?id=".length(),
                            gplayParams);
                    details[1] = detailsUrl.substring(gplayParams);
                }
            }
        }

        return details;
    }

    /**
     * Checks the prefix only, so any path under these hosts or the market: scheme passes.
     */
    public static boolean isPlayStoreUrl(String url) {
        return !TextUtils.isEmpty(url)
                && (url.startsWith("https://play.google.com")
                        || url.startsWith("http://play.google.com")
                        || url.startsWith("market:"));
    }
}
