// Plain stand-in of the game server's API, not the server: marks a player's entity.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;

public final class Player implements Component {
    private static final ComponentType<Player> TYPE = new ComponentType<>();
    private final String name;

    public Player(String name) { this.name = name; }

    public static ComponentType<Player> getComponentType() { return TYPE; }

    public String getName() { return name; }
}
