// Plain stand-in of the game server's API, not the server: the blocks of one loaded chunk; unset blocks are Empty (0).
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BlockChunk implements Component {
    private static final ComponentType<BlockChunk> TYPE = new ComponentType<>();
    private final Map<Long, Integer> blocks = new ConcurrentHashMap<>();

    public static ComponentType<BlockChunk> getComponentType() { return TYPE; }

    /** x and z are world coordinates inside this chunk. */
    public int getBlock(int x, int y, int z) { return blocks.getOrDefault(key(x, y, z), 0); }

    public void setBlock(int x, int y, int z, int id) { blocks.put(key(x, y, z), id); }

    private static long key(int x, int y, int z) { return ((long) y << 10) | ((z & 31) << 5) | (x & 31); }
}
