/*
 * Starts outgoing voice calls and checks network state. checkAndCall runs a permission check
 * through PermissionHelper on a MainActivity. Once permission is granted, CallDialogListener shows
 * a transparent dialog, waits half a second on a background thread, then calls initiateCall on the
 * UI thread, which goes to placeSipCall. placeSipCall reads shared static state on MainActivity
 * (callBlocked, sipHost, sipPort, sipAccount), places an audio-only call, stores it in
 * MainActivity.activeCall and opens CallActivity. The no-network dialog and isNetworkAvailable are
 * separate from this call path.
 */
package com.app.homecall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lib.base.util.Logger;

import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;

public class CallHelper {
    /**
     * Set to true each time the no-network dialog is shown; nothing in this class sets it back to
     * false.
     */
    public static boolean networkDialogShown = false;

    /**
     * Uses the same "yyyy-MM-dd HH:mm:ss" pattern that CallLogFragment parses from the date_time
     * column. A new formatter is built on each call.
     */
    public static String currentTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Does nothing while a network is connected. The dialog is built on the given context, so that
     * context must be able to show windows, such as an activity.
     */
    public static void showNoNetworkDialog(final Context context) {
        if (!isNetworkAvailable(context)) {
            networkDialogShown = true;
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The Settings button opens the wireless settings screen. Work Offline only
                    // dismisses the dialog.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            context.startActivity(i);
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            dialog.dismiss();
                            break;
                        default:
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setMessage("You need a network connection to use this application. " +
                            "Please turn on mobile network or Wi-Fi in Settings.")
                    .setPositiveButton("Settings", dialogClickListener)
                    .setNeutralButton("Work Offline", dialogClickListener)
                    .setTitle(context.getResources().getString(R.string.app_name))
                    .setIcon(R.drawable.ic_launcher);
            builder.show();
        }
    }

    /**
     * Its only caller here is CallDialogListener.onGranted, after the permission check has passed.
     */
    static void initiateCall(Context context, String number) {
        placeSipCall(context, number);
    }

    /**
     * Does nothing unless the context is a MainActivity. The new PermissionHelper replaces any
     * earlier one in the activity's permissionHelper field, and the number reaches placeSipCall
     * only through the CallDialogListener it holds.
     */
    public static void checkAndCall(String number, Context context) {
        try {
            if (context instanceof MainActivity) {
                MainActivity activity = ((MainActivity) context);
                activity.permissionHelper = new PermissionHelper(activity, 7,
                        new CallDialogListener(context, number));
                activity.permissionHelper.checkPermission();
            }
        } catch (Exception e) {
        }
    }

    /**
     * There are three ways it returns without opening CallActivity: calls are blocked, there is no
     * account, or makeCall throws.
     */
    private static void placeSipCall(Context context, String number) {
        Logger.log("Cdfbgdsffffffffffffffffff");
        if (MainActivity.callBlocked) {
            return;
        }

        // For example, number 1001 with host H and port P gives "sip:1001@H:P".
        String destUri = "sip:" + number + "@" + MainActivity.sipHost + ":" + MainActivity.sipPort;
        final SipAccount account = MainActivity.sipAccount;
        if (account == null) {
            return;
        }

        // The call object is created against the shared account before anything is dialled.
        final ActiveCall call = new ActiveCall(account, -1);

        // Make call
        CallOpParam prm = new CallOpParam();
        // Requests one audio stream and no video for this call.
        CallSetting opt = prm.getOpt();
        opt.setAudioCount(1);
        opt.setVideoCount(0);
        try {
            call.makeCall(destUri, prm);
        } catch (Exception e) {
            // On failure the call object is deleted and activeCall keeps its previous value.
            call.delete();
            return;
        }

        // Stored before CallActivity starts. The dialled number goes with the intent as the
        // "number" extra.
        MainActivity.activeCall = call;
        Intent i = new Intent(context, CallActivity.class);
        i.putExtra("number", number);
        context.startActivity(i);
    }

    /**
     * Returns false when there is no active network at all, and also when one exists but is not
     * connected.
     */
    public static boolean isNetworkAvailable(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Keeps the context and number until the permission result arrives. A denial does nothing.
     */
    private static class CallDialogListener implements PermissionHelper.PermissionCallback {
        private Context context;
        private String number;

        public CallDialogListener(Context context, String number) {
            this.context = context;
            this.number = number;
        }

        @Override
        public void onGranted() {
            final Dialog dialog = new Dialog(context);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            Logger.log("showing dialog");
            dialog.show();

            // The half-second wait runs off the UI thread so the dialog can draw. The call is then
            // placed back on the UI thread, which needs the context to be an Activity for the
            // cast.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }

                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            initiateCall(context, number);
                            Logger.log("dismissing dialog");
                            dialog.dismiss();
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onDenied() {
        }
    }
}
