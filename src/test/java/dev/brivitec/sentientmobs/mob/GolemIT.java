/*
 * Four scenes exercise iron golems: a patrol round the spawn point, a chest thief, golems of two
 * villages at war, and threat rumours spread to nearby mobs. The village scene comes from
 * Scene.twoVillages. The last scene reads the plug-in's MemoryManager directly through the rumours
 * helper.
 */
package dev.brivitec.sentientmobs.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import dev.brivitec.sentientmobs.StandIn;
import dev.brivitec.sentientmobs.ai.system.memory.MemoryCategory;
import dev.brivitec.sentientmobs.ai.system.memory.MemoryManager;

/** J27: golem patrol, a chest thief and a village at war. */
class GolemIT {

    @Test
    void aGolemPatrolsRoundItsHome() {
        try (StandIn server = StandIn.start()) {
            server.run("join alex 0 64 0");
            int golem = server.summon("iron_golem", 5, 64, 5);
            double farthest = 0;
            double least = Double.MAX_VALUE;
            double most = -Double.MAX_VALUE;
            // There are eight samples 100 ticks apart. Only samples more than 8 blocks from the
            // start at (5, 5) record a bearing, so the spread covers its excursions, not its
            // dawdling near home.
            for (int i = 0; i < 8; i++) {
                server.run("tick 100");
                double[] at = Scene.at(server, golem);
                farthest = Math.max(farthest, Scene.distance(at, 5, 5));
                if (Scene.distance(at, 5, 5) > 8) {
                    double bearing = Math.atan2(at[2] - 5, at[0] - 5);
                    least = Math.min(least, bearing);
                    most = Math.max(most, bearing);
                }
            }
            // A spread over 0.5 radians means it went out in more than one direction; 10 to 40
            // bounds how far it roamed.
            assertTrue(farthest > 10 && farthest < 40 && most - least > 0.5, server.output());
        }
    }

    @Test
    void aGolemTargetsThePlayerWhoEmptiedTheVillageChest() {
        try (StandIn server = StandIn.start()) {
            server.run("setblock 10 64 10 bell", "join alex 0 64 0", "tick 40");
            int golem = server.summon("iron_golem", 12, 64, 4);
            // The chest sits one block west and two north of the bell, the same offset IllagerIT
            // reads its 16 bread from. These takes remove its stocked food.
            server.run("tick 20", "open alex 9 64 8", "take alex bread 16", "take alex wheat_seeds 32", "take alex carrot 16",
                    "take alex potato 16", "close alex", "tick 20");
            assertTrue(Scene.line(server, golem).contains("target=alex"), server.output());
        }
    }

    @Test
    void golemsOfVillagesAtWarFightWhenWarIsEnabled() {
        try (StandIn server = Scene.twoVillages("AT_WAR")) {
            // War is read from config.yml, which ships with it disabled, so it is switched on and
            // reloaded before the golems exist.
            Scene.edit(server, "config.yml", "  war:\n    enabled: false", "  war:\n    enabled: true");
            server.run("sentientmobs reload", "join alex 0 64 5");
            int west = server.summon("iron_golem", -10, 64, 0);
            int east = server.summon("iron_golem", 10, 64, 0);
            server.run("tick 100");
            // Golems start at 100 health, so any loss on either side shows they fought.
            assertTrue(Scene.health(server, west) < 100 || Scene.health(server, east) < 100, server.output());
        }
    }

    @Test
    void aGolemsRumourOfAMonsterReachesMobsNearItNotAMobFarAway() {
        try (StandIn server = StandIn.start()) {
            // Bob stands by the far zombie, 200 blocks from where the golem will appear.
            server.run("time set 14000", "join alex 0 64 0", "join bob 200 64 0");
            int far = server.summon("zombie", 205, 64, 0);
            // The far zombie exists 20 ticks before the golem, so it had the same chance to hear
            // any rumour.
            server.run("tick 20");
            server.summon("iron_golem", 5, 64, 0);
            int near = server.summon("zombie", 10, 64, 5);
            server.run("tick 20");
            MemoryManager memory = server.plugin().getMemoryManager();
            assertTrue(rumours(server, memory, near) > 0, server.output());
            assertEquals(0, rumours(server, memory, far));
        }
    }

    /**
     * Counts the mob's THREAT memories whose description starts with "Rumor from"; other threat
     * memories are ignored.
     */
    private static long rumours(StandIn server, MemoryManager memory, int id) {
        UUID uuid = server.entity(id).getUniqueId();
        return memory.getMemories(uuid, MemoryCategory.THREAT).stream().filter(m -> m.getDescription().startsWith("Rumor from")).count();
    }
}
