// Plain stand-in of the game server's API, not the server: the entities an NPC has marked, by name and by slot.
package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;

public final class MarkedEntitySupport implements Component {
    private static final ComponentType<MarkedEntitySupport> TYPE = new ComponentType<>();
    private final Map<Object, Ref<EntityStore>> marked = new HashMap<>();

    public static ComponentType<MarkedEntitySupport> getComponentType() { return TYPE; }

    /** A null target clears the mark. */
    public void setMarkedEntity(String name, Ref<EntityStore> target) { mark(name, target); }

    public void setMarkedEntity(int slot, Ref<EntityStore> target) { mark(slot, target); }

    public Ref<EntityStore> getMarkedEntity(String name) { return marked.get(name); }

    private void mark(Object key, Ref<EntityStore> target) {
        if (target == null) marked.remove(key); else marked.put(key, target);
    }
}
