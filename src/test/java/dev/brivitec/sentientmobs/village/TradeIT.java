/*
 * Checks the village shops: supply-manager trades that take goods from the community chest and pay
 * emeralds into it, the cap on supply managers and their exclusion from the council, prices that
 * follow chest contents and reputation, jobless villagers' seed trades and feeding, and festival
 * days. Each test starts from Villages.village(), some with configuration text swapped, summons
 * villagers near the chest, and reads offers and chest contents from command output. laborer()
 * brings a villager in from far away, so no chest seats it as a supply manager.
 */
package dev.brivitec.sentientmobs.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Chest;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import dev.brivitec.sentientmobs.StandIn;

class TradeIT {

    @AfterEach
    void stop() {
        Villages.stopAll();
    }

    /**
     * Block coordinates as "x y z", the form the commands take.
     */
    private static String at(Location location) {
        return location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ();
    }

    /** A jobless villager that no chest made a supply manager: it comes from afar. */
    private static int laborer(StandIn standIn) {
        // Summoned about 167 blocks from the chest, then teleported in next to it.
        int id = standIn.summon("villager", 31, 64, 200);
        standIn.run("tp " + id + " 33 64 33");
        return id;
    }

    @Test
    void j35TheSupplyManagersShopTradesThroughTheChestAndRefusesWhatItLacks() {
        StandIn standIn = Villages.village();
        standIn.run("join bob 36 64 36");
        // The first villager in the village; the shop text shows it serves as supply manager.
        int manager = standIn.summon("villager", 31, 64, 33);
        String chest = at(Villages.only(standIn).getChestLocation());
        String shop = standIn.run("interact alex " + manager, "tick 2");
        assertTrue(shop.contains("opens a shop. Emeralds from sales will go into the Community Chest."), shop);
        assertTrue(shop.contains("1) 3 EMERALD -> 3 BREAD; 2) 2 EMERALD -> 8 WHEAT_SEEDS; 3) 3 EMERALD -> 4 CARROT; 4) 3 EMERALD -> 4 POTATO"), shop);
        // Trade 1 takes 3 emeralds for 3 bread, so the starting 16 bread fall to 13 and the chest
        // gains the 3 emeralds.
        standIn.run("give alex EMERALD 20", "trade alex 1", "tick 1");
        String after = standIn.run("block " + chest);
        assertTrue(after.contains("contents: 13 BREAD, 32 WHEAT_SEEDS, 16 CARROT, 16 POTATO, 3 EMERALD"), after);
        // A shift-click with 6 emeralds makes two trades, and the chest changes by both.
        standIn.run("interact bob " + manager, "tick 2", "give bob EMERALD 6", "trade bob 1 shift", "tick 1");
        after = standIn.run("block " + chest);
        // Two more bread trades: 13 - 6 = 7 bread and 3 + 6 = 9 emeralds.
        assertTrue(after.contains("contents: 7 BREAD, 32 WHEAT_SEEDS, 16 CARROT, 16 POTATO, 9 EMERALD"), after);

        standIn.run("open bob " + chest, "take bob POTATO 16", "close bob");
        // With the potatoes taken, offer 4 is refused and the chest keeps the same carrots and
        // emeralds, now with no potato entry between them.
        String refused = standIn.run("trade alex 4", "tick 1");
        assertTrue(refused.contains("[to alex] [Supply] Chest inventory is empty!") && refused.contains("alex could not trade"), refused);
        assertTrue(standIn.run("block " + chest).contains("16 CARROT, 9 EMERALD"));
    }

    @Test
    void j35AVillageHasAtMostTwoSupplyManagersAndNoneInItsCouncil() {
        StandIn standIn = Villages.village();
        // The first two become supply managers as they come, then take council seats.
        for (int x = 30; x < 36; x++) {
            standIn.summon("villager", x, 64, 33);
            if (x == 31) Villages.later(standIn, 2100, 20);
        }
        Villages.later(standIn, 2100, 20);
        String shops = "";
        // Goes through ids 2 to 7 in turn, closing each shop before opening the next.
        for (int id = 2; id < 8; id++) {
            shops += standIn.run("interact alex " + id, "tick 2", "close alex");
        }
        // Splitting with limit -1 gives one more piece than there are markers, so at most 3 pieces
        // means at most two "[Supply]" shops.
        assertTrue(shops.split("\\[Supply]", -1).length <= 3, shops);
        // (?s) lets . span line breaks, so any "[Supply]" name followed by a leader or council tag
        // anywhere in the text fails the test.
        assertFalse(shops.matches("(?s).*\\[Supply] \\S+ \\[(Leader|Council)].*"), shops);
    }

    @Test
    void j35ANewcomerAtTheCapTakesTheRotatedManagersPlace() {
        StandIn standIn = Villages.village();
        // Three take the council seats, two are supply managers: the cap.
        for (int x = 30; x < 35; x++) {
            standIn.summon("villager", x, 64, 33);
            Villages.later(standIn, 2100, 20);
        }
        // The newcomer's arrival rotates the longest-serving manager out and takes its place at
        // once, within the two seconds the manager count is cached.
        int newcomer = standIn.summon("villager", 35, 64, 33);
        String shop = standIn.run("interact alex " + newcomer, "tick 2");
        assertTrue(shop.contains("[Supply]"), shop);
    }

    @Test
    void supplyPricesFollowTheGoodsAndTheFriendlyDiscount() {
        StandIn standIn = Villages.village();
        int manager = standIn.summon("villager", 31, 64, 33);
        Location chestAt = Villages.only(standIn).getChestLocation();
        ((Chest) chestAt.getBlock().getState()).getInventory().addItem(new ItemStack(Material.EMERALD_BLOCK, 2),
                new ItemStack(Material.DIAMOND, 3), new ItemStack(Material.IRON_INGOT, 5), new ItemStack(Material.APPLE, 2),
                new ItemStack(Material.EMERALD, 5));
        String offers = standIn.run("interact alex " + manager, "tick 2", "close alex");
        // Offers 5 to 8 sell the added goods, and offers 9 to 11 buy seeds, bread and apples for
        // emeralds.
        assertTrue(offers.contains("5) 9 EMERALD -> 1 EMERALD_BLOCK; 6) 6 EMERALD -> 1 DIAMOND; 7) 3 EMERALD -> 2 IRON_INGOT; "
                + "8) 2 EMERALD -> 2 APPLE; 9) 16 BEETROOT_SEEDS -> 4 EMERALD; 10) 4 BREAD -> 4 EMERALD; 11) 4 APPLE -> 3 EMERALD"), offers);

        // +50 reaches the FRIENDLY band, which carries the 15% discount.
        standIn.plugin().getVillagePoliticsManager().adjustReputation(standIn.server().player("alex"), chestAt, 50);
        offers = standIn.run("interact alex " + manager, "tick 2");
        assertTrue(offers.contains("(Friendly discount: 15%)"), offers);
        // Only selling prices change, and they match 15% off rounded to nearest: 9 × 0.85 = 7.65 →
        // 8, 6 × 0.85 = 5.1 → 5, 3 × 0.85 = 2.55 → 3, 2 × 0.85 = 1.7 → 2.
        assertTrue(offers.contains("1) 3 EMERALD -> 3 BREAD; 2) 2 EMERALD -> 8 WHEAT_SEEDS; 3) 3 EMERALD -> 4 CARROT; 4) 3 EMERALD -> 4 POTATO; "
                + "5) 8 EMERALD -> 1 EMERALD_BLOCK; 6) 5 EMERALD -> 1 DIAMOND; 7) 3 EMERALD -> 2 IRON_INGOT; 8) 2 EMERALD -> 2 APPLE; "
                + "9) 16 BEETROOT_SEEDS -> 4 EMERALD; 10) 4 BREAD -> 4 EMERALD; 11) 4 APPLE -> 3 EMERALD"), offers);
    }

    @Test
    void j36JoblessVillagersSellSeedsAndATiredOneEatsWhatItIsHanded() {
        // Supply is turned off, so the village has no supply managers, and the tired threshold is
        // changed from 300 to 1000.
        StandIn standIn = Villages.village("supply:\n    enabled: true", "supply:\n    enabled: false", "tired-threshold: 300.0", "tired-threshold: 1000.0");
        int laborer = laborer(standIn);
        String trades = standIn.run("interact alex " + laborer, "tick 2");
        assertTrue(trades.contains("1) 1 EMERALD -> 16 WHEAT_SEEDS; 2) 1 EMERALD -> 12 BEETROOT_SEEDS; 3) 1 EMERALD -> 8 PUMPKIN_SEEDS; 4) 1 EMERALD -> 8 MELON_SEEDS"), trades);
        assertTrue(standIn.run("give alex EMERALD 1", "trade alex 1", "close alex").contains("alex traded for 16 WHEAT_SEEDS"));

        // alex holds 5 bread when interacting; the eat sound, no merchant window and 4 bread left
        // in hand show the villager ate one instead of trading.
        standIn.run("tick 10", "give alex BREAD 5", "effects on");
        String fed = standIn.run("interact alex " + laborer, "tick 2", "effects off");
        assertTrue(fed.contains("[effect] ENTITY_GENERIC_EAT"), fed);
        assertFalse(fed.contains("opened merchant"), fed);
        assertEquals(4, standIn.server().player("alex").getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void j37AFestivalDayShowsParticlesAndDiscountsTheShop() {
        // With a one-day interval, the morning of day 1 (25000 ticks, one Minecraft day being
        // 24000) is a festival day.
        StandIn standIn = Villages.village("interval-days: 7", "interval-days: 1");
        Location centre = Villages.only(standIn).getCenter();
        standIn.run("tick 200", "time set 25000", "effects on");
        String day = standIn.run("tick 200", "effects off");
        // Locale.ROOT keeps a decimal point whatever the JVM's default locale, so the text matches
        // the effect log; the spot is one block above the village centre.
        String spot = String.format(java.util.Locale.ROOT, "%.1f %.1f %.1f", centre.getX(), centre.getY() + 1, centre.getZ());
        assertTrue(day.contains("[effect] FIREWORKS_SPARK " + spot) && day.contains("[effect] VILLAGER_HAPPY " + spot), day);
        // A lone villager is elected leader within a second, and a leader is no supply manager.
        int manager = standIn.summon("villager", 31, 64, 33);
        String shop = standIn.run("interact alex " + manager, "tick 2");
        // The festival discount is 25%, so bread costs 3 × 0.75 = 2.25 → 2 emeralds.
        assertTrue(shop.contains("(Friendly discount: 25%)") && shop.contains("1) 2 EMERALD -> 3 BREAD"), shop);
    }

    @Test
    void j37AFestivalOfOneDayEndsThatDay() {
        StandIn standIn = Villages.village("interval-days: 7", "interval-days: 2");
        Location centre = Villages.only(standIn).getCenter();
        String happy = String.format(java.util.Locale.ROOT, "[effect] VILLAGER_HAPPY %.1f %.1f %.1f", centre.getX(), centre.getY() + 1, centre.getZ());
        // With a two-day interval, day 2 (49000) shows the festival particles and day 3 (73000)
        // shows none.
        standIn.run("tick 200", "time set 49000", "effects on");
        assertTrue(standIn.run("tick 200").contains(happy));
        assertFalse(standIn.run("time set 73000", "tick 200").contains(happy));
    }
}
