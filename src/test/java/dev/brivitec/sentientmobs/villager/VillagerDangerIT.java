/*
 * Checks how villagers react to danger, nightfall and player hits, with one StandIn per test.
 * Console verbs place players, mobs and a bed and advance ticks. Assertions then read entity
 * positions or the text a run prints. Positions are measured with Scene.distance to block centres.
 * The assertTrue message suppliers run list only when a check fails, so the message shows the
 * world at that moment.
 */
package dev.brivitec.sentientmobs.villager;

import static dev.brivitec.sentientmobs.StandIn.assertShows;
import static dev.brivitec.sentientmobs.villager.Scene.distance;
import static dev.brivitec.sentientmobs.villager.Scene.spawn;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

import dev.brivitec.sentientmobs.StandIn;

/** J50, J51, J52 and J58: villagers in danger, going home, and hit by a player. */
class VillagerDangerIT {

    /**
     * The head block is at 110 64 100, so the bed checks measure to its centre, 110.5 and 100.5;
     * the foot lies one block further at z 101.
     */
    private static final String BED = "setblock 110 64 100 red_bed facing=north part=head";
    private static final String BED_FOOT = "setblock 110 64 101 red_bed facing=north part=foot";

    @Test
    void aVillagerAZombieTargetsRunsToAFreeGolemAndItsNeighbourRunsToo() {
        try (StandIn s = StandIn.start()) {
            s.run("time set 14000", "join alex 16 64 6");
            // The villager starts at 10,10 and the zombie 14 blocks south at 10,24, with one golem
            // 6 blocks east of the zombie; the free golem stands about 24.3 blocks from the
            // villager (dx -24, dz -4).
            Entity villager = spawn(s, EntityType.VILLAGER, 10, 10);
            Entity neighbour = spawn(s, EntityType.VILLAGER, 8, 10);
            spawn(s, EntityType.IRON_GOLEM, -14, 6);
            spawn(s, EntityType.IRON_GOLEM, 16, 24);
            Entity zombie = spawn(s, EntityType.ZOMBIE, 10, 24);
            s.run("target " + zombie.getEntityId() + " " + villager.getEntityId(), "tick 60");
            // The golem by the zombie is sent against it; the free one lies west, the zombie south.
            assertTrue(villager.getLocation().getX() < 8, () -> s.run("list"));
            assertTrue(distance(neighbour, 8, 10) > 2, () -> s.run("list"));
        }
    }

    @Test
    void aZombieWithinTwentyBlocksSendsAVillagerToItsBed() {
        try (StandIn s = StandIn.start()) {
            s.run(BED, BED_FOOT, "join alex 104 64 112");
            // The villager starts about 11 blocks from the bed centre (dx 5.5, dz 9.5); the zombie
            // spawned after it lands about 5.7 blocks away (dx -4, dz 4).
            Entity villager = spawn(s, EntityType.VILLAGER, 116, 110);
            s.run("tick 20");
            spawn(s, EntityType.ZOMBIE, 112, 114);
            s.run("tick 100");
            assertTrue(distance(villager, 110.5, 100.5) < 2.5, () -> s.run("list"));
        }
    }

    @Test
    void atDuskAndInAStormAVillagerWalksToItsBed() {
        try (StandIn s = StandIn.start()) {
            s.run(BED, BED_FOOT, "join alex 104 64 106");
            Entity villager = spawn(s, EntityType.VILLAGER, 118, 112);
            s.run("tick 100");
            assertTrue(distance(villager, 110.5, 100.5) > 5, () -> s.run("list"));
            s.run("time set 12500", "tick 100");
            assertTrue(distance(villager, 110.5, 100.5) < 2.5, () -> s.run("list"));
            // Teleported back to its start, about 13.7 blocks from the bed, the villager needs a
            // fresh walk with rain on.
            s.run("time set 25000", "tp " + villager.getEntityId() + " 118 64 112", "weather rain", "tick 100");
            assertTrue(distance(villager, 110.5, 100.5) < 2.5, () -> s.run("list"));
        }
    }

    @Test
    void aVillagerWarnsOnTheFirstHitAndCallsTheGolemOnTheSecond() {
        try (StandIn s = StandIn.start()) {
            s.run("join alex 0 64 0", "effects on");
            Entity villager = spawn(s, EntityType.VILLAGER, 3, 3);
            Entity golem = spawn(s, EntityType.IRON_GOLEM, 10, 0);
            String hit = "damage " + villager.getEntityId() + " 1 by alex";
            String out = s.run("tick 10", hit, "tick 10");
            assertShows(out, "[to alex] Stop it.", "[effect] ENTITY_VILLAGER_NO");
            assertFalse(out.contains("defending"), out);
            out = s.run(hit, "tick 10", "list");
            assertShows(out, "[to alex] The village is defending itself!",
                    golem.getEntityId() + " IRON_GOLEM");
            // (?s) lets .* cross lines, while [^\n]* keeps target=alex on the golem's own line, so
            // another entity's target cannot satisfy the match.
            assertTrue(out.matches("(?s).*\n" + golem.getEntityId() + " IRON_GOLEM [^\n]*target=alex.*"), out);
        }
    }

    @Test
    void theWarningWindowRestartsAfterItEndsAndForAnotherPlayer() throws Exception {
        try (StandIn s = StandIn.startWith("warning-duration: 30000", "warning-duration: 1500")) {
            s.run("join alex 0 64 0", "join bob 0 64 4");
            Entity villager = spawn(s, EntityType.VILLAGER, 3, 3);
            spawn(s, EntityType.IRON_GOLEM, 10, 0);
            String byAlex = "damage " + villager.getEntityId() + " 1 by alex";
            String byBob = "damage " + villager.getEntityId() + " 1 by bob";
            // Alternating attackers each start over at one hit, so each is warned and no golem comes.
            String out = s.run("tick 10", byAlex, "tick 10", byBob, "tick 10", byAlex, "tick 10");
            assertShows(out, "[to bob] Stop it.");
            // split with limit -1 keeps trailing empty pieces, so 3 pieces means exactly two
            // warnings to alex, one for each of his hits around bob's.
            assertTrue(out.split("\\[to alex\\] Stop it\\.", -1).length == 3, out);
            // A hit after the window is a first hit again.
            Thread.sleep(2000);
            out = s.run("tick 10", byAlex, "tick 10");
            assertShows(out, "[to alex] Stop it.");
            assertFalse(out.contains("defending"), out);
            assertShows(s.run(byAlex, "tick 10"), "[to alex] The village is defending itself!");
        }
    }
}
