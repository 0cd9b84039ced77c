package de.fenmenex.guard;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;

/**
 * Block reads from a world's chunk store that never load a chunk.
 */
final class WorldBlocks {
    private WorldBlocks() {}

    /** Block id at world coordinates; 0 (Empty) when the chunk is not loaded. */
    static int getBlock(World world, int x, int y, int z) {
        BlockChunk chunk = getChunkIfLoaded(world, ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(z)));
        return chunk != null ? chunk.getBlock(x, y, z) : 0;
    }

    /** The chunk's block data, or null when that chunk is not loaded. */
    static BlockChunk getChunkIfLoaded(World world, long chunkIndex) {
        return world.getChunkStore().getChunkComponent(chunkIndex, BlockChunk.getComponentType());
    }
}
