/*
 * Boot-level checks of the guard plugin: each test starts from an empty mods/ folder, boots
 * TestServer with given config keys or none, and then inspects the files under mods/ and the lines
 * the server printed. They cover how config.json is created and merged with user edits, how the
 * crafting asset pack is written, registered once and deleted again, and what a shutdown saves and
 * removes.
 */
package de.fenmenex.guard;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BootTest {
    /**
     * Folder the crafting pack is expected in, relative to the test working directory; the last
     * step of the pack test requires it to be gone.
     */
    private static final Path PACK = Path.of("mods", "FenmenexGuardCrafting");

    /**
     * Deleting mods/ before each test keeps config.json, cages.json and the pack of one test from
     * reaching the next.
     */
    @BeforeEach
    void clear() throws Exception { TestServer.clear(); }

    /**
     * Fails with a Gson exception if the file's top level is not a JSON object.
     */
    private static JsonObject read(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    @Test
    void configIsWrittenWithDefaultsThenKeepsUserValuesAndFillsMissingKeys() throws Exception {
        // Passing null writes no config, so the plugin has to create config.json on its own; close
        // stops the server before the file is read.
        TestServer.boot(null).close();
        JsonObject config = read(TestServer.DATA.resolve("config.json"));
        // Pins the number of default keys, so adding or dropping a config key means changing this
        // count.
        assertEquals(16, config.size());
        assertEquals(3, config.get("maxCagesPerPlayer").getAsInt());
        assertEquals(5000, config.get("cageScanTickMs").getAsInt());
        // Acts as a user edit: one changed value, one deleted key and a stale _info text.
        config.addProperty("maxCagesPerPlayer", 7);
        config.remove("guardRadius");
        config.addProperty("_info", "old text");
        Files.writeString(TestServer.DATA.resolve("config.json"), config.toString());

        TestServer.boot(null).close();
        config = read(TestServer.DATA.resolve("config.json"));
        assertEquals(7, config.get("maxCagesPerPlayer").getAsInt());
        // The deleted key comes back with its default of 20, while the edited maxCagesPerPlayer
        // keeps 7.
        assertEquals(20, config.get("guardRadius").getAsInt());
        // Unlike user values, _info is rewritten on every boot rather than kept.
        assertTrue(config.get("_info").getAsString().startsWith("FenmenexGuard v8.0.0"));
    }

    @Test
    void craftingPackIsWrittenAndRegisteredOnceThenDeletedWhenDisabled() throws Exception {
        try (TestServer server = TestServer.boot(null)) {
            // The trailing space in the pattern stops a longer pack name with the same prefix from
            // counting.
            assertEquals(1, server.count("registered asset pack Fenmenex:FenmenexGuardCrafting "));
        }
        JsonObject manifest = read(PACK.resolve("manifest.json"));
        assertEquals("Fenmenex", manifest.get("Group").getAsString());
        assertEquals("FenmenexGuardCrafting", manifest.get("Name").getAsString());
        // Cage id to feather colour: Cage_Hawk, for example, must need one Deco_Trork_Cage and one
        // Ingredient_Feathers_Dark.
        Map<String, String> feathers = Map.of("Cage_Vulture", "Light", "Cage_Hawk", "Dark", "Cage_Archaeopteryx", "Red", "Cage_Pterodactyl", "Blue");
        for (Map.Entry<String, String> cage : feathers.entrySet()) {
            JsonObject item = read(PACK.resolve("Server/Item/Items/Furniture/Guard/" + cage.getKey() + ".json"));
            assertTrue(item.has("BlockType"));
            JsonObject recipe = item.getAsJsonObject("Recipe");
            // Compared as serialised JSON, so key order and array order both matter.
            assertEquals("[{\"ItemId\":\"Deco_Trork_Cage\",\"Quantity\":1},{\"ItemId\":\"Ingredient_Feathers_" + cage.getValue() + "\",\"Quantity\":1}]",
                recipe.get("Input").toString());
            assertEquals("[{\"Id\":\"Fieldcraft\",\"Type\":\"Crafting\",\"Categories\":[\"Tools\"]},"
                + "{\"Id\":\"Workbench\",\"Type\":\"Crafting\",\"Categories\":[\"Workbench_Survival\"]}]", recipe.get("BenchRequirement").toString());
        }
        // The second boot loads the folder from mods/, and the plugin must not register it again.
        try (TestServer server = TestServer.boot(null)) {
            assertEquals(1, server.count("from mods/FenmenexGuardCrafting"));
        }
        // Only craftingEnabled is given; the other keys get their defaults, and the pack folder
        // must be removed.
        TestServer.boot("\"craftingEnabled\": false").close();
        assertFalse(Files.exists(PACK));
    }

    @Test
    void shutdownSavesCagesAndRemovesBirds() throws Exception {
        TestServer server = TestServer.boot(TestServer.FAST);
        server.cmd("player Alice 0 64 0");
        server.cmd("block Cage_Hawk 4 64 4");
        // One cage yields three birds, so all three spawn lines are awaited.
        server.await("spawn #\\d+ FenmenexGuard_Hawk", 3);
        // Deleting cages.json proves that the file read after close is written by the shutdown,
        // not left from an earlier save.
        Files.delete(TestServer.DATA.resolve("cages.json"));
        server.close();
        // Exactly three removals: the cage's birds, and nothing else such as Alice.
        assertEquals(3, server.count("removed #"));
        assertEquals(1, TestServer.savedCages().size());
    }
}
