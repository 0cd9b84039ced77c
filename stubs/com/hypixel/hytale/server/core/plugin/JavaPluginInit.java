// Plain stand-in of the game server's API, not the server: what the server hands a plugin it loads.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public record JavaPluginInit(PluginManifest manifest, Path dataDirectory) {}
