/*
 * Starts a server through StandIn for each test, places players, blocks and zombies with console
 * commands, advances ticks and reads each mob's position back through Scene. Every test holds its
 * server in try-with-resources, so the server is closed even when an assertion fails. Most tests
 * set the time to 14000, which is night; the two sun tests keep the starting time. Three tests
 * change configuration text before the plug-in acts, so a behaviour that would otherwise depend on
 * chance or group size always applies.
 */
package dev.brivitec.sentientmobs.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.api.Test;

import dev.brivitec.sentientmobs.StandIn;
import dev.brivitec.sentientmobs.ai.system.squad.Squad;
import dev.brivitec.sentientmobs.ai.system.squad.SquadManager;

/** J21: SmartZombie (pursue, encircle, retreat) and sunlight avoidance. */
class ZombieIT {

    @Test
    void atNightAZombieBacksOffFromThePlayerAtLowHealth() {
        try (StandIn server = StandIn.start()) {
            server.run("join alex 0 64 0", "time set 14000");
            // The zombie starts 12 blocks east of alex, and the 100 ticks before the hit let it
            // close in.
            int zombie = server.summon("zombie", 12, 64, 0);
            server.run("tick 100");
            // 19 damage is just under a vanilla zombie's 20 health, so the zombie is left at low
            // health, the case the retreat is for; the distance right after the hit is the
            // baseline.
            server.run("damage " + zombie + " 19 by alex");
            double hurtAt = Scene.distance(Scene.at(server, zombie), 0, 0);
            double farthest = 0;
            // Samples six times, 5 ticks apart, and keeps the greatest distance, so a zombie that
            // backs off and then returns still passes; hit at 1.5 blocks from alex, it must reach
            // beyond 3.5.
            for (int i = 0; i < 6; i++) {
                server.run("tick 5");
                farthest = Math.max(farthest, Scene.distance(Scene.at(server, zombie), 0, 0));
            }
            assertTrue(farthest > hurtAt + 2, hurtAt + " -> " + farthest + "\n" + server.output());
        }
    }

    @Test
    void zombiesInAGroupLeaveTheStraightLineForSlotsRoundThePlayer() {
        try (StandIn server = StandIn.start()) {
            Scene.edit(server, "config.yml", "    chance: 0.4\n    min-group-size: 3", "    chance: 1.0\n    min-group-size: 1");
            Scene.edit(server, "config.yml", "default-archetypes: true", "default-archetypes: false");
            server.run("sentientmobs reload", "join alex 0 64 0", "time set 14000");
            int[] zombies = new int[4];
            // All four zombies spawn at one point on the x axis, so z starts at 0, and a z beyond
            // ±1.2 at any of the eight samples means some zombie left the straight line.
            for (int i = 0; i < zombies.length; i++) zombies[i] = server.summon("zombie", 10, 64, 0);
            double widest = 0;
            for (int i = 0; i < 8; i++) {
                server.run("tick 8");
                for (int zombie : zombies) widest = Math.max(widest, Math.abs(Scene.at(server, zombie)[2]));
            }
            assertTrue(widest > 1.2, server.output());
        }
    }

    @Test
    void inDaySunAZombieWalksIntoTheShadeOfARoof() {
        try (StandIn server = StandIn.start()) {
            // Builds a 5 by 5 stone roof at y 67 over x 8 to 12 and z 3 to 7; the assertion's
            // bounds 13 and 8 are exclusive because a position inside block 12 runs up to just
            // under 13.
            for (int x = 8; x <= 12; x++) {
                for (int z = 3; z <= 7; z++) server.run("setblock " + x + " 67 " + z + " stone");
            }
            // alex joins 36 blocks west of the zombie, on the side away from the roof, so reaching
            // shade means moving away from the player.
            server.run("join alex -32 64 5");
            int zombie = server.summon("zombie", 4, 64, 5);
            server.run("tick 300");
            double[] at = Scene.at(server, zombie);
            assertTrue(at[0] >= 8 && at[0] < 13 && at[2] >= 3 && at[2] < 8, server.output());
        }
    }

    @Test
    void inDaySunWithNoShadeAZombieHeadsForOpenWater() {
        try (StandIn server = StandIn.start()) {
            // The water sits at x 6, one level below the zombie's feet, with alex 40 blocks the
            // other way, so x above 3 after 100 ticks counts as heading for the water.
            server.run("join alex -40 64 0", "setblock 6 63 0 water");
            int zombie = server.summon("zombie", 0, 64, 0);
            server.run("tick 100");
            assertTrue(Scene.at(server, zombie)[0] > 3, server.output());
        }
    }

    @Test
    void aHuskAtLowHealthBacksOffAsAZombieDoes() {
        try (StandIn server = StandIn.start()) {
            server.run("join alex 0 64 0", "time set 14000");
            int husk = server.summon("husk", 8, 64, 0);
            server.run("tick 30", "damage " + husk + " 19 by alex", "tick 20");
            assertTrue(Scene.distance(Scene.at(server, husk), 0, 0) > 5, server.output());
        }
    }

    @Test
    void aLoneZombieInclinedToEncircleStillPursues() {
        // The arguments pair old and new configuration text, as the edits in the second test do:
        // encircling chance 1.0 with a minimum group of 1, no trait randomness and no default
        // archetypes.
        try (StandIn server = StandIn.startWith("    chance: 0.4\n    min-group-size: 3", "    chance: 1.0\n    min-group-size: 1",
                "trait-randomness: 0.35", "trait-randomness: 0", "default-archetypes: true", "default-archetypes: false")) {
            // The stone hides alex, so the zombie's vanilla goal leaves it and only the plug-in brings it on.
            server.run("time set 14000", "setblock 9 65 0 stone", "join alex 10 64 0");
            // The zombie starts 10 blocks from alex, with the stone at head height between them.
            int zombie = server.summon("zombie", 0, 64, 0);
            server.run("tick 40");
            assertTrue(Scene.at(server, zombie)[0] > 3, server.output());
        }
    }

    @Test
    void aZombieGoesForTheNearerOfTwoHiddenPlayersWhateverTheirOrder() {
        try (StandIn server = StandIn.start()) {
            // alex stands 5 blocks east and bob 20 blocks west, each behind stone at head height,
            // and alex joins first; x above 2 means the zombie went for the nearer alex.
            server.run("time set 14000", "setblock 4 65 0 stone", "setblock -18 65 0 stone", "join alex 5 64 0", "join bob -20 64 0");
            int zombie = server.summon("zombie", 0, 64, 0);
            server.run("tick 40");
            assertTrue(Scene.at(server, zombie)[0] > 2, server.output());
        }
    }

    @Test
    void aZombieWhoseTargetWentOutOfRangeTakesAHiddenPlayerNearBy() {
        try (StandIn server = StandIn.start()) {
            server.run("time set 14000", "join bob 6 64 0");
            int zombie = server.summon("zombie", 0, 64, 0);
            // bob leaves the detection range; the stone hides carl, so only the plug-in brings the zombie on.
            server.run("tick 40", "setblock -8 65 -1 stone", "setblock -8 65 0 stone", "setblock -8 65 1 stone",
                    "join carl -10 64 0", "tp bob 70 64 0", "tick 80");
            // x below 0 means the zombie turned from bob's old spot at x 6 toward carl at x -10.
            assertTrue(Scene.at(server, zombie)[0] < 0, server.output());
        }
    }

    @Test
    void aZombieThatMeetsAnotherSquadIsAMemberOfOneSquadOnly() {
        // With min-size 1, a single zombie can hold a squad alone, so both zombies have a squad
        // before they meet.
        try (StandIn server = StandIn.startWith("min-size: 2", "min-size: 1")) {
            server.run("join alex 0 64 0", "time set 14000");
            int west = server.summon("zombie", -20, 64, 0);
            int east = server.summon("zombie", 20, 64, 0);
            server.run("tick 20");
            SquadManager squads = server.plugin().getSquadManager();
            // east's squad is read while the two zombies are still 40 blocks apart, before the
            // teleport puts east 2 blocks from west.
            Squad eastSquad = squads.getSquad((LivingEntity) server.entity(east));
            server.run("tp " + east + " -18 64 0", "tick 20");
            UUID id = server.entity(east).getUniqueId();
            // Counts which of the two squads list east's UUID among their members; 1 means east is
            // in exactly one, whether it joined west's squad or stayed in its own.
            assertEquals(1, Stream.of(squads.getSquad((LivingEntity) server.entity(west)), eastSquad).filter(s -> s.getMembers().containsKey(id)).count());
        }
    }
}
