// Plain stand-in of the game server's API, not the server: the registry of asset packs and what they hold.
package com.hypixel.hytale.server.core.asset;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;
import com.hypixel.hytale.server.core.plugin.PluginManifest;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.role.Role;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

public final class AssetModule {
    private static volatile AssetModule instance;
    public final AssetMap blockTypes = new AssetMap();
    public final AssetMap soundEvents = new AssetMap();
    /** Position in the list is the role index. */
    public final List<Role> roles = new CopyOnWriteArrayList<>();
    private final Map<String, AssetPack> packs = new ConcurrentHashMap<>();

    public static AssetModule get() { return instance; }

    /**
     * Loads the base game content, then the plugin's pack (null when it has none), then each
     * folder under mods/ that holds a manifest.json, before any plugin's setup().
     */
    public static void boot(Path baseContent, Path pluginPack, PluginManifest pluginManifest) throws IOException {
        AssetModule module = new AssetModule();
        instance = module;
        module.blockTypes.add("Empty", null);
        module.registerPack("Base", baseContent, null, AssetPack.PackSource.BASE);
        if (pluginPack != null) module.registerPack(pluginManifest.id(), pluginPack, pluginManifest, AssetPack.PackSource.PLUGIN);
        Path mods = Path.of("mods");
        if (!Files.isDirectory(mods)) return;
        try (Stream<Path> folders = Files.list(mods).sorted()) {
            for (Path folder : (Iterable<Path>) folders::iterator) {
                Path manifestFile = folder.resolve("manifest.json");
                if (!Files.isRegularFile(manifestFile)) continue;
                PluginManifest manifest = PluginManifest.read(manifestFile);
                module.registerPack(manifest.id(), folder, manifest, AssetPack.PackSource.MODS);
            }
        }
    }

    public AssetPack getAssetPack(String name) { return packs.get(name); }

    /** Registers the pack and loads its Server/ assets; an asset loaded again replaces the earlier one. */
    public void registerPack(String name, Path root, PluginManifest manifest, AssetPack.PackSource source) throws IOException {
        packs.put(name, new AssetPack(name, root, manifest, source));
        System.out.println("registered asset pack " + name + " from " + root);
        Path server = root.resolve("Server");
        if (!Files.isDirectory(server)) return;
        try (Stream<Path> files = Files.walk(server).filter(f -> f.toString().endsWith(".json")).sorted()) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String kind = server.relativize(file).toString().replace('\\', '/');
                String assetName = file.getFileName().toString().replaceFirst("\\.json$", "");
                JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                if (kind.startsWith("Item/") && json.has("BlockType")) {
                    JsonObject blockType = json.getAsJsonObject("BlockType");
                    blockTypes.add(assetName, blockType.has("Parent") ? blockType.get("Parent").getAsString() : null);
                } else if (kind.startsWith("Audio/SoundEvents/")) {
                    soundEvents.add(assetName, null);
                } else if (kind.startsWith("NPC/Roles/")) {
                    addRole(assetName, json);
                }
            }
        }
    }

    private void addRole(String name, JsonObject json) {
        Attitude attitude = json.has("DefaultPlayerAttitude") ? Attitude.valueOf(json.get("DefaultPlayerAttitude").getAsString()) : null;
        Map<String, String> vars = new HashMap<>();
        if (json.has("InteractionVars")) json.getAsJsonObject("InteractionVars").entrySet().forEach(e -> vars.put(e.getKey(), e.getValue().getAsString()));
        int index = NPCPlugin.get().getIndex(name);
        Role role = new Role(index < 0 ? roles.size() : index, name, attitude, vars);
        if (index < 0) roles.add(role); else roles.set(index, role);
    }
}
