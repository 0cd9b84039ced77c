// Plain stand-in of the game server, not the server: loads the plugin named by manifest.json's Main.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public final class PluginManager {
    private final JavaPlugin plugin;

    /** The plugin's data directory is mods/Group_Name. */
    public PluginManager(PluginManifest manifest) throws ReflectiveOperationException {
        JavaPluginInit init = new JavaPluginInit(manifest, Path.of("mods", manifest.group() + "_" + manifest.name()));
        plugin = (JavaPlugin) Class.forName(manifest.main()).getConstructor(JavaPluginInit.class).newInstance(init);
    }

    public void setupAndStart() {
        plugin.setup();
        plugin.start();
    }

    public void shutdown() { plugin.shutdown(); }
}
