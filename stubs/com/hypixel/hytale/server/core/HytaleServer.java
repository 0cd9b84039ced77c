// Plain stand-in of the game server, not the server: boots the world "default", loads the plugin
// named by manifest.json's Main, and plays the players' and the worlds' part through typed commands.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.builtin.mounts.MountedByComponent;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.plugin.PluginManifest;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;
import org.joml.Vector3d;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread t = new Thread(task, "scheduler");
        t.setDaemon(true);
        return t;
    });
    private volatile World world = new World("default");
    private final Map<String, PlayerRef> players = new ConcurrentHashMap<>();
    private final PluginManager plugin;

    private HytaleServer() throws Exception {
        Path pluginPack = Path.of(HytaleServer.class.getResource("/manifest.json").toURI()).getParent();
        Path baseContent = Path.of(HytaleServer.class.getResource("/com/hypixel/hytale/assets").toURI());
        PluginManifest manifest = PluginManifest.read(pluginPack.resolve("manifest.json"));
        AssetModule.boot(baseContent, manifest.includesAssetPack() ? pluginPack : null, manifest);
        EntityStore.REGISTRY.clearSystems();
        Universe.boot(world);
        plugin = new PluginManager(manifest);
        plugin.setupAndStart();
    }

    /** Boots the server with the plugin set up and started. */
    public static HytaleServer start() throws Exception { return new HytaleServer(); }

    public static void main(String[] args) throws Exception {
        HytaleServer server = start();
        System.out.println("server started; commands: world, player, block, npc, move, ride, hit, list, wait, stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String reply = server.command(line);
            if (!reply.isEmpty()) System.out.println(reply);
        }
        server.stop();
    }

    /** Runs one typed command on the thread of the world it goes to and returns what it answers. */
    public String command(String line) throws Exception {
        String[] args = line.trim().split("\\s+");
        if (args[0].equals("wait")) {
            Thread.sleep(Long.parseLong(args[1]));
            return "";
        }
        if (args[0].equals("world")) {
            world = Universe.get().getWorlds().computeIfAbsent(args[1], World::new);
            return "commands go to world " + world.getName();
        }
        CompletableFuture<String> reply = new CompletableFuture<>();
        world.execute(() -> {
            try { reply.complete(run(args)); } catch (Exception e) { reply.complete("error: " + e.getMessage()); }
        });
        return reply.get();
    }

    private String run(String[] args) {
        Store<EntityStore> store = world.getEntityStore().getStore();
        switch (args[0]) {
            case "player": {
                Vector3d pos = position(args, 2);
                if (players.containsKey(args[1])) {
                    store.getComponent(entity(args[1]), TransformComponent.getComponentType()).setPosition(pos);
                    return "";
                }
                UUID uuid = UUID.nameUUIDFromBytes(("Player:" + args[1]).getBytes(StandardCharsets.UTF_8));
                Ref<EntityStore> ref = store.addEntity();
                store.putComponent(ref, Player.getComponentType(), new Player(args[1]));
                store.putComponent(ref, TransformComponent.getComponentType(), new TransformComponent(pos));
                store.putComponent(ref, UUIDComponent.getComponentType(), new UUIDComponent(uuid));
                PlayerRef player = new PlayerRef(args[1], uuid, world.getUuid());
                players.put(args[1], player);
                Universe.get().getPlayers().add(player);
                return args[1] + " joined world " + world.getName();
            }
            case "block": {
                int id = BlockType.getAssetMap().getIndex(args[1]);
                if (id < 0) return "unknown block type " + args[1];
                world.getChunkStore().setBlock(Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]), id);
                return "";
            }
            case "npc": {
                int role = NPCPlugin.get().getIndex(args[1]);
                if (role < 0) return "unknown role " + args[1];
                NPCPlugin.get().spawnEntity(store, role, position(args, 2), new Rotation3f(0, 0, 0), null, null);
                return "";
            }
            case "move":
                store.getComponent(entity(args[1]), TransformComponent.getComponentType()).setPosition(position(args, 2));
                return "";
            case "ride":
                store.putComponent(entity(args[2]), MountedByComponent.getComponentType(), new MountedByComponent(List.of(entity(args[1]))));
                return args[1] + " rides " + args[2];
            case "hit":
                store.invoke(entity(args[2]), new Damage(new Damage.EntitySource(entity(args[1])), DamageCause.PHYSICAL, Float.parseFloat(args[3])));
                return "";
            case "list":
                return list(store);
            case "":
                return "";
            default:
                return "unknown command " + args[0];
        }
    }

    /** One line per entity: number or player name, role, position, health, LockedTarget. */
    private String list(Store<EntityStore> store) {
        StringBuilder out = new StringBuilder();
        for (Ref<EntityStore> ref : store.getRefs()) {
            Player player = store.getComponent(ref, Player.getComponentType());
            NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
            MarkedEntitySupport marks = store.getComponent(ref, MarkedEntitySupport.getComponentType());
            Ref<EntityStore> target = marks != null ? marks.getMarkedEntity("LockedTarget") : null;
            out.append(player != null ? player.getName() + " player" : ref + " " + npc.getRoleName())
                .append(" at ").append(store.getComponent(ref, TransformComponent.getComponentType()))
                .append(" health ").append(ref.getHealth())
                .append(target != null ? " target " + target : "")
                .append(store.getComponent(ref, EntityStore.REGISTRY.getNonSerializedComponentType()) != null ? " unsaved" : "")
                .append('\n');
        }
        return out.toString().trim();
    }

    /** A player's name, or an entity's number with or without its #. */
    private Ref<EntityStore> entity(String name) {
        PlayerRef player = players.get(name);
        Ref<EntityStore> ref = player != null ? world.getEntityRef(player.getUuid())
            : world.getEntityStore().getStore().getRef(Integer.parseInt(name.replace("#", "")));
        if (ref == null) throw new IllegalArgumentException("no entity " + name);
        return ref;
    }

    private static Vector3d position(String[] args, int from) {
        return new Vector3d(Double.parseDouble(args[from]), Double.parseDouble(args[from + 1]), Double.parseDouble(args[from + 2]));
    }

    /** Shuts the plugin down, then lets the world threads finish their queued work. */
    public void stop() throws InterruptedException {
        plugin.shutdown();
        for (World w : Universe.get().getWorlds().values()) w.shutdown();
    }
}
