// Plain stand-in of the game server's API, not the server: an entity's lasting id.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;

import java.util.UUID;

public final class UUIDComponent implements Component {
    private static final ComponentType<UUIDComponent> TYPE = new ComponentType<>();
    private final UUID uuid;

    public UUIDComponent(UUID uuid) { this.uuid = uuid; }

    public static ComponentType<UUIDComponent> getComponentType() { return TYPE; }

    public UUID getUuid() { return uuid; }
}
