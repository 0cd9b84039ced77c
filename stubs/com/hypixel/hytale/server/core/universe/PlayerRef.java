// Plain stand-in of the game server's API, not the server: an online player; what the client would receive is printed.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.Message;

import java.util.UUID;

public final class PlayerRef {
    private final String name;
    private final UUID uuid;
    private final UUID worldUuid;

    public PlayerRef(String name, UUID uuid, UUID worldUuid) {
        this.name = name;
        this.uuid = uuid;
        this.worldUuid = worldUuid;
    }

    public UUID getUuid() { return uuid; }

    public UUID getWorldUuid() { return worldUuid; }

    public void sendMessage(Message message) { System.out.println("message to " + name + ": " + message.text()); }

    public PacketHandler getPacketHandler() { return new PacketHandler(name); }

    public record PacketHandler(String playerName) {
        public void writeNoCache(Object packet) { System.out.println("packet to " + playerName + ": " + packet); }
    }
}
