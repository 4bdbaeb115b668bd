package dev.brivitec.sentientmobs.admin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import dev.brivitec.sentientmobs.StandIn;

class StartStopIT {

    @Test
    void startWritesTheFilesAndLogsAndStopSavesTheVillages() throws Exception {
        StandIn standIn = StandIn.start();
        String log = standIn.output();
        assertTrue(log.contains("[INFO] [SentientMobs] Server platform: PAPER"), log);
        assertTrue(log.contains("Enabling v2.5.0"), log);
        assertTrue(log.contains("Registered loaded entities: 0"), log);
        assertTrue(log.contains("Author: brivitec"), log);
        assertTrue(Files.exists(standIn.folder().resolve("plugins/SentientMobs/config.yml")));
        assertTrue(Files.exists(standIn.folder().resolve("plugins/SentientMobs/lang/EN_lang.yml")));
        standIn.run("stop");
        assertTrue(Files.exists(standIn.folder().resolve("plugins/SentientMobs/villages.yml")));
        assertTrue(standIn.output().contains("Plugin disabled"));
    }
}
