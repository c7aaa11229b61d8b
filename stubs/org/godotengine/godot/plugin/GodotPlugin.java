// Stand-in for the Godot engine's v1 plugin base class (the engine isn't rebuilt here). The
// engine calls a plugin's methods by the names it lists, and passes on the signals it declares
// to what GDScript connected.
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    public interface SignalListener {
        void onSignal(Object... args);
    }

    private final Godot godot;
    private final Map<String, List<SignalListener>> connections = new HashMap<>();

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    protected Godot getGodot() {
        return godot;
    }

    protected Activity getActivity() {
        return godot.getActivity();
    }

    public abstract String getPluginName();

    public abstract List<String> getPluginMethods();

    public abstract Set<SignalInfo> getPluginSignals();

    public void onMainActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** GDScript's connect on the plugin's singleton. */
    public void connectSignal(String signalName, SignalListener listener) {
        connections.computeIfAbsent(signalName, name -> new ArrayList<>()).add(listener);
    }

    /** A call from GDScript: only the names that getPluginMethods lists are reachable. */
    public Object callMethod(String name, Object... args) throws ReflectiveOperationException {
        if (getPluginMethods().contains(name))
            for (Method method : getClass().getMethods())
                if (method.getName().equals(name))
                    return method.invoke(this, args);
        throw new NoSuchMethodException(getPluginName() + "." + name);
    }

    protected void emitSignal(String signalName, Object... signalArgs) {
        Class<?>[] paramTypes = null;
        for (SignalInfo signal : getPluginSignals())
            if (signal.getName().equals(signalName))
                paramTypes = signal.getParamTypes();
        if (paramTypes == null)
            throw new IllegalArgumentException("Signal " + signalName + " is not declared");
        if (paramTypes.length != signalArgs.length)
            throw new IllegalArgumentException("Signal " + signalName + " takes " + paramTypes.length + " arguments");
        for (int i = 0; i < paramTypes.length; i++)
            if (!paramTypes[i].isInstance(signalArgs[i]))
                throw new IllegalArgumentException("Signal " + signalName + " takes " + paramTypes[i].getSimpleName() + " at " + i);
        for (SignalListener listener : connections.getOrDefault(signalName, Collections.emptyList()))
            listener.onSignal(signalArgs);
    }
}
