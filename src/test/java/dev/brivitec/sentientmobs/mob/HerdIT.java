/*
 * A player hits one of three cows, and the whole herd must target him and hurt him. After he dies,
 * every cow drops its target. Standing back among them afterwards, he must keep full health.
 */
package dev.brivitec.sentientmobs.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.brivitec.sentientmobs.StandIn;

/** J28: a herd charges the player who hit one of them, and forgives him when he dies. */
class HerdIT {

    @Test
    void cowsChargeTheAttackerAndStopWhenHeDies() {
        try (StandIn server = StandIn.start()) {
            server.run("join alex 0 64 0");
            int[] cows = {server.summon("cow", 6, 64, 0), server.summon("cow", 7, 64, 2), server.summon("cow", 7, 64, -2)};
            // Only the first cow is hit; the other two must join in on their own.
            server.run("tick 10", "damage " + cows[0] + " 1 by alex", "tick 60");
            for (int cow : cows) assertTrue(Scene.line(server, cow).contains("target=alex"), server.output());
            // Entity 1, the first joined, is alex here; health below 20 shows the charge landed.
            assertTrue(Scene.health(server, 1) < 20, server.output());

            server.run("kill alex", "tick 10");
            // Right after the death, no cow may keep any target, not just alex.
            for (int cow : cows) assertFalse(Scene.line(server, cow).contains("target="), server.output());
            server.run("tp alex 6 64 1", "tick 60");
            // Sixty ticks in reach of the herd with health still exactly 20 shows the grudge is
            // gone.
            assertEquals(20.0, Scene.health(server, 1), server.output());
        }
    }
}
