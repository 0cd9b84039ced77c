// Plain stand-in of the game server's API, not the server: marks an NPC and holds its role.
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.npc.role.Role;

public final class NPCEntity implements Component {
    private static final ComponentType<NPCEntity> TYPE = new ComponentType<>();
    private final Role role;

    public NPCEntity(Role role) { this.role = role; }

    public static ComponentType<NPCEntity> getComponentType() { return TYPE; }

    public Role getRole() { return role; }

    public String getRoleName() { return role.getRoleName(); }
}
