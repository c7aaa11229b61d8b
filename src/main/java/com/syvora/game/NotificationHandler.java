/*
 * A started service that handles the siren notification's stop action: it cancels the notification
 * by its shared id and then stops itself. Binding is not supported.
 */
package com.syvora.game;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

public class NotificationHandler extends Service {
    public static final String NOTIFICATION_CANCEL = "notification.cancel";
    /**
     * Must equal the id the messaging service passes to notify for siren messages, or cancel
     * misses them.
     */
    public static final int FOREGROUND_SERVICE = 1001;
    public static final String TAG = "NotificationHandler";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checked first because a switch on a null string throws a NullPointerException.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case NOTIFICATION_CANCEL:
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    nm.cancel(FOREGROUND_SERVICE);
                    Log.d(TAG, intent.getAction());
                    break;
            }
        }

        // Any other action, or a null intent, is ignored. Either way the service stops once done.
        stopSelf(startId);
        // Asks the system to restart the service if it is killed, with no guarantee that
        // onStartCommand runs again.
        return START_STICKY_COMPATIBILITY;
    }
}
