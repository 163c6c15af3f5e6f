package com.bradalio.piebar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class ActivityLicenseCheck extends Activity {
    /**
     * ButtonLayout opens this same preference file name, so the settings stored here and the
     * button colours live side by side.
     */
    final String PIEBAR_PREFERENCES = "PieBarPreference";
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    private LicenseCheckerCallback licenseCheckerCallback;
    private LicenseChecker licenseChecker;

    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    boolean licensed;

    // Salt for the obfuscator; replace with app-specific random bytes
    private static final byte[] SALT = new byte[]{
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0
    };

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preference
        editor = getApplicationContext().getSharedPreferences(PIEBAR_PREFERENCES, 0).edit();
        // The editor (from the application context) and this reader both open the same file in
        // mode 0, so values written through the editor are read back here.
        preferences = getSharedPreferences(PIEBAR_PREFERENCES, 0);

        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The callback must exist before doCheck runs, because checkAccess hands it this instance.
        licenseCheckerCallback = new licenseCheckerCallback();

        licenseChecker = new LicenseChecker(getApplicationContext(),
                new ServerManagedPolicy(
                        getApplicationContext(),
                        new AESObfuscator(SALT, getPackageName(), deviceId)), BASE64_PUBLIC_KEY);

        // Must run after licenseChecker is assigned above, or checkAccess would be called on null.
        doCheck();

        // Reads whatever value is stored at this moment; if the callback has not fired yet, this
        // is the value saved by an earlier run, or false on first launch.
        licensed = preferences.getBoolean(getResources().getString(R.string.license_key), false);
    }

    /**
     * Runs the licensing outcome back into the activity, using its editor, toasts, dialog and
     * startMainActivity.
     */
    private class licenseCheckerCallback implements LicenseCheckerCallback {

        @Override
        public void allow(int reason) {
            // The result can arrive after the activity has begun finishing; returning early avoids
            // writing state or starting MainActivity from a closing screen.
            if (isFinishing()) return;

            editor.putBoolean(getResources().getString(R.string.license_key), true);
            // apply writes to disk in the background, so startMainActivity does not wait for the
            // write.
            editor.apply();

            // go to main activity
            startMainActivity();
        }

        @Override
        public void dontAllow(int reason) {
            if (isFinishing()) return;

            // don't allow
            editor.putBoolean(getResources().getString(R.string.license_key), false);
            editor.apply();

            // if app not licensed, make user come back
            if (reason == Policy.RETRY) {
                // RETRY means the policy could not reach a decision; only a toast is shown here,
                // and the not-licensed dialog is skipped.
                Toast.makeText(ActivityLicenseCheck.this, "Retry!", Toast.LENGTH_LONG).show();
            } else {
                // showDialog calls onCreateDialog, which ignores the id, so 0 just names the one
                // dialog this activity builds.
                showDialog(0);
            }
        }

        @Override
        public void applicationError(int errorCode) {
            // Codes outside these six cases produce no message, and unlike allow and dontAllow
            // there is no isFinishing check before the toasts.
            switch (errorCode) {
                case LicenseCheckerCallback.ERROR_CHECK_IN_PROGRESS:
                    Toast.makeText(ActivityLicenseCheck.this, "Check in Progress.", Toast.LENGTH_SHORT).show();
                    break;
                case LicenseCheckerCallback.ERROR_INVALID_PACKAGE_NAME:
                    Toast.makeText(ActivityLicenseCheck.this, "Invalid Package Name.", Toast.LENGTH_SHORT).show();
                    break;
                case LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY:
                    Toast.makeText(ActivityLicenseCheck.this, "Invalid Public Key.", Toast.LENGTH_SHORT).show();
                    break;
                case LicenseCheckerCallback.ERROR_MISSING_PERMISSION:
                    Toast.makeText(ActivityLicenseCheck.this, "Missing Permission.", Toast.LENGTH_SHORT).show();
                    break;
                case LicenseCheckerCallback.ERROR_NON_MATCHING_UID:
                    Toast.makeText(ActivityLicenseCheck.this, "Non Matching UID.", Toast.LENGTH_SHORT).show();
                    break;
                case LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED:
                    Toast.makeText(ActivityLicenseCheck.this, "Not Market Managed.", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    private void doCheck() {
        licenseChecker.checkAccess(licenseCheckerCallback);
    }

    @Override
    protected Dialog onCreateDialog(int index) {
        // setCancelable(false) blocks back and outside taps from dismissing the dialog, so only
        // its buttons or the key listener below can close it.
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_not_licensed_title)
                .setCancelable(false)
                .setMessage(R.string.app_not_licensed_description)
                .setPositiveButton(R.string.app_not_licensed_positive,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(
                                                "http://market.android.com/details?id="
                                                        + getPackageName()));
                                startActivity(marketIntent);
                                // Finishing after opening the store page means returning to the
                                // app does not land back on this dialog.
                                finish();
                            }
                        })
                .setNegativeButton(R.string.app_not_licensed_negative,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                .setNeutralButton(R.string.app_not_licensed_neutral,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The button closes the dialog and a fresh check starts; its
                                // result comes back through the same callback and can show the
                                // dialog again.
                                doCheck();
                            }
                        })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Any key event, including every press and release, closes the activity,
                        // and returning true consumes it.
                        finish();
                        return true;
                    }
                })
                .create();

        return dialog;
    }

   @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the checker release what it holds once this activity goes away.
        licenseChecker.onDestroy();
    }

    private void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing takes this screen off the back stack, so pressing back in MainActivity does
        // not return to the license check.
        finish();
    }
}
