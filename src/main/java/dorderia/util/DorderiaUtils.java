/*
 * Shared static helpers: logging under one tag; typed reads and writes of a single private
 * SharedPreferences file named com.mkto.mobile; app version and device, network and location
 * details packed into JSONObjects; the HTTP header list for requests; and small validators.
 * Preference readers never throw on a wrong stored type and fall back to a default instead. Every
 * writer skips a null context or an empty key and commits synchronously. applyBlockedFlag writes a
 * boolean keyed by version code, and isBlocked reads that same key back.
 */
package dorderia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.dorderia.Dorderia;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public final class DorderiaUtils
{
	// tag used by Log class
	private static final String TAG = "MKTO";
	
	protected static Boolean initialized = null;

    public static void warmUp()
    {
    }
    
    /**
     * Each log helper forwards to android.util.Log with TAG, so filtering logcat by MKTO shows the
     * output of these helpers.
     */
    public static void logDebug(String message)
    {
        Log.d(TAG, message);
    }

    public static void logError(String message)
    {
        Log.e(TAG, message);
    }

    public static void logWarning(String message)
    {
        Log.w(TAG, message);
    }

    public static void logInfo(String message)
    {
        Log.i(TAG, message);
    }

    public static void removePreference(Context context, String key)
    {
        // A null context or a null or empty key makes this a no-op.
        if (context == null || TextUtils.isEmpty(key))
            return;

        SharedPreferences preferences = context.getSharedPreferences(
                "com.mkto.mobile", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = preferences.edit();
        edit.remove(key);

        // commit writes synchronously on the calling thread; its boolean result is not checked
        // here or in the other writers.
        edit.commit();
    }

    /**
     * saves the string
     */
    public static void saveString(Context context, String key, String value)
    {
        // A null value is rejected too, so a key cannot be cleared this way; removePreference does
        // that.
        if (context == null || TextUtils.isEmpty(key) || value == null)
        {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(
                "com.mkto.mobile", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = preferences.edit();
        edit.putString(key, value);

        edit.commit();
    }

    /**
     * returns the string, or null when the context is null or the stored value is not a string
     */
    public static String getString(Context context, String key)
    {
        String data = null;
        if (context != null)
        {
            SharedPreferences preferences = context.getSharedPreferences(
                    "com.mkto.mobile", Context.MODE_PRIVATE);
            try
            {
            	// A missing key yields "" rather than null, so callers see null only for a null
            	// context or a non-string stored value; e.g. a key saved with saveInt reads back
            	// as null here.
            	data = preferences.getString(key, "");
            }
            catch (ClassCastException e)
            {
            	data = null;
            }
        }

        return data;
    }

    /**
     * saves the boolean data
     */
    public static void saveBoolean(Context context, String key, boolean value)
    {
        if (context == null || TextUtils.isEmpty(key))
            return;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.mkto.mobile", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = preferences.edit();

        edit.putBoolean(key, value);
        edit.commit();
    }

    /**
     * retrieves the boolean data
     */
    public static boolean getBoolean(Context context, String key)
    {
        boolean data = false;
        if (context != null)
        {
            SharedPreferences preferences = context.getSharedPreferences(
                    "com.mkto.mobile", Context.MODE_PRIVATE);
            try
            {
                // A missing key and a non-boolean stored value both give false, so the two cases
                // cannot be told apart.
                data = preferences.getBoolean(key, false);
            }
            catch (ClassCastException e)
            {
            	data = false;
            }
        }

        return data;
    }

    /**
     * retrieves integer
     */
    public static int getInt(Context context, String key)
    {
        int i = 0;
        if (context != null)
        {
            SharedPreferences preferences = context.getSharedPreferences(
                    "com.mkto.mobile", Context.MODE_PRIVATE);
            try
            {
                // A missing key and a non-int value both give 0; a value saved with saveLong is
                // stored as a long and reads back as 0 here.
                i = preferences.getInt(key, 0);
            }
            catch (ClassCastException e)
            {
                i = 0;
            }
        }

        return i;
    }

    /**
     * saves the integer
     */

    public static void saveInt(Context context, String key, int value)
    {
        if (context == null || TextUtils.isEmpty(key))
            return;

        SharedPreferences preferences = context.getSharedPreferences(
                "com.mkto.mobile", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = preferences.edit();

        edit.putInt(key, value);
        edit.commit();
    }

    /**
     * returns the long value
     */
    public static long getLong(Context context, String key,
                               long defaultValue)
    {
        long data = defaultValue;
        if (context != null)
        {
            SharedPreferences preferences = context.getSharedPreferences(
                    "com.mkto.mobile", Context.MODE_PRIVATE);
            try
            {
                // The caller picks the fallback, and it is used alike for a null context, a
                // missing key and a wrong stored type.
                data = preferences.getLong(key, defaultValue);
            }
            catch (ClassCastException e)
            {
                data = defaultValue;
            }
        }

        return data;
    }


    /**
     * saves the long value
     */
    public static void saveLong(Context context, String key, long value)
    {
        if (context == null || TextUtils.isEmpty(key))
            return;

        SharedPreferences preferences = context.getSharedPreferences(
                "com.mkto.mobile", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = preferences.edit();
        edit.putLong(key, value);

        edit.commit();

    }

    /**
     * Returns the lowercase hex form of the MD5 of the UTF-8 bytes: always 32
     * characters, or null if MD5 or UTF-8 is unavailable. input must not be null, since getBytes
     * would throw outside the catch.
     */
    static String md5Hex(String input)
    {
        MessageDigest md = null;

        try
        {
            md = MessageDigest.getInstance("MD5");

            byte inputBytes[] = input.getBytes("UTF-8");
            if (inputBytes != null)
            {
                md.update(inputBytes, 0, inputBytes.length);
            }

            final byte[] digest = md.digest();

            final StringBuffer result = new StringBuffer();

            for (final byte element : digest)
            {
                // high nibble first, then low nibble
                int half = (element >>> 4) & 0x0F;
                // Each byte takes two passes: the first emits the high nibble, then half is reset
                // to the low nibble for the second. For example, byte 0xA7 (-89 signed) widens to
                // 0xFFFFFFA7, >>> 4 gives 0x0FFFFFFA, and the mask leaves 0xA, which prints "a";
                // the low nibble 7 then prints "7".
                for (int j = 0; j < 2; j++)
                {
                    if (0 <= half && half <= 9)
                    {
                        result.append((char) ('0' + half));
                    }
                    else
                    {
                        // Values 10 to 15 map to 'a' to 'f', which gives lowercase hex.
                        result.append((char) ('a' + (half - 10)));
                    }
                    half = element & 0x0F;
                }
            }
            return result.toString();

        }
        catch (final NoSuchAlgorithmException | UnsupportedEncodingException e)
        {
            return null;
        }
    }

    /**
     * To get version name
     *
     * @return String-version Name
     */

    private static String getVersionName(Context context)
    {
        // Stays "unknown" when the context is null or the package lookup fails.
        String versionName = "unknown";

        if (context != null)
        {
            try
            {
                PackageManager pkgManager = context.getPackageManager();
                PackageInfo info = pkgManager.getPackageInfo(context.getPackageName(), 0);
                versionName = info.versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.d(TAG, "VersionNotFoundException");
            }
        }

        return versionName;
    }

    /**
     * To get version Code
     *
     * @return String-version Code
     */

    public static String getVersionCode(Context context)
    {
        String versionCode = "unknown";
        if (context == null)
            return versionCode;

        try
        {
            PackageManager pkgManager = context.getPackageManager();
            PackageInfo info = pkgManager.getPackageInfo(context.getPackageName(), 0);
            // versionCode is an int rendered in decimal, e.g. 42 becomes "42"; any exception, not
            // only a missing package, leaves "unknown".
            versionCode = Integer.toString(info.versionCode);
        }
        catch (Exception e)
        {
            Log.d(TAG, "VersionNotFoundException");
        }

        return versionCode;
    }

    /**
     * Used to get the device specific information
     */

    public static JSONObject getBuildInfo()
    {
        JSONObject result = new JSONObject();

        // One try covers all the puts, so an exception part way, such as getISO3Country throwing
        // MissingResourceException for a locale with no three-letter code, returns the object with
        // only the fields put before it.
        try
        {
            result.put("brand", Build.BRAND);
            result.put("product", Build.PRODUCT);
            result.put("sdk", Build.VERSION.RELEASE);
            // Stored as a number, while sdk above holds the release string.
            result.put("api-level", Build.VERSION.SDK_INT);
            result.put("build", Build.ID);

            Locale currentLocal = Locale.getDefault();
            if (currentLocal != null)
            {
                result.put("locale", currentLocal.toString());
                result.put("language", currentLocal.getLanguage());
                result.put("locale_country", currentLocal.getCountry());
                result.put("language_variant", currentLocal.getVariant());
                result.put("locale_iso3_country", currentLocal.getISO3Country());
                result.put("locale_iso3_language", currentLocal.getISO3Language());
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "Failed to get build information");
        }

        return result;
    }

    /**
     * Used to get network connection information
     */
    public static JSONObject getNetworkInfo(Context context)
    {
        JSONObject result = new JSONObject();
        try
        {
            String phoneType;

            int type = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType();

            // Codes other than NONE, GSM and CDMA, such as PHONE_TYPE_SIP, map to "UNKNOWN".
            switch (type)
            {
                case TelephonyManager.PHONE_TYPE_NONE:
                    phoneType = "NONE";
                    break;

                case TelephonyManager.PHONE_TYPE_GSM:
                    phoneType = "GSM";
                    break;

                case TelephonyManager.PHONE_TYPE_CDMA:
                    phoneType = "CDMA";
                    break;

                default:
                    phoneType = "UNKNOWN";
                    break;
            }


            String providerName = "n/a";
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null)
            {
                providerName = telephonyManager.getNetworkOperatorName();
            }
            result.put("service_provider", providerName);

            result.put("phone_type", phoneType);

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // getActiveNetworkInfo needs ACCESS_NETWORK_STATE; without it the SecurityException
            // lands in the generic catch below and the result lacks the network fields.
            NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();

            if (activeNetInfo != null)
            {
                result.put("availability", activeNetInfo.isAvailable());
                result.put("on_roaming", activeNetInfo.isRoaming());
                result.put("is_connected", activeNetInfo.isConnected());
                // connection_type is written only when an active network exists, and is empty when
                // that network is not connected; with no active network the key is absent.
                result.put("connection_type", activeNetInfo.isConnected() ? activeNetInfo.getTypeName() : "");
            }
            else
            {
                result.put("availability", false);
                result.put("is_connected", false);
                result.put("on_roaming", false);
                Log.d(TAG, "unable to find network connection");
            }

        }
        catch (JSONException e)
        {
        }
        catch (Exception e)
        {
            Log.d(TAG, "Add android.permission.ACCESS_NETWORK_STATE in manifest for detailed network information.");
        }
        // Never null; after a failure it holds only the fields added before the exception.
        return result;
    }

    /**
     * Helper method to check permissions
     */
    public static boolean hasPermission(Context context, String permission)
    {
        // A null context gives false instead of throwing.
        return (context != null && context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Checking api level
     *
     * @return android api level
     */
    public static int getApiLevel()
    {
        return Build.VERSION.SDK_INT;
    }


    private static Location getLastLocation(Context context)
    {
        // Either location permission is enough. Only the network provider's cached fix is read, so
        // no update is requested, and a device with no cached fix returns null.
        if (hasPermission(context, "android.permission.ACCESS_FINE_LOCATION") ||
                hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION"))
        {
            Location location = null;
            try
            {
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed to get location");
            }
            return location;
        }
        return null;
    }

    /**
     * get device location
     *
     * @return JSONObject location details, or null when no location is known
     */
    public static JSONObject getLocationInfo(Context context)
    {
        // Stays null, not an empty object, when there is no permission, no cached fix or an error,
        // so callers must check for null.
        JSONObject deviceLocation = null;
        try
        {
            JSONObject locationInfo = new JSONObject();
            Location lastLocation = DorderiaUtils.getLastLocation(context);

            if (lastLocation != null)
            {
                locationInfo.put("latitude", lastLocation.getLatitude());
                locationInfo.put("longitude", lastLocation.getLongitude());
                deviceLocation = locationInfo;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error getting location");
        }
        return deviceLocation;
    }

    public static void applyBlockedFlag(Context context, JSONObject settings)
    {
        // This only sets the flag and never clears it. The key is the current version code plus
        // "blocked", e.g. version code 42 gives "42blocked", so a new app version starts
        // unblocked. settings must not be null.
        if (settings.optBoolean("blocked", false))
        {
            saveBoolean(context, getVersionCode(context) + "blocked", true);
        }
    }

    public static boolean isBlocked(Context context, String appVer)
    {
        // appVer must be the version code string in the form getVersionCode returns, or the key
        // will not match the one applyBlockedFlag wrote.
        return getBoolean(context, appVer + "blocked");
    }

    public static long getTimestampSeconds()
    {
        long millis = System.currentTimeMillis();
        // Integer division truncates, e.g. 1999 ms gives 1.
        return millis / 1000;
    }

    public static boolean isDebuggable(Context context)
    {
        if (context == null)
            return false;
        // FLAG_DEBUGGABLE reflects android:debuggable for the installed app.
        final int flags = context.getApplicationInfo().flags;
        return (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static List<Header> buildHeaders(Context context, boolean etag)
    {
        // Capacity 8 fits the seven fixed headers plus the optional If-None-Match.
        List<Header> headers = new ArrayList<Header>(8);
        headers.add(new BasicHeader("p", "android"));
        // getString returns "" when nothing is stored and null for a null context, so this header
        // can carry an empty or null value.
        headers.add(new BasicHeader("sec",
                DorderiaUtils.getString(context, "mkto.secretkey")));
        headers.add(new BasicHeader("sdkvr", Integer.toString(Dorderia.SDK_VERSION_INT)));
        headers.add(new BasicHeader("appbd", getVersionCode(context)));
        headers.add(new BasicHeader("appver", getVersionName(context)));
        headers.add(new BasicHeader("uuid", DeviceInfo.getUuid(context)));
        headers.add(new BasicHeader("tduuid", DeviceInfo.getTdUuid(context)));
        if (etag)
        {
            String etext = DorderiaUtils.getString(context, "initETag");
            // Sends the ETag stored under initETag so the server can answer not-modified; an unset
            // key sends an empty value.
            headers.add(new BasicHeader("If-None-Match", etext));
        }
        return headers;
    }

    /**
     * @return brand, manufacturer and model joined by underscores
     */
    public static CharSequence getDeviceName()
    {
    	// For example, brand b, manufacturer m and model x1 give "b_m_x1".
    	return Build.BRAND + "_" + Build.MANUFACTURER + "_" + Build.MODEL;
    }
    
    public static final boolean isValidEmail(CharSequence target)
    {
        // Null or empty input is rejected before matching, and matches() requires the whole string
        // to fit Patterns.EMAIL_ADDRESS, so surrounding spaces fail.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
    
    /**
     * All four must be present; any single empty string makes the result false.
     */
    public static boolean isComplete(String accessKey, String signature, long timestamp, String email)
    {
        // A timestamp of 0 counts as unset, like an empty string.
        return !TextUtils.isEmpty(accessKey) && !TextUtils.isEmpty(signature) && (timestamp != 0)
                && !TextUtils.isEmpty(email);
    }
}
