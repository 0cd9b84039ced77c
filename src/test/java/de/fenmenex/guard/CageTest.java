/*
 * Cage lifecycle tests run against the booted server: placing cage blocks spawns three guard birds
 * per cage, and cages.json is then checked after close or during a run. They cover bird positions,
 * the ignoring of a cage block placed next to a cage, the separation of worlds, the per-player
 * limit, breaking a cage, the replacement of killed birds, restart loading with legacy records,
 * and the removal of guard birds that no cage tracks. Most tests share withCage, which puts Alice
 * at the origin and one cage at 4 64 4, then waits for its three birds.
 */
package de.fenmenex.guard;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CageTest {
    /**
     * FAST ticks plus a cap of one cage per player, so a second cage by Alice must be refused.
     */
    private static final String LIMIT_ONE = TestServer.FAST + ", \"maxCagesPerPlayer\": 1";
    /**
     * Quoted because the message holds regex metacharacters such as "(", ")", "!" and ".".
     */
    private static final String AT_LIMIT = Pattern.quote("message to Alice: Maximum guard cages reached! (1) Remove one first.");

    @BeforeEach
    void clear() throws Exception { TestServer.clear(); }

    /**
     * The cage id minus its five-letter "Cage_" prefix names the bird: "Cage_Hawk" gives
     * "FenmenexGuard_Hawk ", and the trailing space keeps a longer role name from matching.
     */
    private static TestServer withCage(String config, String cage) throws Exception {
        TestServer server = TestServer.boot(config);
        server.cmd("player Alice 0 64 0");
        server.cmd("block " + cage + " 4 64 4");
        server.await("spawn #\\d+ FenmenexGuard_" + cage.substring(5) + " ", 3);
        return server;
    }

    @Test
    void eachCageTypeSpawnsItsRoleOnARingAboveItAndIsSaved() throws Exception {
        // A limit of 4 lets one player hold the Hawk, Vulture, Archaeopteryx and Pterodactyl
        // cages.
        try (TestServer server = withCage(TestServer.FAST + ", \"maxCagesPerPlayer\": 4", "Cage_Hawk")) {
            // Directly beside the cage at 4 64 4; the assertion further down requires that it
            // starts no cage.
            server.cmd("block Cage_Hawk 5 64 4");
            server.cmd("block Cage_Vulture -10 64 -10");
            server.cmd("block Cage_Archaeopteryx -10 64 4");
            server.cmd("block Cage_Pterodactyl 4 64 -10");
            for (String bird : List.of("Vulture", "Archaeopteryx", "Pterodactyl")) server.await("spawn #\\d+ FenmenexGuard_" + bird + " ", 3);
            String list = server.cmd("list");
            // Three above the cage at y 64 and 2 from the block centre 4.5, 4.5: the first slot is
            // 2 along x, and the other two are at offsets (-1, ±1.73), because 1 + 1.73² ≈ 4. That
            // puts the slots 120° apart.
            for (String at : List.of("6.50 67.00 4.50", "3.50 67.00 6.23", "3.50 67.00 2.77")) {
                assertTrue(list.contains("FenmenexGuard_Hawk at " + at + " health 100.0 unsaved"), list);
            }
            // Lets a few more 200 ms cage scans run, so a late spawn from the block beside the
            // cage would show up.
            server.cmd("wait 500");
            assertEquals(3, server.count("FenmenexGuard_Hawk "), "a cage block beside a cage is no new cage");
            // Cages at and beside the same coordinates in another world are cages of their own.
            server.cmd("world nether");
            server.cmd("player Bob 4 64 4");
            server.cmd("block Cage_Hawk 4 64 4");
            // Next to the Vulture cage's coordinates in the default world, but it still has to
            // spawn its own birds here.
            server.cmd("block Cage_Vulture -9 64 -10");
            // Counts run over the whole log since boot, so 6 means the 3 default-world Hawks plus
            // 3 new ones.
            server.await("spawn #\\d+ FenmenexGuard_Hawk ", 6);
            server.await("spawn #\\d+ FenmenexGuard_Vulture ", 6);
        }
        JsonArray cages = TestServer.savedCages();
        // Four default-world cages and two nether cages; the block beside the first Hawk cage is
        // not saved.
        assertEquals(6, cages.size());
        // A name-based UUID of "Player:Alice"; the saved owner has to match it.
        String alice = UUID.nameUUIDFromBytes("Player:Alice".getBytes(StandardCharsets.UTF_8)).toString();
        // Gson compares objects by members, so the key order in this literal does not matter.
        assertTrue(cages.contains(JsonParser.parseString("{\"x\":4,\"y\":64,\"z\":4,\"ownerUuid\":\"" + alice + "\",\"cageType\":\"Cage_Hawk\",\"worldName\":\"default\"}")), cages.toString());
    }

    @Test
    void playerAtTheLimitIsToldAndGetsNoCage() throws Exception {
        try (TestServer server = withCage(LIMIT_ONE, "Cage_Hawk")) {
            server.cmd("block Cage_Vulture -10 64 -10");
            server.await(AT_LIMIT, 1);
            // Not even a spawn line for a Vulture may appear.
            assertEquals(0, server.count("FenmenexGuard_Vulture"));
        }
        assertEquals(1, TestServer.savedCages().size());
    }

    @Test
    void brokenCageLosesItsBirdsAndFreesTheSlot() throws Exception {
        try (TestServer server = withCage(LIMIT_ONE, "Cage_Hawk")) {
            // Replacing the cage block with Empty breaks it; its three birds must be removed.
            server.cmd("block Empty 4 64 4");
            server.await("removed #", 3);
            // Read while the server still runs, so the removal is saved at once.
            assertEquals(0, TestServer.savedCages().size());
            // The freed slot lets Alice's next cage in under the limit of one.
            server.cmd("block Cage_Vulture -10 64 -10");
            server.await("spawn #\\d+ FenmenexGuard_Vulture", 3);
        }
    }

    @Test
    void killedBirdIsReplacedOnALaterScan() throws Exception {
        try (TestServer server = withCage(TestServer.FAST, "Cage_Hawk")) {
            // Far from the cage; this mob is used only as the source of the damage.
            String mob = server.npc("Bat_Cave", "100 64 100");
            // 500 damage is far above the 100 health the birds start with, so #2 dies in one hit.
            server.cmd("hit " + mob + " #2 500");
            server.await("#2 died", 1);
            // Four Hawk spawns: the first three plus the replacement.
            server.await("spawn #\\d+ FenmenexGuard_Hawk", 4);
        }
    }

    @Test
    void cagesComeBackAfterRestartAndLegacyRecordsAreAdoptedOrDropped() throws Exception {
        // config.json from this boot stays in place, so the later boot(null) keeps LIMIT_ONE and
        // the FAST ticks.
        withCage(LIMIT_ONE, "Cage_Hawk").close();
        JsonArray cages = TestServer.savedCages();
        // Legacy record with no worldName and an unknown owner.
        cages.add(JsonParser.parseString("{\"x\":-10,\"y\":64,\"z\":4,\"ownerUuid\":\"" + UUID.randomUUID() + "\",\"cageType\":\"Cage_Vulture\"}"));
        // Record with no owner and an unknown cage type.
        cages.add(JsonParser.parseString("{\"x\":20,\"y\":64,\"z\":20,\"cageType\":\"Cage_Unknown\",\"worldName\":\"default\"}"));
        JsonObject file = new JsonObject();
        file.add("cages", cages);
        Files.writeString(TestServer.DATA.resolve("cages.json"), file.toString());

        try (TestServer server = TestServer.boot(null)) {
            server.cmd("player Alice 0 64 0");
            server.cmd("block Cage_Hawk 4 64 -10");
            // Alice is at the limit right after the restart, so her saved Hawk cage was loaded and
            // counted.
            server.await(AT_LIMIT, 1);
            // The stand-in keeps no blocks across a restart: typing them again loads their chunks.
            server.cmd("block Cage_Hawk 4 64 4");
            server.await("spawn #\\d+ FenmenexGuard_Hawk", 3);
            server.cmd("block Cage_Vulture -10 64 4");
            // The Vulture cage at the legacy record's coordinates gets birds even though Alice is
            // at her limit.
            server.await("spawn #\\d+ FenmenexGuard_Vulture", 3);
            cages = TestServer.savedCages();
        }
        // The Hawk record and the adopted Vulture record remain, and the Cage_Unknown record is
        // gone; the legacy record now carries the default world.
        assertEquals(2, cages.size(), cages.toString());
        for (int i = 0; i < 2; i++) assertEquals("default", cages.get(i).getAsJsonObject().get("worldName").getAsString());
    }

    @Test
    void guardBirdThatNoCageTracksIsSwept() throws Exception {
        try (TestServer server = TestServer.boot(TestServer.FAST)) {
            // A guard bird spawned directly as an NPC, which no cage owns.
            String bird = server.npc("FenmenexGuard_Hawk", "0 70 0");
            server.cmd("player Alice 0 64 0");
            // \b keeps a number such as #2 from matching inside #20.
            server.await("removed " + bird + "\\b", 1);
        }
    }
}
