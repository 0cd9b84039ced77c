// Plain stand-in of the game server's API, not the server: an NPC role as its file under Server/NPC/Roles describes it.
package com.hypixel.hytale.server.npc.role;

import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;

import java.util.Map;

public final class Role {
    private final int roleIndex;
    private final String roleName;
    private final Attitude defaultPlayerAttitude;
    private final Map<String, String> interactionVars;

    public Role(int roleIndex, String roleName, Attitude defaultPlayerAttitude, Map<String, String> interactionVars) {
        this.roleIndex = roleIndex;
        this.roleName = roleName;
        this.defaultPlayerAttitude = defaultPlayerAttitude;
        this.interactionVars = interactionVars;
    }

    public int getRoleIndex() { return roleIndex; }

    public String getRoleName() { return roleName; }

    /** Null when the role's file names none. */
    public Attitude getDefaultPlayerAttitude() { return defaultPlayerAttitude; }

    public Map<String, String> getInteractionVars() { return interactionVars; }
}
