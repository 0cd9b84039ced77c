// Plain stand-in of the game server's API, not the server: entities that share one archetype.
package com.hypixel.hytale.component;

import java.util.List;

public final class ArchetypeChunk<ECS> {
    private final Archetype<ECS> archetype;
    private final List<Ref<ECS>> refs;

    ArchetypeChunk(Archetype<ECS> archetype, List<Ref<ECS>> refs) {
        this.archetype = archetype;
        this.refs = refs;
    }

    public Archetype<ECS> getArchetype() { return archetype; }

    public int size() { return refs.size(); }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(int i, ComponentType<T> type) { return (T) refs.get(i).components.get(type); }

    public Ref<ECS> getReferenceTo(int i) { return refs.get(i); }
}
