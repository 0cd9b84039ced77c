// Plain stand-in of the game server's API, not the server: a world's loaded chunks.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ChunkStore {
    private final Map<Long, BlockChunk> chunks = new ConcurrentHashMap<>();

    /** The chunk's block data, or null when that chunk is not loaded; BlockChunk is the only chunk component here. */
    public BlockChunk getChunkComponent(long chunkIndex, ComponentType<BlockChunk> type) { return chunks.get(chunkIndex); }

    /** Sets a block; its chunk counts as loaded from then on. */
    public void setBlock(int x, int y, int z, int id) {
        long index = ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(z));
        chunks.computeIfAbsent(index, k -> new BlockChunk()).setBlock(x, y, z, id);
    }
}
