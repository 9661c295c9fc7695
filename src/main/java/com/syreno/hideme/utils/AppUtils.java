/*
 * Package-manager helpers: one builds the Intent that opens an app's store page, the other checks
 * whether a package is installed.
 */
package com.syreno.hideme.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class AppUtils {

    /**
     * The Intent that shows the store page of packageName: the store app when one handles
     * market:// links, else the web page.
     */
    public static Intent openPlayStore(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        return intent;
    }

    /** Whether the package is installed, as the PackageManager reports it. */
    public static boolean isAppAvailable(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
