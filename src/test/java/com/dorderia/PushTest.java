/*
 * Tests push end to end. Registration goes to Play services, and the registration answers save the
 * token, remove it or log an error. A received push with a campaign id shows a notification and is
 * reported delivered. A tap reports the push opened and opens its action or the app. deliver
 * stands for the platform, passing each intent to the receiver and then the started service intent
 * to the service.
 */
package com.dorderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Push registration, receipt and tap, with Android and Google Play services played by Robolectric
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest
{
    /**
     * Registration results, removals and errors all arrive with this action. Which case applies is
     * decided by the extra the intent carries.
     */
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    @Test
    public void registrationAsksPlayServicesAndItsAnswersSaveOrRemoveTheToken() throws Exception
    {
        Dorderia sdk = StandIn.init("test-secret");
        Application app = RuntimeEnvironment.getApplication();
        ComponentName playServices = new ComponentName("com.google.android.gms", "com.google.android.gms.Registrar");
        // Play services must exist as a service with a REGISTER filter for the SDK's registration
        // intent to resolve to its component.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(playServices);
        shadowOf(app.getPackageManager()).addIntentFilterForService(playServices,
                new IntentFilter("com.google.android.c2dm.intent.REGISTER"));

        sdk.initializeDorderiaPush("1234");
        // The SDK starts the registration service itself, so the test reads that intent from the
        // started services.
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals(playServices, register.getComponent());
        assertEquals("1234", register.getStringExtra("sender"));
        // the app's identity goes out in a PendingIntent that nobody can fill in
        assertTrue(((PendingIntent) register.getParcelableExtra("app")).isImmutable());

        // A registration_id extra carries the token, which is saved and sent in an init event with
        // the project number.
        deliver(new Intent(REGISTRATION).putExtra("registration_id", "token-1"));
        assertTrue(Dorderia.isPushRegistered());
        JSONObject push = StandIn.awaitEvent("test-secret", "\"init\",\"push_token\"").getJSONObject("push");
        assertEquals("token-1", push.getString("push_token"));
        assertEquals("1234", push.getString("gcm_project_number"));

        // An unregistered extra clears the token and reports an unregister event.
        deliver(new Intent(REGISTRATION).putExtra("unregistered", app.getPackageName()));
        assertFalse(Dorderia.isPushRegistered());
        StandIn.awaitEvent("test-secret", "\"unregister\"");

        // An error extra only logs, and the registration state is not changed.
        deliver(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        StandIn.awaitLog("Failed to register gcm: SERVICE_NOT_AVAILABLE");
    }

    @Test
    public void aPushWithACampaignShowsTheNotificationAndIsReportedDelivered() throws Exception
    {
        Dorderia sdk = StandIn.init("test-secret");
        DorderiaConfig.Notification icons = new DorderiaConfig.Notification();
        icons.setNotificationSmallIcon(android.R.drawable.star_on);
        // Without a small icon, the notification could not be checked against a known resource.
        sdk.setNotificationConfig(icons);

        deliver(push("{\"title\":\"T\",\"message\":\"M\"}"));
        // Both a missing cid and a cid of 0 are refused. Neither one shows a notification, and
        // each logs once, which gives the count of 2.
        deliver(push("{\"cid\":0,\"title\":\"T\",\"message\":\"M\"}"));
        assertEquals(0, notifications().getAllNotifications().size());
        assertEquals(2, StandIn.logCount("Failed to get campaign id"));

        // The action has no scheme, and it is checked when the notification is tapped.
        deliver(push("{\"cid\":7,\"title\":\"T\",\"message\":\"M\",\"action\":\"www.example.org\"}"));
        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals("T", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("M", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The icon comes from the notification config set above, not from the push.
        assertEquals(android.R.drawable.star_on, shown.getSmallIcon().getResId());
        JSONObject delivered = StandIn.awaitEvent("test-secret", "\"delivered\"").getJSONObject("push");
        assertEquals(7, delivered.getLong("cid"));
    }

    @Test
    public void tappingTheNotificationReportsItOpenedAndOpensItsActionOrTheApp() throws Exception
    {
        StandIn.init("test-secret");
        Application app = RuntimeEnvironment.getApplication();
        deliver(push("{\"cid\":7,\"title\":\"T\",\"message\":\"M\",\"action\":\"www.example.org\"}"));
        // This lets the work posted by the push finish before the notification is read.
        StandIn.settle();
        // The PendingIntent's saved intent is what a tap would start, so building the activity
        // with it stands for the tap.
        Intent tap = shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntent();

        DorderiaActivity opened = Robolectric.buildActivity(DorderiaActivity.class, tap).create().get();
        Intent view = shadowOf(opened).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.example.org", view.getDataString());
        assertEquals(7, StandIn.awaitEvent("test-secret", "\"opened\"").getJSONObject("push").getLong("cid"));

        ComponentName launcher = new ComponentName(app.getPackageName(), "com.dorderia.Home");
        // A launcher activity must be declared for the app so there is something to open when no
        // action is given.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        // An intent with only a campaign id and no action falls back to the app's launcher
        // activity.
        opened = Robolectric.buildActivity(DorderiaActivity.class, new Intent().putExtra("mkto.campaignId", 8L)).create().get();
        assertEquals(launcher, shadowOf(opened).getNextStartedActivity().getComponent());
    }

    private static Intent push(String payload)
    {
        // The push's JSON travels in the "vs" extra.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("vs", payload);
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications()
    {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Delivers the intent to the receiver, and the service intent that it starts to the service */
    private static void deliver(Intent intent)
    {
        Application app = RuntimeEnvironment.getApplication();
        // onReceive is called directly, with no broadcast dispatch in between.
        new DorderiaBroadcastReceiver().onReceive(app, intent);
        Intent started = shadowOf(app).getNextStartedService();
        // The wake lock must already be held before the service runs, or the device could sleep in
        // between.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // onHandleIntent is called by hand, and the service must release the lock when it is done.
        // That release is checked on the next line.
        Robolectric.buildService(DorderiaIntentService.class, started).create().get().onHandleIntent(started);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
