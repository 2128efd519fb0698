package dorderia.device;

import android.content.res.Configuration;

/**
 * Tells phones from tablets
 */
public final class DeviceTypeUtil
{
    /**
     * "tablet" for a large or extra large screen, else "phone"
     */
    public static String getDeviceType(Configuration configuration)
    {
        int size = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size constants rise from small to xlarge, so this takes both large and xlarge. An
        // undefined size (0) gives "phone".
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
    }
}
