// Stand-in for the Godot engine's plugin registry (the engine isn't rebuilt here): it creates
// each plugin that the app's manifest names in meta-data org.godotengine.plugin.v1.<name>.
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.godotengine.godot.Godot;

public final class GodotPluginRegistry {
    private static final String PLUGIN_META_DATA_PREFIX = "org.godotengine.plugin.v1.";

    private static GodotPluginRegistry instance;
    private final Map<String, GodotPlugin> plugins = new HashMap<>();

    private GodotPluginRegistry(Godot godot) throws Exception {
        Activity activity = godot.getActivity();
        Bundle metaData = activity.getPackageManager()
                .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        if (metaData == null)
            return;
        for (String key : metaData.keySet())
            if (key.startsWith(PLUGIN_META_DATA_PREFIX))
                plugins.put(key.substring(PLUGIN_META_DATA_PREFIX.length()), (GodotPlugin) Class
                        .forName(metaData.getString(key)).getConstructor(Godot.class).newInstance(godot));
    }

    /**
     * This stub builds a fresh registry on every call and replaces the earlier one; Godot's own
     * registry keeps the instance it created first and returns it.
     */
    public static GodotPluginRegistry initializePluginRegistry(Godot godot) {
        try {
            instance = new GodotPluginRegistry(godot);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to load the Godot plugins", e);
        }
        return instance;
    }

    public static GodotPluginRegistry getPluginRegistry() {
        if (instance == null)
            throw new IllegalStateException("Plugin registry hasn't been initialized.");
        return instance;
    }

    public GodotPlugin getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }

    public Collection<GodotPlugin> getAllPlugins() {
        return plugins.values();
    }
}
