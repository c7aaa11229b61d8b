// Stand-in for the Godot engine's BuildConfig (the engine is the host and isn't rebuilt here):
// a debug export of the game.
package org.godotengine.godot;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
