/*
 * Runs the Android runtime permission flow for one permission, chosen by a request code.
 * checkPermission calls onGranted at once if the permission is held. Otherwise requestPermission
 * shows either a rationale dialog, the system prompt, or a dialog that leads to the app's settings
 * page. A flag for each code in the "permission_preferences" SharedPreferences records that the
 * system prompt was shown. That flag lets a later call with no rationale be read as a block. The
 * system prompt's answer reaches the activity through the standard permission result callback,
 * under the same request code.
 */
package com.app.homecall;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

public class PermissionHelper {
    String permission;
    Activity activity;
    PermissionCallback callback;

    /**
     * Tracks the dialog on screen so that a new one first dismisses the old one. The click
     * listeners also dismiss through this field.
     */
    YesNoDialog dialog = null;

    /**
     * Maps the code to a permission: 1 phone state, 2 read contacts, 3 write contacts, 6 write
     * external storage, 7 record audio, 8 camera. Any other code leaves permission null.
     */
    public PermissionHelper(Activity activity, int requestCode, PermissionCallback callback) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.callback = callback;

        switch (requestCode) {
            case 1:
                this.permission = Manifest.permission.READ_PHONE_STATE;
                break;
            case 2:
                this.permission = Manifest.permission.READ_CONTACTS;
                break;
            case 3:
                this.permission = Manifest.permission.WRITE_CONTACTS;
                break;
            case 6:
                this.permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            case 7:
                this.permission = Manifest.permission.RECORD_AUDIO;
                break;
            case 8:
                this.permission = Manifest.permission.CAMERA;
                break;
        }
    }

    /**
     * Also passed as the request code to requestPermissions, and used as the switch key for
     * preference keys and dialog text.
     */
    private int requestCode;

    /**
     * Each code has its own key, so a contacts read request does not mark contacts write as asked.
     */
    private void saveRequestState(boolean state) {
        SharedPreferences permission_preferences = activity.getSharedPreferences("permission_preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = permission_preferences.edit();
        switch (requestCode) {
            case 1:
                editor.putBoolean("permission_phone_status", state);
                break;
            case 2:
                editor.putBoolean("permission_phone_contact", state);
                break;
            case 3:
                editor.putBoolean("permission_phone_write_contact", state);
                break;
            case 6:
                editor.putBoolean("permission_phone_write_external_storage", state);
                break;
            case 7:
                editor.putBoolean("permission_phone_write_record_audio", state);
                break;
            case 8:
                editor.putBoolean("permission_phone_camera", state);
                break;
            default:
                break;
        }
        // commit writes synchronously, so the flag is stored before the system prompt opens.
        editor.commit();
    }

    private boolean readRequestState() {
        SharedPreferences permission_preferences = activity.getSharedPreferences("permission_preferences",
                Context.MODE_PRIVATE);
        // Defaults to false, so a code never asked before, or an unknown code, reads as not yet
        // asked.
        boolean state = false;
        switch (requestCode) {
            case 1:
                state = permission_preferences.getBoolean("permission_phone_status", false);
                break;
            case 2:
                state = permission_preferences.getBoolean("permission_phone_contact", false);
                break;
            case 3:
                state = permission_preferences.getBoolean("permission_phone_write_contact", false);
                break;
            case 6:
                state = permission_preferences.getBoolean("permission_phone_write_external_storage", false);
                break;
            case 7:
                state = permission_preferences.getBoolean("permission_phone_write_record_audio", false);
                break;
            case 8:
                state = permission_preferences.getBoolean("permission_phone_camera", false);
                break;
            default:
                break;
        }
        return state;
    }

    private void requestPermission() {
        // True after an ordinary denial, so the user gets an in-app explanation before the prompt.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            try {
                // For read contacts from MainActivity, once askedOnce is set the rationale dialog
                // is skipped and the system prompt appears directly.
                if (activity instanceof MainActivity && requestCode == 2) {
                    if (((MainActivity) activity).askedOnce) {
                        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                        return;
                    }
                }
            } catch (Exception e) {
            }
            showRationaleDialog();
        } else {
            // A request made before without a rationale means the user blocked it; point to the settings
            if (readRequestState()) {
                showSettingsDialog();
            } else {
                // Marked as asked before prompting. Example: the first call finds the flag false,
                // sets it and prompts. If the user then blocks, the next call has no rationale and
                // a true flag, so it opens the settings dialog.
                saveRequestState(true);
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            }
        }
    }

    private void showRationaleDialog() {
        if (dialog!=null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // title and msg stay null for codes outside the switch, and the dialog is still built with
        // them.
        String title = null;
        String msg = null;
        switch (requestCode) {
            case 1:
                title = activity.getString(R.string.title_allow_read_phone_permission);
                msg = activity.getString(R.string.msg_allow_read_phone_permission);
                break;
            case 2:
            // Codes 2 and 3 share the contacts wording.
            case 3:
                title = activity.getString(R.string.title_allow_contact_permission);
                msg = activity.getString(R.string.msg_allow_contact_permission);
                break;
            case 6:
                title = activity.getString(R.string.title_allow_read_write_external_storage_permission);
                msg = activity.getString(R.string.msg_allow_write_external_storage_permission);
                break;
            case 7:
                title = activity.getString(R.string.title_allow_record_audio_permission);
                msg = activity.getString(R.string.msg_allow_record_audio_permission);
                break;
            case 8:
                title = activity.getString(R.string.title_allow_camera_permission);
                msg = activity.getString(R.string.msg_allow_camera_permission);
                break;
            default:
                break;
        }

        dialog = new YesNoDialog(activity, title, msg, activity.getString(R.string.allow), activity.getString(R.string.deny));
        dialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Allow only opens the system prompt; no callback is fired from here.
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            }
        });

        dialog.setNoListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onDenied();
                }
            }
        });
        dialog.show();
    }

    /**
     * Entry point. If the permission is already held, onGranted runs at once. Otherwise the
     * callback fires only from a dialog's deny button.
     */
    public void checkPermission() {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {

            requestPermission();
        } else {
            if (callback != null) {
                callback.onGranted();
            }
        }
    }

    public void showSettingsDialog() {

        if (dialog!=null && dialog.isShowing()) {
            dialog.dismiss();
        }

        String title = null;
        String msg = null;
        // Same texts as the rationale dialog, with a note about app settings added after a blank
        // line.
        switch (requestCode) {
            case 1:
                title = activity.getString(R.string.title_allow_read_phone_permission);
                msg = activity.getString(R.string.msg_allow_read_phone_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_read_phone);
                break;
            case 2:
                title = activity.getString(R.string.title_allow_contact_permission);
                msg = activity.getString(R.string.msg_allow_contact_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_contact);
                break;
            case 3:
                title = activity.getString(R.string.title_allow_contact_permission);
                msg = activity.getString(R.string.msg_allow_contact_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_contact);
                break;
            case 6:
                title = activity.getString(R.string.title_allow_read_write_external_storage_permission);
                msg = activity.getString(R.string.msg_allow_write_external_storage_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_write_external_storage);
                break;
            case 7:
                title = activity.getString(R.string.title_allow_record_audio_permission);
                msg = activity.getString(R.string.msg_allow_record_audio_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_record_audio);
                break;
            case 8:
                title = activity.getString(R.string.title_allow_camera_permission);
                msg = activity.getString(R.string.msg_allow_camera_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_camera);
                break;
            default:
                break;
        }

        // The first button opens this app's page in system settings; "not now" reports onDenied.
        dialog = new YesNoDialog(activity, title, msg, activity.getString(R.string.app_settings), "not now");
        dialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The package: URI selects this app's own details page.
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                // Opened as a new task that is kept out of history and out of recents.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                activity.startActivity(intent);
                dialog.dismiss();
            }
        });

        dialog.setNoListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onDenied();
                }
            }
        });
        dialog.show();
    }

    /**
     * onDenied comes from either dialog's deny button. onGranted comes only when checkPermission
     * finds the permission already held.
     */
    public interface PermissionCallback {
        void onDenied();

        void onGranted();
    }
}
