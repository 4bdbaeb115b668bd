package dev.brivitec.sentientmobs.mob;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.brivitec.sentientmobs.StandIn;

/** J20: registration and the AI loop, the per-type switches and the 48-block drop. */
class RegistrationIT {

    @Test
    void statusCountsTheMobsNearAPlayerOnly() {
        try (StandIn server = StandIn.start()) {
            server.run("join alex 0 64 0");
            String[] types = {"zombie", "skeleton", "creeper", "spider", "enderman", "pillager", "iron_golem", "cow", "villager"};
            for (int i = 0; i < types.length; i++) {
                Scene.summon(server, types[i], 6 * Math.cos(i), 64, 6 * Math.sin(i));
            }
            Scene.summon(server, "zombie", 80, 64, 0);
            server.run("tick 20");
            assertTrue(server.run("sentientmobs status").contains("Active Entities: 9"), server.output());
        }
    }

    @Test
    void aMobBeyond48BlocksIsDroppedAndADisabledTypeGetsNoAi() {
        try (StandIn server = StandIn.start()) {
            server.run("join alex 0 64 0");
            Scene.summon(server, "zombie", 40, 64, 0);
            Scene.summon(server, "skeleton", 5, 64, 0);
            server.run("tick 20");
            assertTrue(server.run("sentientmobs status").contains("Active Entities: 2"), server.output());
            server.run("tp alex -20 64 0", "tick 20");
            assertTrue(server.run("sentientmobs status").contains("Active Entities: 1"), server.output());

            Scene.edit(server, "config.yml", "zombie:\n  enabled: true", "zombie:\n  enabled: false");
            server.run("sentientmobs reload");
            Scene.summon(server, "zombie", -15, 64, 0);
            Scene.summon(server, "skeleton", -15, 64, 4);
            server.run("tick 20");
            assertTrue(server.run("sentientmobs status").contains("Active Entities: 2"), server.output());
        }
    }
}
