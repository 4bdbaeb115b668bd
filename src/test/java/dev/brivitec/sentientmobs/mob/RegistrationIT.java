/*
 * Counts the mobs the plug-in manages through the "Active Entities" figure of "sentientmobs
 * status". It covers every listed type, a mob left without a player within 48 blocks, and a type
 * switched off in config.yml at reload. Status is always read after enough ticks for new mobs to
 * register.
 */
package dev.brivitec.sentientmobs.mob;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.brivitec.sentientmobs.StandIn;

/** J20: registration and the AI loop, far from players too; the per-type switches, at reload too. */
class RegistrationIT {

    @Test
    void statusCountsEveryRegisteredMob() {
        try (StandIn server = StandIn.start()) {
            server.run("join alex 0 64 0");
            String[] types = {"zombie", "skeleton", "creeper", "spider", "enderman", "pillager", "iron_golem", "cow", "villager"};
            for (int i = 0; i < types.length; i++) {
                // Nine mobs are placed on a 6-block circle at i radians apart, so none start on
                // the same spot.
                server.summon(types[i], 6 * Math.cos(i), 64, 6 * Math.sin(i));
            }
            server.run("tick 20");
            assertTrue(server.run("sentientmobs status").contains("Active Entities: 9"), server.output());
        }
    }

    @Test
    void aMobKeepsItsAiWhileNoPlayerIsWithin48Blocks() {
        try (StandIn server = StandIn.start()) {
            server.run("join alex 0 64 0");
            server.summon("zombie", 12, 64, 0);
            server.summon("skeleton", 5, 64, 0);
            // Alex goes 90 blocks away for 40 ticks and then returns; both mobs must still count.
            server.run("tick 20", "tp alex 90 64 0", "tick 40", "tp alex 0 64 0", "tick 20");
            assertTrue(server.run("sentientmobs status").contains("Active Entities: 2"), server.output());
        }
    }

    @Test
    void aTypeSwitchedOffAtReloadLosesItsAiAndNewOnesGetNone() {
        try (StandIn server = StandIn.start()) {
            server.run("join alex 0 64 0");
            server.summon("zombie", 12, 64, 0);
            server.summon("skeleton", 5, 64, 0);
            server.run("tick 20");
            Scene.edit(server, "config.yml", "zombie:\n  enabled: true", "zombie:\n  enabled: false");
            server.run("sentientmobs reload");
            // After reload, only the skeleton stays counted: the existing zombie lost its AI.
            assertTrue(server.run("sentientmobs status").contains("Active Entities: 1"), server.output());
            server.summon("zombie", -15, 64, 0);
            server.summon("skeleton", -15, 64, 4);
            server.run("tick 20");
            // The new skeleton raises the count to 2 while the new zombie adds nothing.
            assertTrue(server.run("sentientmobs status").contains("Active Entities: 2"), server.output());
        }
    }
}
