// Stand-in for the Godot engine (the host, which isn't rebuilt here): it sits on the game's
// Activity, runs work on its UI thread and hands the Activity's results to the plugins.
package org.godotengine.godot;

import android.app.Activity;
import android.content.Intent;

import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.GodotPluginRegistry;

public class Godot {
    private final Activity activity;

    public Godot(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void runOnUiThread(Runnable action) {
        activity.runOnUiThread(action);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (GodotPlugin plugin : GodotPluginRegistry.getPluginRegistry().getAllPlugins())
            plugin.onMainActivityResult(requestCode, resultCode, data);
    }
}
