// Plain stand-in of the game server's API, not the server: one entity of a store, valid until removed.
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Ref<ECS> {
    final int index;
    final Map<ComponentType<?>, Component> components = new ConcurrentHashMap<>();
    volatile boolean valid = true;
    volatile float health = 100;

    Ref(int index) { this.index = index; }

    public boolean isValid() { return valid; }

    public float getHealth() { return health; }

    @Override
    public String toString() { return "#" + index; }
}
