// Plain stand-in of the game server's API, not the server: a plugin's or pack's manifest.json.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public record PluginManifest(String group, String name, String main, boolean includesAssetPack) {
    public static PluginManifest read(Path file) throws IOException {
        JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        return new PluginManifest(json.get("Group").getAsString(), json.get("Name").getAsString(),
            json.has("Main") ? json.get("Main").getAsString() : null,
            json.has("IncludesAssetPack") && json.get("IncludesAssetPack").getAsBoolean());
    }

    /** Group:Name, the name a pack is registered under. */
    public String id() { return group + ":" + name; }
}
