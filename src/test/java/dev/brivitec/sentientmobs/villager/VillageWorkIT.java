/*
 * Integration tests that run village work on a StandIn server. village builds a bell, a player and
 * three jobless villagers and waits until a leader and council show. newcomer brings in a villager
 * with a profession, and each test then reads block states, chest contents and entity lists that
 * the server prints as text. Waits that depend on the plugin's clock use Scene.within, which ticks
 * in real time.
 */
package dev.brivitec.sentientmobs.villager;

import static dev.brivitec.sentientmobs.StandIn.assertShows;
import static dev.brivitec.sentientmobs.villager.Scene.distance;
import static dev.brivitec.sentientmobs.villager.Scene.spawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.StandIn;
import dev.brivitec.sentientmobs.ai.core.StateMachine;

/**
 * J55, J56, J57 and J59: work and defence in a village (the bell at 100 64 100 makes its chest at
 * 98..99 64 98), whose council is three jobless villagers.
 */
class VillageWorkIT {

    /**
     * The command that prints the village chest's contents; several tests run it after a piece of
     * work.
     */
    private static final String CHEST = "block 98 64 98";

    @Test
    void aFarmerHarvestsRipeWheatIntoTheChestAndPlantsEmptyFarmland() throws Exception {
        try (StandIn s = StandIn.start()) {
            // Ripe wheat (age 7) stands on farmland, and the farmland beside it is left empty for
            // the planting check.
            s.run("setblock 106 63 106 farmland", "setblock 106 64 106 wheat age=7", "setblock 107 63 106 farmland");
            village(s);
            newcomer(s, "FARMER");
            s.run("tick 100");
            // Both commands run in one call, so harvested holds the crop block and the chest
            // contents together.
            String harvested = s.run("block 106 64 106", CHEST);
            assertShows(harvested, "WHEAT age=0", "1 WHEAT |");
            // Waits up to 30 seconds of real ticks for the empty farmland to get a fresh crop.
            assertTrue(Scene.within(s, 30, () -> s.run("block 107 64 106").contains("WHEAT age=0")), () -> s.run("list"));
            // Planting takes one seed from the chest: if it held 3 WHEAT_SEEDS after the harvest,
            // it must now hold 2.
            assertEquals(seeds(harvested) - 1, seeds(s.run(CHEST)));
        }
    }

    @Test
    void aFarmerWalksToRipeWheatBeforeItHarvestsIt() throws Exception {
        try (StandIn s = StandIn.start()) {
            // The ripe wheat is about 15.5 blocks from where newcomer puts the farmer, at 104 104,
            // so the farmer has to walk to it.
            s.run("setblock 104 63 119 farmland", "setblock 104 64 119 wheat age=7");
            village(s);
            Entity farmer = newcomer(s, "FARMER");
            assertTrue(Scene.within(s, 30, () -> s.run("block 104 64 119").contains("WHEAT age=0")), () -> s.run("list"));
            // It harvests within 1.79 blocks of a stand beside the crop (up to 2.12 from its centre).
            assertTrue(distance(farmer, 104.5, 119.5) < 4, () -> s.run("list"));
        }
    }

    @Test
    void aLibrarianWorksAtItsLecternAndPutsWhatItMadeInTheChest() throws Exception {
        try (StandIn s = StandIn.start()) {
            s.run("setblock 108 64 108 lectern");
            village(s);
            Entity librarian = newcomer(s, "LIBRARIAN");
            // The first piece of work is due 10 to 30 seconds after the librarian is first seen.
            double[] nearest = {Double.MAX_VALUE};
            assertTrue(Scene.within(s, 60, () -> {
                nearest[0] = Math.min(nearest[0], distance(librarian, 108.5, 108.5));
                return s.run(CHEST).contains("PAPER");
            }), () -> s.run("list"));
            assertShows(s.run(CHEST), "PAPER", "1 BOOK");
            // The librarian must have come within 4 blocks of the lectern's centre at some check.
            assertTrue(nearest[0] < 4, "nearest to the lectern: " + nearest[0]);
        }
    }

    @Test
    void aLibrarianWalledOffFromItsLecternGivesUpAtTheRunsCap() throws Exception {
        try (StandIn s = StandIn.start()) {
            // A wall three blocks high round the lectern, two blocks out.
            s.run("setblock 108 64 122 lectern");
            // The walls stand on z 119 and z 125 for x 105 to 111, and on x 105 and x 111 for z
            // 119 to 125 (i + 14 runs 119 to 125), each for y 64 to 66.
            for (int y = 64; y <= 66; y++) {
                for (int i = 105; i <= 111; i++) {
                    s.run("setblock " + i + " " + y + " 119 stone", "setblock " + i + " " + y + " 125 stone",
                            "setblock 105 " + y + " " + (i + 14) + " stone", "setblock 111 " + y + " " + (i + 14) + " stone");
                }
            }
            village(s);
            Entity librarian = newcomer(s, "LIBRARIAN");
            BooleanSupplier producing = () -> producing(librarian);
            // First waits up to 60 seconds for the production behaviour to start, then up to 40
            // more for it to end.
            assertTrue(Scene.within(s, 60, producing), () -> s.run("list"));
            // 240 updates (24 s) end the run at the wall, and the next is 20 s off.
            assertTrue(Scene.within(s, 40, () -> !producing(librarian)), () -> s.run("list"));
        }
    }

    @Test
    void theSupplyManagerBringsBreadToAVillagerTiredByAScare() throws Exception {
        // panic-drain goes from 1.0 to 1000.0 in config.yml so that the scare below tires the
        // fletcher.
        try (StandIn s = StandIn.startWith("panic-drain: 1.0", "panic-drain: 1000.0")) {
            village(s);
            // The council's three are no supply managers; a fourth jobless villager is.
            spawn(s, EntityType.VILLAGER, 98, 102);
            s.run("tp alex 104 64 112", "effects on");
            Entity fletcher = newcomer(s, "FLETCHER");
            s.run("tp " + fletcher.getEntityId() + " 112 64 104");
            Entity zombie = spawn(s, EntityType.ZOMBIE, 112, 118);
            // The zombie starts 14 blocks from the fletcher at 112 104, is made to target it for
            // 40 ticks and is then killed.
            s.run("tick 10", "target " + zombie.getEntityId() + " " + fletcher.getEntityId(), "tick 40",
                    "kill " + zombie.getEntityId());
            // Searches all the server output for the eat effect that effects on made visible.
            assertTrue(Scene.within(s, 30, () -> s.output().contains("[effect] ENTITY_GENERIC_EAT")), () -> s.run("list"));
            assertShows(s.run(CHEST), "15 BREAD");
        }
    }

    @Test
    void raidersNearTheChestGatherTheVillagersRoundTheLeaderAndBringASecondGolem() throws Exception {
        try (StandIn s = StandIn.start()) {
            List<Entity> villagers = village(s);
            // The village starts with one iron golem, and two pillagers near the chest must bring
            // a second within 100 ticks.
            assertEquals(1, golems(s));
            spawn(s, EntityType.PILLAGER, 104, 108);
            spawn(s, EntityType.PILLAGER, 106, 108);
            s.run("tick 100");
            assertEquals(2, golems(s));
            Entity leader = villagers.stream().filter(v -> v.getCustomName().contains("[Leader]")).findFirst().orElseThrow();
            for (Entity villager : villagers) {
                // Every villager, the leader included, must stand within 7.5 blocks of the leader
                // horizontally.
                assertTrue(distance(villager, leader.getLocation().getX(), leader.getLocation().getZ()) < 7.5, () -> s.run("list"));
            }
        }
    }

    /** The bell, alex near, three jobless villagers by the chest, and (after the council cache's second) their council. */
    private static List<Entity> village(StandIn s) throws InterruptedException {
        // Time 2500 is well before the 13000 night start, so the villagers are not sent to sleep
        // during the tests.
        s.run("setblock 100 64 100 bell", "join alex 100 64 112", "tick 40", "time set 2500");
        List<Entity> villagers = List.of(spawn(s, EntityType.VILLAGER, 95, 102), spawn(s, EntityType.VILLAGER, 96, 102),
                spawn(s, EntityType.VILLAGER, 97, 102));
        s.run("tick 20");
        // The 1.1-second pause between two 20-tick runs outlasts the council cache's second, so
        // the second run sees the council formed.
        Thread.sleep(1100);
        s.run("tick 20");
        String list = s.run("list");
        // With limit -1, split keeps trailing empty parts, so two "[Council]" tags give 3 parts.
        assertTrue(list.contains("[Leader]") && list.split("\\[Council]", -1).length == 3, list);
        assertFalse(s.run("as alex sentientmobs village info").contains("UNRESOLVED"));
        return villagers;
    }

    /** A villager that took its job out of the village's reach (so it is no supply manager) and then came in. */
    private static Entity newcomer(StandIn s, String profession) {
        // The villager is spawned at z 150, 50 blocks from the bell, takes its profession there
        // and is then teleported to 104 64 104.
        Entity villager = spawn(s, EntityType.VILLAGER, 104, 150);
        s.run("profession " + villager.getEntityId() + " " + profession, "tp " + villager.getEntityId() + " 104 64 104");
        return villager;
    }

    private static boolean producing(Entity villager) {
        StateMachine sm = SentientMobs.getInstance().getAiManager().getStateMachine(villager.getUniqueId());
        // True only while a state machine exists and its current behaviour is the one named
        // VillagerProfessionProduction.
        return sm != null && sm.getCurrentBehavior() != null
                && sm.getCurrentBehavior().getName().equals("VillagerProfessionProduction");
    }

    private static int seeds(String chest) {
        // Reads the number before " WHEAT_SEEDS" in the chest text, giving 0 when the chest lists
        // none.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+) WHEAT_SEEDS").matcher(chest);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private static int golems(StandIn s) {
        // n matches of " IRON_GOLEM " split the list into n + 1 parts, with limit -1 keeping empty
        // ones, so one less is the golem count.
        return s.run("list").split(" IRON_GOLEM ", -1).length - 1;
    }
}
