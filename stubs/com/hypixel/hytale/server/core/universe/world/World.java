// Plain stand-in of the game server's API, not the server: one world with a thread of its own.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class World {
    private final String name;
    private final UUID uuid = UUID.randomUUID();
    private final ExecutorService thread;
    private final EntityStore entityStore = new EntityStore();
    private final ChunkStore chunkStore = new ChunkStore();

    public World(String name) {
        this.name = name;
        thread = Executors.newSingleThreadExecutor(task -> {
            Thread t = new Thread(task, "world-" + name);
            t.setDaemon(true);
            return t;
        });
    }

    public String getName() { return name; }

    public UUID getUuid() { return uuid; }

    public void execute(Runnable task) { thread.execute(task); }

    /** Takes no more tasks and lets the queued ones finish. */
    public void shutdown() throws InterruptedException {
        thread.shutdown();
        thread.awaitTermination(10, TimeUnit.SECONDS);
    }

    public EntityStore getEntityStore() { return entityStore; }

    public ChunkStore getChunkStore() { return chunkStore; }

    public Ref<EntityStore> getEntityRef(UUID uuid) {
        Store<EntityStore> store = entityStore.getStore();
        for (Ref<EntityStore> ref : store.getRefs()) {
            UUIDComponent id = store.getComponent(ref, UUIDComponent.getComponentType());
            if (id != null && id.getUuid().equals(uuid)) return ref;
        }
        return null;
    }

    public int getPlayerCount() {
        int count = 0;
        for (PlayerRef player : Universe.get().getPlayers()) if (uuid.equals(player.getWorldUuid())) count++;
        return count;
    }
}
