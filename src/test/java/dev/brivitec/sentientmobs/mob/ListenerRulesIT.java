/*
 * Four listener rules are checked through damage commands and list lines. Skeleton friendly fire
 * does no damage, and the cap applies to a sword skeleton's hit on a player. Golems of allied
 * villages do not target each other, while a zombie and a golem still target normally near those
 * villages.
 */
package dev.brivitec.sentientmobs.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.brivitec.sentientmobs.StandIn;

/** J29: skeleton friendly fire is cancelled; the sword-skeleton cap; a target event between allied villages' villagers and golems is cancelled, not one with a monster. */
class ListenerRulesIT {

    @Test
    void aSkeletonHitByASkeletonTakesNoDamageButAPlayersHitCounts() {
        try (StandIn server = StandIn.start()) {
            server.run("join alex 0 64 0");
            int hit = server.summon("skeleton", 4, 64, 0);
            int shooter = server.summon("skeleton", 4, 64, 3);
            server.run("tick 2", "damage " + hit + " 5 by " + shooter);
            // A 5-point hit from another skeleton leaves full health of 20.
            assertEquals(20.0, Scene.health(server, hit), server.output());
            server.run("damage " + hit + " 5 by alex");
            // The same 5 points from alex count: 20 − 5 = 15.
            assertEquals(15.0, Scene.health(server, hit), server.output());
        }
    }

    @Test
    void aGolemHitByAnAlliedVillagesGolemDoesNotTargetIt() {
        try (StandIn server = Scene.twoVillages("ALLIED")) {
            server.run("join alex 0 64 5");
            int west = server.summon("iron_golem", -5, 64, 0);
            int east = server.summon("iron_golem", 5, 64, 0);
            server.run("tick 2", "damage " + west + " 5 by " + east);
            // Only a target on the hitting golem is ruled out; the west golem may target anything
            // else.
            assertFalse(Scene.line(server, west).contains("target=" + east), server.output());
        }
    }

    @Test
    void aSwordSkeletonsHitOnAPlayerIsCappedAtTwo() {
        try (StandIn server = StandIn.start()) {
            server.run("join alex 0 64 0");
            int skeleton = server.summon("skeleton", 30, 64, 0);
            // The stone sword is picked up first so the cap applies; the 7 asked for becomes 2,
            // leaving alex at 20 − 2 = 18.
            server.run("pickup " + skeleton + " stone_sword 1", "damage alex 7 by " + skeleton);
            assertTrue(server.run("list").contains("PLAYER 0.0 64.0 0.0 hp=18.0/20.0"), server.output());
        }
    }

    @Test
    void nearAlliedVillagesAZombieTargetsThePlayerAndAGolemTheZombie() {
        try (StandIn server = Scene.twoVillages("ALLIED")) {
            server.run("time set 14000", "join alex 5 64 0");
            int zombie = server.summon("zombie", -5, 64, 0);
            int golem = server.summon("iron_golem", 8, 64, 3);
            server.run("tick 40");
            assertTrue(Scene.line(server, zombie).contains("target=alex"), server.output());
            // The alliance must not stop a golem from targeting a zombie.
            assertTrue(Scene.line(server, golem).contains("target=" + zombie), server.output());
        }
    }
}
