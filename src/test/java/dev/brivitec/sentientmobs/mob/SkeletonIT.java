/*
 * Drives skeletons against alex at night and reads positions and the hand field of their list
 * lines. It covers the distance band, the sword swap in melee, strafe persistence, retreat to
 * hidden cover, the classic behaviours when smart mode is off, and squad targeting. Each startWith
 * pair names config text and its replacement, as in Scene.edit.
 */
package dev.brivitec.sentientmobs.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.api.Test;

import dev.brivitec.sentientmobs.StandIn;
import dev.brivitec.sentientmobs.ai.system.squad.SquadManager;

/** J22: SmartSkeleton's distance band and sword swap; the classic behaviours when it is off. */
class SkeletonIT {

    @Test
    void aSkeletonKeepsItsBandAndSwapsToASwordOnlyWithinMeleeRange() {
        try (StandIn server = StandIn.start()) {
            server.run("join alex 0 64 0", "time set 14000");
            int skeleton = server.summon("skeleton", 7, 64, 0);
            server.run("tick 60");
            double[] at = Scene.at(server, skeleton);
            // After 60 ticks from 7 blocks away, the skeleton must have backed out beyond 8 and
            // still hold the bow.
            assertTrue(Scene.distance(at, 0, 0) > 8 && Scene.line(server, skeleton).contains("hand=BOW"), server.output());

            // Alex is moved 6 blocks closer along x, and the skeleton must reopen the gap past 8.
            server.run("tp alex " + (at[0] - 6) + " 64 " + at[2], "tick 60");
            assertTrue(Scene.distance(Scene.at(server, skeleton), at[0] - 6, at[2]) > 8, server.output());

            at = Scene.at(server, skeleton);
            server.run("tp alex " + (at[0] - 2) + " 64 " + at[2], "tick 4");
            // At 2 blocks, the sword must be in hand within 4 ticks.
            assertTrue(Scene.line(server, skeleton).contains("hand=STONE_SWORD"), server.output());
            server.run("tp alex " + (at[0] - 10) + " 64 " + at[2], "tick 10");
            // At 10 blocks, it must switch back to the bow.
            assertTrue(Scene.line(server, skeleton).contains("hand=BOW"), server.output());
        }
    }

    @Test
    void aSkeletonKeepsOnStrafingOnceALowChanceStartedIt() {
        // Lowers the strafe chance from 0.7 to 0.1, removes trait randomness and turns off default
        // archetypes, so only a lasting strafe can pass.
        try (StandIn server = StandIn.startWith("    interval: 15\n    chance: 0.7", "    interval: 15\n    chance: 0.1",
                "trait-randomness: 0.35", "trait-randomness: 0", "default-archetypes: true", "default-archetypes: false")) {
            server.run("time set 14000", "join alex 0 64 0");
            int skeleton = server.summon("skeleton", 12, 64, 0);
            // A strafe runs for 50 updates once rolled; rolled again each update, it stopped after one.
            // Counted from the first step, whenever the low chance comes up.
            int moving = 0;
            int counted = 0;
            double[] last = Scene.at(server, skeleton);
            // A step counts as moving when the skeleton shifts over 0.01 blocks in 2 ticks.
            // Counting starts at the first movement and stops after 200 counted steps or 500
            // iterations.
            for (int i = 0; i < 500 && counted < 200; i++) {
                server.run("tick 2");
                double[] at = Scene.at(server, skeleton);
                if (Scene.distance(at, last[0], last[2]) > 0.01) moving++;
                if (moving > 0) counted++;
                last = at;
            }
            // More than 25 moving steps out of up to 200 means the strafe persisted instead of
            // ending after one update.
            assertTrue(moving > 25, moving + "\n" + server.output());
        }
    }

    @Test
    void aSkeletonAtLowHealthRetreatsTowardCoverHiddenFromThePlayer() {
        try (StandIn server = StandIn.startWith("trait-randomness: 0.35", "trait-randomness: 0", "default-archetypes: true", "default-archetypes: false")) {
            // A roof two blocks above the ground at z 4..10, hidden from alex by a wall at z 3.
            for (int x = 4; x <= 20; x++) server.run("setblock " + x + " 64 3 stone", "setblock " + x + " 65 3 stone");
            // The roof at y 66 covers x 13..20 and z 4..10, just beyond the end of the skeleton's
            // start at x 12.
            for (int x = 13; x <= 20; x++) {
                for (int z = 4; z <= 10; z++) server.run("setblock " + x + " 66 " + z + " stone");
            }
            server.run("time set 14000", "join alex 0 64 0");
            int skeleton = server.summon("skeleton", 12, 64, 0);
            // Fourteen damage takes it from 20 to 6 health, which counts as low here.
            server.run("tick 10", "damage " + skeleton + " 14 by alex", "tick 40");
            // It started at z 0, so z above 1.5 means it moved toward the walled cover side.
            assertTrue(Scene.at(server, skeleton)[2] > 1.5, server.output());
        }
    }

    @Test
    void withSmartSkeletonOffTheClassicRepositionBacksAwayWithTheBow() {
        try (StandIn server = StandIn.start()) {
            // The trailing "pillager:" pins the replacement to the smart block directly before
            // that key.
            Scene.edit(server, "config.yml", "  smart:\n    enabled: true\npillager:", "  smart:\n    enabled: false\npillager:");
            server.run("sentientmobs reload", "join alex 0 64 0", "time set 14000");
            int skeleton = server.summon("skeleton", 3, 64, 0);
            server.run("tick 80");
            // With smart mode off, the skeleton still ends beyond 8 blocks and keeps the bow.
            assertTrue(Scene.distance(Scene.at(server, skeleton), 0, 0) > 8, server.output());
            assertTrue(Scene.line(server, skeleton).contains("hand=BOW"), server.output());
        }
    }

    @Test
    void withSmartSkeletonOffClassicSkeletonsStrafe() {
        try (StandIn server = StandIn.start()) {
            Scene.edit(server, "config.yml", "  smart:\n    enabled: true\npillager:", "  smart:\n    enabled: false\npillager:");
            server.run("sentientmobs reload", "join alex 0 64 0", "time set 14000");
            int[] skeletons = {server.summon("skeleton", 12, 64, 0), server.summon("skeleton", -12, 64, 0)};
            double[] sideways = new double[skeletons.length];
            for (int i = 0; i < 8; i++) {
                server.run("tick 20");
                // Both skeletons start at z 0, so the largest |z| seen over 160 ticks measures
                // sideways movement.
                for (int s = 0; s < skeletons.length; s++) sideways[s] = Math.max(sideways[s], Math.abs(Scene.at(server, skeletons[s])[2]));
            }
            assertTrue(sideways[0] > 0.3 && sideways[1] > 0.3, server.output());
        }
    }

    @Test
    void aSkeletonSquadTakesTheVillagerBesideItAsTarget() {
        // Lowering min-size to 1 lets a single skeleton form a squad.
        try (StandIn server = StandIn.startWith("min-size: 2", "min-size: 1")) {
            // A squad of one; alex is nearer than 36 blocks but beyond the skeleton's own follow range.
            server.run("join alex 0 64 0", "time set 14000");
            int skeleton = server.summon("skeleton", 30, 64, 0);
            int villager = server.summon("villager", 33, 64, 0);
            server.run("tick 40");
            SquadManager squads = server.plugin().getSquadManager();
            // The squad's target must be the villager's entity object, not alex.
            assertEquals(server.entity(villager), squads.getSquad((LivingEntity) server.entity(skeleton)).getTarget(), server.output());
        }
    }
}
