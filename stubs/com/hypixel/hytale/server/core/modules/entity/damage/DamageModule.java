// Plain stand-in of the game server's API, not the server: the system group that filters damage.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class DamageModule {
    private static final DamageModule INSTANCE = new DamageModule();
    private final SystemGroup<EntityStore> filterDamageGroup = new SystemGroup<>();

    public static DamageModule get() { return INSTANCE; }

    public SystemGroup<EntityStore> getFilterDamageGroup() { return filterDamageGroup; }
}
