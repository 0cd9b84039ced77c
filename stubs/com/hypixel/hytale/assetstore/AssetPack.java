// Plain stand-in of the game server's API, not the server: a registered folder of assets.
package com.hypixel.hytale.assetstore;

import com.hypixel.hytale.server.core.plugin.PluginManifest;

import java.nio.file.Path;

public record AssetPack(String name, Path root, PluginManifest manifest, PackSource source) {
    public enum PackSource { BASE, PLUGIN, MODS }
}
