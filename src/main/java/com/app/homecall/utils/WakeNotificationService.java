/*
 * Shows an ongoing "Call in progress" notification for as long as a client is bound. onBind posts
 * it, on API 26 and later first creating the low-importance "call" channel it needs, and returns a
 * LocalBinder through which the client reaches this service; onUnbind cancels it.
 */
package com.app.homecall.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.app.homecall.R;

/**
 * Bound by the call screen: shows an ongoing call notification while bound.
 */
public class WakeNotificationService extends Service {
    /**
     * Both notify and cancel use this id, so the unbind removes exactly the notification the bind
     * posted, and a repeated bind replaces that notification rather than adding a second.
     */
    static final int NOTIFICATION_ID = 1;
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public WakeNotificationService getService() {
            return WakeNotificationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("call", "Calls", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "call");
        } else {
            builder = new Notification.Builder(this);
        }
        manager.notify(NOTIFICATION_ID, builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name)).setContentText("Call in progress")
                .setOngoing(true).build());
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        // False tells the system not to call onRebind when a client binds again later.
        return false;
    }
}
