/*
 * Covers raiders. Pillagers stop in a row at a distance, steal from the chest the village set up,
 * and drop the loot when killed. A vindicator whose saved cooperation is raised to 100 acts alone.
 * An evoker returns to a player after a teleport.
 */
package dev.brivitec.sentientmobs.mob;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import dev.brivitec.sentientmobs.StandIn;

/** J26: raiders line up on one shared target, steal from a village chest and drop the loot when killed. */
class IllagerIT {

    @Test
    void threePillagersLineUpBeforeThePlayer() {
        try (StandIn server = StandIn.start()) {
            server.run("join alex 0 64 0", "time set 14000");
            int[] pillagers = {server.summon("pillager", 24, 64, -3), server.summon("pillager", 25, 64, 0), server.summon("pillager", 24, 64, 4)};
            server.run("tick 120");
            // A pillager counts as in the row when it ends 9 to 17 blocks from alex; two of the
            // three are enough.
            int inRow = 0;
            for (int pillager : pillagers) {
                double distance = Scene.distance(Scene.at(server, pillager), 0, 0);
                if (distance > 9 && distance < 17) inRow++;
            }
            assertTrue(inRow >= 2, server.output());
        }
    }

    @Test
    void raidersStealFromTheVillageChestAndDropTheLootWhenKilled() {
        try (StandIn server = StandIn.start()) {
            server.run("setblock 30 64 30 bell", "join alex 8 64 28", "tick 40");
            // The village set up at the bell stocks the chest at (29, 64, 28) with 16 bread.
            assertTrue(server.run("block 29 64 28").contains("16 BREAD"), server.output());
            int[] pillagers = {server.summon("pillager", 40, 64, 22), server.summon("pillager", 42, 64, 24), server.summon("pillager", 40, 64, 26)};
            server.run("tick 700");
            // Once the raid starts, the chest no longer holding 16 bread shows the raiders took
            // from it.
            assertFalse(server.run("block 29 64 28").contains("16 BREAD"), server.output());
            for (int pillager : pillagers) server.run("kill " + pillager);
            // Some dropped bread stack of any size must be on the ground after the kills.
            assertTrue(server.run("list").matches("(?s).*DROPPED_ITEM.*item=\\d+ BREAD.*"), server.output());
        }
    }

    @Test
    void aLoneIllagerWhoseCooperationLowersItsGroupToOneMoves() throws IOException {
        Path folder;
        int vindicator;
        try (StandIn first = StandIn.start()) {
            vindicator = first.summon("vindicator", 12, 64, 0);
            folder = first.folder();
        }
        // Its saved personality gets cooperation 100, so the formation's group size of 3 drops to 1.
        Path world = folder.resolve("world.yml");
        // Replaces the sixth colon field of personality_profile with 100. In "$1100" only group 1
        // exists, so the reference is $1 followed by the literal 100.
        Files.writeString(world, Files.readString(world).replaceAll("(personality_profile: STRING:\\w+:-?\\d+:-?\\d+:-?\\d+:)-?\\d+", "$1100"));
        try (StandIn server = StandIn.start(folder)) {
            server.run("join alex 0 64 0", "tick 60");
            // Ending within 10 blocks of alex means it moved in instead of holding a formation
            // spot.
            assertTrue(Scene.distance(Scene.at(server, vindicator), 0, 0) < 10, server.output());
        }
    }

    @Test
    void aPillagerStopsAtItsRangeFromThePlayer() {
        try (StandIn server = StandIn.start()) {
            server.run("join alex 0 64 0");
            int pillager = server.summon("pillager", 30, 64, 0);
            server.run("tick 300");
            // After 300 ticks the pillager must still be more than 8 blocks out.
            assertTrue(Scene.distance(Scene.at(server, pillager), 0, 0) > 8, server.output());
        }
    }

    @Test
    void anEvokerHitNearOneSpotStillComesToAPlayerNearItOnceAway() {
        try (StandIn server = StandIn.start()) {
            server.run("join alex 2 64 0");
            int evoker = server.summon("evoker", 0, 64, 0);
            // The hit at (0, 0) happens before the evoker is moved 40 blocks east. Alex waits near
            // (2, 7), so passing requires that the hit spot does not hold it back.
            server.run("tick 2", "damage " + evoker + " 1 by alex", "tick 20", "tp " + evoker + " 40 64 7", "tp alex 2 64 7", "tick 300");
            assertTrue(Scene.distance(Scene.at(server, evoker), 2, 7) < 12, server.output());
        }
    }
}
