package dev.brivitec.sentientmobs.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import dev.brivitec.sentientmobs.StandIn;

/** J12: the update check against a version API on this machine. */
class UpdateCheckIT {

    /**
     * Concurrent collections because the handler runs on the HTTP server's threads while the test
     * reads them.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private HttpServer api;

    @BeforeEach
    void serve() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress when the config is
        // written.
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            String body = answers.get(exchange.getRequestURI().getPath());
            byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
            // The length is sent as the content length before the body is written; close ends the
            // exchange.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        api.start();
    }

    @AfterEach
    void stopServing() {
        api.stop(0);
    }

    /** A server whose config points the check at the local API, with debug lines on. */
    private StandIn start(boolean enabled) throws Exception {
        Path folder = Files.createTempDirectory("standin");
        Files.createDirectories(folder.resolve("plugins/SentientMobs"));
        String base = "http://127.0.0.1:" + api.getAddress().getPort();
        // Only the debug and update-check sections are written, so every other setting comes from
        // defaults.
        Files.writeString(folder.resolve("plugins/SentientMobs/config.yml"), """
                debug:
                  enabled: true
                  log-level: DEBUG
                update-checks:
                  enabled: %s
                  modrinth-url: %s/modrinth
                  spigot-url: %s/spigot
                """.formatted(enabled, base, base));
        return StandIn.start(folder);
    }

    /** Ticks until the text is printed (the check answers on another thread). */
    private static String await(StandIn standIn, String text) throws InterruptedException {
        // At most 300 rounds of one tick plus 50 ms, about 15 seconds, before the final assertion
        // fails and prints the whole output.
        for (int i = 0; i < 300 && !standIn.output().contains(text); i++) {
            standIn.run("tick 1");
            Thread.sleep(50);
        }
        assertTrue(standIn.output().contains(text), standIn.output());
        return standIn.output();
    }

    private static String version(String id, String number, String date) {
        // One version entry as a JSON object with id, version_number and a date_published
        // timestamp at a fixed time of day.
        return "{\"id\": \"" + id + "\", \"version_number\": \"" + number + "\", \"date_published\": \"" + date + "T10:00:00Z\"}";
    }

    @Test
    void modrinthNewestByDateVersionsBehindCountedAndOpsToldOnce() throws Exception {
        // Newest by date is b2 with 2.5.2, although c3 carries the higher 2.6.0; the four entries
        // newer than the installed 2.5.0 hold three distinct numbers, matching "3 versions
        // behind".
        answers.put("/modrinth", "[" + String.join(",",
                version("a1", "2.5.1", "2025-01-20"),
                version("b2", "2.5.2", "2025-04-01"),
                version("c3", "2.6.0", "2025-03-02"),
                version("d4", "2.5.1", "2025-01-21"),
                version("e5", "2.5.0", "2024-12-01"),
                version("f6", "2.4.0", "2024-10-15")) + "]");
        // Spigot is given an answer too, but asked must show that it is never requested once
        // Modrinth succeeds.
        answers.put("/spigot", "9.9.9");
        try (StandIn standIn = start(true)) {
            String log = await(standIn, "Download: ");
            assertTrue(log.contains("[WARNING] [SentientMobs] You are 3 versions behind."), log);
            assertTrue(log.contains("Latest: 2.5.2"), log);
            assertTrue(log.contains("Download: https://modrinth.com/plugin/sentientmobs/version/b2"), log);
            assertEquals(List.of("/modrinth"), asked);

            // alex rejoins and bob joins as op, yet the notice appears exactly once, to alex as
            // the first op to join.
            String joins = standIn.run("join alex 0 64 0 op", "quit alex", "join alex 0 64 0 op", "join bob 2 64 2 op");
            assertTrue(joins.startsWith("[to alex] [SentientMobs] Update available: v2.5.2 (installed: v2.5.0)"), joins);
            assertEquals(1, joins.split("Update available", -1).length - 1, joins);
        }
    }

    @Test
    void aJoinWithNoOpOnlineLeavesTheNoticeForTheFirstOpWhoJoins() throws Exception {
        // /modrinth has no answer, so it returns 404 and the Spigot version is used; bob is not an
        // op, so the notice waits for alex.
        answers.put("/spigot", "2.6.0");
        try (StandIn standIn = start(true)) {
            await(standIn, "Download: ");
            String joins = standIn.run("join bob 0 64 0", "join alex 2 64 2 op");
            assertTrue(joins.contains("[to alex] [SentientMobs] Update available: v2.6.0 (installed: v2.5.0)"), joins);
        }
    }

    @Test
    void spigotAnswersWhenModrinthFails() throws Exception {
        // The trailing newline has to be trimmed for 2.6.0 to be read; this path reports one
        // version behind and the Spigot download page.
        answers.put("/spigot", "2.6.0\n");
        try (StandIn standIn = start(true)) {
            String log = await(standIn, "Download: ");
            assertTrue(log.contains("Modrinth returned status 404"), log);
            assertTrue(log.contains("You are 1 versions behind."), log);
            assertTrue(log.contains("Latest: 2.6.0"), log);
            assertTrue(log.contains("Download: https://www.spigotmc.org/resources/sentientmobs.135227/"), log);
        }
    }

    @Test
    void noUpdateWhenCurrentAndNothingAskedWhenDisabled() throws Exception {
        // The newest entry equals the installed 2.5.0, so no notice reaches an op who joins.
        answers.put("/modrinth", "[" + version("e5", "2.5.0", "2024-12-01") + "," + version("f6", "2.4.0", "2024-10-15") + "]");
        try (StandIn standIn = start(true)) {
            await(standIn, "No update available (installed: 2.5.0, latest: 2.5.0)");
            assertFalse(standIn.run("join alex 0 64 0 op").contains("Update available"), standIn.output());
        }
        // The second run gets a 404 from Modrinth and 2.5.0 from Spigot, which must also report no
        // update and no versions-behind line.
        answers.remove("/modrinth");
        answers.put("/spigot", "2.5.0");
        try (StandIn standIn = start(true)) {
            String log = await(standIn, "No update available (installed: 2.5.0, latest: 2.5.0)");
            assertFalse(log.contains("versions behind"), log);
        }
        // asked is cleared so the disabled run can show that no request was made at all.
        asked.clear();
        try (StandIn standIn = start(false)) {
            await(standIn, "Update checks are disabled in config");
            assertEquals(List.of(), asked);
        }
    }
}
