// Plain stand-in of the game server's API, not the server: an NPC's attitude toward players, from its role.
package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;

public final class WorldSupport implements Component {
    private static final ComponentType<WorldSupport> TYPE = new ComponentType<>();
    private final Attitude defaultPlayerAttitude;

    public WorldSupport(Attitude defaultPlayerAttitude) { this.defaultPlayerAttitude = defaultPlayerAttitude; }

    public static ComponentType<WorldSupport> getComponentType() { return TYPE; }

    public Attitude getDefaultPlayerAttitude() { return defaultPlayerAttitude; }
}
