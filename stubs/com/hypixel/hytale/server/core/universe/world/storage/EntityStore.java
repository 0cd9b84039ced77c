// Plain stand-in of the game server's API, not the server: a world's entities.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Store;

public final class EntityStore {
    public static final ComponentRegistry<EntityStore> REGISTRY = new ComponentRegistry<>();
    private final Store<EntityStore> store = new Store<>(REGISTRY);

    public Store<EntityStore> getStore() { return store; }
}
