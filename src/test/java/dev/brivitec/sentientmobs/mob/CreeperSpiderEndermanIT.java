/*
 * Three scenes each start a fresh server, place blocks with setblock, join alex and summon a mob.
 * They then advance ticks and read the mob's position or list line through Scene. The asserts
 * check where the mob ended up, which effects the tick output printed, or whether its line names a
 * target. Each failure message carries the whole server output.
 */
package dev.brivitec.sentientmobs.mob;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.brivitec.sentientmobs.StandIn;

/** J23 creeper flank, J24 spider chase and climb, J25 enderman rain teleport and eye contact. */
class CreeperSpiderEndermanIT {

    @Test
    void aCreeperInFrontOfAPlayerAtAPitComesRoundToTheSide() {
        try (StandIn server = StandIn.start()) {
            // The player faces +z (yaw 0) with a pit right in front: the straight approach ends unsafe.
            for (int y = 59; y <= 63; y++) server.run("setblock 0 " + y + " 1 air");
            server.run("join alex 0.5 64 0.5");
            // The creeper starts 14 blocks straight ahead of alex along +z, so a direct line ends
            // at the pit dug at z 1.
            int creeper = server.summon("creeper", 0.5, 64, 14.5);
            server.run("tick 140");
            double[] at = Scene.at(server, creeper);
            // Passes only if the creeper's z is below 2.5 while it stands within 6 blocks of alex.
            assertTrue(at[2] < 2.5 && Scene.distance(at, 0.5, 0.5) < 6, server.output());
        }
    }

    @Test
    void atNightASpiderGoesOverAWallToAPlayerItCannotSee() {
        // The wall at x 5 spans z -5..5 and y 64..66, so its top surface is y 67.
        try (StandIn server = StandIn.start()) {
            for (int z = -5; z <= 5; z++) {
                for (int y = 64; y <= 66; y++) server.run("setblock 5 " + y + " " + z + " stone");
            }
            // The wall hides alex from the spider, so a spider that SentientMobs does not lead stays.
            server.run("join alex 0 64 0", "time set 14000");
            int spider = server.summon("spider", 12, 64, 0);
            // The peak height is sampled every 2 ticks over 120 ticks, so a brief climb over the
            // wall is not missed between samples.
            double highest = 0;
            for (int i = 0; i < 60; i++) {
                server.run("tick 2");
                highest = Math.max(highest, Scene.at(server, spider)[1]);
            }
            // A peak of 67 or more means the spider got onto the wall, and ending within 3 blocks
            // means it reached alex.
            assertTrue(highest >= 67 && Scene.distance(Scene.at(server, spider), 0, 0) < 3, server.output());
        }
    }

    @Test
    void anEndermanInRainTeleportsUnderARoofAndOneThePlayerLooksAtTargetsHim() {
        try (StandIn server = StandIn.start()) {
            for (int x = 8; x <= 12; x++) {
                for (int z = 3; z <= 7; z++) server.run("setblock " + x + " 67 " + z + " stone");
            }
            // "effects on" makes the following tick output list effect lines, which the next
            // assert reads.
            server.run("join alex 0 64 0", "weather rain", "effects on");
            int wet = server.summon("enderman", -3, 64, -3);
            String effects = server.run("tick 60");
            assertTrue(effects.contains("[effect] PORTAL") && effects.contains("[effect] ENTITY_ENDERMAN_TELEPORT"), effects);
            double[] at = Scene.at(server, wet);
            // The roof covers x 8..12 and z 3..7, so these bounds accept any spot under it.
            assertTrue(at[0] >= 8 && at[0] < 13 && at[2] >= 3 && at[2] < 8, server.output());

            server.run("weather clear", "time set 14000");
            int seen = server.summon("enderman", 0, 64, 8);
            // Alex keeps the default facing, which the creeper scene treats as +z, so the enderman
            // at z 8 is in front and the one at z -8 is behind.
            int behind = server.summon("enderman", 0, 64, -8);
            server.run("tick 10");
            assertTrue(Scene.line(server, seen).contains("target=alex"), server.output());
            // An enderman behind alex must have no target at all.
            assertFalse(Scene.line(server, behind).contains("target="), server.output());
        }
    }
}
