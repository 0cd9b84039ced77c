// Plain stand-in of the game server's API, not the server: the worlds and the online players.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Universe {
    private static volatile Universe instance;
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final List<PlayerRef> players = new CopyOnWriteArrayList<>();

    /** A new universe of these worlds, with nobody online. */
    public static void boot(World... worlds) {
        Universe universe = new Universe();
        for (World world : worlds) universe.worlds.put(world.getName(), world);
        instance = universe;
    }

    public static Universe get() { return instance; }

    public Map<String, World> getWorlds() { return worlds; }

    public List<PlayerRef> getPlayers() { return players; }

    public World getWorld(UUID uuid) {
        for (World world : worlds.values()) if (world.getUuid().equals(uuid)) return world;
        return null;
    }
}
