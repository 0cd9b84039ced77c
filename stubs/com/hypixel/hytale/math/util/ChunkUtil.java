// Plain stand-in of the game server's API, not the server: chunks are 32 x 32 blocks on x and z.
package com.hypixel.hytale.math.util;

public final class ChunkUtil {
    private ChunkUtil() {}

    public static int chunkCoordinate(int block) { return block >> 5; }

    public static long indexChunk(int chunkX, int chunkZ) { return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL); }
}
