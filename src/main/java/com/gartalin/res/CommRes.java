/*
 * Shows a modal About dialog that names the app and gives its installed version name.
 */
package com.gartalin.res;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class CommRes
{
    /** An About dialog with the app's name and its version. */
    public static void showAboutDialog(Context ctx, String appName)
    {
        // Stays empty if the package lookup fails, so the message is then the name followed by a
        // space.
        String version = "";
        try
        {
            version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        new AlertDialog.Builder(ctx)
                .setTitle(appName)
                .setMessage(appName + " " + version)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
