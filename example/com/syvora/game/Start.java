// The start: under Robolectric it plays the part of the Godot engine, GDScript, FCM and Android,
// and no more, and prints what the plugin and the push service do. Run: mvn test -Dtest=Start
package com.syvora.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Collections;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.godotengine.godot.plugin.SignalInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Robolectric supplies working Android framework classes and shadows on the JVM, so the Activity,
 * the system services and the looper below exist without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Set in run() before call() uses it; call() goes through this field and would fail with a
     * NullPointerException if nothing had loaded it.
     */
    private GodotPlugin plugin;

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to standard output, so the plugin's and the service's log
        // lines print in order with this class's println lines.
        ShadowLog.stream = System.out;
        // The game starts with a topic stored by an earlier version.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The plugin reads this preferences file and its "topic" key at start; PluginTest shows
        // that a stored topic it can unsubscribe is removed and reported as subscriptions_cleared.
        SharedPreferences preferences = activity.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the value is stored before the plugin is created
        // below.
        preferences.edit().putString("topic", "news-old").commit();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        // The engine loads the plugins from the manifest; GDScript connects every signal.
        Godot godot = new Godot(activity);
        // The registry creates each plugin named in the manifest's meta-data, keyed by name; if
        // the manifest does not name godot_firebase this gives null and the next line throws.
        plugin = GodotPluginRegistry.initializePluginRegistry(godot).getPlugin("godot_firebase");
        System.out.println("singleton godot_firebase: " + plugin.getClass().getName());
        System.out.println("methods: " + plugin.getPluginMethods());
        // Listeners must be connected before idle() runs the plugin's start-time work, because
        // GodotPlugin.emitSignal only reaches listeners that are already connected.
        for (SignalInfo signal : plugin.getPluginSignals())
            plugin.connectSignal(signal.getName(),
                    args -> System.out.println("  signal " + signal.getName() + " " + Arrays.toString(args)));
        idle();
        // Prints "(removed)" only when the key is gone, which is what happens when unsubscribing
        // from "news-old" succeeds.
        System.out.println("stored topic after start: " + preferences.getString("topic", "(removed)"));

        // "news" matches the stub's topic pattern, while "bad topic" contains a space and its task
        // fails, so the printed signals alternate true and false (compare PluginTest).
        call("subscribe", "news");
        call("subscribe", "bad topic");
        call("unsubscribe", "news");
        call("unsubscribe", "bad topic");
        call("is_notification_access_granted");
        call("register_notifications");
        // Returns null if no activity was started for a result. Access is not granted yet, so the
        // settings screen opens with request code 1001; had access been granted, screen would be
        // null here.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("screen opened: " + screen.intent.getAction() + ", request " + screen.requestCode);

        // The user grants access and comes back; the engine hands the result to the plugins.
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        // A settings screen sends back no result, so RESULT_CANCELED is passed. Per PluginTest,
        // the plugin still stores its flag, emits push_access and creates both channels.
        godot.onActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
        idle();
        // getNotificationChannel gives null for a channel that was never created, so this line
        // also shows that the result handling created "siren" and "default".
        System.out.println("channels: " + nm.getNotificationChannel("siren").getId() + ", "
                + nm.getNotificationChannel("default").getId() + "; volume "
                + audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) + ", filter " + nm.getCurrentInterruptionFilter());
        call("is_notification_access_granted");
        call("register_notifications");

        // FCM starts the push service while the game runs and hands it messages.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onNewToken("token-2");
        System.out.println("new token handed to the base class");
        // These stand for the user's own settings. Per MyFirebaseMessagingServiceTest, a siren
        // saves them and raises the volume to the maximum with filter ALL, and the next ordinary
        // message restores them.
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        System.out.println("user's volume 3, filter " + nm.getCurrentInterruptionFilter());
        // A siren is posted under id 1001, ongoing, with a stop action; the other messages are
        // posted under id 0.
        deliver(service, nm, audio, new RemoteMessage.Notification("Alarm", "Air raid alert", "siren", null), 1001);
        deliver(service, nm, audio, new RemoteMessage.Notification("All clear", "Alert over", "default", "default"), 0);
        // Channel id is null here, so the service has to choose the channel itself; the printout
        // shows which one it picked.
        deliver(service, nm, audio, new RemoteMessage.Notification("News", "No channel given", "default", null), 0);

        // The user presses the siren notification's stop action.
        Intent stop = shadowOf(shadowOf(nm).getNotification(1001).actions[0].actionIntent).getSavedIntent();
        // Creates NotificationHandler and runs onStartCommand with the stop intent (flags 0,
        // startId 1), which is meant to cancel notification 1001.
        Robolectric.buildService(NotificationHandler.class, stop).create().startCommand(0, 1);
        System.out.println("stop action " + stop.getAction() + ": notification 1001 "
                + (shadowOf(nm).getNotification(1001) == null ? "cancelled" : "still posted"));
    }

    /**
     * GodotPlugin.callMethod reaches only names listed in getPluginMethods and throws
     * NoSuchMethodException otherwise. Idling before printing the result lets signals from posted
     * work print first.
     */
    private void call(String method, Object... args) throws ReflectiveOperationException {
        System.out.println(method + Arrays.toString(args));
        Object result = plugin.callMethod(method, args);
        idle();
        if (result != null)
            System.out.println("  returned " + result);
    }

    /**
     * Delivers one message and prints the notification stored under id; if nothing was posted
     * under that id, posted is null and the printing throws.
     */
    private static void deliver(MyFirebaseMessagingService service, NotificationManager nm, AudioManager audio,
                                RemoteMessage.Notification message, int id) {
        System.out.println("push: sound " + message.getSound() + ", channel " + message.getChannelId());
        service.onMessageReceived(new RemoteMessage("/topics/news", Collections.emptyMap(), message));
        idle();
        Notification posted = shadowOf(nm).getNotification(id);
        System.out.println("  posted id " + id + ", channel " + posted.getChannelId()
                + ", ongoing " + ((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                + ", action " + (posted.actions == null ? "none" : posted.actions[0].title)
                + ", number " + posted.number
                + "; volume " + audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
                + ", filter " + nm.getCurrentInterruptionFilter());
    }

    /**
     * Robolectric holds work posted to the main looper until it is idled, so every step calls this
     * before it reads any results.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
