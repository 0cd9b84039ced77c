// Plain stand-in of the game server's API, not the server: marks an entity that is not saved with its world.
package com.hypixel.hytale.component;

public final class NonSerialized implements Component {
    static final ComponentType<NonSerialized> TYPE = new ComponentType<>();
    private static final NonSerialized INSTANCE = new NonSerialized();

    public static NonSerialized get() { return INSTANCE; }
}
