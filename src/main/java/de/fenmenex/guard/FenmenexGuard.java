/*
 * Runs a guard-bird plugin: cage blocks found near online players are recorded per world and
 * owner, saved to cages.json, and each gets a ring of bird NPCs spawned around it. Two fixed-rate
 * timers drive the work. The cage scan registers, verifies, adopts and refills cages. The combat
 * tick groups cages by world and, on that world's thread, finds eligible mobs, then leashes,
 * targets, damages and unsticks the birds. activeCages and playerCageKeys are the state shared by
 * both timers and the damage filter. setup loads the config and registers the filter; start
 * resolves block ids and loads saved cages before it starts the timers.
 */
package de.fenmenex.guard;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.builtin.mounts.MountedByComponent;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.NonSerialized;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.packets.world.PlaySoundEvent3D;
import com.hypixel.hytale.protocol.packets.world.SpawnParticleSystem;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;
import com.hypixel.hytale.server.npc.role.support.WorldSupport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * World-side work is posted with world.execute, so entity and block access happens on each world's
 * own thread. The timers themselves only decide what to post.
 */
public class FenmenexGuard extends JavaPlugin {

    /**
     * Serialized with Gson to config.json. Because the class has a no-argument constructor, fields
     * absent from the file keep the defaults written here, and loadConfig writes the merged result
     * back.
     */
    private static class GuardConfig {
        /**
         * loadConfig resets this to its default on every load, so edits to it in config.json are
         * lost at the next start.
         */
        String _info = "FenmenexGuard v8.0.0 - Bird Guard System. Place a cage, birds auto-spawn.";
        /**
         * Compared against the owner's key count in playerCageKeys. A cage found beyond this count
         * is not registered.
         */
        int maxCagesPerPlayer = 3;
        /**
         * Also the divisor for the ring angle: with 3, birds sit 120 degrees apart, 2 blocks from
         * the cage centre.
         */
        int birdsPerCage = 3;
        /**
         * Horizontal reach for picking targets, measured as the larger of the x and z offsets from
         * the cage centre. Added to LEASH_BUFFER, it also gives the leash distance.
         */
        int guardRadius = 20;
        /** Which roles the birds may attack. HOSTILE-toward-players mobs with a fighting
         *  interaction are valid. NEUTRAL mobs may be opted in via attackNeutral.
         *  NOTE: NEUTRAL includes livestock (cow/horse/goat/ram) and Klops NPCs -
         *  enable with care. Ridden mounts are never attacked. */
        String _comment_attack = "Birds attack mobs that are HOSTILE toward players and able to fight. attackNeutral=true also targets fight-capable NEUTRAL mobs - careful: in Hytale that includes livestock (cow/horse/goat/ram) and Klops NPCs. Tamed_*, Fenmenex* and ridden mounts are never attacked. alwaysAttackRoles/neverAttackRoles accept exact role names or a trailing * wildcard (e.g. \"Scarak_*\").";
        boolean attackNeutral = false;
        /**
         * loadConfig replaces a null left by the file with an empty list; the same holds for
         * neverAttackRoles.
         */
        List<String> alwaysAttackRoles = new ArrayList<>();
        List<String> neverAttackRoles = new ArrayList<>();
        /**
         * Gates both debug and debugDecision output, which goes to standard out.
         */
        boolean debugLogging = false;
        int scanTickMs = 2000;
        /**
         * Period of processCombatTick. It is also the granularity of the stuck check, so a bird is
         * lifted on the first tick at least STUCK_TIME_MS after it was first seen still.
         */
        int combatTickMs = 1000;
        /**
         * Period of scanForCages, which both discovers new cages and tops up missing birds.
         */
        int cageScanTickMs = 5000;
        /**
         * Passed unchanged as the PHYSICAL damage amount of each hit.
         */
        float attackDamage = 20.0f;
        /**
         * Minimum gap between two landed hits by the same bird, checked against birdLastAttack.
         */
        int attackIntervalMs = 2000;
        float attackRange = 2.0f;
        /** Auto-generate a crafting recipe for each cage type from the bundled cage item
         *  assets (cage + feather, Fieldcraft/Workbench benches) into the
         *  mods/FenmenexGuardCrafting pack. When false, that folder is deleted at boot. */
        boolean craftingEnabled = true;
    }

    /**
     * Parallel to BIRD_ROLES: the cage at index i spawns the role at index i, and
     * resolveRoleIndexForCageType relies on this pairing. The cageType strings stored in
     * cages.json are these names.
     */
    private static final String[] CAGE_NAMES = {"Cage_Vulture", "Cage_Hawk", "Cage_Archaeopteryx", "Cage_Pterodactyl"};
    /**
     * guardRoleIndices turns these into the set that targeting excludes and the orphan sweep
     * matches.
     */
    private static final String[] BIRD_ROLES = {"FenmenexGuard_Vulture", "FenmenexGuard_Hawk", "FenmenexGuard_Archaeopteryx", "FenmenexGuard_Pterodactyl"};

    /** Birds may be at most guardRadius away from their cage centre; beyond this
     *  buffer they are forced home. */
    private static final int LEASH_BUFFER = 5;
    
    /**
     * Persisted shape of one cage in cages.json. ownerUuid is kept as a string. worldName may be
     * null in older records, which resolveWorlds then adopts by probing block ids.
     */
    private static class CageRecord {
        int x, y, z;
        String ownerUuid;
        String cageType;
        String worldName;
    }
    
    /**
     * Top-level object of cages.json; saveCages rewrites the whole list from activeCages on every
     * call.
     */
    private static class CageDataFile {
        List<CageRecord> cages = new ArrayList<>();
    }
    
    /**
     * Runtime state of one registered cage. For loaded records, world stays null until
     * resolveWorlds fills it, and the scan and combat loops skip a cage while it is null.
     */
    private static class CageData {
        int cageX, cageY, cageZ;
        World world;
        String worldName;
        UUID ownerUuid;
        String cageType;
        /**
         * Looked up from cageType; records whose role cannot be found never become a CageData.
         */
        int roleIndex;
        // Per-cage state
        List<UUID> birdEntityUuids = new CopyOnWriteArrayList<>();
        /**
         * Maps each bird UUID to the UUID of its current target. It is cleared when no hostiles
         * remain, and per bird when a bird is leashed home.
         */
        Map<UUID, UUID> birdTargets = new HashMap<>();
        /**
         * Maps each bird UUID to the time in milliseconds of its last landed hit.
         */
        Map<UUID, Long> birdLastAttack = new HashMap<>();
        /**
         * Last position at which the bird had moved at least one block on some axis; unstickBirds
         * compares against it.
         */
        Map<UUID, Vector3d> birdLastPos = new HashMap<>();
        /**
         * Time a bird was first seen still; removed once it moves, is leashed or is lifted.
         */
        Map<UUID, Long> birdStuckSince = new HashMap<>();
    }
    
    /**
     * loadConfig replaces this whole object and never leaves it null.
     */
    private GuardConfig config = new GuardConfig();
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Keyed by world name and posKey of the cage block. playerCageKeys holds the same keys per
     * owner for the maxCagesPerPlayer count, and both are changed together through
     * trackCageOwner and untrackCageOwner.
     */
    private final ConcurrentHashMap<String, CageData> activeCages = new ConcurrentHashMap<>();
    /**
     * Values are concurrent key sets. untrackCageOwner drops an owner once its set is empty, so
     * getPlayerCageCount reports 0 for that owner.
     */
    private final ConcurrentHashMap<UUID, Set<String>> playerCageKeys = new ConcurrentHashMap<>();
    /** Cached per-role-index "should the guard birds attack this role?" decisions. */
    private final ConcurrentHashMap<Integer, Boolean> attackDecisionCache = new ConcurrentHashMap<>();
    
    /**
     * start fills this once, for each base cage and each of its child variants, all mapped to the
     * same role index. The scan tasks only read it afterwards.
     */
    private final Map<Integer, Integer> cageBlockIdToRoleIndex = new HashMap<>();
    /**
     * Maps every cage block id, variant or not, to the base cage name, so a cage placed as a
     * variant is stored under its base type.
     */
    private final Map<Integer, String> cageBlockIdToType = new HashMap<>();
    private final Set<Integer> allCageBlockIds = new HashSet<>();
    /**
     * Stays -1 when the sound asset cannot be looked up. That turns off both the damage meta sound
     * and the broadcast sound.
     */
    private int impactSoundIndex = -1;
    private ScheduledFuture<?> combatTick;
    private ScheduledFuture<?> cageScanTick;
    /**
     * Set by the first scanForCages run that gets past its early returns, so the bird-list cleanup
     * happens only once.
     */
    private volatile boolean cleanupDone = false;
    /**
     * Only the scan timer reads and writes this. Starting at 0 makes the first scan run a sweep.
     */
    private long lastSweep = 0;
    
    /**
     * With the default one-second combat tick, a bird must stay within one block on every axis for
     * three ticks after the first still one before it is lifted.
     */
    private static final long STUCK_TIME_MS = 3000;

    public FenmenexGuard(@Nonnull JavaPluginInit init) { super(init); }

    /**
     * Runs loadConfig first because craftingEnabled decides between writing the recipe pack and
     * deleting its folder. The damage filter is registered here, before any bird exists.
     */
    @Override
    protected void setup() {
        loadConfig();
        if (config.craftingEnabled) generateRecipes(); else deleteDir(new File("mods/FenmenexGuardCrafting"));
        this.getEntityStoreRegistry().registerSystem(new GuardBirdDefenseSystem());
    }

    // ======== Auto-generated cage crafting recipes ========
    // Reuses the bundled cage item assets and adds a Recipe (cage + feather input,
    // Fieldcraft "Tools" and Workbench "Workbench_Survival" bench categories).
    private void generateRecipes() {
        // Each row pairs a cage item id with the feather used next to the shared cage ingredient.
        // The first column is also the resource file name read below.
        String[][] recipes = {
            {"Cage_Vulture", "Ingredient_Feathers_Light"},
            {"Cage_Hawk", "Ingredient_Feathers_Dark"},
            {"Cage_Archaeopteryx", "Ingredient_Feathers_Red"},
            {"Cage_Pterodactyl", "Ingredient_Feathers_Blue"}
        };
        // Writes a pack manifest. Then, for each cage, it copies the bundled item JSON from the
        // classpath and adds a Recipe with two one-quantity inputs, a two-second time and two
        // bench entries. It writes the result to the same relative path inside the pack folder.
        // Cages whose resource is missing are skipped. Any failure, registration included, is
        // swallowed, so the server starts without recipes rather than failing.
        try {
            File dir = new File("mods/FenmenexGuardCrafting");
            dir.mkdirs();
            Files.writeString(new File(dir, "manifest.json").toPath(),
                "{\"Group\":\"Fenmenex\",\"Name\":\"FenmenexGuardCrafting\",\"Version\":\"1.0.0\",\"ServerVersion\":\"*\"}");
            for (String[] rec : recipes) {
                String path = "Server/Item/Items/Furniture/Guard/" + rec[0] + ".json";
                try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
                    if (in == null) continue;
                    JsonObject item = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                    JsonObject recipe = new JsonObject();
                    recipe.addProperty("TimeSeconds", 2);
                    JsonArray input = new JsonArray();
                    JsonObject mat1 = new JsonObject();
                    mat1.addProperty("ItemId", "Deco_Trork_Cage");
                    mat1.addProperty("Quantity", 1);
                    JsonObject mat2 = new JsonObject();
                    mat2.addProperty("ItemId", rec[1]);
                    mat2.addProperty("Quantity", 1);
                    input.add(mat1); input.add(mat2);
                    recipe.add("Input", input);
                    JsonArray bench = new JsonArray();
                    JsonObject b1 = new JsonObject();
                    b1.addProperty("Id", "Fieldcraft"); b1.addProperty("Type", "Crafting");
                    JsonArray cats1 = new JsonArray(); cats1.add("Tools");
                    b1.add("Categories", cats1);
                    JsonObject b2 = new JsonObject();
                    b2.addProperty("Id", "Workbench"); b2.addProperty("Type", "Crafting");
                    JsonArray cats2 = new JsonArray(); cats2.add("Workbench_Survival");
                    b2.add("Categories", cats2);
                    bench.add(b1); bench.add(b2);
                    recipe.add("BenchRequirement", bench);
                    item.add("Recipe", recipe);
                    // Keeping the Server/Item path means the pack folder mirrors the layout of the
                    // bundled assets.
                    File out = new File(dir, path);
                    out.getParentFile().mkdirs();
                    Files.writeString(out.toPath(), gson.toJson(item));
                }
            }
            // Register the generated pack at runtime unless it is already known.
            if (AssetModule.get().getAssetPack("Fenmenex:FenmenexGuardCrafting") == null) {
                // Registers the folder under this plugin's manifest as a mods pack. The lookup
                // above keeps a second run from registering the same name twice.
                AssetModule.get().registerPack("Fenmenex:FenmenexGuardCrafting", dir.toPath(), getManifest(), AssetPack.PackSource.MODS);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory. A null from
     * listFiles leaves only the final delete attempt.
     */
    private void deleteDir(File d) {
        if (d == null || !d.exists()) return;
        File[] fs = d.listFiles();
        if (fs != null) for (File f : fs) { if (f.isDirectory()) deleteDir(f); else f.delete(); }
        d.delete();
    }

    /**
     * Runs after setup, so config is loaded. It builds the block-id maps before loadCages and
     * before scheduling the timers, since the scan treats an empty allCageBlockIds as nothing to
     * do.
     */
    @Override
    protected void start() {
        // Resolve roles and block ids
        NPCPlugin npcPlugin = NPCPlugin.get();
        for (int i = 0; i < CAGE_NAMES.length; i++) {
            String baseCage = CAGE_NAMES[i];
            // A cage whose bird role NPCPlugin does not know gets no block-id entries, so its
            // blocks are never recognised as cages.
            int roleIndex = npcPlugin.getIndex(BIRD_ROLES[i]);
            if (roleIndex < 0) continue;
            try {
                int baseId = BlockType.getAssetMap().getIndex(baseCage);
                cageBlockIdToRoleIndex.put(baseId, roleIndex);
                cageBlockIdToType.put(baseId, baseCage);
                allCageBlockIds.add(baseId);
                // Also register the child block types (variants) of the cage
                try {
                    // Child block types are variants of the cage asset; each maps to the same role
                    // and base name. A failing child lookup skips only that child.
                    Set<String> children = BlockType.getAssetMap().getChildren(baseCage);
                    if (children != null) {
                        for (String child : children) {
                            try {
                                int childId = BlockType.getAssetMap().getIndex(child);
                                cageBlockIdToRoleIndex.put(childId, roleIndex);
                                cageBlockIdToType.put(childId, baseCage);
                                allCageBlockIds.add(childId);
                            } catch (Exception ignored) {}
                        }
                    }
                } catch (Exception ignored) {}
            } catch (Exception ignored) {}
        }
        
        // Resolved once and used both as the damage impact sound and as the broadcast sound on
        // each hit.
        try { impactSoundIndex = SoundEvent.getAssetMap().getIndex("SFX_Unarmed_Impact"); } catch (Exception ignored) {}
        
        // Load cages from JSON
        loadCages();
        
        // Start schedulers (world work is dispatched via world.execute)
        combatTick = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            // The catch keeps the fixed-rate task alive, since a scheduled executor stops further
            // runs of a task once one run throws.
            try { processCombatTick(); } catch (Exception ignored) {}
        }, config.combatTickMs, config.combatTickMs, TimeUnit.MILLISECONDS);
        
        // Each scan hands its block and entity work to world.execute and returns, so it runs
        // independently of the combat tick.
        cageScanTick = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            try { scanForCages(); } catch (Exception ignored) {}
        }, config.cageScanTickMs, config.cageScanTickMs, TimeUnit.MILLISECONDS);
    }
    
    @Override
    protected void shutdown() {
        // The timers are cancelled first so no scan adds or removes cages while the list is saved.
        // cancel(false) lets a running tick finish.
        if (combatTick != null) combatTick.cancel(false);
        if (cageScanTick != null) cageScanTick.cancel(false);
        // Bird UUIDs are not part of the saved file. After the next start, the backstop in
        // scanForCages spawns fresh birds for each saved cage.
        saveCages();
        for (CageData cage : activeCages.values()) {
            // despawnEntity only posts removal tasks, so the maps below are cleared before those
            // removals run.
            for (UUID uuid : cage.birdEntityUuids) despawnEntity(uuid, cage.world);
        }
        activeCages.clear();
        playerCageKeys.clear();
    }

    /**
     * Prints only when debugLogging is set.
     */
    private void debug(String msg) {
        if (config.debugLogging) System.out.println("[FenmenexGuard] " + msg);
    }

    // ======== Config & Persistence ========
    private void loadConfig() {
        // Reads config.json if it exists and fills null lists left by explicit nulls in the file.
        // It then always writes the config back, so newly added fields appear in the file with
        // their defaults. Without a file, the defaults are written. An IOException keeps the
        // config already in memory.
        Path configPath = getDataDirectory().resolve("config.json");
        try {
            if (Files.exists(configPath)) {
                config = gson.fromJson(new String(Files.readAllBytes(configPath)), GuardConfig.class);
                if (config == null) config = new GuardConfig();
                if (config.alwaysAttackRoles == null) config.alwaysAttackRoles = new ArrayList<>();
                if (config.neverAttackRoles == null) config.neverAttackRoles = new ArrayList<>();
                config._info = new GuardConfig()._info;
            } else {
                Files.createDirectories(getDataDirectory());
                Files.write(configPath, gson.toJson(config).getBytes());
            }
        } catch (IOException ignored) {}
        // This second write also runs on a first boot, writing the same defaults again.
        try { Files.createDirectories(getDataDirectory()); Files.write(configPath, gson.toJson(config).getBytes()); } catch (IOException ignored) {}
    }

    /**
     * Synchronized because it is called from the scan timer, from world-thread tasks after
     * adoption or removal, and from shutdown. Each call serialises the cages it iterates and
     * overwrites cages.json.
     */
    private synchronized void saveCages() {
        try {
            CageDataFile file = new CageDataFile();
            for (CageData cage : activeCages.values()) {
                CageRecord rec = new CageRecord();
                rec.x = cage.cageX; rec.y = cage.cageY; rec.z = cage.cageZ;
                // A cage with no owner is written with a null ownerUuid and loads back ownerless,
                // counting toward no limit.
                rec.ownerUuid = cage.ownerUuid != null ? cage.ownerUuid.toString() : null;
                rec.cageType = cage.cageType;
                rec.worldName = cage.worldName;
                file.cages.add(rec);
            }
            Files.createDirectories(getDataDirectory());
            Files.write(getDataDirectory().resolve("cages.json"), gson.toJson(file).getBytes());
        } catch (Exception ignored) {}
    }

    /**
     * Loads cages.json into activeCages and playerCageKeys. Records with an unknown cage type are
     * not kept in memory, so the next save leaves them out of the file. A parse or UUID exception
     * ends the load at that record through the catch.
     */
    private void loadCages() {
        Path file = getDataDirectory().resolve("cages.json");
        try {
            if (!Files.exists(file)) return;
            CageDataFile data = gson.fromJson(new String(Files.readAllBytes(file)), CageDataFile.class);
            if (data == null || data.cages == null) return;
            for (CageRecord rec : data.cages) {
                int roleIndex = resolveRoleIndexForCageType(rec.cageType);
                if (roleIndex < 0) continue;
                // Keys are the world name, a colon, then the decimal posKey. Legacy records build
                // it with the string null as the world name, because Java concatenates a null that
                // way.
                String key = rec.worldName + ":" + posKey(rec.x, rec.y, rec.z);
                CageData cage = new CageData();
                cage.cageX = rec.x; cage.cageY = rec.y; cage.cageZ = rec.z;
                cage.worldName = rec.worldName; // null for legacy records -> adopted lazily
                cage.ownerUuid = rec.ownerUuid != null ? UUID.fromString(rec.ownerUuid) : null;
                cage.cageType = rec.cageType;
                cage.roleIndex = roleIndex;
                activeCages.put(key, cage);
                trackCageOwner(cage.ownerUuid, key);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Linear lookup over CAGE_NAMES. Returns -1 for null or unknown types, and whatever NPCPlugin
     * returns for a role it does not know.
     */
    private int resolveRoleIndexForCageType(String cageType) {
        if (cageType == null) return -1;
        for (int i = 0; i < CAGE_NAMES.length; i++) {
            if (CAGE_NAMES[i].equals(cageType)) return NPCPlugin.get().getIndex(BIRD_ROLES[i]);
        }
        return -1;
    }

    /**
     * Ownerless cages are never tracked, so they never count toward maxCagesPerPlayer.
     */
    private void trackCageOwner(UUID ownerUuid, String key) {
        if (ownerUuid == null) return;
        playerCageKeys.computeIfAbsent(ownerUuid, k -> ConcurrentHashMap.newKeySet()).add(key);
    }

    /**
     * Removing the emptied set keeps playerCageKeys free of owners with no cages.
     */
    private void untrackCageOwner(UUID ownerUuid, String key) {
        if (ownerUuid == null) return;
        Set<String> keys = playerCageKeys.get(ownerUuid);
        if (keys != null) {
            keys.remove(key);
            if (keys.isEmpty()) playerCageKeys.remove(ownerUuid);
        }
    }

    /**
     * Counts keys across all worlds, so the limit applies per player, not per world.
     */
    private int getPlayerCageCount(UUID ownerUuid) {
        if (ownerUuid == null) return 0;
        Set<String> keys = playerCageKeys.get(ownerUuid);
        return keys != null ? keys.size() : 0;
    }

    // Packs x (26 bits), y (10 bits) and z (26 bits) into non-overlapping fields.
    private static long posKey(int x, int y, int z) {
        // The offsets make each field non-negative: x and z gain 30000000 and y gains 512. For
        // x=10, y=64, z=-5 the result is (30000010<<36) | (576<<26) | 29999995. The fields stay
        // apart only while y+512 is below 1024 and x+30000000 and z+30000000 are below 2^26.
        return ((long)(x + 30000000) << 36) | ((long)(y + 512) << 26) | (z + 30000000);
    }

    /**
     * Matches by name across all worlds. It returns null when no world matches or the lookup
     * throws, and resolveWorlds then tries again on the next scan.
     */
    private static World worldByName(String name) {
        if (name == null) return null;
        try {
            for (World w : Universe.get().getWorlds().values()) {
                if (name.equals(w.getName())) return w;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Resolve cage->world mapping. Records with a worldName are looked up by name; legacy
     * records without one are adopted lazily by testing the block at the stored coords
     * in each world that currently has players.
     */
    private void resolveWorlds() {
        // Cages with a worldName are resolved by name right here. Others are probed in each
        // populated world through candidate.execute, so block data is read on that world's thread.
        for (CageData cage : activeCages.values()) {
            if (cage.world != null) continue;
            if (cage.worldName != null) {
                cage.world = worldByName(cage.worldName);
                continue;
            }
            for (World candidate : Universe.get().getWorlds().values()) {
                // adopt only into worlds where players actually are
                if (candidate.getPlayerCount() <= 0) continue;
                candidate.execute(() -> {
                    try {
                        // Several worlds may be offered the same legacy cage; once one task adopts
                        // it, the later tasks do nothing.
                        if (cage.world != null) return;
                        Integer id = blockIdAt(candidate, cage.cageX, cage.cageY, cage.cageZ);
                        // An unloaded chunk gives null and leaves the cage unadopted, so a later
                        // scan probes it again.
                        if (id != null && allCageBlockIds.contains(id)) {
                            cage.world = candidate;
                            cage.worldName = candidate.getName();
                            saveCages(); // persist the adoption immediately
                            debug("Adopted legacy cage at " + cage.cageX + "," + cage.cageY + "," + cage.cageZ + " into world '" + candidate.getName() + "'");
                        }
                    } catch (Exception ignored) {}
                });
            }
        }
    }

    /** Block id at coords without triggering chunk loads; null if the chunk
     *  isn't loaded right now. */
    private static Integer blockIdAt(World world, int x, int y, int z) {
        // The BlockChunk lookup only tests that the column is loaded; the block id itself comes
        // from WorldBlocks. Any exception also gives null, which callers treat as not known.
        try {
            long chunkIndex = ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(z));
            BlockChunk bc = world.getChunkStore().getChunkComponent(chunkIndex, BlockChunk.getComponentType());
            if (bc == null) return null;
            return WorldBlocks.getBlock(world, x, y, z);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A cage with no world counts as not loaded, so leashBirds, processCageGuard and the backstop
     * spawn skip it.
     */
    private boolean isCageChunkLoaded(CageData cage) {
        if (cage.world == null) return false;
        try {
            long chunkIndex = ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(cage.cageX), ChunkUtil.chunkCoordinate(cage.cageZ));
            return WorldBlocks.getChunkIfLoaded(cage.world, chunkIndex) != null;
        } catch (Exception e) {
            return false;
        }
    }
    
    // ======== Cage Scanning ========
    private void scanForCages() {
        // Does nothing until start has found at least one cage block id, or while no player is
        // online.
        if (allCageBlockIds.isEmpty()) return;
        if (Universe.get().getPlayers().isEmpty()) return; // nobody online = nothing can interact with cages
        
        // One-time cleanup: clear all bird tracking on first scan
        if (!cleanupDone) {
            // The flag is set before clearing so the cleanup cannot repeat. Emptied lists make
            // every cage look birdless, so the backstop below spawns full sets and the sweep
            // removes birds that no list holds any more.
            cleanupDone = true;
            for (CageData cage : activeCages.values()) {
                cage.birdEntityUuids.clear();
                cage.birdTargets.clear();
                cage.birdLastAttack.clear();
                cage.birdLastPos.clear();
                cage.birdStuckSince.clear();
            }
        }

        // Adopt legacy cages into their world before any per-cage work.
        resolveWorlds();

        // Orphan sweep every ~10s: remove guard birds that no cage tracks.
        long now = System.currentTimeMillis();
        // Sweeps at most once per 10000 ms, and only in worlds with players. With the default 5000
        // ms scan, that is every second scan.
        if (now - lastSweep >= 10000) {
            lastSweep = now;
            for (World sw : Universe.get().getWorlds().values()) {
                if (sw.getPlayerCount() <= 0) continue;
                sw.execute(() -> {
                    try { sweepUntrackedBirds(sw); } catch (Exception ignored) {}
                });
            }
        }

        // Verify the cage block still exists for every tracked cage; despawn its birds
        // and forget the cage if it is gone.
        for (Map.Entry<String, CageData> entry : activeCages.entrySet()) {
            CageData cage = entry.getValue();
            // A cage still without a world cannot be checked and is kept as is.
            if (cage.world == null) continue;
            final String key = entry.getKey();
            cage.world.execute(() -> {
                try {
                    Integer blockId = blockIdAt(cage.world, cage.cageX, cage.cageY, cage.cageZ);
                    if (blockId == null) return; // chunk not loaded - don't guess
                    // On the world thread, the birds are removed first, then the owner entry, the
                    // map entry and the file record. After that, a later scan can register a new
                    // cage at this spot.
                    if (!allCageBlockIds.contains(blockId)) {
                        Store<EntityStore> st = cage.world.getEntityStore().getStore();
                        for (UUID uuid : cage.birdEntityUuids) {
                            try {
                                Ref<EntityStore> eref = cage.world.getEntityRef(uuid);
                                if (eref != null && eref.isValid()) {
                                    st.removeEntity(eref, RemoveReason.REMOVE);
                                }
                            } catch (Exception ignored) {}
                        }
                        untrackCageOwner(cage.ownerUuid, key);
                        activeCages.remove(key);
                        saveCages();
                        debug("Cage at " + cage.cageX + "," + cage.cageY + "," + cage.cageZ + " gone -> birds despawned");
                    }
                } catch (Exception ignored) {}
            });
        }

        // Backstop spawn: cages short of birds in a loaded chunk get (re)spawned.
        for (CageData cage : activeCages.values()) {
            if (cage.world == null) continue;
            // A cage whose list still holds UUIDs of dead birds is skipped here. processCageGuard
            // prunes dead UUIDs each combat tick, so the next scan tops the cage up again.
            if (cage.birdEntityUuids.size() >= config.birdsPerCage) continue;
            // Spawning is posted to the world thread. spawnBirdsForCage re-reads the block and
            // bird count there, so a cage whose block is gone by then gets no birds.
            if (!isCageChunkLoaded(cage)) continue;
            cage.world.execute(() -> spawnBirdsForCage(cage));
        }

        // Scan around each online player's own world for newly-placed cage blocks
        Set<World> scannedWorlds = new HashSet<>();
        for (PlayerRef playerRef : Universe.get().getPlayers()) {
            try {
                UUID worldUuid = playerRef.getWorldUuid();
                if (worldUuid == null) continue;
                World world = Universe.get().getWorld(worldUuid);
                // scannedWorlds.add returns false for a world already queued in this scan.
                if (world == null || !scannedWorlds.add(world)) continue;
                world.execute(() -> {
                    try { scanForNewCages(world); } catch (Exception ignored) {}
                });
            } catch (Exception ignored) {}
        }
    }
    
    /**
     * Scans a box 33 by 33 blocks wide and 17 high around each player in this world, about 18,500
     * block reads per player. It skips positions already keyed, unloaded columns and heights
     * outside 0 to 319.
     */
    private void scanForNewCages(World world) {
        // Runs on the world thread; blocks in chunks that aren't loaded are skipped.
        for (PlayerRef playerRef : Universe.get().getPlayers()) {
            try {
                Store<EntityStore> store = world.getEntityStore().getStore();
                // Players in other worlds have no ref here and are skipped.
                Ref<EntityStore> ref = world.getEntityRef(playerRef.getUuid());
                if (ref == null || !ref.isValid()) continue;

                TransformComponent tf = store.getComponent(ref, TransformComponent.getComponentType());
                if (tf == null) continue;
                Vector3d pos = tf.getPosition();
                int cx = (int) Math.floor(pos.x());
                int cy = (int) Math.floor(pos.y());
                int cz = (int) Math.floor(pos.z());
                
                ChunkStore chunkStore = world.getChunkStore();
                
                int scanRadius = 16;
                for (int x = -scanRadius; x <= scanRadius; x++) {
                    for (int z = -scanRadius; z <= scanRadius; z++) {
                        for (int y = -8; y <= 8; y++) {
                            int bx = cx + x, by = cy + y, bz = cz + z;
                            if (by < 0 || by > 319) continue;
                            String key = world.getName() + ":" + posKey(bx, by, bz);
                            if (activeCages.containsKey(key)) continue;
                            // Same guard as blockIdAt: never force-load a chunk here
                            try {
                                BlockChunk bc = chunkStore.getChunkComponent(ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(bx), ChunkUtil.chunkCoordinate(bz)), BlockChunk.getComponentType());
                                if (bc == null) continue;
                                int blockId = WorldBlocks.getBlock(world, bx, by, bz);
                                if (allCageBlockIds.contains(blockId)) {
                                    // Ids in allCageBlockIds are entered in both maps by start;
                                    // the null check skips any id that is not.
                                    String cageType = cageBlockIdToType.get(blockId);
                                    Integer roleIndex = cageBlockIdToRoleIndex.get(blockId);
                                    if (cageType == null || roleIndex == null) continue;
                                    
                                    // Check overlap with an existing cage
                                    boolean overlap = false;
                                    // A cage block within 2 blocks on every axis of a tracked cage
                                    // in this world counts as part of that cage and is not
                                    // registered again.
                                    for (CageData existing : activeCages.values()) {
                                        if (existing.world == world && Math.abs(bx - existing.cageX) <= 2 && Math.abs(by - existing.cageY) <= 2 && Math.abs(bz - existing.cageZ) <= 2) {
                                            overlap = true; break;
                                        }
                                    }
                                    if (overlap) continue;
                                    
                                    // The cage is credited to the player whose box reached it
                                    // first in iteration order, which need not be the player who
                                    // placed it.
                                    UUID playerUuid = playerRef.getUuid();
                                    // At the limit the block stays unregistered, so the message is
                                    // sent again on every scan while that player stays within
                                    // range of it.
                                    if (getPlayerCageCount(playerUuid) >= config.maxCagesPerPlayer) {
                                        try { playerRef.sendMessage(Message.raw("Maximum guard cages reached! (" + config.maxCagesPerPlayer + ") Remove one first.")); } catch (Exception ignored) {}
                                        continue;
                                    }
                                    
                                    CageData cage = new CageData();
                                    cage.cageX = bx; cage.cageY = by; cage.cageZ = bz;
                                    cage.world = world;
                                    cage.worldName = world.getName();
                                    cage.ownerUuid = playerUuid;
                                    cage.cageType = cageType;
                                    cage.roleIndex = roleIndex;
                                    
                                    // The cage is registered and saved before spawning, so it
                                    // stays tracked even if every spawn attempt fails; the
                                    // backstop then retries.
                                    activeCages.put(key, cage);
                                    trackCageOwner(playerUuid, key);
                                    saveCages();
                                    
                                    // Spawn birds
                                    spawnBirdsForCage(cage);
                                    debug("New cage " + cageType + " at " + bx + "," + by + "," + bz + " in world '" + world.getName() + "'");
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                }
            } catch (Exception ignored) {}
        }
    }

    // ======== Bird Spawning ========
    /** All roles this plugin spawns as guard birds. */
    private Set<Integer> guardRoleIndices() {
        // Resolved from the role names on every call rather than cached. Roles NPCPlugin does not
        // know are left out.
        Set<Integer> out = new HashSet<>();
        for (int i = 0; i < BIRD_ROLES.length; i++) {
            int idx = resolveRoleIndexForCageType(CAGE_NAMES[i]);
            if (idx >= 0) out.add(idx);
        }
        return out;
    }

    /**
     * Remove guard-bird NPCs in this world that no cage claims. Runs on the world thread.
     */
    private void sweepUntrackedBirds(World world) {
        // With no known guard role, no NPC can match, so the sweep stops.
        Set<Integer> roles = guardRoleIndices();
        if (roles.isEmpty()) return;
        Store<EntityStore> store = world.getEntityStore().getStore();
        Set<UUID> tracked = new HashSet<>();
        // Tracked UUIDs come from every cage in every world, so a bird is kept wherever its cage
        // is.
        for (CageData c : activeCages.values()) tracked.addAll(c.birdEntityUuids);
        List<Ref<EntityStore>> orphans = new ArrayList<>();
        // Matches are collected during the pass and removed after it, so the store does not change
        // while forEachChunk walks it.
        store.forEachChunk((chunk, cb) -> {
            int size = chunk.size();
            for (int i = 0; i < size; i++) {
                try {
                    NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
                    if (npc == null) continue;
                    Role role = npc.getRole();
                    if (role == null || !roles.contains(role.getRoleIndex())) continue;
                    UUIDComponent uuidComp = chunk.getComponent(i, UUIDComponent.getComponentType());
                    // A guard-role NPC without a UUIDComponent cannot be matched to a cage, so it
                    // is treated as an orphan.
                    if (uuidComp != null && tracked.contains(uuidComp.getUuid())) continue;
                    Ref<EntityStore> ref = chunk.getReferenceTo(i);
                    if (ref != null && ref.isValid()) orphans.add(ref);
                } catch (Exception ignored) {}
            }
        });
        for (Ref<EntityStore> ref : orphans) {
            // Validity is checked again because a ref gathered in the pass may have been removed
            // before this loop.
            try { if (ref.isValid()) store.removeEntity(ref, RemoveReason.REMOVE); } catch (Exception ignored) {}
        }
        if (!orphans.isEmpty()) debug("Sweep removed " + orphans.size() + " untracked bird(s) in world '" + world.getName() + "'");
    }

    private void spawnBirdsForCage(CageData cage) {
        // Runs on the world thread, called from the backstop task and from scanForNewCages.
        if (cage.roleIndex < 0 || cage.world == null) return;
        // Plausibility only (block-id reads, no chunk load here)
        Integer blockId = blockIdAt(cage.world, cage.cageX, cage.cageY, cage.cageZ);
        // Nothing spawns while the chunk is unloaded or while the block is no longer a cage.
        if (blockId == null || !allCageBlockIds.contains(blockId)) return;
        Store<EntityStore> store = cage.world.getEntityStore().getStore();
        // needed counts only listed UUIDs, so dead birds not yet pruned by processCageGuard still
        // hold their places.
        int needed = config.birdsPerCage - cage.birdEntityUuids.size();
        if (needed <= 0) return;

        NPCPlugin npcPlugin = NPCPlugin.get();
        for (int i = 0; i < needed; i++) {
            try {
                // Slot i of the ring: with birdsPerCage 3, i=0 spawns at cage x+2.5, z+0.5 facing
                // 0 degrees, and i=1 at x-0.5, z+2.23 facing 120 degrees. The loop always starts
                // at slot 0, so a top-up reuses the first slots rather than the empty ones.
                double angle = 2 * Math.PI * i / config.birdsPerCage;
                double sx = cage.cageX + 0.5 + Math.cos(angle) * 2.0;
                double sz = cage.cageZ + 0.5 + Math.sin(angle) * 2.0;
                // Three blocks above the cage, the same height leashBirds uses as the centre.
                Vector3d spawnPos = new Vector3d(sx, cage.cageY + 3, sz);
                Rotation3f rot = new Rotation3f(0, (float)(angle * 180 / Math.PI), 0);
                
                // Spawn directly into the cage world's store around the cage
                var result = npcPlugin.spawnEntity(store, cage.roleIndex, spawnPos, rot, null, null);
                if (result != null) {
                    Ref<EntityStore> ref = result.first();
                    // Every bird gets the NonSerialized marker; if adding it fails, the bird is
                    // still kept and tracked.
                    try { store.putComponent(ref, EntityStore.REGISTRY.getNonSerializedComponentType(), NonSerialized.get()); } catch (Exception ignored) {}
                    UUIDComponent uuidComp = store.getComponent(ref, UUIDComponent.getComponentType());
                    if (uuidComp != null) {
                        // A bird whose UUIDComponent is missing is spawned but not listed, so the
                        // orphan sweep removes it later.
                        cage.birdEntityUuids.add(uuidComp.getUuid());
                    }
                }
            } catch (Exception ignored) {}
        }
        // Logs the requested count, not the number that actually spawned.
        debug("Spawned " + needed + " bird(s) at cage " + cage.cageX + "," + cage.cageY + "," + cage.cageZ);
    }
    
    // ======== Combat Tick ========
    private void processCombatTick() {
        // Cages are grouped by world so each world gets one task and one entity scan. Cages with
        // no birds, no world or no players in their world are left out.
        if (Universe.get().getPlayers().isEmpty()) return;
        Map<World, List<CageData>> worldCages = new HashMap<>();
        for (CageData cage : activeCages.values()) {
            if (cage.world == null || cage.birdEntityUuids.isEmpty()) continue;
            if (cage.world.getPlayerCount() <= 0) continue;
            worldCages.computeIfAbsent(cage.world, k -> new ArrayList<>()).add(cage);
        }
        for (Map.Entry<World, List<CageData>> entry : worldCages.entrySet()) {
            final World world = entry.getKey();
            final List<CageData> cages = entry.getValue();
            world.execute(() -> {
                try {
                    Store<EntityStore> store = world.getEntityStore().getStore();
                    // One entity scan answers every cage
                    Map<CageData, List<Ref<EntityStore>>> hostilesByCage = findHostilesForAllCages(store, cages);
                    // leashBirds runs first, so a bird snapped home is then retargeted by
                    // processCageGuard and checked by unstickBirds against its new home position.
                    for (CageData cage : cages) {
                        List<Ref<EntityStore>> hostiles = hostilesByCage.getOrDefault(cage, Collections.emptyList());
                        leashBirds(cage, store);
                        processCageGuard(cage, store, hostiles);
                        unstickBirds(cage, store);
                    }
                } catch (Exception ignored) {}
            });
        }
    }

    /**
     * Leash: force any bird that drifted farther than guardRadius+LEASH_BUFFER from its
     * cage centre back into formation (keeps its live entity/UUID).
     * Only runs while the chunk is loaded; clears the attack target and the chase lock.
     */
    private void leashBirds(CageData cage, Store<EntityStore> store) {
        if (!isCageChunkLoaded(cage)) return;
        // With the defaults the leash is 20 + 5 = 25 blocks. It is tested as the larger of the x
        // and z offsets, plus a separate y offset from the point 3 blocks above the cage. A bird
        // 26 blocks east is snapped back; one 24 east and 24 up is not.
        final int leash = config.guardRadius + LEASH_BUFFER;
        int bi = -1;
        for (UUID birdUuid : cage.birdEntityUuids) {
            // bi is the bird's 0-based list index, so its home slot is spawn slot bi at the angle
            // 2π·bi/n.
            bi++;
            Ref<EntityStore> birdRef = cage.world.getEntityRef(birdUuid);
            if (birdRef == null || !birdRef.isValid()) continue;
            TransformComponent tc = store.getComponent(birdRef, TransformComponent.getComponentType());
            if (tc == null) continue;
            Vector3d bp = tc.getPosition();
            double dx = Math.abs(bp.x() - (cage.cageX + 0.5));
            double dz = Math.abs(bp.z() - (cage.cageZ + 0.5));
            double dy = Math.abs(bp.y() - (cage.cageY + 3));
            if (Math.max(dx, dz) <= leash && dy <= leash) continue;
            // Too far from the cage: snap the bird to its home orbit position.
            double a = 2 * Math.PI * bi / Math.max(1, config.birdsPerCage);
            Vector3d home = new Vector3d(cage.cageX + 0.5 + Math.cos(a) * 2.0, cage.cageY + 3, cage.cageZ + 0.5 + Math.sin(a) * 2.0);
            try {
                // The moved transform is written back with putComponent. Setting birdLastPos to
                // home keeps unstickBirds from reading the jump as movement.
                tc.setPosition(home);
                store.putComponent(birdRef, TransformComponent.getComponentType(), tc);
                clearLockedTarget(birdRef, store);
                cage.birdTargets.remove(birdUuid);
                cage.birdLastPos.put(birdUuid, home);
                cage.birdStuckSince.remove(birdUuid);
                debug("Leash: bird snapped home from " + (int)bp.x() + "," + (int)bp.y() + "," + (int)bp.z() + " to cage " + cage.cageX + "," + cage.cageY + "," + cage.cageZ);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Prunes birds whose refs are gone and drops invalid hostiles. When no hostiles remain, it
     * clears all targets. Otherwise it assigns hostiles round-robin and lands hits that are in
     * range and off cooldown.
     */
    private void processCageGuard(CageData cage, Store<EntityStore> store, List<Ref<EntityStore>> hostiles) {
        if (!isCageChunkLoaded(cage)) return;

        // Prune dead birds
        cage.birdEntityUuids.removeIf(u -> {
            Ref<EntityStore> r = cage.world.getEntityRef(u);
            return r == null || !r.isValid();
        });
        
        hostiles.removeIf(h -> !h.isValid());
        
        if (hostiles.isEmpty()) {
            // Clearing only when targets were recorded avoids rewriting every bird's marked entity
            // on each quiet tick.
            if (!cage.birdTargets.isEmpty()) {
                for (UUID u : cage.birdEntityUuids) {
                    Ref<EntityStore> b = cage.world.getEntityRef(u);
                    if (b != null && b.isValid()) clearLockedTarget(b, store);
                }
                cage.birdTargets.clear();
            }
            return;
        }
        
        long now = System.currentTimeMillis();
        // Round-robin: with 3 birds and 2 hostiles, bird 0 gets hostile 0, bird 1 gets hostile 1
        // and bird 2 wraps to hostile 0. Hostiles come in scan order, so the first listed mob
        // always gets the first bird.
        int targetIdx = 0;
        
        for (UUID birdUuid : cage.birdEntityUuids) {
            if (targetIdx >= hostiles.size()) targetIdx = 0;
            Ref<EntityStore> target = hostiles.get(targetIdx++);
            
            Ref<EntityStore> birdRef = cage.world.getEntityRef(birdUuid);
            if (birdRef == null || !birdRef.isValid() || !target.isValid()) continue;
            
            // The target is locked on every tick, whether or not a hit lands, so a bird keeps
            // chasing while on cooldown.
            setLockedTarget(birdRef, store, target);
            UUIDComponent tuc = store.getComponent(target, UUIDComponent.getComponentType());
            if (tuc != null) cage.birdTargets.put(birdUuid, tuc.getUuid());
            
            Long lastAtk = cage.birdLastAttack.get(birdUuid);
            // A bird that has never hit has no entry and may attack at once.
            if (lastAtk != null && now - lastAtk < config.attackIntervalMs) continue;
            
            TransformComponent birdTf = store.getComponent(birdRef, TransformComponent.getComponentType());
            TransformComponent tgtTf = store.getComponent(target, TransformComponent.getComponentType());
            if (birdTf == null || tgtTf == null) continue;
            
            double dist = distance3d(birdTf.getPosition(), tgtTf.getPosition());
            // Being out of range costs nothing: birdLastAttack is only written after a hit, so the
            // cooldown counts from the last landed hit.
            if (dist > config.attackRange) continue;
            
            if (target.isValid()) {
                // The bird itself is the entity source of the PHYSICAL damage invoked on the
                // target.
                Damage d = new Damage(new Damage.EntitySource(birdRef), DamageCause.PHYSICAL, config.attackDamage);
                if (impactSoundIndex >= 0) d.putMetaObject(Damage.IMPACT_SOUND_EFFECT, new Damage.SoundEffect(impactSoundIndex));
                store.invoke(target, d);
                cage.birdLastAttack.put(birdUuid, now);
                
                // Impact particle at target position
                try {
                    // Effects are centred one block above the target's position.
                    Position hitPos = new Position(tgtTf.getPosition().x(), tgtTf.getPosition().y() + 1, tgtTf.getPosition().z());
                    SpawnParticleSystem particle = new SpawnParticleSystem("Impact_Sword_Basic", hitPos, null, 1.0f, null, 0.0f);
                    
                    // Broadcast the impact FX to all players
                    PlaySoundEvent3D sound = null;
                    if (impactSoundIndex >= 0) {
                        sound = new PlaySoundEvent3D(impactSoundIndex, SoundCategory.SFX, hitPos, 5.0f, 1.0f);
                    }
                    // Packets go to every online player in any world, not only to players near the
                    // hit.
                    for (PlayerRef pr : Universe.get().getPlayers()) {
                        try {
                            pr.getPacketHandler().writeNoCache(particle);
                            if (sound != null) pr.getPacketHandler().writeNoCache(sound);
                        } catch (Exception ignored) {}
                    }
                } catch (Exception ignored) {}
            }
        }
    }
    
    /**
     * Whether the guard birds may attack this role (cached per role index).
     * HOSTILE fighters are valid; NEUTRAL fighters need the attackNeutral opt-in.
     * Tamed_*, Fenmenex* and neverAttackRoles are never attacked; alwaysAttackRoles always are.
     */
    private boolean shouldAttackRole(NPCEntity npc, Role role, WorldSupport ws) {
        // Cached by role index only, so the NPC and WorldSupport of the first mob seen with a role
        // decide for every later mob of that role. The cache is never cleared here.
        Boolean cached = attackDecisionCache.get(role.getRoleIndex());
        if (cached != null) return cached;
        boolean decided = computeAttackDecision(npc, role, ws);
        attackDecisionCache.put(role.getRoleIndex(), decided);
        return decided;
    }

    /**
     * Rules run in a fixed order and stop at the first match: name lists and prefixes first, then
     * the default attitude toward players. A role whose name cannot be read skips the name rules
     * and is judged by attitude alone.
     */
    private boolean computeAttackDecision(NPCEntity npc, Role role, WorldSupport ws) {
        String roleName = null;
        try { roleName = npc.getRoleName(); } catch (Exception ignored) {}

        // Name lists/rules first
        if (roleName != null) {
            // Order matters: neverAttackRoles wins over alwaysAttackRoles. Fenmenex* and Tamed_*
            // roles cannot be forced into the attack set by alwaysAttackRoles.
            if (matchesAny(roleName, config.neverAttackRoles)) { debugDecision(roleName, false, "neverAttackRoles"); return false; }
            if (roleName.startsWith("Fenmenex"))               { debugDecision(roleName, false, "own plugin NPC"); return false; }
            if (roleName.startsWith("Tamed_"))                { debugDecision(roleName, false, "tamed (player property)"); return false; }
            if (matchesAny(roleName, config.alwaysAttackRoles)) { debugDecision(roleName, true, "alwaysAttackRoles"); return true; }
        }

        // Default attitude toward players
        Attitude att = ws != null ? ws.getDefaultPlayerAttitude() : null;
        // Without WorldSupport there is no attitude, so the role is ignored.
        if (att == null) { debugDecision(roleName, false, "no attitude"); return false; }
        // Hostile roles must also pass roleCanFight; attackNeutral has no effect on them.
        if (att == Attitude.HOSTILE) {
            boolean fighter = roleCanFight(role);
            debugDecision(roleName, fighter, fighter ? "hostile fighter" : "hostile but cannot fight (bird/fish)");
            return fighter;
        }
        if (att == Attitude.NEUTRAL && config.attackNeutral) {
            boolean fighter = roleCanFight(role);
            debugDecision(roleName, fighter, fighter ? "neutral fighter (attackNeutral=true)" : "neutral, cannot fight");
            return fighter;
        }
        // Any other attitude, or NEUTRAL without the opt-in, is ignored.
        debugDecision(roleName, false, "attitude " + att);
        return false;
    }

    /**
     * A role can fight if it has an interaction var with a non-empty value whose key
     * mentions attack, melee, ranged or damage.
     */
    private static boolean roleCanFight(Role role) {
        // Example: a var keyed MeleeAttack with a non-empty value lowercases to meleeattack and
        // matches; the same key with an empty value is skipped. A role with no vars, or whose
        // lookup throws, cannot fight.
        try {
            Map<String, String> vars = role.getInteractionVars();
            if (vars == null || vars.isEmpty()) return false;
            for (Map.Entry<String, String> e : vars.entrySet()) {
                String val = e.getValue();
                if (val == null || val.isEmpty()) continue;
                String k = e.getKey().toLowerCase(Locale.ROOT);
                if (k.contains("attack") || k.contains("melee") || k.contains("ranged") || k.contains("damage")) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * A trailing * means a prefix match: Scarak_* matches Scarak_Soldier but not Scarak. Any other
     * pattern must equal the name exactly, case included. Null or empty patterns are skipped.
     */
    private static boolean matchesAny(String roleName, List<String> patterns) {
        if (patterns == null) return false;
        for (String p : patterns) {
            if (p == null || p.isEmpty()) continue;
            if (p.endsWith("*")) {
                if (roleName.startsWith(p.substring(0, p.length() - 1))) return true;
            } else if (roleName.equals(p)) return true;
        }
        return false;
    }

    /**
     * Printed once per role index, because shouldAttackRole caches the result.
     */
    private void debugDecision(String roleName, boolean attack, String why) {
        if (!config.debugLogging) return;
        System.out.println("[FenmenexGuard] target-check role=" + roleName + " -> "
            + (attack ? "ATTACK" : "ignore") + " (" + why + ")");
    }

    /**
     * Single pass over all NPCEntities in the world: every non-player mob inside guard
     * range is assigned to the cage(s) it is near (per-mob role check via
     * shouldAttackRole - config-driven, see GuardConfig._comment_attack).
     */
    private Map<CageData, List<Ref<EntityStore>>> findHostilesForAllCages(Store<EntityStore> store, List<CageData> cages) {
        // Every cage gets a list, possibly empty, so callers can read it without a null check.
        Map<CageData, List<Ref<EntityStore>>> result = new HashMap<>();
        for (CageData c : cages) result.put(c, new ArrayList<>());

        // Guard-bird roles are excluded before the attack rules, so birds never target each other
        // even if a list names them.
        Set<Integer> allBirdRoles = guardRoleIndices();
        double gr = config.guardRadius;
        
        store.forEachChunk((chunk, cb) -> {
            // Quick reject: players have Player component
            if (chunk.getArchetype().contains(Player.getComponentType())) return;
            
            int size = chunk.size();
            for (int i = 0; i < size; i++) {
                try {
                    NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
                    if (npc == null) continue;
                    
                    Role npcRole = npc.getRole();
                    if (npcRole == null) continue;
                    
                    int ri = npcRole.getRoleIndex();
                    // Skip our own bird NPCs
                    if (allBirdRoles.contains(ri)) continue;
                    
                    // Per-role attack eligibility (see shouldAttackRole)
                    if (!shouldAttackRole(npc, npcRole, chunk.getComponent(i, WorldSupport.getComponentType()))) continue;

                    // Never attack a ridden mount, whoever sits on it.
                    try {
                        // Any passenger at all excludes the mount; if the lookup fails, the mob
                        // goes through.
                        MountedByComponent mbc = chunk.getComponent(i, MountedByComponent.getComponentType());
                        if (mbc != null && mbc.getPassengers() != null && !mbc.getPassengers().isEmpty()) continue;
                    } catch (Exception ignored) {}
                    
                    TransformComponent tf = chunk.getComponent(i, TransformComponent.getComponentType());
                    if (tf == null) continue;
                    Vector3d pos = tf.getPosition();
                    
                    Ref<EntityStore> ref = null;
                    for (CageData c : cages) {
                        // The range test is horizontal only, using the larger of the x and z
                        // offsets from the cage centre. With guardRadius 20, a mob 20 blocks east
                        // at any height counts and one 20.1 east does not. A mob near several
                        // cages is added to each, sharing one ref.
                        if (Math.max(Math.abs(pos.x() - (c.cageX + 0.5)), Math.abs(pos.z() - (c.cageZ + 0.5))) <= gr) {
                            if (ref == null) {
                                // The ref is fetched once per mob and reused for every cage; an
                                // invalid ref stops checking that mob.
                                ref = chunk.getReferenceTo(i);
                                if (ref == null || !ref.isValid()) break;
                            }
                            result.get(c).add(ref);
                        }
                    }
                } catch (Exception ignored) {}
            }
        });
        
        return result;
    }

    // ======== Defense System ========
    public class GuardBirdDefenseSystem extends EntityEventSystem<EntityStore, Damage> {
        /**
         * handle zeroes the amount only when the damaged entity is a tracked guard bird and the
         * damage comes from an entity carrying the Player component.
         */
        public GuardBirdDefenseSystem() { super(Damage.class); }
        
        @Override
        public void handle(int i, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> s, @Nonnull CommandBuffer<EntityStore> buffer, @Nonnull Damage d) {
            // Ownership is found by scanning every cage's UUID list. An untracked bird, including
            // one dropped at the first-scan cleanup, takes damage normally.
            UUIDComponent uc = chunk.getComponent(i, UUIDComponent.getComponentType());
            if (uc == null) return;
            
            UUID entityUuid = uc.getUuid();

            // Find a cage that owns this bird
            CageData owner = null;
            for (CageData cage : activeCages.values()) { 
                if (cage.birdEntityUuids.contains(entityUuid)) { owner = cage; break; } 
            }
            if (owner == null) return; // Not a guard bird

            Damage.Source src = d.getSource();
            // Damage without an entity source passes through unchanged.
            if (!(src instanceof Damage.EntitySource)) return;
            Ref<EntityStore> ar = ((Damage.EntitySource)src).getRef();
            if (ar == null || !ar.isValid()) return;

            // Block players attacking birds
            if (s.getArchetype(ar).contains(Player.getComponentType())) {
                // The event is not cancelled; only its amount becomes 0. Damage to birds from
                // non-player entities is left as is.
                d.setAmount(0);
            }
        }
        
        @Nullable public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull public Set<Dependency<EntityStore>> getDependencies() { 
            return RootDependency.lastSet(); 
        }
        @Nullable public SystemGroup<EntityStore> getGroup() { 
            // Returns the damage module's filter group, so this system runs with the damage
            // filters.
            return DamageModule.get().getFilterDamageGroup(); 
        }
    }
    
    // ======== Helpers ========
    private void unstickBirds(CageData cage, Store<EntityStore> store) {
        // A bird counts as moved when any axis changed by at least one block since birdLastPos.
        // The first sighting only records a position, and the first still tick records stuckSince.
        // Once STUCK_TIME_MS has passed since then, the bird is lifted 5 blocks. With 1000 ms
        // ticks: seen at 0 s, still at 1 s, lifted at 4 s.
        long now = System.currentTimeMillis();
        for (UUID u : cage.birdEntityUuids) {
            Ref<EntityStore> r = cage.world.getEntityRef(u);
            if (r == null || !r.isValid()) continue;
            TransformComponent tc = store.getComponent(r, TransformComponent.getComponentType());
            if (tc == null) continue;
            Vector3d pos = tc.getPosition();
            Vector3d lastPos = cage.birdLastPos.get(u);
            Long stuckSince = cage.birdStuckSince.get(u);
            
            if (lastPos != null) {
                boolean moved = Math.abs(pos.x()-lastPos.x())>=1||Math.abs(pos.y()-lastPos.y())>=1||Math.abs(pos.z()-lastPos.z())>=1;
                if (moved) { 
                    cage.birdLastPos.put(u, new Vector3d(pos.x(),pos.y(),pos.z())); 
                    cage.birdStuckSince.remove(u); 
                } else if (stuckSince == null) { 
                    cage.birdStuckSince.put(u, now); 
                } else if (now - stuckSince >= STUCK_TIME_MS) {
                    // Lifting straight up leaves x and z unchanged. The new spot becomes
                    // birdLastPos, so the next tick starts a fresh stuck check.
                    tc.setPosition(new Vector3d(pos.x(), pos.y()+5, pos.z()));
                    store.putComponent(r, TransformComponent.getComponentType(), tc);
                    cage.birdLastPos.put(u, new Vector3d(pos.x(), pos.y()+5, pos.z()));
                    cage.birdStuckSince.remove(u);
                }
            } else { 
                cage.birdLastPos.put(u, new Vector3d(pos.x(),pos.y(),pos.z())); 
            }
        }
    }
    
    /**
     * Writes the target into the named LockedTarget entry and into index 0 of MarkedEntitySupport;
     * clearLockedTarget nulls the same two entries. Entities without NPCEntity or the support
     * component are left alone.
     */
    private void setLockedTarget(Ref<EntityStore> bird, Store<EntityStore> store, Ref<EntityStore> target) {
        try {
            NPCEntity npc = store.getComponent(bird, NPCEntity.getComponentType());
            if (npc == null) return;
            MarkedEntitySupport m = store.getComponent(bird, MarkedEntitySupport.getComponentType());
            if (m == null) return;
            m.setMarkedEntity("LockedTarget", target);
            m.setMarkedEntity(0, target); 
        } catch (Exception ignored) {}
    }
    
    private void clearLockedTarget(Ref<EntityStore> bird, Store<EntityStore> store) {
        try {
            NPCEntity npc = store.getComponent(bird, NPCEntity.getComponentType());
            if (npc == null) return;
            MarkedEntitySupport m = store.getComponent(bird, MarkedEntitySupport.getComponentType());
            if (m == null) return;
            m.setMarkedEntity("LockedTarget", null);
            m.setMarkedEntity(0, null);
        } catch (Exception ignored) {}
    }
    
    /**
     * The ref is looked up on the calling thread and checked again inside the posted task, since
     * the entity may be gone by the time the world runs it.
     */
    private void despawnEntity(UUID uuid, World world) {
        if (uuid == null || world == null) return;
        try {
            Ref<EntityStore> ref = world.getEntityRef(uuid);
            if (ref != null && ref.isValid()) {
                // Entity store mutations on the owning world's thread
                world.execute(() -> {
                    try {
                        if (ref.isValid()) world.getEntityStore().getStore().removeEntity(ref, RemoveReason.REMOVE);
                    } catch (Exception ignored) {}
                });
            }
        } catch (Exception ignored) {}
    }
    
    /**
     * Euclidean distance. Offsets 1,1,1 give about 1.73, inside the default attackRange of 2;
     * offsets 2,1,0 give about 2.24, outside it.
     */
    private double distance3d(Vector3d a, Vector3d b) {
        double dx = a.x()-b.x(), dy = a.y()-b.y(), dz = a.z()-b.z();
        return Math.sqrt(dx*dx+dy*dy+dz*dz);
    }
}
