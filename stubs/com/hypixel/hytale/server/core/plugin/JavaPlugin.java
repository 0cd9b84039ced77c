// Plain stand-in of the game server's API, not the server: the base class of a plugin.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;

public abstract class JavaPlugin {
    private final JavaPluginInit init;

    protected JavaPlugin(JavaPluginInit init) { this.init = init; }

    public Path getDataDirectory() { return init.dataDirectory(); }

    public PluginManifest getManifest() { return init.manifest(); }

    public ComponentRegistry<EntityStore> getEntityStoreRegistry() { return EntityStore.REGISTRY; }

    protected void setup() {}

    protected void start() {}

    protected void shutdown() {}
}
