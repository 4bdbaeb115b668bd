/*
 * Checks how a village is founded and kept: a bell makes a village with a stocked double community
 * chest, a sign and an entry in villages.yml. That entry must survive restarts, be dropped when
 * the chest is broken, and stay untouched when it cannot be read in full. Further tests cover
 * villager naming and nametags, golem summoning, crops going into the chest, and the chest
 * warning. Tests start from Villages.start(), village() or restart(folder), and the last reuses a
 * folder, so a second server sees the first one's files. Block and entity state is read back as
 * text through the "block" command and describe().
 */
package dev.brivitec.sentientmobs.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.IronGolem;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import dev.brivitec.sentientmobs.StandIn;

class VillageIT {

    @AfterEach
    void stop() {
        Villages.stopAll();
    }

    private static String block(StandIn standIn, Location at) {
        return standIn.run("block " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ());
    }

    private static String line(StandIn standIn, int id) {
        return standIn.entity(id).describe();
    }

    @Test
    void j30BellMakesAVillageWithChestSignFileAndInfo() throws Exception {
        StandIn standIn = Villages.start();
        // Two bells 270 blocks apart on each axis, with alex near only the first, so Villages.only
        // finds one village.
        standIn.run("setblock 30 64 30 BELL", "setblock 300 64 300 BELL", "join alex 35 64 35 op", "tick 40");
        Village village = Villages.only(standIn);
        Location chest = village.getChestLocation();
        double distance = chest.distance(new Location(chest.getWorld(), 30, 64, 30));
        // The chest must lie 2 to 8√2 (about 11.3) blocks from the bell, the corner distance of a
        // square reaching 8 blocks out on each axis.
        assertTrue(distance >= 2 && distance <= 8 * Math.sqrt(2), "chest at " + chest);
        String chestBlock = block(standIn, chest);
        // The left half is at the chest location and the right half one block east.
        assertTrue(chestBlock.startsWith("CHEST") && chestBlock.contains("type=LEFT"), chestBlock);
        assertTrue(chestBlock.contains("contents: 16 BREAD, 32 WHEAT_SEEDS, 16 CARROT, 16 POTATO"), chestBlock);
        assertTrue(block(standIn, chest.clone().add(1, 0, 0)).contains("type=RIGHT"));
        assertTrue(block(standIn, village.getSignLocation()).contains("lines: \"VILLAGE\" \"" + village.getName() + "\" \"PLAINS\""));
        Path file = standIn.folder().resolve("plugins/SentientMobs/villages.yml");
        assertTrue(Files.readString(file).contains("name: " + village.getName()));

        String info = standIn.run("as alex sentientmobs village info");
        assertTrue(info.contains("=== Village: " + village.getName() + " ==="), info);
        assertTrue(info.contains("Biome: PLAINS") && info.contains("Population: 0") && info.contains("Leader: UNRESOLVED"), info);

        // Visiting the second bell registers its village, and the two names must differ.
        standIn.run("tp alex 300 64 305", "tick 20");
        List<String> names = standIn.plugin().getVillageManager().getVillages().stream().map(Village::getName).toList();
        assertEquals(2, names.size());
        assertNotEquals(names.get(0), names.get(1));
        standIn.run("tp alex 1000 64 1000");
        assertTrue(standIn.run("as alex sentientmobs village info").contains("No managed village was found nearby"));
    }

    @Test
    void j31VillageOutlivesRestartsEvenAfterAnEmptySaveAndBreakingTheChestForgetsIt() throws Exception {
        Path folder = Files.createTempDirectory("village");
        Path file = folder.resolve("plugins/SentientMobs/villages.yml");
        // The first server is closed with no villages, so the file written then is the empty save
        // the second start must read.
        Villages.restart(folder).close();
        StandIn standIn = Villages.restart(folder);
        standIn.run("setblock 30 64 30 BELL", "join alex 35 64 35 op", "tick 40");
        standIn.summon("villager", 31, 64, 33);
        standIn.summon("villager", 32, 64, 33);
        Villages.later(standIn, 1100, 4);
        Village village = Villages.only(standIn);
        String name = village.getName();
        UUID leader = village.getLeaderId();
        assertNotNull(leader);
        standIn.close();
        // The leader's UUID is written on close, and the restart must bring it back along with the
        // name.
        assertTrue(Files.readString(file).contains("leader-uuid: " + leader));

        standIn = Villages.restart(folder);
        // The restart after the empty save must not report keeping an unread file.
        assertFalse(standIn.output().contains("preserving the original"), standIn.output());
        standIn.run("join alex 35 64 35 op", "tick 20");
        village = Villages.only(standIn);
        assertEquals(name, village.getName());
        assertEquals(leader, village.getLeaderId());
        String info = standIn.run("as alex sentientmobs village info");
        assertTrue(info.contains("=== Village: " + name) && info.contains("(" + leader + ")"), info);
        assertTrue(block(standIn, village.getSignLocation()).contains("\"VILLAGE\" \"" + name + "\""));

        Location chest = village.getChestLocation();
        // A player breaking the chest removes the village, and the saved file no longer names it.
        standIn.run("break alex " + chest.getBlockX() + " " + chest.getBlockY() + " " + chest.getBlockZ());
        assertTrue(standIn.plugin().getVillageManager().getVillages().isEmpty());
        assertTrue(standIn.run("as alex sentientmobs village info").contains("No managed village"));
        assertFalse(Files.readString(file).contains(name));
    }

    /** Another plug-in that keeps every block from being broken, as a protected area does. */
    public static final class Protection implements Listener {
        @EventHandler
        public void onBreak(BlockBreakEvent event) {
            event.setCancelled(true);
        }
    }

    @Test
    void j31AChestBreakAnotherPlugInCancelsKeepsTheVillage() {
        StandIn standIn = Villages.village();
        // The listener is registered after the village exists; it cancels every break, so the
        // chest and the single village must both remain.
        standIn.server().getPluginManager().registerEvents(new Protection(), standIn.plugin());
        Village village = Villages.only(standIn);
        Location chest = village.getChestLocation();
        standIn.run("break alex " + chest.getBlockX() + " " + chest.getBlockY() + " " + chest.getBlockZ());
        assertTrue(block(standIn, chest).startsWith("CHEST"));
        assertEquals(List.of(village.getId()), standIn.plugin().getVillageManager().getVillages().stream().map(Village::getId).toList());
    }

    @Test
    void chestsPlacedAgainstTheCommunityChestAreNoHalvesOfIt() {
        StandIn standIn = Villages.village();
        Village village = Villages.only(standIn);
        Location chest = village.getChestLocation();
        String west = (chest.getBlockX() - 1) + " " + chest.getBlockY() + " " + chest.getBlockZ();
        String south = chest.getBlockX() + " " + chest.getBlockY() + " " + (chest.getBlockZ() + 1);
        // The new chests go west and south of the community chest, whose right half lies east, so
        // neither should join it.
        standIn.run("setblock " + west + " CHEST", "setblock " + south + " CHEST");
        standIn.summon("villager", 31, 64, 33);
        // Breaking the south chest must leave the village and its chest location as they were.
        standIn.run("break alex " + south);
        assertEquals(List.of(village.getId()), standIn.plugin().getVillageManager().getVillages().stream().map(Village::getId).toList());
        assertEquals(chest, Villages.only(standIn).getChestLocation());
    }

    @Test
    void aVillagesFileThatCannotBeReadWhollyIsKeptAsItWasAndNeverOverwritten() throws Exception {
        // A version-2 file template; each case below breaks one field, and the expected message
        // names the failure.
        String village = "data-version: %d\nvillages:\n  %s:\n    name: Oldtown\n    leader-uuid: %s\n"
                + "    chest:\n      world: world\n      x: 100.0\n      y: 64.0\n      z: 100.0\n"
                + "    relationships:\n      9b2f6c1e-0d3a-4c55-9a43-5a8e7d1f2b60: %s\n";
        String id = "3f1d2c4b-5a6e-4f70-8b9c-0d1e2f3a4b5c";
        String leader = "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d";
        String[][] cases = {
            {String.format(village, 2, id, leader, "FRIENDS"), "Invalid village relationship"},
            {String.format(village, 2, id, "nobody", "ALLIED"), "Invalid leader UUID"},
            {String.format(village, 2, "not-an-id", leader, "ALLIED"), "Invalid village id"},
            {String.format(village, 3, id, leader, "ALLIED"), "unsupported data version 3"},
        };
        // Each case gets a fresh folder, so one case's file cannot affect the next.
        for (String[] bad : cases) {
            Path folder = Files.createTempDirectory("village");
            Path file = folder.resolve("plugins/SentientMobs/villages.yml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, bad[0]);
            StandIn standIn = Villages.restart(folder);
            assertTrue(standIn.output().contains(bad[1]), standIn.output());
            assertTrue(standIn.plugin().getVillageManager().getVillages().isEmpty());
            // A new bell makes a village in memory, yet at stop the plug-in must refuse to save,
            // leaving the file byte for byte as written.
            standIn.run("setblock 30 64 30 BELL", "join alex 35 64 35 op", "tick 40", "stop");
            assertTrue(standIn.output().contains("refusing to overwrite villages.yml"), standIn.output());
            assertEquals(bad[0], Files.readString(file));
        }
    }

    @Test
    void j40VillagerNamesCarryNumberAndProfessionAndNametagsHide() {
        StandIn standIn = Villages.village();
        int first = standIn.summon("villager", 31, 64, 33);
        int second = standIn.summon("villager", 32, 64, 33);
        // A capitalised first name, then the profession word and the villager's number in the
        // village.
        assertTrue(line(standIn, first).matches(".*name=\"[A-Z][a-z]+ Villager #1\""), line(standIn, first));
        assertTrue(line(standIn, second).matches(".*name=\"[A-Z][a-z]+ Villager #2\""), line(standIn, second));
        standIn.run("profession " + first + " FARMER");
        assertTrue(line(standIn, first).matches(".*name=\"[A-Z][a-z]+ Farmer #1\""), line(standIn, first));
        // With nametags off, describe() ends in "(hidden)"; turning them on removes it.
        standIn.run("sentientmobs nametags off");
        assertTrue(line(standIn, first).endsWith("Farmer #1\"(hidden)"), line(standIn, first));
        standIn.run("sentientmobs nametags on");
        assertTrue(line(standIn, first).endsWith("Farmer #1\""), line(standIn, first));
    }

    @Test
    void aDeadVillagersFirstNameIsFreedAndLivingOnesStayTakenOverARestart() throws Exception {
        // Female ratio 0.0 makes every villager take a male name.
        StandIn standIn = Villages.start("female-ratio: 0.5", "female-ratio: 0.0");
        Path folder = standIn.folder();
        Path lang = folder.resolve("plugins/SentientMobs/lang/EN_lang.yml");
        standIn.close();
        String text = Files.readString(lang);
        // Cuts the male list down to exactly two names and keeps the rest of the language file.
        Files.writeString(lang, text.substring(0, text.indexOf("    male:")) + "    male: [Aldric, Barnaby]\n" + text.substring(text.indexOf("    female:")));
        standIn = Villages.restart(folder);
        standIn.run("setblock 30 64 30 BELL", "join alex 35 64 35 op", "tick 40");
        int dead = standIn.summon("villager", 31, 64, 33);
        standIn.summon("villager", 32, 64, 33);
        String name = line(standIn, dead).replaceAll(".*name=\"(\\w+) .*", "$1");
        standIn.run("kill " + dead);
        // The first two villagers take both names; killing the first frees its name, so villager
        // #3 gets it.
        assertTrue(line(standIn, standIn.summon("villager", 33, 64, 33)).endsWith("name=\"" + name + " Villager #3\""));
        standIn.close();
        standIn = Villages.restart(folder);
        standIn.run("join alex 35 64 35 op", "tick 40");
        String born = line(standIn, standIn.summon("villager", 34, 64, 33));
        // After the restart, #2 and #3 still hold both names, so #4 reuses one with " 1" added.
        assertTrue(born.matches(".*name=\"(Aldric|Barnaby) 1 Villager #4\""), born);
    }

    @Test
    void j41GolemsAreSummonedNearTheChestUpToTheVillageCount() {
        // The summon cooldown drops from 6000 to 40 ticks, so Villages.later can pass it within
        // the test.
        StandIn standIn = Villages.village("summon-cooldown: 6000", "summon-cooldown: 40");
        Location chest = Villages.only(standIn).getChestLocation();
        standIn.summon("villager", 31, 64, 33);
        standIn.run("tick 10");
        assertEquals(1, golems(standIn, chest));
        standIn.summon("villager", 32, 64, 33);
        standIn.run("tick 10");
        // The second villager arrives within 10 ticks of the first golem, inside the cooldown.
        assertEquals(1, golems(standIn, chest), "the summon cooldown has not passed");
        Villages.later(standIn, 2100, 4);
        standIn.summon("villager", 33, 64, 33);
        standIn.run("tick 10");
        assertEquals(2, golems(standIn, chest));
        Villages.later(standIn, 2100, 4);
        standIn.summon("villager", 34, 64, 33);
        standIn.run("tick 10");
        // Even with the cooldown passed, a fourth villager brings no third golem.
        assertEquals(2, golems(standIn, chest), "max-golems-per-village is 2");
    }

    /**
     * Counts iron golems within 8√2 of the chest, the radius the chest itself was placed within.
     */
    private static long golems(StandIn standIn, Location chest) {
        return standIn.server().world().entities().stream()
                .filter(e -> e instanceof IronGolem && e.getLocation().distance(chest) <= 8 * Math.sqrt(2)).count();
    }

    @Test
    void j42CropsAVillagerPicksUpGoIntoTheChest() {
        StandIn standIn = Villages.village();
        int villager = standIn.summon("villager", 31, 64, 33);
        standIn.run("pickup " + villager + " WHEAT 10");
        // The 10 wheat go into the chest after the starting goods, and the villager is left
        // carrying nothing.
        assertTrue(block(standIn, Villages.only(standIn).getChestLocation()).contains("16 POTATO, 10 WHEAT"));
        assertFalse(line(standIn, villager).contains("carries="), line(standIn, villager));
    }

    @Test
    void j43OpeningTheChestWithAVillagerNearGetsTheWarning() {
        StandIn standIn = Villages.village();
        Location chest = Villages.only(standIn).getChestLocation();
        String open = "open alex " + chest.getBlockX() + " " + chest.getBlockY() + " " + chest.getBlockZ();
        // With no villager near, opening and closing the chest gives no warning.
        assertFalse(standIn.run(open, "close alex").contains("don't open the chest"));
        standIn.summon("villager", 31, 64, 33);
        String opened = standIn.run(open);
        // The warning comes with the chest still opening, so the villager only warns and does not
        // stop the player.
        assertTrue(opened.contains("[to alex] Villager: Hmm, don't open the chest!"), opened);
        assertTrue(opened.contains("alex opened CHEST"), opened);
    }
}
