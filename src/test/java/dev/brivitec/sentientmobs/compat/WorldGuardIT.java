package dev.brivitec.sentientmobs.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.brivitec.sentientmobs.StandIn;

/** J60 with the stand-in WorldGuard in plugins/. */
class WorldGuardIT {

    @Test
    void regionFlagsStopAiAndGolemCallsThere() {
        StandIn standIn = StandIn.start("worldguard.jar");
        assertTrue(standIn.output().contains("WorldGuard detected"), standIn.output());
        assertTrue(standIn.output().contains("Registered WorldGuard flag 'sentient-ai'"), standIn.output());
        // Day, the player beyond a zombie's own follow range: only SentientMobs moves them, each
        // into the shade of a stone roof, except where the region denies it.
        for (int x = 24; x <= 28; x++) {
            for (int z = -2; z <= 2; z++) standIn.run("setblock " + x + " 67 " + z + " stone", "setblock " + -x + " 67 " + z + " stone");
        }
        standIn.run("join alex 0 64 40", "rg define calm 10 60 -10 30 80 10", "rg flag calm sentient-ai deny",
                "summon zombie 20 64 0", "summon zombie -20 64 0", "tick 300");
        String list = standIn.run("list");
        assertTrue(list.contains("2 ZOMBIE 20.0 64.0 0.0 "), list);
        double outsideX = Double.parseDouble(list.split("\n3 ZOMBIE ")[1].split(" ")[0]);
        assertTrue(outsideX > -29 && outsideX <= -23, list);

        // A villager calls a golem at the creeper beside it (golems don't hunt creepers themselves),
        // except where the region denies mob-spawning.
        standIn.run("kill 2", "kill 3", "time set 1000", "tp alex 5 64 0",
                "rg define market 32 60 -10 52 80 10", "rg flag market mob-spawning deny",
                "summon villager 42 64 2", "summon iron_golem 46 64 6", "summon creeper 40 64 2",
                "summon villager -30 64 2", "summon iron_golem -34 64 6", "summon creeper -28 64 2", "tick 40");
        list = standIn.run("list");
        assertTrue(list.matches("(?s).*\n5 IRON_GOLEM [^\n]*hp=100.0/100.0\n.*"), list);
        assertTrue(list.matches("(?s).*\n8 IRON_GOLEM [^\n]*target=9.*"), list);
        // Nor is a golem called there on a player's second hit on a villager.
        String out = standIn.run("kill 6", "tp alex 40 64 6", "damage 4 1 by alex", "tick 10", "damage 4 1 by alex", "tick 10", "list");
        assertTrue(out.contains("[to alex] The villager cries out for help!") && !out.contains("defending"), out);
        assertTrue(out.matches("(?s).*\n5 IRON_GOLEM [^\n]*\n.*") && !out.contains("target=alex"), out);
        standIn.close();
    }

    @Test
    void withoutWorldGuardRegionGatingIsOff() {
        StandIn standIn = StandIn.start();
        assertTrue(standIn.output().contains("WorldGuard not found — region gating disabled."), standIn.output());
        standIn.close();
    }
}
