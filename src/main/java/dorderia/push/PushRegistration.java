/*
 * Starts push registration with the C2DM/GCM registration service and checks that the host app's
 * manifest is set up to receive push messages. register joins the sender ids, stores them in
 * preferences and starts the registration service, resolving it to an explicit
 * com.google.android.gms component from Lollipop on. isPushSupported first requires API level 8,
 * then runs checkManifest, which walks permissions and receivers in a fixed order and stops at the
 * first problem, logging a manifest snippet to copy. checkReceivers and buildManifestHint serve
 * only that check. Problems are reported through DorderiaUtils logging rather than thrown.
 */
package dorderia.push;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dorderia.util.DorderiaUtils;

/**
 * Class to register to C2DM
 *
 */

public final class PushRegistration
{

    // resolve the intent to the service of the Google Play services package
    private static Intent resolveServiceIntent(Context packageContext, Intent rawIntent)
    {
        // Lists every installed service whose intent filter matches the registration intent.
        final List<ResolveInfo> resolveInfos = packageContext.getPackageManager()
                .queryIntentServices(rawIntent, 0);

        if (resolveInfos == null || resolveInfos.size() == 0)
        {
            return null;
        }

        ComponentName targetComponent = null;

        // The first match from package com.google.android.gms wins; services from other packages
        // that offer the same action are skipped.
        for (final ResolveInfo resolveInfo : resolveInfos)
        {
            final String iterPackage = resolveInfo.serviceInfo.packageName;
            final String iterClass = resolveInfo.serviceInfo.name;

            if (!TextUtils.isEmpty(iterPackage)
                    && iterPackage.equalsIgnoreCase("com.google.android.gms"))
            {
                targetComponent = new ComponentName(iterPackage, iterClass);
                break;
            }
        }
        if (targetComponent == null)
        {
            return null;
        }

        // Copies the raw intent, keeping its action and extras, and pins it to the chosen
        // component so it becomes explicit; from Lollipop on, startService rejects implicit
        // intents.
        final Intent response = new Intent(rawIntent);
        response.setComponent(targetComponent);

        return response;
    }


    /**
     * Start registration process for C2DM. Multiple sender ids are joined
     * with commas and the result is stored in the preferences.
     *
     * @param context    application's context.
     * @param senderIds  Google Project Id
     */
    public static void register(Context context, String... senderIds)
    {
        String senderId = null;
        // Ids are joined in order with commas, e.g. ("111", "222") gives "111,222"; a null or
        // empty array leaves senderId null, which the check below turns into an early return.
        if (senderIds != null && senderIds.length != 0)
        {
            StringBuilder builder = new StringBuilder(String.valueOf(senderIds[0]));

            for (int i = 1; i < senderIds.length; i++)
            {
                builder.append(',').append(senderIds[i]);
            }

            senderId = builder.toString();
        }

        // Also returns early for a single empty id, since "" joins to an empty string.
        if (context == null || TextUtils.isEmpty(senderId))
            return;

        try
        {
            // The ids are saved before the service is started, so they stay stored even when the
            // start fails below.
            DorderiaUtils.saveString(context, "mkto.sender_id", senderId);

            final Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
            // The empty broadcast PendingIntent lets the registration service identify the calling
            // app; immutable, nobody can fill it in.
            intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            // The sender extra carries the whole comma-joined string.
            intent.putExtra("sender", senderId);

            // Lollipop and above need the explicit intent; if no com.google.android.gms component
            // resolves, the failure is only logged and nothing is started.
            if (DorderiaUtils.getApiLevel() >= Build.VERSION_CODES.LOLLIPOP)
            {
                // Android L
                final Intent serviceIntent = resolveServiceIntent(context, intent);
                if (serviceIntent == null)
                {
                    DorderiaUtils.logError("Failed to start push notification service on Android L and above");
                }
                else
                {
                    context.startService(serviceIntent);
                }
            }
            else
            {
                // below Android L
                context.startService(intent);
            }
        }
        catch (final Exception ex)
        {
            // Any exception, such as a SecurityException from startService, is logged and
            // swallowed, so callers never see it.
            DorderiaUtils.logError("Failed to start GCM registration " + ex.getMessage());
        }
    }
    
    /**
     * Returns true only when the app defines its own C2D_MESSAGE permission, holds the four
     * uses-permissions, and has receivers for both the registration and receive actions that are
     * guarded by the SEND permission. Checks run in this order, and the first failure returns
     * false after logging a hint.
     */
    private static boolean checkManifest(Context appContext)
    {
        PackageManager packageManager = appContext.getPackageManager();

        String packageName = appContext.getPackageName();

        // The name is derived from the package name, e.g. package com.example.app needs
        // com.example.app.permission.C2D_MESSAGE.
        String permissionName = packageName + ".permission.C2D_MESSAGE";
        try
        {
            // Only the exception matters here: getPermissionInfo throws NameNotFoundException when
            // the permission is not defined on the device, and the returned info is unused.
            packageManager.getPermissionInfo(permissionName, PackageManager.GET_PERMISSIONS);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            DorderiaUtils.logWarning("Please check manifest file." + "Application does not define permission: " + permissionName);
            DorderiaUtils.logInfo("Please add following lines to your AndroidManifest.xml file:\n" + "<permission android:name=\"" + packageName
                            + ".permission.C2D_MESSAGE" + "\" " + "android:protectionLevel=\"signature\" />\n"
                            + "<uses-permission android:name=\"" + packageName + ".permission.C2D_MESSAGE" + "\" />");
            return false;
        }
        // checkPermission tests whether this package is granted the permission, which comes from a
        // uses-permission entry.
        if (packageManager.checkPermission("com.google.android.c2dm.permission.RECEIVE", packageName)
                != PackageManager.PERMISSION_GRANTED)
        {
            DorderiaUtils.logWarning("Please check manifest file." + "Application package does " + "not have permission " + "com.google.android.c2dm.permission.RECEIVE");
            DorderiaUtils.logInfo("Please add following lines to your AndroidManifest.xml file:\n<uses-permission android:name=\""
                            + "com.google.android.c2dm.permission.RECEIVE" + "\" />");
            return false;
        }
        if (packageManager.checkPermission("android.permission.INTERNET", packageName)
                != PackageManager.PERMISSION_GRANTED)
        {
            DorderiaUtils.logWarning("Please check manifest file." + "Application does not define permission: "
                            + "android.permission.INTERNET");
            DorderiaUtils.logInfo("Please add following lines to your AndroidManifest.xml file:\n<uses-permission android:name=\""
                    + "android.permission.INTERNET" + "\" />");

            return false;
        }
        if (packageManager.checkPermission("android.permission.GET_ACCOUNTS", packageName)
                != PackageManager.PERMISSION_GRANTED)
        {
            DorderiaUtils.logWarning("Please check manifest file." + "Application does not define permission: "
                            + "android.permission.GET_ACCOUNTS");
            DorderiaUtils.logInfo(
                    "Please add following lines to your AndroidManifest.xml file:\n<uses-permission android:name=\"" + "android.permission.GET_ACCOUNTS" +
                            "\" />");

            return false;
        }
        if (packageManager.checkPermission("android.permission.WAKE_LOCK", packageName)
                != PackageManager.PERMISSION_GRANTED)
        {
            DorderiaUtils.logWarning("Please check manifest file." + "Application does not define permission: "
                    + "android.permission.WAKE_LOCK");

            DorderiaUtils.logInfo("Please add following lines to your AndroidManifest.xml file:\n<uses-permission android:name=\"" + "android.permission.WAKE_LOCK" + "\" />");
            return false;
        }


        PackageInfo receiversInfo;
        try
        {
            receiversInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            DorderiaUtils.logError("Could not get receivers for package " + packageName);
            return false;
        }
        // receivers is null when the package declares no receivers, so null and empty lead to the
        // same failure.
        ActivityInfo[] receivers = receiversInfo.receivers;
        if (receivers == null || receivers.length == 0)
        {
            DorderiaUtils.logWarning("No receiver found for the package " + packageName);
            DorderiaUtils.logInfo("Please add following lines to your AndroidManifest.xml file:\n" + buildManifestHint(packageName));
            DorderiaUtils.logError("No receiver for package " + packageName);
            return false;
        }

        // Collects the names of receivers that require the sender to hold SEND; only these may
        // handle the push actions checked below.
        Set<String> allowedReceivers = new HashSet<>();
        for (ActivityInfo receiver : receivers)
        {
            if ("com.google.android.c2dm.permission.SEND".equals(receiver.permission))
            {
                allowedReceivers.add(receiver.name);
            }
        }
        if (allowedReceivers.isEmpty())
        {
            DorderiaUtils.logWarning("No receiver allowed to receive " + "com.google.android.c2dm.permission.SEND");
            DorderiaUtils.logInfo("Please add following lines to your AndroidManifest.xml file:\n" + buildManifestHint(packageName));
            return false;
        }
        // Both actions must pass, and the RECEIVE check runs only when REGISTRATION passes.
        return checkReceivers(appContext, allowedReceivers, "com.google.android.c2dm.intent.REGISTRATION")
                && checkReceivers(appContext, allowedReceivers, "com.google.android.c2dm.intent.RECEIVE");

    }

    /**
     * Returns false for API levels below 8 without looking at the manifest; otherwise returns the
     * result of checkManifest.
     */
    public static boolean isPushSupported(Context context)
    {
        // check API Level >= 8
        boolean isPushSupported = true;
        int apiLevel = DorderiaUtils.getApiLevel();
        if (apiLevel < Build.VERSION_CODES.FROYO)
        {
            DorderiaUtils.logError("Device must be at least API Level 8 (instead of " + apiLevel + ")");
            isPushSupported = false;
        }

        if (isPushSupported)
        {
            isPushSupported = checkManifest(context);
        }
        return isPushSupported;
    }

    /**
     * Resolves the action to receivers in this app only, then requires at least one and requires
     * every one to be in allowedReceivers, so a single unguarded receiver for the action fails the
     * check.
     */
    private static boolean checkReceivers(Context appContext, Set<String> allowedReceivers, String action)
    {
        PackageManager packageManager = appContext.getPackageManager();

        String packageName = appContext.getPackageName();

        Intent intent = new Intent(action);
        // setPackage limits the query to this app's own receivers and ignores other apps that
        // listen for the same action.
        intent.setPackage(packageName);
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);

        // The query returns an empty list, not null, when no receiver matches.
        if (receivers.isEmpty())
        {
            DorderiaUtils.logWarning("No receivers for action " + action);
            DorderiaUtils.logInfo("Please add following lines to your AndroidManifest.xml file:\n" + buildManifestHint(packageName));
            return false;
        }
        for (ResolveInfo resolveInfo : receivers)
        {
            ActivityInfo receiver = resolveInfo.activityInfo;
            if (!allowedReceivers.contains(receiver.name))
            {
                DorderiaUtils.logError("Receiver " + receiver.name + " is not set " + "with permission " + "com.google.android.c2dm.permission.SEND");
                DorderiaUtils.logError("Please add the attribute 'android:permission=\"" + "com.google.android.c2dm.permission.SEND" + "\"' to your <receiver> tag");
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the receiver and service declarations to paste into the manifest, with the app's
     * package as the intent-filter category, e.g. com.example.app for that package.
     */
    private static String buildManifestHint(String packageName)
    {
        return "<receiver android:name=\"com.dorderia.DorderiaBroadcastReceiver\"\n" + "          " +
                "android:permission=\"" + "com.google.android.c2dm.permission.SEND" + "\" >\n" + "   <intent-filter>\n" + "       <action android:name=\""
                + "com.google.android.c2dm.intent.RECEIVE" + "\" />\n" + "       <action android:name=\"" + "com.google.android.c2dm.intent.REGISTRATION" + "\" />\n" + "       <category android:name=\"" + packageName + "\" />\n"
                + "    </intent-filter>\n" + "</receiver>\n" + "<service android:name=\"" + "com.dorderia.DorderiaIntentService" + "\" />";
    }
}
