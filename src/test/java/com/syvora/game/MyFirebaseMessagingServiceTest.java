/*
 * Exercises MyFirebaseMessagingService and NotificationHandler against Robolectric's
 * NotificationManager and AudioManager, both with and without a running game. Before each test the
 * registry's static instance is cleared by reflection, so the service sees no plugin unless
 * startGame builds a registry from the manifest. Messages are built with the RemoteMessage stub.
 * setUsersSettings stands for the user's choice, volume 2 with the priority filter; a siren
 * replaces it with the maximum volume and filter ALL, and the next ordinary message puts it back.
 * Posted notifications are read by id, 1001 for a siren and 0 for the others.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.alravik.addons.godot.firebase.Plugin;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    /**
     * The service and the test share this application context, so they see the same notification
     * and audio state.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    @Before
    public void gameNotRunning() throws Exception {
        // The static field outlives a single test unless reset; without this, the service could
        // find a plugin from a registry built by an earlier test.
        Field registry = GodotPluginRegistry.class.getDeclaredField("instance");
        registry.setAccessible(true);
        registry.set(null, null);
    }

    private static RemoteMessage message(String sound, String channelId) {
        return new RemoteMessage("/topics/news", Map.of(),
                new RemoteMessage.Notification("Alert", "Body", sound, channelId));
    }

    /**
     * Connects no signals; it only creates the plugin and runs its start-time work, so that the
     * service finds a running game.
     */
    private static Plugin startGame() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Plugin plugin = (Plugin) GodotPluginRegistry.initializePluginRegistry(new Godot(activity))
                .getPlugin("godot_firebase");
        shadowOf(Looper.getMainLooper()).idle();
        return plugin;
    }

    /**
     * Volume 2 and the priority filter are the values the service must save when a siren raises
     * them and must restore afterwards.
     */
    private void setUsersSettings() {
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 2, 0);
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
    }

    @Test
    public void setupCreatesTheChannelsAndWithAccessRaisesTheVolume() {
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
        setUsersSettings();
        // With access granted, setting up the channels also raises the notification volume to the
        // maximum, sets filter ALL and allows only the alarms priority category.
        MyFirebaseMessagingService.setupNotificationsChannels(context);

        NotificationChannel siren = notificationManager.getNotificationChannel("siren");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, siren.getImportance());
        assertTrue(siren.canBypassDnd());
        // The channel sound is a resource URI built from the package name and the raw resource id.
        assertEquals("android.resource://com.syvora.game/" + R.raw.siren, siren.getSound().toString());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT,
                notificationManager.getNotificationChannel("default").getImportance());
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION),
                audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.getCurrentInterruptionFilter());
        assertEquals(NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS,
                notificationManager.getNotificationPolicy().priorityCategories);
    }

    @Test
    public void startWithoutTheGameCreatesTheChannels() {
        // With no game running, creating the service makes both channels itself.
        Robolectric.setupService(MyFirebaseMessagingService.class);
        assertNotNull(notificationManager.getNotificationChannel("siren"));
        assertNotNull(notificationManager.getNotificationChannel("default"));
    }

    @Test
    public void startWithTheGameFindsThePluginAndSignalsEachMessage() {
        Plugin plugin = startGame();
        List<String> signals = new ArrayList<>();
        plugin.connectSignal("notification", args -> signals.add("notification"));

        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // With the game running, the service leaves the channels alone at create; they come from
        // the plugin's register flow.
        assertNull(notificationManager.getNotificationChannel("siren"));
        service.onMessageReceived(message("default", "default"));
        // A data-only message has no notification part: it still emits a signal but posts nothing,
        // so only one notification is posted.
        service.onMessageReceived(new RemoteMessage("/topics/news", Map.of("picture", "x"), null));
        assertEquals(List.of("notification", "notification"), signals);
        assertEquals(1, shadowOf(notificationManager).size());
    }

    @Test
    public void sirenSavesTheUsersSettingsOnceAndTheNextMessagePutsThemBack() {
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
        setUsersSettings();
        startGame();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

        service.onMessageReceived(message("siren", null));
        // The second siren must not save the already raised values over the user's own; otherwise
        // restoring would bring back the maximum volume instead of 2.
        service.onMessageReceived(message("siren", null));
        Notification siren = shadowOf(notificationManager).getNotification(1001);
        assertEquals("siren", siren.getChannelId());
        assertTrue((siren.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Відключити сигнал", siren.actions[0].title);
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION),
                audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.getCurrentInterruptionFilter());

        service.onMessageReceived(message("default", "default"));
        Notification other = shadowOf(notificationManager).getNotification(0);
        assertEquals("default", other.getChannelId());
        // Masks both flags at once, so the result shows auto-cancel set and ongoing cleared in a
        // single check.
        assertEquals(Notification.FLAG_AUTO_CANCEL, other.flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT));
        // The count reaches 3 after the three messages delivered in this test, the two sirens
        // included.
        assertEquals(3, other.number);
        assertEquals(2, audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notificationManager.getCurrentInterruptionFilter());
    }

    @Test
    public void theSavedSettingsSurviveARecreatedService() {
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
        setUsersSettings();
        startGame();
        // The first instance is destroyed before the next message arrives, so the saved volume and
        // filter must outlive it and can't be kept only in its fields.
        ServiceController<MyFirebaseMessagingService> first = Robolectric.buildService(MyFirebaseMessagingService.class).create();
        first.get().onMessageReceived(message("siren", null));
        first.destroy();

        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message("default", "default"));
        assertEquals(2, audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notificationManager.getCurrentInterruptionFilter());
    }

    @Test
    public void onlyTheStopActionCancelsTheSiren() {
        // No access and no game here; the service creates the channels itself and posts the siren
        // under 1001.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message("siren", null));
        Notification siren = shadowOf(notificationManager).getNotification(1001);

        NotificationHandler handler = Robolectric.setupService(NotificationHandler.class);
        // Neither an unrelated action nor a null intent may cancel the siren.
        handler.onStartCommand(new Intent("notification.other"), 0, 1);
        handler.onStartCommand(null, 0, 2);
        assertNotNull(shadowOf(notificationManager).getNotification(1001));

        // Only the stop action's own saved intent cancels notification 1001.
        handler.onStartCommand(shadowOf(siren.actions[0].actionIntent).getSavedIntent(), 0, 3);
        assertNull(shadowOf(notificationManager).getNotification(1001));
    }
}
