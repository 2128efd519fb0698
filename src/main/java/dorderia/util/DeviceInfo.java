package dorderia.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Identifiers of this device and install, each stable for the same install
 */
public final class DeviceInfo
{
    /**
     * A random id made on first use and kept in the preferences
     */
    public static String getUuid(Context context)
    {
        // The lock stops two first calls in this process from each making and saving a different
        // uuid.
        synchronized (DeviceInfo.class)
        {
            String uuid = DorderiaUtils.getString(context, "mkto.uuid");
            // An empty saved value counts as missing and is replaced.
            if (TextUtils.isEmpty(uuid))
            {
                uuid = UUID.randomUUID().toString();
                DorderiaUtils.saveString(context, "mkto.uuid", uuid);
            }
            return uuid;
        }
    }

    /**
     * The MD5 of the device's ANDROID_ID, or of the install's uuid where the device gives none
     */
    public static String getDeviceId(Context context)
    {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return DorderiaUtils.md5Hex(TextUtils.isEmpty(androidId) ? getUuid(context) : androidId);
    }

    /**
     * The id that the server knows a test device by: the device id within this app
     */
    public static String getTdUuid(Context context)
    {
        // Appending the package name gives the same device a different id in each app.
        return DorderiaUtils.md5Hex(getDeviceId(context) + context.getPackageName());
    }
}
