/*
 * Bridges Godot to Firebase Cloud Messaging: Godot can subscribe to and unsubscribe from topics,
 * request notification-policy access, and ask whether that access is granted, and results come
 * back as signals that carry a Boolean. The constructor fetches the FCM token. Once that succeeds,
 * it unsubscribes from any topic saved in shared preferences and, in debug engine builds, moves
 * the device onto a test topic. register_notifications either opens the system policy-access
 * screen, finishing later in onMainActivityResult, or finishes at once. Both endings set the
 * requested flag, emit push_access and reflectively call
 * MyFirebaseMessagingService.setupNotificationsChannels. The messaging service calls
 * newMessageReceived to raise the notification signal.
 */
package com.alravik.addons.godot.firebase;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;

public class Plugin extends GodotPlugin {

    /**
     * Used only by the channel-setup log lines; the token and topic logs use the "firebase" tag
     * instead.
     */
    private static final String TAG = "GodotFirebase";

    /**
     * Each name here is registered in getPluginSignals, so a new signal must be added in both
     * places; the Boolean ones report success.
     */
    private static final String SIGNAL_SUBSCRIBE_STATE = "subscribe_state";
    private static final String SIGNAL_SUBSCRIPTIONS_CLEARED = "subscriptions_cleared";
    private static final String SIGNAL_UNSUBSCRIBE_STATE = "unsubscribe_state";
    private static final String SIGNAL_PUSH_ACCESS = "push_access";
    private static final String SIGNAL_NOTIFICATION = "notification";

    /**
     * Passed to startActivityForResult and matched in onMainActivityResult, which tells the
     * policy-settings screen's return apart from other activity results.
     */
    private static final int REQUEST_CODE_NOTIFICATION_POLICY = 1001;
    /**
     * Field initializers run right after super(godot) returns, so getActivity() is called after
     * the Godot instance is set; holds the saved "topic" and the
     * "notification_policy_requested_v2" flag.
     */
    private final SharedPreferences preferences = getActivity().getSharedPreferences(
            "user_preferences", Context.MODE_PRIVATE
    );
    /**
     * Set in the constructor only when an activity is available, so it can stay null.
     */
    private FirebaseAnalytics firebaseAnalytics;


    /**
     * The token request is asynchronous, so the topic cleanup below runs after construction has
     * returned.
     */
    public Plugin(Godot godot) {
        super(godot);

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // On failure, the saved topic is left in preferences, so the next successful token
                // fetch handles it.
                if (!task.isSuccessful()) {
                    Log.w("firebase", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // Get new FCM registration token
                String pre_topic;
                Log.d("firebase", task.getResult());
                // The empty-string default stands for "no saved topic"; the assignment inside the
                // condition keeps the value for the unsubscribe call.
                if (!(pre_topic = preferences.getString("topic", "")).equals("")) {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(pre_topic).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            // The key is removed only after the unsubscribe succeeds, so a failed
                            // attempt is retried on a later launch; no false result is emitted.
                            preferences.edit().remove("topic").apply();
                            emitSignal(SIGNAL_SUBSCRIPTIONS_CLEARED, true);
                        }
                    });
                }
                // Checks the engine's BuildConfig, not this library's; the unsubscribe result is
                // not observed.
                if (org.godotengine.godot.BuildConfig.DEBUG) {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("TEST");
                    FirebaseMessaging.getInstance().subscribeToTopic("TEST-NO-SIREN").addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            Log.d("firebase", "subscribed to test");
                        }
                    });
                }
            }
        });
        Activity activity = getActivity();
        if (activity != null)
            firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    @NonNull
    @Override
    public String getPluginName() {
        return "godot_firebase";
    }

    /**
     * Emits subscribe_state exactly once per call: true on success and false on failure or cancel.
     * The signal carries only the Boolean, not the topic.
     */
    public void subscribe(final String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        emitSignal(SIGNAL_SUBSCRIBE_STATE, true);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        emitSignal(SIGNAL_SUBSCRIBE_STATE, false);
                    }
                })
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        emitSignal(SIGNAL_SUBSCRIBE_STATE, false);
                    }
                });
    }

    /**
     * Mirrors subscribe with unsubscribe_state; the same true and false rules apply.
     */
    public void unsubscribe(String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        emitSignal(SIGNAL_UNSUBSCRIBE_STATE, true);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        emitSignal(SIGNAL_UNSUBSCRIBE_STATE, false);
                    }
                })
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        emitSignal(SIGNAL_UNSUBSCRIBE_STATE, false);
                    }
                });
    }

    /**
     * On API 23 and up, if the flag is unset and access is not granted, it opens the policy-access
     * settings, and onMainActivityResult completes the flow. In every other case, such as already
     * granted, already asked once, or below API 23, it completes at once on the UI thread.
     */
    public void register_notifications() {
        final boolean notification_policy_requested = preferences.getBoolean("notification_policy_requested_v2", false);
        // Below API 23 there is no policy access, so the value is false there and the else branch
        // is taken.
        boolean notification_policy_granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted()
                : false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !notification_policy_requested && !notification_policy_granted) // check for special access
            getGodot().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = null;
                    // The "" action is only picked below API 23, which this branch never reaches.
                    Intent intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS : "");
                    try {
                        activity = getActivity();
                    } catch (Exception ignore) {
                    }
                    // Without an activity, the settings screen is skipped and the flow completes
                    // as if the user had returned; the requested flag is not stored on this path.
                    if (activity != null)
                        activity.startActivityForResult(intent, REQUEST_CODE_NOTIFICATION_POLICY);
                    else {
                        emitSignal(SIGNAL_PUSH_ACCESS, true);
                        initNotificationsChannels();
                    }
                }
            });
        else
            getGodot().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // commit writes synchronously, so the flag is stored before the signal reaches
                    // Godot.
                    if (!notification_policy_requested)
                        preferences.edit().putBoolean("notification_policy_requested_v2", true).commit();
                    // push_access is emitted with true at every site, whether or not access was
                    // granted, so Godot must call is_notification_access_granted for the real
                    // state.
                    emitSignal(SIGNAL_PUSH_ACCESS, true);
                    initNotificationsChannels();
                }
            });
    }

    /**
     * Returns true below API 23, where notification-policy access does not exist.
     */
    public boolean is_notification_access_granted() {
        boolean notification_policy_granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            notification_policy_granted = ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE))
                    .isNotificationPolicyAccessGranted();
        return notification_policy_granted;
    }

    /**
     * Called from MyFirebaseMessagingService; it is left out of getPluginMethods, so Godot scripts
     * cannot call it.
     */
    public void newMessageReceived() {
        emitSignal(SIGNAL_NOTIFICATION);
    }

    /**
     * Reflection reaches the app module's static method with no compile-time dependency; invoke
     * gets null because the method is static, and an Activity is a ContextWrapper. Any exception,
     * such as a missing class or method or an error inside the call, is only logged.
     */
    private void initNotificationsChannels() {
        try {
            Class<?> myFirebaseMessagingService = Class.forName("com.syvora.game.MyFirebaseMessagingService");
            Method init_channels = myFirebaseMessagingService.getMethod("setupNotificationsChannels", ContextWrapper.class);
            init_channels.invoke(null, getActivity());
            Log.d(TAG, "init with plugin");
        } catch (Exception e) {
            Log.d(TAG, "failed to init with plugin: " + e.getMessage());
        }
    }

    /**
     * resultCode is ignored because the user can leave the settings screen in any way; setting the
     * flag keeps register_notifications from opening it again.
     */
    @Override
    public void onMainActivityResult(int requestCode, int resultCode, Intent data) {
        super.onMainActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_NOTIFICATION_POLICY) {
            preferences.edit().putBoolean("notification_policy_requested_v2", true).commit();
            emitSignal(SIGNAL_PUSH_ACCESS, true);
            initNotificationsChannels();
        }
    }

    @NonNull
    @Override
    public List<String> getPluginMethods() {
        // Each entry must match a public method name exactly for Godot to expose it.
        return Arrays.asList(
                "subscribe",
                "unsubscribe",
                "register_notifications",
                "is_notification_access_granted");
    }

    @NonNull
    @Override
    public Set<SignalInfo> getPluginSignals() {
        // ArraySet keeps the five entries in a compact set.
        Set<SignalInfo> signals = new ArraySet<>();
        signals.add(new SignalInfo(SIGNAL_NOTIFICATION));
        signals.add(new SignalInfo(SIGNAL_SUBSCRIBE_STATE, Boolean.class));
        signals.add(new SignalInfo(SIGNAL_UNSUBSCRIBE_STATE, Boolean.class));
        signals.add(new SignalInfo(SIGNAL_PUSH_ACCESS, Boolean.class));
        signals.add(new SignalInfo(SIGNAL_SUBSCRIPTIONS_CLEARED, Boolean.class));
        return signals;
    }
}
