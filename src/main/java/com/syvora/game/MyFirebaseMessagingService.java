/*
 * Receives FCM messages, shows each one that has a notification part, and forwards every message
 * to Godot when the plugin instance is found. Two channels exist: a high-importance "siren"
 * channel with a bundled sound that bypasses Do Not Disturb, and a "default" channel. A message
 * whose sound is "siren" raises the notification stream to its maximum and sets the interruption
 * filter to all. The volume and filter from before are saved once, in fields and in preferences
 * named by TAG, and the next non-siren message restores them. Siren notifications are ongoing and
 * carry a stop action that starts NotificationHandler, which cancels them by their shared id.
 */
package com.syvora.game;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alravik.addons.godot.firebase.Plugin;

import java.util.Map;

import org.godotengine.godot.plugin.GodotPluginRegistry;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Channel ids; "siren" is also the fallback channel when a message names none.
     */
    public static final String NOTIFICATION_DEFAULT = "default";
    public static final String NOTIFICATION_SIREN = "siren";
    public static final String TAG = "FirebaseMessaging";
    public static final String FCM_PARAM = "picture";
    /**
     * Badge count per service instance: it starts again from zero when the service is recreated
     * and is never decremented.
     */
    private int numMessages = 0;
    /**
     * Looked up once in onCreate; it stays null when the lookup throws or finds no plugin.
     */
    private Plugin godotPlugin;
    /**
     * -1 means no volume is saved. It is set on the first siren message and cleared when a later
     * non-siren message restores it. Both saved values are kept in shared preferences too, so a
     * recreated service can still restore them.
     */
    private int previousVolume = -1;
    /**
     * INTERRUPTION_FILTER_UNKNOWN exists only from API 23, so -1 serves as the empty marker below
     * that.
     */
    private int previousInterruptFilter = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? -1 : NotificationManager.INTERRUPTION_FILTER_UNKNOWN;

    /**
     * Static so the plugin can invoke it reflectively with an Activity, and the service with
     * itself. Each channel is created only if missing, so a channel that already exists, along
     * with any sound or importance the user changed on it, stays as it is.
     */
    public static void setupNotificationsChannels(ContextWrapper classContext) {
        //notifications channels are supported on api >= 26
        // Create channel to show notifications.
        NotificationManager notificationManager =
                (NotificationManager) classContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(NOTIFICATION_SIREN) == null) {
                // Builds an android.resource URI from the package name and the numeric resource id
                // of the siren sound.
                Uri sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                        + classContext.getPackageName() + "/" + R.raw.siren);
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_SIREN,
                        "єТривога Критичнi",
                        NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Критичні сповіщення про повітряну, хімічну, техногенну або інші види тривог системи цивільної оборони");
                channel.setShowBadge(true);
                channel.enableLights(true);
                channel.setLightColor(Color.BLUE);
                channel.enableVibration(true);
                // The values alternate off and on: wait 100 ms, vibrate 200, wait 300, vibrate
                // 400, then wait 500.
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
                channel.setBypassDnd(true);
                channel.setSound(sound, audioAttributes);

                notificationManager.createNotificationChannel(channel);
                Log.d(TAG, "channel " + channel.getId() + " created");
            } else
                Log.d(TAG, "channel " + NOTIFICATION_SIREN + " already exists");

            if (notificationManager.getNotificationChannel(NOTIFICATION_DEFAULT) == null) { // Create channel to show notifications.
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_DEFAULT,
                        "єТривога Інформація",
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("Загальні сповіщення");
                channel.setShowBadge(true);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), Notification.AUDIO_ATTRIBUTES_DEFAULT);
                channel.enableVibration(true);

                notificationManager.createNotificationChannel(channel);
                Log.d(TAG, "channel " + channel.getId() + " created");
            } else
                Log.d(TAG, "channel " + NOTIFICATION_DEFAULT + " already exists");
        }

        // With policy access, this raises the notification stream to its maximum and allows all
        // interruptions during setup, before any siren, without saving the old values. From API
        // 28, the priority policy admits only alarms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notificationManager.isNotificationPolicyAccessGranted()) {
            AudioManager audioManager = (AudioManager) classContext.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                notificationManager.setNotificationPolicy(new NotificationManager.Policy(NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS, 0, 0));

        }
    }

    /**
     * Only passes to the superclass; the token is not stored or forwarded here.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived");
        // With no plugin there is no later reflective setup, so channels are ensured here; setup
        // leaves existing channels alone, so repeating it is harmless.
        if (godotPlugin == null) // if app is closed trying to init play service
            setupNotificationsChannels(this);
        super.onMessageReceived(remoteMessage);

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Map<String, String> data = remoteMessage.getData();
        Log.d(TAG, remoteMessage.getFrom());
        // A data-only message has no notification part to show.
        if (notification != null)
            sendNotification(notification, data);
        // Forwarded after the notification is shown; it carries no message data.
        if (godotPlugin != null)
            godotPlugin.newMessageReceived();
    }

    @Override
    public void onCreate() {
        // Restores a volume saved by an earlier instance so the next non-siren message can still
        // undo a siren; the defaults are the field initial values.
        SharedPreferences saved = getSharedPreferences(TAG, MODE_PRIVATE);
        previousVolume = saved.getInt("previousVolume", previousVolume);
        previousInterruptFilter = saved.getInt("previousInterruptFilter", previousInterruptFilter);
        try {
            // The cast and the lookup share one try block; any failure leaves godotPlugin null.
            godotPlugin = (Plugin) GodotPluginRegistry.getPluginRegistry().getPlugin("godot_firebase");
        } catch (Exception ignored) {
        }

        // With the plugin present, setupNotificationsChannels runs when register_notifications or
        // the settings result completes.
        if (godotPlugin != null) // channels are set up later by the plugin
            Log.d(TAG, "init later");
        else
            setupNotificationsChannels(this);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private void sendNotification(RemoteMessage.Notification message, Map<String, String> data) {
        // The builder starts on the siren channel; the block for API 26 and up may replace it with
        // the message's own channel.
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Uri sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.siren);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_SIREN)
                .setContentTitle(message.getTitle())
                .setContentText(message.getBody())
                .setLights(Color.RED, 1000, 300)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSmallIcon(R.drawable.alert)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setNumber(++numMessages);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Log.d(TAG, "notification sound is " + message.getSound());

        // Chosen by the message's sound field. "siren" gives an ongoing notification with a stop
        // action and the bundled sound. Anything else, including null, gives the default ringtone
        // and auto-cancel.
        if ("siren".equals(message.getSound())) {
            Intent notificationIntent = new Intent(this, NotificationHandler.class);
            notificationIntent.setAction(NotificationHandler.NOTIFICATION_CANCEL);
            // A fixed request code with FLAG_UPDATE_CURRENT means repeated sirens reuse one
            // PendingIntent.
            PendingIntent pendingIntent =
                    PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder
                    .setSound(sound)
                    .setOngoing(true)
                    .addAction(R.drawable.close, "Відключити сигнал", pendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && nm.isNotificationPolicyAccessGranted()) {
                // The old state is saved only when none is held, so a second siren cannot
                // overwrite it with the maximum. For example, with the volume at 3 and a maximum
                // of 7, the first siren saves 3 and sets 7, the second keeps 3, and the next
                // normal message restores 3.
                if (previousVolume < 0) {
                    previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                    previousInterruptFilter = nm.getCurrentInterruptionFilter();
                    getSharedPreferences(TAG, MODE_PRIVATE).edit().putInt("previousVolume", previousVolume)
                            .putInt("previousInterruptFilter", previousInterruptFilter).apply();
                }
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), AudioManager.FLAG_PLAY_SOUND);
                nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
            }
        } else {
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setAutoCancel(true);
            // Restores only when a siren saved state; the filter is restored only on API 23 and
            // up, where it was read.
            if (previousVolume >= 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
                        previousVolume, AudioManager.FLAG_PLAY_SOUND);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    nm.setInterruptionFilter(previousInterruptFilter);
                previousVolume = -1;
                // Resets to the same empty markers as the field initializers.
                previousInterruptFilter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? NotificationManager.INTERRUPTION_FILTER_UNKNOWN : -1;
                // clear() empties the whole preferences file, which holds only these two keys
                // here.
                getSharedPreferences(TAG, MODE_PRIVATE).edit().clear().apply();
            }
        }

        // Below API 26 there are no channels. A null id or an exception from the lookup falls back
        // to the siren channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId;
            try {
                channelId = message.getChannelId();
                if (channelId == null) channelId = NOTIFICATION_SIREN;
            } catch (Exception ignored) {
                channelId = NOTIFICATION_SIREN;
            }
            notificationBuilder.setChannelId(channelId);
            Log.d(TAG, "notification channel is " + channelId);
        }

        Notification notif = notificationBuilder.build();
        // The siren uses NotificationHandler.FOREGROUND_SERVICE so the stop button cancels it.
        // Other messages share id 0 and replace each other.
        if ("siren".equals(message.getSound())) nm.notify(NotificationHandler.FOREGROUND_SERVICE, notif);
        else nm.notify(0, notif);
    }
}
