/*
 * Tests the plugin as the engine loads it. Each test builds a fresh Activity, its preferences and
 * NotificationManager, and a Godot stub on that Activity. start() has the registry create the
 * plugin from the manifest and records every signal it emits into one ordered list. call() invokes
 * a method by its GDScript name and idles the main looper, so posted work and the signals it emits
 * finish before the asserts read them. The tests cover what start does to a stored topic, the
 * subscribe and unsubscribe reports, the notification-access screen, and the names GDScript can
 * reach.
 */
package com.alravik.addons.godot.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.godotengine.godot.plugin.SignalInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * Each entry is the signal name followed by Arrays.toString of its arguments, for example
     * "subscribe_state[true]", kept in emission order.
     */
    private final List<String> signals = new ArrayList<>();
    private Activity activity;
    private SharedPreferences preferences;
    private NotificationManager notificationManager;
    private Godot godot;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        preferences = activity.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        godot = new Godot(activity);
    }

    /** The engine's start: the registry creates the plugin from the manifest, GDScript connects. */
    private Plugin start() {
        // The registry returns a GodotPlugin; the cast holds only if the manifest names Plugin
        // under godot_firebase.
        Plugin plugin = (Plugin) GodotPluginRegistry.initializePluginRegistry(godot).getPlugin("godot_firebase");
        for (SignalInfo signal : plugin.getPluginSignals())
            plugin.connectSignal(signal.getName(), args -> signals.add(signal.getName() + Arrays.toString(args)));
        // Runs the start-time work after the listeners are connected, so the signals it emits are
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        return plugin;
    }

    private Object call(Plugin plugin, String method, Object... args) throws ReflectiveOperationException {
        Object result = plugin.callMethod(method, args);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void startClearsTheStoredTopicAndMovesToTheTestTopic() {
        // "news" is a valid topic, so unsubscribing succeeds: the key is removed, exactly one
        // subscriptions_cleared[true] is emitted, and the plugin logs its subscription to "test"
        // under the tag "firebase".
        preferences.edit().putString("topic", "news").commit();
        start();
        assertFalse(preferences.contains("topic"));
        assertEquals(List.of("subscriptions_cleared[true]"), signals);
        assertTrue(ShadowLog.getLogsForTag("firebase").stream().anyMatch(log -> log.msg.equals("subscribed to test")));
    }

    @Test
    public void startKeepsTheStoredTopicWhenItsUnsubscribeFails() {
        // The space makes the stub's unsubscribe task fail, so the key stays and no signal is
        // emitted.
        preferences.edit().putString("topic", "bad topic").commit();
        start();
        assertEquals("bad topic", preferences.getString("topic", ""));
        assertTrue(signals.isEmpty());
    }

    @Test
    public void subscribeAndUnsubscribeReportTheirState() throws Exception {
        Plugin plugin = start();
        call(plugin, "subscribe", "news");
        call(plugin, "subscribe", "bad topic");
        call(plugin, "unsubscribe", "news");
        call(plugin, "unsubscribe", "bad topic");
        assertEquals(List.of("subscribe_state[true]", "subscribe_state[false]",
                "unsubscribe_state[true]", "unsubscribe_state[false]"), signals);
    }

    @Test
    public void registerNotificationsOpensTheScreenOnceAndFinishesWhenItReturns() throws Exception {
        Plugin plugin = start();
        call(plugin, "register_notifications");
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, screen.intent.getAction());
        // The plugin uses 1001 as its request code; Godot.onActivityResult passes it back
        // unchanged.
        assertEquals(1001, screen.requestCode);
        assertTrue(signals.isEmpty());
        // The flag is not written when the screen opens; it is written only once the result comes
        // back.
        assertFalse(preferences.contains("notification_policy_requested_v2"));

        // The Godot stub forwards the result to every registered plugin's onMainActivityResult.
        godot.onActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(preferences.getBoolean("notification_policy_requested_v2", false));
        assertEquals(List.of("push_access[true]"), signals);
        assertNotNull(notificationManager.getNotificationChannel("siren"));
        assertNotNull(notificationManager.getNotificationChannel("default"));

        // With the flag now stored, a second call opens no screen and emits push_access[true]
        // again.
        call(plugin, "register_notifications");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of("push_access[true]", "push_access[true]"), signals);
    }

    @Test
    public void registerNotificationsWithAccessSkipsTheScreen() throws Exception {
        // With access already granted at start, the screen is skipped and the flag is stored
        // straight away.
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
        call(start(), "register_notifications");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(preferences.getBoolean("notification_policy_requested_v2", false));
        assertEquals(List.of("push_access[true]"), signals);
        assertNotNull(notificationManager.getNotificationChannel("siren"));
    }

    @Test
    public void notificationAccessIsReported() throws Exception {
        Plugin plugin = start();
        // The method returns a Boolean, so assertEquals compares boxed values, false against
        // Boolean.FALSE.
        assertEquals(false, call(plugin, "is_notification_access_granted"));
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
        assertEquals(true, call(plugin, "is_notification_access_granted"));
    }

    @Test
    public void gdscriptSeesTheFourMethodsAndTheFiveSignals() {
        Plugin plugin = start();
        // Each listed name must exist as a public method, or callMethod would throw
        // NoSuchMethodException when GDScript called it.
        for (String name : plugin.getPluginMethods())
            assertTrue(name, Arrays.stream(Plugin.class.getMethods()).anyMatch(method -> method.getName().equals(name)));
        // Collected into a set, so the declaration order of the signals does not matter.
        Set<String> names = plugin.getPluginSignals().stream().map(SignalInfo::getName).collect(Collectors.toSet());
        assertEquals(Set.of("notification", "subscribe_state", "unsubscribe_state", "push_access",
                "subscriptions_cleared"), names);
    }
}
