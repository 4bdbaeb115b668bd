/*
 * Tests the server's start and stop. A first start must create config.yml, the English language
 * file and the bStats config, and log the platform and version. Stop must write villages.yml. A
 * config without config-version must be migrated while keeping the values it had.
 */
package dev.brivitec.sentientmobs.admin;

import static dev.brivitec.sentientmobs.StandIn.assertShows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import dev.brivitec.sentientmobs.StandIn;

/** J01 and J14: what the server's start and stop leave in the log and the folder. */
class StartStopIT {

    @Test
    void startWritesTheFilesAndLogsAndStopSavesTheVillages() throws Exception {
        // No try-with-resources here: the console stop line ends the server itself, and the test
        // then reads what it left behind.
        StandIn standIn = StandIn.start();
        assertShows(standIn.output(), "[INFO] [SentientMobs] Server platform: PAPER", "Enabling v2.5.0", "Registered loaded entities: 0",
                "Author: brivitec");
        assertTrue(Files.exists(standIn.folder().resolve("plugins/SentientMobs/config.yml")));
        assertTrue(Files.exists(standIn.folder().resolve("plugins/SentientMobs/lang/EN_lang.yml")));
        assertTrue(Files.exists(standIn.folder().resolve("plugins/bStats/config.yml")));
        standIn.run("stop");
        assertTrue(Files.exists(standIn.folder().resolve("plugins/SentientMobs/villages.yml")));
        assertShows(standIn.output(), "Plugin disabled");
    }

    @Test
    void aConfigWithoutVersionIsStampedAndSavedKeepingItsValues() throws Exception {
        Path folder = Files.createTempDirectory("standin");
        Path config = folder.resolve("plugins/SentientMobs/config.yml");
        Files.createDirectories(config.getParent());
        // Only the zombie section is written, so migration has to add the rest from defaults;
        // zombie stays disabled while skeleton arrives enabled.
        Files.writeString(config, "zombie:\n  enabled: false\n");
        try (StandIn s = StandIn.start(folder)) {
            assertShows(s.output(), "Config migrated from legacy to 2.5.0 and missing defaults were added.");
            assertShows(Files.readString(config), "config-version: 2.5.0", "zombie:\n  enabled: false", "skeleton:\n  enabled: true");
            assertShows(s.run("sentientmobs status"), "Zombie AI: Disabled", "Skeleton AI: Enabled");
        }
    }
}
