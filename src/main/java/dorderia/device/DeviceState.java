package dorderia.device;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import dorderia.util.DorderiaUtils;

/**
 * The device's state as sent in the init event
 */
public final class DeviceState
{
    /**
     * Build, network and, where known, location, with the install date and whether the user is new
     */
    public static JSONObject getDeviceState(Context context)
    {
        JSONObject state = new JSONObject();
        try
        {
            state.put("build", DorderiaUtils.getBuildInfo());
            state.put("network", DorderiaUtils.getNetworkInfo(context));
            // put leaves the key out when no location is known
            state.put("location", DorderiaUtils.getLocationInfo(context));
            // This is 0 when no install date has been saved.
            state.put("install_date", DorderiaUtils.getLong(context, "mkto_install_date", 0L));
            state.put("new_user", DorderiaUtils.getBoolean(context, "mkto.newuser"));
        }
        catch (JSONException e)
        {
            // A failed put leaves only the keys put before it, and that partial object is still
            // returned.
            DorderiaUtils.logError("Failed to create device state JSON Object");
        }
        return state;
    }
}
