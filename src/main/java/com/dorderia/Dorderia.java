/*
 * Keeps one shared SDK object and drives its lifecycle: initialization, session start and stop,
 * periodic configuration refresh and test-device registration. getInstance must be called with a
 * context first. initializeSDK then posts a background task that validates the key pair, fetches
 * the init configuration when needed and sets the secret key that isSDKInitalized tests. onStart
 * and onStop post a task that notifies the session tracker. When no refresh is running, that task
 * posts a second one, which refetches the configuration if shouldSync finds the stored timeout has
 * passed. Every fetched configuration goes through handleConfigResponse, which writes its settings
 * to preferences.
 */
package com.dorderia;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.dorderia.events.SessionTracker;
import com.dorderia.events.TaskExecutor;
import com.dorderia.errors.MktoException;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import dorderia.device.DeviceTypeUtil;
import dorderia.push.PushRegistration;
import dorderia.util.ApiClient;
import dorderia.util.DeviceInfo;
import dorderia.util.DorderiaUtils;

import org.json.JSONObject;

/**
 * The constructor is private, so getInstance is the only way to get an object, and static methods
 * act on that shared instance.
 */
public final class Dorderia {

    public static final String SDK_VERSION_CODE = "0.5.0";
    public static final int SDK_VERSION_INT = 5;
    /**
     * Joins the name and SDK_VERSION_CODE with a space, giving "DorderiaSDK 0.5.0", which the
     * initialization log lines include.
     */
    public static final String SDK_VERSION = "DorderiaSDK" + " " + SDK_VERSION_CODE;
    /**
     * Guards only the lazy creation in getInstance; other code locks on the instance itself.
     */
    private static final Object instanceLock = new Object();
    /**
     * Created once and never cleared in this class, so every later getInstance call returns the
     * same object.
     */
    private static Dorderia instance;
    /**
     * Fallback sync interval in seconds (one hour), used when no syncTimeOut value has been
     * received or stored.
     */
    private static long defaultSyncTimeout = 3600L; //in seconds
    /**
     * Read and written only through the static accessors below; nothing here checks the value.
     */
    private static int networkTimeout = 10000;
    private SessionTracker tracker = null;
    /**
     * Set by the report task for its whole check-and-fetch, so onStart and onStop skip posting
     * another refresh while one runs; volatile so a write from a posted task is seen by readers on
     * other threads.
     */
    volatile boolean syncing = false;
    /**
     * Non-empty only after initializeSDK ran without a failed fetch; a failed fetch resets it to
     * an empty string, which makes isSDKInitalized false.
     */
    String secretKey;
    /**
     * Fixed by the first getInstance call; later calls that pass a different context do not
     * replace it.
     */
    Context context;
    private String munchkinId;
    /**
     * Lets doAddTestDevice return null at once while a registration is already running; its
     * finally block clears it.
     */
    private volatile boolean testDeviceInProgress = false;
    /**
     * Only stored and returned here; setNotificationConfig refuses null, so once set it never goes
     * back to null.
     */
    private DorderiaConfig.Notification notificationConfig = null;

    /**
     * Fetches the tracker once, so getTracker normally returns this field instead of looking it up
     * again.
     */
    private Dorderia(Context appContext) {
        this.context = appContext;
        this.tracker = SessionTracker.getInstance(context);
    }

    /**
     * With a null context nothing is created: the call logs and returns the existing instance,
     * which is null before the first valid call. The null check and the creation both run under
     * instanceLock, so two threads racing on first use get the same object.
     */
    public static Dorderia getInstance(Context appContext) {
        if (appContext == null) {
            DorderiaUtils.logError("Invalid or Null application context");
            return instance;
        }
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new Dorderia(appContext);
            }
        }
        return instance;
    }

    /**
     * getInstance alone is not enough. The secret key is set only by the posted initializeSDK
     * task, so this stays false until that task ends, and it turns false again after a failed
     * fetch.
     */
    public static boolean isSDKInitalized() {
        return instance != null && !TextUtils.isEmpty(instance.secretKey);
    }

    /**
     * Removes the four values that setSecureSignature saved; the tracker's enabled state is left
     * as it is.
     */
    public final void removeSecureSignature() {
        if (instance != null && instance.context != null) {
            DorderiaUtils.removePreference(instance.context, "mkto.accessKey");
            DorderiaUtils.removePreference(instance.context, "mkto.signature");
            DorderiaUtils.removePreference(instance.context, "mkto.timestamp");
            DorderiaUtils.removePreference(instance.context, "mkto.email");
        } else {
            DorderiaUtils.logError("Can not remove SecureSignature before DorderiaSDK is initialized ");
        }
    }

    /**
     * Reads the flag that handleConfigResponse copies from the server's secure_mode field, so it
     * changes only when a configuration is fetched.
     */
    public static boolean isSecureModeEnabled() {
        return instance != null && instance.context != null && DorderiaUtils.getBoolean(instance.context, "mkto.smode");
    }

    /**
     * All four values must pass isComplete before any is saved, so this method never writes a
     * partial set; on success the tracker is enabled. Once an instance exists, mode is
     * dereferenced, so it must not be null.
     */
    public final void setSecureSignature(final DorderiaConfig.SecureMode mode) {
        if (instance != null && instance.context != null && DorderiaUtils.isComplete(mode.getAccessKey(), mode.getSignature(), mode.getTimestamp(), mode.getEmail())) {
            DorderiaUtils.saveString(instance.context, "mkto.accessKey", mode.getAccessKey());
            DorderiaUtils.saveString(instance.context, "mkto.signature", mode.getSignature());
            DorderiaUtils.saveLong(instance.context, "mkto.timestamp", mode.getTimestamp());
            DorderiaUtils.saveString(instance.context, "mkto.email", mode.getEmail());
            this.getTracker(instance.context).setEnabled(true);
        } else {
            DorderiaUtils.logError("DorderiaSDK is not initialized or invalid parameters");
        }
    }

    /**
     * Returns null, after logging, until getInstance has created the instance.
     */
    public final String getDeviceId() {
        if (instance != null && instance.context != null) {
            return DeviceInfo.getDeviceId(instance.context);
        } else {
            DorderiaUtils.logError("Can not get DeviceID before DorderiaSDK is initialized.");
            return null;
        }
    }

    public static int getNetworkTimeout() {
        return networkTimeout;
    }

    public static void setNetworkTimeout(int timeout) {
        Dorderia.networkTimeout = timeout;
    }

    /**
     * Entry point for DorderiaActivity's background task. Returns null when the SDK is not
     * initialized, when a registration is already running, or when doAddTestDevice throws anything
     * other than MktoException. Otherwise it returns either the server JSON as text or the
     * MktoException message.
     */
    static String addTestDevice(final String name, final String token) {
        String response = null;
        if (isSDKInitalized()) {
            try {
                response = instance.doAddTestDevice(name, token);
            } catch (Exception e) {
                DorderiaUtils.logError("Error whiles starting app session");
            }
        }
        return response;
    }

    /**
     * Treats any non-empty stored push token as registered, and logs each time it answers true.
     */
    public static boolean isPushRegistered() {
        boolean result = false;
        if (instance != null && instance.context != null && !TextUtils.isEmpty(DorderiaUtils.getString(instance.context, "mkto.push_token"))) {
            DorderiaUtils.logInfo("Dorderia push is active on this device.");
            result = true;
        }
        return result;
    }

    /**
     * Returns at once; all work runs in posted tasks. The event task tells the tracker the session
     * stopped. Then, if no refresh is running, it posts a report task that does the timeout check
     * and the fetch.
     */
    public static void onStop(Activity activity) {
        if (activity != null && instance != null && instance.context != null) {
            final Dorderia current = instance;
            try {
                // The instance lock is held only while posting, so posting waits for any thread
                // holding that lock, such as an initialization fetch.
                synchronized (current) {
                    TaskExecutor.postEvent(new Runnable() {
                        @Override
                        public final void run() {
                            current.getTracker(current.context).onStop();
                            // Skips posting when a refresh task is already inside its check or
                            // fetch.
                            if (!current.syncing) {
                                synchronized (current) {
                                    TaskExecutor.postReport(new Runnable() {
                                        @Override
                                        public final void run() {
                                            current.syncing = true;
                                            // No refresh is due, so the flag is cleared and
                                            // nothing else happens.
                                            if (!current.shouldSync()) {
                                                current.syncing = false;
                                            } else {
                                                synchronized (current) {
                                                    if (current.context != null) {
                                                        // lastSync is stored before the request, so a
                                                        // refresh that fails still counts and the next one
                                                        // waits a full timeout.
                                                        DorderiaUtils.saveLong(current.context, "mkto.lastSync", System.nanoTime());
                                                    }
                                                }
                                                try {
                                                    DorderiaUtils.warmUp();
                                                    // Uses the key kept from initialization; the
                                                    // settings in the reply are applied by
                                                    // handleConfigResponse.
                                                    current.handleConfigResponse(current.context, ApiClient.request(buildInitUrl(current.secretKey), current.context));
                                                } catch (MktoException me) {
                                                    DorderiaUtils.logError("Failed to update configuration " + me.getMessage());
                                                } finally {
                                                    DorderiaUtils.warmUp();
                                                    // Cleared in finally, so the flag resets after a
                                                    // failed fetch as well as after a successful one.
                                                    current.syncing = false;
                                                }

                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                DorderiaUtils.logError("Error whiles stopping app session");
            }

        } else {
            DorderiaUtils.logError("Dorderia SDK not yet initialized");
        }
    }

    /**
     * Same two-stage flow as onStop, except that the tracker is told the session started and the
     * posting is not done under the instance lock.
     */
    public static void onStart(Activity activity) {
        if (activity != null && instance != null && instance.context != null) {
            final Dorderia current = instance;
            try {
                TaskExecutor.postEvent(new Runnable() {
                    @Override
                    public final void run() {
                        current.getTracker(current.context).onStart();
                        if (!current.syncing) {
                            synchronized (current) {
                                TaskExecutor.postReport(new Runnable() {
                                    @Override
                                    public final void run() {
                                        current.syncing = true;
                                        if (!current.shouldSync()) {
                                            current.syncing = false;
                                        } else {
                                            synchronized (current) {
                                                if (current.context != null) {
                                                    DorderiaUtils.saveLong(current.context, "mkto.lastSync", System.nanoTime());
                                                }
                                            }
                                            try {
                                                DorderiaUtils.warmUp();
                                                current.handleConfigResponse(current.context, ApiClient.request(buildInitUrl(current.secretKey), current.context));
                                            } catch (MktoException me) {
                                                DorderiaUtils.logError("Failed to update configuration " + me.getMessage());
                                            } finally {
                                                DorderiaUtils.warmUp();
                                                current.syncing = false;
                                            }

                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            } catch (Exception e) {
                DorderiaUtils.logError("Error whiles starting app session");
            }
        } else {
            DorderiaUtils.logError("Invalid activity or Dorderia is not initialized yet");
        }
    }

    /**
     * An empty name or a missing instance is only logged; the metadata is passed on as given.
     */
    public static void reportAction(String name, DorderiaActionMetaData metaData) {
        if (!TextUtils.isEmpty(name) && instance != null && instance.context != null) {
            instance.getTracker(instance.context).trackEvent(name, metaData);
        } else {
            DorderiaUtils.logError("DorderiaSDK is not initialized or invalid checkpoint name");
        }
    }

    /**
     * The field is set in the constructor, so the lookup by context is only a fallback.
     */
    final SessionTracker getTracker(final Context context) {
        return this.tracker != null ? this.tracker : SessionTracker.getInstance(context);
    }

    /**
     * Returns immediately; validation, the fetch and setting secretKey all happen in the posted
     * report task. Nothing is posted if context is null.
     */
    final public void initializeSDK(final String munchkinId, final String appSecretKey) {
        synchronized (this) {
            if (context != null) {
                TaskExecutor.postReport(new Runnable() {
                    @Override
                    public final void run() {
                        DorderiaUtils.logInfo("Initializing " + SDK_VERSION);
                        boolean canInitialized = false;
                        // Checks run in this order: empty arguments; the same key pair as already
                        // set, compared ignoring case (the fields are null before the first run,
                        // so that never matches); a blocked app version; the INTERNET permission;
                        // then an empty version code. The first failure logs and stops.
                        if (TextUtils.isEmpty(appSecretKey) || TextUtils.isEmpty(munchkinId)) {
                            DorderiaUtils.logError("Invalid appSecretKey or munchkinId, failed to initialize.");
                        } else if (appSecretKey.equalsIgnoreCase(secretKey) && munchkinId.equalsIgnoreCase(Dorderia.this.munchkinId)) {
                            DorderiaUtils.logWarning("Already initialized.");
                        } else {
                            String versionCode = DorderiaUtils.getVersionCode(context);
                            if (DorderiaUtils.isBlocked(context, versionCode)) {
                                DorderiaUtils.logError("Current version is blocked. Please contact support.");
                            } else if (!DorderiaUtils.hasPermission(context, "android.permission.INTERNET")) {
                                DorderiaUtils.logError("Please add android.permission.INTERNET in manifest file, failed to initialize DorderiaSDK.");
                            } else if (TextUtils.isEmpty(versionCode)) {
                                DorderiaUtils.logError("Invalid versionCode, failed to initialize DorderiaSDK.");
                            } else {
                                canInitialized = true;
                            }
                        }

                        if (canInitialized) {
                            Dorderia.this.munchkinId = munchkinId;
                            // The new key pair and the stored one are compared as concatenated
                            // strings.
                            String idString = munchkinId + appSecretKey;
                            String versionCode = DorderiaUtils.getVersionCode(Dorderia.this.context);
                            String oldVersionCode = DorderiaUtils.getString(Dorderia.this.context, "version_code");
                            String oldIdString = DorderiaUtils.getString(Dorderia.this.context, "mkto.munchkinid") + DorderiaUtils.getString(Dorderia.this.context, "mkto.secretkey");
                            DorderiaUtils.saveString(Dorderia.this.context, "mkto.munchkinid", Dorderia.this.munchkinId);
                            // Three cases. No stored version code or a changed key pair counts as
                            // a new install and fetches. The same pair with a changed app version
                            // (say stored "4", now "5") fetches without the new-user flag. The
                            // same pair and version skips the network.
                            if (TextUtils.isEmpty(oldVersionCode) || !oldIdString.equalsIgnoreCase(idString)) {
                                DorderiaUtils.removePreference(context, "mkto.secretkey");
                                DorderiaUtils.saveLong(context, "mkto_install_date", DorderiaUtils.getTimestampSeconds());
                                DorderiaUtils.saveBoolean(context, "mkto.newuser", true);
                                if (Dorderia.this.context != null) {
                                    synchronized (Dorderia.this) {
                                        try {
                                            // The fetch comes first. If it throws, the tracker is
                                            // not reset, secretKey becomes empty, and neither the
                                            // key nor version_code is saved, so the next
                                            // initializeSDK call takes this branch again.
                                            JSONObject configJSON = ApiClient.request(buildInitUrl(appSecretKey), Dorderia.this.context);
                                            Dorderia.this.getTracker(Dorderia.this.context).reset();
                                            handleConfigResponse(context, configJSON);
                                            Dorderia.this.secretKey = appSecretKey;
                                            DorderiaUtils.saveString(Dorderia.this.context, "mkto.secretkey", Dorderia.this.secretKey);
                                            // Recording the sync time here means the refresh from
                                            // onStart right after initialization is skipped until
                                            // the timeout passes, except in debuggable builds.
                                            DorderiaUtils.saveLong(context, "mkto.lastSync", System.nanoTime());
                                            DorderiaUtils.saveString(context, "version_code", versionCode);
                                            DorderiaUtils.logInfo("Initialized " + SDK_VERSION + " successfully");
                                            Dorderia.this.getTracker(Dorderia.this.context).setEnabled(true);
                                        } catch (MktoException me) {
                                            Dorderia.this.secretKey = "";
                                            DorderiaUtils.logError("failed to initialize " + SDK_VERSION + " " + me.getMessage());
                                        } catch (Exception e) {
                                            Dorderia.this.secretKey = "";
                                            DorderiaUtils.logError("failed to initialize " + SDK_VERSION + " " + e.getMessage());
                                        }
                                    }
                                }
                            } else if (!oldVersionCode.equalsIgnoreCase(versionCode)) {
                                // Existing install with a new app version: the new-user flag is
                                // cleared and the configuration is refetched the same way as
                                // above.
                                DorderiaUtils.saveBoolean(context, "mkto.newuser", false);
                                if (Dorderia.this.context != null) {
                                    synchronized (Dorderia.this) {
                                        try {
                                            JSONObject configJSON = ApiClient.request(buildInitUrl(appSecretKey), Dorderia.this.context);
                                            Dorderia.this.getTracker(Dorderia.this.context).reset();
                                            handleConfigResponse(context, configJSON);
                                            Dorderia.this.secretKey = appSecretKey;
                                            DorderiaUtils.saveString(Dorderia.this.context, "mkto.secretkey", Dorderia.this.secretKey);
                                            DorderiaUtils.saveLong(Dorderia.this.context, "mkto.lastSync", System.nanoTime());
                                            DorderiaUtils.saveString(Dorderia.this.context, "version_code", versionCode);
                                            DorderiaUtils.logInfo("Initialized " + SDK_VERSION + " successfully");
                                            Dorderia.this.getTracker(Dorderia.this.context).setEnabled(true);
                                        } catch (MktoException me) {
                                            Dorderia.this.secretKey = "";
                                            DorderiaUtils.logError("failed to initialize " + SDK_VERSION + " " + me.getMessage());
                                        } catch (Exception e) {
                                            Dorderia.this.secretKey = "";
                                            DorderiaUtils.logError("failed to initialize " + SDK_VERSION + " " + e.getMessage());
                                        }
                                    }
                                }
                            } else {
                                // Nothing changed, so no request is made: the key is taken as
                                // given, and the tracker is reset and disabled.
                                DorderiaUtils.saveBoolean(context, "mkto.newuser", false);
                                if (Dorderia.this.context != null) {
                                    synchronized (Dorderia.this) {
                                        Dorderia.this.secretKey = appSecretKey;
                                        DorderiaUtils.logInfo("initialized " + SDK_VERSION + " successfully");
                                        Dorderia.this.getTracker(Dorderia.this.context).reset();
                                        Dorderia.this.getTracker(Dorderia.this.context).setEnabled(false);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * A null argument is logged, and the previous configuration is kept.
     */
    public final void setNotificationConfig(DorderiaConfig.Notification notification) {
        if (notification != null) {
            this.notificationConfig = notification;
        } else {
            DorderiaUtils.logError("Invalid configuration");
        }
    }

    public final DorderiaConfig.Notification getNotificationConfig() {
        return this.notificationConfig;
    }

    /**
     * An empty key yields null instead of a path. Otherwise the key is inserted unencoded, so
     * "abc" gives "/delivery/init/get/abc/".
     */
    static String buildInitUrl(final String key) {
        return TextUtils.isEmpty(key) ? null : String.format("/delivery/init/get/%s/", key);
    }

    /**
     * Always true in debuggable builds and when no sync time is stored. Otherwise it compares
     * whole elapsed seconds with the stored timeout: with the default 3600, a gap of 3600.9 s
     * truncates to 3600 and returns false, while 3601 s returns true. The stored value comes from
     * System.nanoTime, so the gap is measured on the same clock.
     */
    final boolean shouldSync() {
        boolean result = true;
        synchronized (this) {
            if (!DorderiaUtils.isDebuggable(context)) {
                long lastSyncedTime = DorderiaUtils.getLong(context, "mkto.lastSync", 0L);
                if (lastSyncedTime != 0) {
                    long diff = System.nanoTime() - lastSyncedTime;
                    long diffInSeconds = TimeUnit.SECONDS.convert(diff, TimeUnit.NANOSECONDS);
                    // a negative difference means the device restarted its clock since the last sync
                    result = diffInSeconds < 0 || diffInSeconds > DorderiaUtils.getLong(context, "mkto.syncTimeOut", defaultSyncTimeout);
                }
            }
        }
        return result;
    }

    /**
     * The flag is checked outside the lock, so a call made while a registration runs returns null
     * instead of waiting.
     */
    private String doAddTestDevice(final String name, final String emailAddress) {
        String response = null;
        if (testDeviceInProgress) {
            return null;
        }
        synchronized (this) {
            try {
                testDeviceInProgress = true;
                // buildTestDeviceUrl turns encoding failures into MktoException, which is caught
                // below like a failed request.
                String url = buildTestDeviceUrl(name, getPushToken(), emailAddress);
                DorderiaUtils.warmUp();
                JSONObject configJSON = ApiClient.request(url, context);
                handleConfigResponse(context, configJSON);
                // The saved name pre-fills the device-name field the next time DorderiaActivity
                // shows its dialog.
                DorderiaUtils.saveString(context, "mkto.devicename", name);
                DorderiaUtils.saveBoolean(context, "mkto.testDevice", true);
                response = configJSON.toString();
            } catch (MktoException me) {
                // On a failed request the caller gets the exception text, which is not JSON, so
                // DorderiaActivity's parse of it fails and it shows its error message.
                response = me.getMessage();
                DorderiaUtils.logError("Failed to update configuration " + me.getMessage());
            } finally {
                DorderiaUtils.warmUp();
                // Reset in finally, so a failure does not block later registrations.
                testDeviceInProgress = false;
            }
        }
        return response;
    }

    /**
     * Null before getInstance; otherwise whatever push token is stored.
     */
    private static String getPushToken() {
        return instance != null && instance.context != null ? DorderiaUtils.getString(instance.context, "mkto.push_token") : null;
    }

    /**
     * Requires an existing instance, since it reads the device type from instance.context. Each
     * value is UTF-8 form-encoded, so the name "My Phone" becomes "My+Phone". The emailAddress
     * argument goes in the token parameter, and push_token is added only when a token is stored.
     * Any exception during encoding, including one from a null argument, is rethrown as
     * MktoException.
     */
    private static String buildTestDeviceUrl(final String name, final String pushToken, final String emailAddress) throws MktoException {
        String deviceType = DeviceTypeUtil.getDeviceType(instance.context.getResources().getConfiguration());

        try {
            if (isPushRegistered() && pushToken != null) {
                return String.format("/api/v1/test_device?name=%s&token=%s&device_type=%s&push_token=%s",
                        URLEncoder.encode(name, "UTF-8"),
                        URLEncoder.encode(emailAddress, "UTF-8"),
                        URLEncoder.encode(deviceType, "UTF-8"),
                        URLEncoder.encode(pushToken, "UTF-8")
                );
            }

            return String.format("/api/v1/test_device?name=%s&token=%s&device_type=%s",
                    URLEncoder.encode(name, "UTF-8"),
                    URLEncoder.encode(emailAddress, "UTF-8"),
                    URLEncoder.encode(deviceType, "UTF-8")
            );

        } catch (Exception ex) {
            DorderiaUtils.logError("Unable to encode url");
            throw new MktoException("Error while encoding the test devices url");
        }

    }

    /**
     * Synchronized, so calls from initialization, refresh and test-device registration never
     * overlap. Null input returns null. Missing config fields fall back: syncTimeOut to the
     * one-hour default, and secure_mode and test_device to false, so an absent flag turns that
     * feature off. Any exception is logged and stops the remaining writes. The return value is the
     * optional response object.
     */
    private synchronized JSONObject handleConfigResponse(final Context context, final JSONObject configJson) {
        JSONObject response = null;
        if (configJson != null) {
            try {
                // Applied before the config object is read, so the blocked state is updated even
                // when config is absent.
                DorderiaUtils.applyBlockedFlag(context, configJson);
                JSONObject config = configJson.optJSONObject("config");
                if (config != null) {
                    DorderiaUtils.saveLong(context, "mkto.syncTimeOut", config.optLong("syncTimeOut", defaultSyncTimeout));
                    boolean newValue = config.optBoolean("secure_mode");
                    boolean currentValue = DorderiaUtils.getBoolean(context, "mkto.smode");
                    DorderiaUtils.saveBoolean(context, "mkto.smode", newValue);
                    // Logs only on a change from false to true, not on every fetch.
                    if (!currentValue && newValue) {
                        DorderiaUtils.logInfo("Enabling a secure communication mode on this device.");
                    }
                    currentValue = DorderiaUtils.getBoolean(context, "mkto.testDevice");
                    newValue = config.optBoolean("test_device");
                    DorderiaUtils.saveBoolean(context, "mkto.testDevice", newValue);
                    if (!currentValue && newValue) {
                        DorderiaUtils.logInfo("Enabling test device functionality on the device.");
                        // The tracker hears about the test device only on that first change, with
                        // the current push token, or null if none is stored.
                        tracker.updateTestDevice(getPushToken());
                    }
                }
                // The etag is stored only when present, so a reply without one keeps the previous
                // value.
                if (configJson.has("etag")) {
                    DorderiaUtils.saveString(this.context, "initETag", configJson.optString("etag"));
                }
                response = configJson.optJSONObject("response");
            } catch (Exception e) {
                DorderiaUtils.logError("Failed to apply configuration " + e.getMessage());
            }
        }
        return response;
    }

    /**
     * Registration is requested only when push is supported and no token is stored yet; otherwise
     * the call does nothing.
     */
    public final void initializeDorderiaPush(String senderId) {
        if (context == null) {
            DorderiaUtils.logError("Failed to initialize Dorderia push.");
        } else if (!TextUtils.isEmpty(senderId)) {
            if (PushRegistration.isPushSupported(this.context) && !isPushRegistered())
                PushRegistration.register(this.context, senderId);
        } else {
            DorderiaUtils.logError("Invalid projectId");
        }
    }

    /**
     * A null lead or a missing context is ignored without logging; otherwise the data is sent from
     * the event executor.
     */
    public final void associateLead(final DorderiaLead lead) {
        if (lead != null && context != null) {
            TaskExecutor.postEvent(new Runnable() {
                @Override
                public final void run() {
                    getTracker(context).sendUserData(lead);
                }
            });
        }
    }

}
