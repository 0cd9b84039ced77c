// Plain stand-in of the game server's API, not the server: the set of component types an entity has.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.Set;

public record Archetype<ECS>(Set<ComponentType<?>> types) implements Query<ECS> {
    public static <ECS> Archetype<ECS> empty() { return new Archetype<>(Set.of()); }

    public boolean contains(ComponentType<?> type) { return types.contains(type); }

    /** Matches an archetype that has every type of this one; the empty archetype matches all. */
    @Override
    public boolean test(Archetype<ECS> archetype) { return archetype.types.containsAll(types); }
}
