// Plain stand-in of the game server's API, not the server: the systems and component types of one kind of store.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.EntityEventSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ComponentRegistry<ECS> {
    final List<EntityEventSystem<ECS, ?>> systems = new CopyOnWriteArrayList<>();

    public void registerSystem(EntityEventSystem<ECS, ?> system) { systems.add(system); }

    /** The server calls this at boot, so systems of an earlier plugin instance are gone. */
    public void clearSystems() { systems.clear(); }

    public ComponentType<NonSerialized> getNonSerializedComponentType() { return NonSerialized.TYPE; }
}
