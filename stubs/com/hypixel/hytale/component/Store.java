// Plain stand-in of the game server's API, not the server: the entities of one world with their components.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

public class Store<ECS> {
    private final ComponentRegistry<ECS> registry;
    private final Map<Integer, Ref<ECS>> refs = new ConcurrentSkipListMap<>();
    private final AtomicInteger nextIndex = new AtomicInteger(1);

    public Store(ComponentRegistry<ECS> registry) { this.registry = registry; }

    /** A new entity with no components; its number is its index. */
    public Ref<ECS> addEntity() {
        Ref<ECS> ref = new Ref<>(nextIndex.getAndIncrement());
        refs.put(ref.index, ref);
        return ref;
    }

    public Ref<ECS> getRef(int index) { return refs.get(index); }

    /** The entities in the order of their numbers. */
    public Collection<Ref<ECS>> getRefs() { return refs.values(); }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<ECS> ref, ComponentType<T> type) { return (T) ref.components.get(type); }

    public void putComponent(Ref<ECS> ref, ComponentType<?> type, Component component) { ref.components.put(type, component); }

    public void removeEntity(Ref<ECS> ref, RemoveReason reason) {
        if (refs.remove(ref.index) == null) return;
        ref.valid = false;
        System.out.println("removed " + ref);
    }

    public Archetype<ECS> getArchetype(Ref<ECS> ref) { return new Archetype<>(Set.copyOf(ref.components.keySet())); }

    public void forEachChunk(BiConsumer<ArchetypeChunk<ECS>, CommandBuffer<ECS>> consumer) {
        Map<Archetype<ECS>, List<Ref<ECS>>> chunks = new LinkedHashMap<>();
        for (Ref<ECS> ref : refs.values()) chunks.computeIfAbsent(getArchetype(ref), a -> new ArrayList<>()).add(ref);
        chunks.forEach((archetype, list) -> consumer.accept(new ArchetypeChunk<>(archetype, list), new CommandBuffer<>()));
    }

    /**
     * Runs each registered system for this event's class whose query matches the entity. A Damage
     * then takes its final amount off the entity's health, and the entity dies at 0.
     */
    @SuppressWarnings("unchecked")
    public <E> void invoke(Ref<ECS> ref, E event) {
        ArchetypeChunk<ECS> chunk = new ArchetypeChunk<>(getArchetype(ref), List.of(ref));
        for (EntityEventSystem<ECS, ?> system : registry.systems) {
            if (system.getEventType().isInstance(event) && system.getQuery().test(chunk.getArchetype())) {
                ((EntityEventSystem<ECS, E>) system).handle(0, chunk, this, new CommandBuffer<>(), event);
            }
        }
        if (!(event instanceof Damage damage) || !ref.isValid()) return;
        ref.health -= damage.getAmount();
        System.out.println(ref + " took " + damage + ", health " + ref.health);
        if (ref.health > 0) return;
        System.out.println(ref + " died");
        removeEntity(ref, RemoveReason.REMOVE);
    }
}
