package de.fenmenex.guard;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.HytaleServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The stand-in server booted in-process with the plugin, driven by the start's typed commands.
 * It runs in Maven's test working directory, so mods/ lands there.
 */
final class TestServer implements AutoCloseable {
    static final Path DATA = Path.of("mods", "Fenmenex_FenmenexGuard");
    /** Short ticks, so tests wait less. */
    static final String FAST = "\"combatTickMs\": 100, \"cageScanTickMs\": 200";
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    static { System.setOut(new PrintStream(OUT, true, StandardCharsets.UTF_8)); }

    private final int from = OUT.size();
    private final HytaleServer server;

    private TestServer() throws Exception { server = HytaleServer.start(); }

    /** Deletes mods/. */
    static void clear() throws IOException {
        if (!Files.exists(Path.of("mods"))) return;
        try (Stream<Path> files = Files.walk(Path.of("mods"))) {
            for (Path f : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
        }
    }

    /** Boots with config.json holding only these keys; null keeps the file as it is. */
    static TestServer boot(String configKeys) throws Exception {
        if (configKeys != null) {
            Files.createDirectories(DATA);
            Files.writeString(DATA.resolve("config.json"), "{" + configKeys + "}");
        }
        return new TestServer();
    }

    static JsonArray savedCages() throws IOException {
        return JsonParser.parseString(Files.readString(DATA.resolve("cages.json"))).getAsJsonObject().getAsJsonArray("cages");
    }

    String cmd(String line) throws Exception { return server.command(line); }

    /** Spawns an NPC and returns its number. */
    String npc(String role, String position) throws Exception {
        cmd("npc " + role + " " + position);
        Matcher m = Pattern.compile("spawn (#\\d+) " + role + " ").matcher(log());
        String number = null;
        while (m.find()) number = m.group(1);
        return number;
    }

    /** What the server printed since this boot. */
    String log() { return OUT.toString(StandardCharsets.UTF_8).substring(from); }

    int count(String regex) {
        Matcher m = Pattern.compile(regex).matcher(log());
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    /** Waits for the log to match this many times, then for the world thread to finish its task. */
    void await(String regex, int times) throws Exception {
        until(() -> count(regex) >= times, regex);
        cmd("");
    }

    String awaitList(Predicate<String> done) throws Exception {
        String[] list = {""};
        until(() -> done.test(list[0] = cmd("list")), "list");
        return list[0];
    }

    private void until(Callable<Boolean> done, String what) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "\n" + log() + cmd("list"));
            Thread.sleep(50);
        }
    }

    @Override
    public void close() throws Exception { server.stop(); }
}
