/*
 * Handles two kinds of launch: a tap on a push notification and a test-device registration
 * deeplink. A tap, marked by a campaign id extra, is reported to the session tracker, then either
 * opens the primary action as a URL or starts the app, and the screen finishes. A deeplink must
 * carry secret and token query parameters, with the secret equal to the stored key. The user then
 * confirms or edits a device name, and RegisterDeviceTask calls Dorderia.addTestDevice off the
 * main thread and shows the result. Every result or error dialog finishes the activity when Ok is
 * tapped.
 */
package com.dorderia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dorderia.events.SessionTracker;

import dorderia.util.DorderiaUtils;

import org.json.JSONObject;

public class DorderiaActivity extends Activity {

    EditText deviceNameInput;
    /**
     * Holds the last dialog shown, either the confirmation or a message; dismissDialog closes it
     * before another replaces it.
     */
    AlertDialog alertDialog;
    /**
     * Created by RegisterDeviceTask and closed only by the message dialog's Ok button or by
     * onDestroy.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept so onDestroy can cancel a registration that is still running.
     */
    RegisterDeviceTask registerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any dialog is built, so the dialogs appear over a translucent, title-less
        // full-screen window.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        Intent intent = getIntent();
        // The campaign id extra marks a notification tap; without it the intent is treated as a
        // deeplink.
        if (intent.hasExtra("mkto.campaignId")) {
            long campaignId = intent.getLongExtra("mkto.campaignId", 0);
            DorderiaUtils.logInfo("User tapped on campaign with id :" + campaignId);
            SessionTracker.getInstance(this.getApplicationContext()).postPushOpened(campaignId);
            // With a primary action the app is not launched; the action is opened as a view intent
            // instead.
            if (!TextUtils.isEmpty(intent.getStringExtra("mkto.primary"))) {
                String action = intent.getStringExtra("mkto.primary");
                try {
                    if (action.startsWith("www")) {
                        action = "http://" + action;
                    }
                    Intent actionOne = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
                    actionOne.setData(Uri.parse(action));
                    startActivity(actionOne);
                } catch (Exception e) {
                    DorderiaUtils.logError("Failed to perform Action recived from push notification.");
                } finally {
                    // finish runs whether or not the target activity could be started.
                    finish();
                }
                DorderiaUtils.logInfo("Push tapped, mkto.primary action selected");
            } else {
                // A missing launch intent or a failed start is only logged; the screen still
                // finishes.
                try {
                    // Launch application.
                    startActivity(this.getApplication().getPackageManager().getLaunchIntentForPackage(this.getApplication().getPackageName()));
                } catch (Exception e) {
                    DorderiaUtils.logError("Failed to get launch action");
                } finally {
                    finish();
                }
            }


        } else {
            Uri uri = intent.getData();
            // An intent with neither a campaign id nor data has nothing to act on, so the screen
            // closes at once.
            if (uri == null) {
                DorderiaUtils.logError("Invalid or Null application context");
                finish();
            } else {
                DorderiaUtils.warmUp();

                // The secret must match the key stored by a successful initialization; token is
                // forwarded as the address sent with the registration.
                final String secretKey = uri.getQueryParameter("secret");
                final String emailAddress = uri.getQueryParameter("token");

                if ((TextUtils.isEmpty(secretKey) || TextUtils.isEmpty(emailAddress))) {
                    showMessage("Error", "The deeplink is invalid. Please try again...");
                    // The screen stays open behind the error until its Ok button finishes it.
                    return;
                }
                // Compared case-sensitively, so a key that differs only in letter case is rejected
                // here.
                if (!secretKey.equals(DorderiaUtils.getString(this, "mkto.secretkey"))) {
                    showMessage("Error", "The URL does not match this application.");
                    return;
                }

                // Name priority: text saved before recreation, then the name from an earlier
                // registration, then the device's own name.
                String name;
                if (savedInstanceState != null && savedInstanceState.containsKey("device_name")) {
                    name = savedInstanceState.getString("device_name");
                } else {
                    name = DorderiaUtils.getString(this, "mkto.devicename");
                    if (TextUtils.isEmpty(name))
                        name = (String) DorderiaUtils.getDeviceName();
                }

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setTitle("Test Device");
                alertDialogBuilder.setMessage("Add this device as Test Device?");
                alertDialogBuilder.setCancelable(false);

                deviceNameInput = new EditText(this);
                deviceNameInput.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                deviceNameInput.setText(name);
                alertDialogBuilder.setView(deviceNameInput);

                // No listener is set here, because a builder button closes the dialog on any
                // click. The real listener is attached in onShow, so an empty name can show an
                // error while the dialog stays open.
                alertDialogBuilder.setPositiveButton("Yes", null);
                alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });

                dismissDialog();
                alertDialog = alertDialogBuilder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {

                        Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                if (!TextUtils.isEmpty(deviceNameInput.getText().toString())) {
                                    registerTask = new RegisterDeviceTask(DorderiaActivity.this);
                                    // Argument order matches doInBackground: the name first, then
                                    // the token address.
                                    registerTask.execute(deviceNameInput.getText().toString(), emailAddress);
                                } else {
                                    deviceNameInput.setError("Please enter valid device name");
                                }
                            }
                        });
                    }
                });
                alertDialog.show();
            }
        }

    }

    /**
     * Saves the typed name so onCreate can restore it after recreation; nothing is saved when no
     * dialog was built.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The dialogs stay for the user's return; onDestroy dismisses them.
        if (alertDialog != null) {
            outState.putString("device_name", deviceNameInput != null ? deviceNameInput.getText().toString() : "");

            if (progressDialog != null) {
                outState.putBoolean("is_request_in_queue", progressDialog.isShowing());
            }
        }
    }


    /**
     * Can be called when no dialog exists; clearing the field keeps later calls from dismissing a
     * closed dialog again.
     */
    private void dismissDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * The network request still runs to completion, since cancel(false) does not interrupt the
     * background thread.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissDialog();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog.cancel();
            progressDialog = null;
        }
        // a closed screen shows no answer
        if (registerTask != null)
            registerTask.cancel(false);
    }


    /**
     * Shows a blocking progress dialog, runs the registration on a background thread and turns the
     * reply into a success or error message on the activity.
     */
    public final class RegisterDeviceTask extends AsyncTask<String, Void, String> {

        DorderiaActivity activity;

        public RegisterDeviceTask(final DorderiaActivity act) {
            this.activity = act;
        }

        @Override
        protected final void onPreExecute() {
            // Runs on the main thread before the request; the dialog cannot be cancelled, so the
            // user waits for the answer.
            this.activity.progressDialog = new ProgressDialog(this.activity);
            this.activity.progressDialog.setCancelable(false);
            this.activity.progressDialog.setMessage("Adding device as a test device. Please wait...");
            this.activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.activity.progressDialog.show();
        }

        @Override
        protected final String doInBackground(String... params) {
            // params[0] is the device name and params[1] the token address.
            return Dorderia.addTestDevice(params[0], params[1]);
        }

        @Override
        protected final void onPostExecute(final String response) {

            try {
                if (response != null) {
                    // Only a reply whose success field is true counts as success; a missing field
                    // reads as false.
                    boolean success = (new JSONObject(response)).optBoolean("success");
                    if (success) {
                        showMessage("Success", "This device has been successfully registered.");
                    } else {
                        showMessage("Error", "This device has already been registered, or the device name is already used.");
                    }
                } else {
                    showMessage("Error", "This device has already been registered, or the device name is already used.");
                }
            } catch (Exception ex) {
                // A reply that is not JSON, such as the text of a failed request, lands here and
                // shows the same error.
                showMessage("Error", "This device has already been registered, or the device name is already used.");
            }
        }
    }

    /**
     * Replaces any current dialog with a message. The progress dialog stays beneath it until Ok is
     * tapped, which closes both and finishes the activity.
     */
    private void showMessage(String title, String message) {
        AlertDialog.Builder messageBuilder = new AlertDialog.Builder(this);

        messageBuilder.setTitle(title);
        messageBuilder.setMessage(message);
        messageBuilder.setCancelable(false);
        messageBuilder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                dismissDialog();
                dialog.cancel();
                finish();
            }
        });

        dismissDialog();
        alertDialog = messageBuilder.create();
        alertDialog.show();
    }
}
