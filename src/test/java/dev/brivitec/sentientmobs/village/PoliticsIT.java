/*
 * Checks village politics end to end: council and leader seating, the vote after a leader dies,
 * player reputation with the stances and discount it yields, tribute through the community chest,
 * and diplomacy saved to villages.yml. Each test gets a running village from Villages.village(),
 * drives it with console commands, and checks both the "list" output and the plug-in's managers.
 * Heard records the plug-in's leader and diplomacy events in the order they fire, so a test can
 * inspect the latest one. The villager helpers summon in a row before Villages.later moves the
 * village on, and Villages.stopAll runs after each test.
 */
package dev.brivitec.sentientmobs.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.StandIn;
import dev.brivitec.sentientmobs.ai.core.VillageStance;
import dev.brivitec.sentientmobs.ai.manager.VillagePoliticsManager;
import dev.brivitec.sentientmobs.event.VillageDiplomacyChangeEvent;
import dev.brivitec.sentientmobs.event.VillageLeaderChangeEvent;
import dev.brivitec.sentientmobs.event.VillageLeaderChangeReason;

class PoliticsIT {

    /**
     * JUnit runs this after every test, failed ones included.
     */
    @AfterEach
    void stop() {
        Villages.stopAll();
    }

    /** What another plug-in listening to the village events hears. */
    public static final class Heard implements Listener {
        /**
         * A copy-on-write list, so a test can read it while events are being added without a
         * ConcurrentModificationException; the last element is the latest event.
         */
        final List<Object> events = new CopyOnWriteArrayList<>();

        @EventHandler
        public void onLeader(VillageLeaderChangeEvent event) {
            events.add(event);
        }

        @EventHandler
        public void onDiplomacy(VillageDiplomacyChangeEvent event) {
            events.add(event);
        }
    }

    /**
     * The plug-in under test owns the listener, as Bukkit requires a plugin for each registration;
     * events fired before this call are not recorded, so tests listen before the action they
     * watch.
     */
    private static Heard listen(StandIn standIn) {
        Heard heard = new Heard();
        standIn.server().getPluginManager().registerEvents(heard, standIn.plugin());
        return heard;
    }

    /**
     * Summons the villagers in a row along x from 31 at z 33 and returns their ids in spawn order;
     * for a count of 5 they stand at x 31 to 35.
     */
    private static int[] villagers(StandIn standIn, int count) {
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = standIn.summon("villager", 31 + i, 64, 33);
        }
        return ids;
    }

    /** Five villagers seated as a council; a librarian scores highest, so the first villager leads. */
    private static int[] ledByTheFirst(StandIn standIn) {
        int[] ids = villagers(standIn, 5);
        // The profession is set before Villages.later, so the seating sees the librarian.
        standIn.run("profession " + ids[0] + " LIBRARIAN");
        Villages.later(standIn, 1100, 4);
        return ids;
    }

    /**
     * Counts matching lines, not matches, so a line that holds the part twice counts once.
     */
    private static long count(String text, String part) {
        return text.lines().filter(line -> line.contains(part)).count();
    }

    @Test
    void j32LeaderAndCouncilGlowInTeamsAndTheLeadersDeathIsVotedOn() {
        StandIn standIn = Villages.village();
        Heard heard = listen(standIn);
        int[] ids = ledByTheFirst(standIn);
        String list = standIn.run("list");
        // One leader line on team sm_sl and two council lines on team sm_council are expected from
        // the five villagers.
        assertEquals(1, count(list, "[Leader] Librarian #1\" glowing team=sm_sl"), list);
        assertEquals(2, count(list, "[Council] #"), list);
        assertEquals(2, count(list, "glowing team=sm_council"), list);
        UUID leader = standIn.entity(ids[0]).getUniqueId();
        assertEquals(leader, Villages.only(standIn).getLeaderId());

        // The kill and the list run together, so the list shows the moment the vote opens: at
        // least two candidates named as voting, and no leader known to the politics manager.
        list = standIn.run("kill " + ids[0], "list");
        assertTrue(count(list, "name=\"[Voting] I stand for leader!\"") >= 2, list);
        assertNull(standIn.plugin().getVillagePoliticsManager().getVillageLeader(Villages.only(standIn)));
        // 1200 ticks is one minute at the server's 20 ticks a second, the time given for the vote
        // to end.
        list = standIn.run("tick 1200", "list");
        assertEquals(1, count(list, "name=\"[Elected] I am your new leader!\""), list);
        UUID next = Villages.only(standIn).getLeaderId();
        assertNotNull(next);
        assertNotEquals(leader, next);
        // The cast assumes the last recorded event is a leader change; a diplomacy event arriving
        // last would fail here.
        VillageLeaderChangeEvent last = (VillageLeaderChangeEvent) heard.events.get(heard.events.size() - 1);
        assertEquals(VillageLeaderChangeReason.LEADER_DIED, last.getReason());
        assertEquals(leader, last.getPreviousLeaderId());
        assertEquals(next, last.getNewLeaderId());
    }

    @Test
    void j32TheVoteWinnerIsTheOneNewLeaderTheEventNames() {
        StandIn standIn = Villages.village();
        Heard heard = listen(standIn);
        int[] ids = ledByTheFirst(standIn);
        VillagePoliticsManager politics = standIn.plugin().getVillagePoliticsManager();
        int lastSeat = -1;
        // Finds the villager holding council index 2; lastSeat stays -1 if none does.
        for (int id : ids) {
            if (politics.getCouncilIndex((Villager) standIn.entity(id)) == 2) lastSeat = id;
        }
        // A cleric scores 5 more in the vote, so the last seat wins over the one before it.
        standIn.run("profession " + lastSeat + " CLERIC", "kill " + ids[0], "tick 1200");
        UUID winner = standIn.entity(lastSeat).getUniqueId();
        assertEquals(winner, Villages.only(standIn).getLeaderId());
        VillageLeaderChangeEvent last = (VillageLeaderChangeEvent) heard.events.get(heard.events.size() - 1);
        assertEquals(winner, last.getNewLeaderId());
        String list = standIn.run("list");
        // A single "[Leader]" line means only the winner carries the leader name after the vote.
        assertEquals(1, count(list, "[Leader]"), list);
    }

    @Test
    void j32AVoteEndsWithALeaderWhenTheChestIsGoneMeanwhile() {
        StandIn standIn = Villages.village();
        int[] ids = ledByTheFirst(standIn);
        UUID leader = standIn.entity(ids[0]).getUniqueId();
        // The chest location is read before the kill, while the village is unchanged.
        Location chest = Villages.only(standIn).getChestLocation();
        standIn.run("kill " + ids[0]);
        // A blast takes both chest halves with no block break, so the village stays.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                Location at = chest.clone().add(dx, 0, dz);
                if (at.getBlock().getType() == Material.CHEST) {
                    standIn.run("setblock " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ() + " AIR");
                }
            }
        }
        standIn.run("tick 1200");
        UUID next = Villages.only(standIn).getLeaderId();
        assertNotNull(next);
        // The vote must still end in a new leader with the chest gone.
        assertNotEquals(leader, next);
    }

    @Test
    void j33ReputationFollowsDeedsAndTheVillageAnswersThem() {
        StandIn standIn = Villages.village();
        standIn.run("join bob 36 64 36");
        int[] ids = villagers(standIn, 4);
        Villages.later(standIn, 1100, 4);
        SentientMobs plugin = standIn.plugin();
        VillagePoliticsManager politics = plugin.getVillagePoliticsManager();
        Player alex = standIn.server().player("alex");
        Player bob = standIn.server().player("bob");
        Location chest = Villages.only(standIn).getChestLocation();
        String at = chest.getBlockX() + " " + chest.getBlockY() + " " + chest.getBlockZ();

        // 100 damage from alex kills the zombie, and that kill must leave alex's reputation with
        // this village at exactly 2.
        standIn.run("damage " + standIn.summon("zombie", 40, 64, 40) + " 100 by alex");
        assertEquals(2, politics.getReputation(alex, chest));
        int commoner = -1;
        for (int id : ids) {
            if (!politics.isCouncilMember((Villager) standIn.entity(id))) commoner = id;
        }
        standIn.run("damage " + commoner + " 1 by alex");
        int hit = politics.getReputation(alex, chest);
        assertTrue(hit < 2, "after the hit: " + hit);

        // Five diamond blocks go into the chest between open and close; the "+20 Reputation"
        // message and a higher value than after the hit both show the tribute counted.
        String tribute = standIn.run("give alex DIAMOND_BLOCK 5", "open alex " + at, "put alex DIAMOND_BLOCK 5", "close alex");
        assertTrue(tribute.contains("Tribute accepted by Village! (+20 Reputation)"), tribute);
        int paid = politics.getReputation(alex, chest);
        assertTrue(paid > hit, "after the tribute: " + paid);

        standIn.run("open alex " + at);
        // Takes up to 64 of each starting good and the paid diamonds, so alex ends the session
        // with a net loss to the chest.
        for (String item : List.of("BREAD", "WHEAT_SEEDS", "CARROT", "POTATO", "DIAMOND_BLOCK")) {
            standIn.run("take alex " + item + " 64");
        }
        standIn.run("close alex");
        assertTrue(politics.getReputation(alex, chest) < paid);
        // After 20 ticks an iron golem exists and one of them targets alex.
        assertTrue(standIn.run("tick 20", "list").contains("IRON_GOLEM"));
        assertTrue(standIn.run("list").lines().anyMatch(l -> l.contains("IRON_GOLEM") && l.contains("target=alex")));

        // Takes the first villager unless that is the commoner, in which case it takes the second.
        int councillor = ids[0] == commoner ? ids[1] : ids[0];
        // One hit on a councillor by bob turns golems on bob and makes his stance HOSTILE in the
        // same run.
        String golems = standIn.run("damage " + councillor + " 1 by bob", "list");
        assertTrue(golems.lines().anyMatch(l -> l.contains("IRON_GOLEM") && l.contains("target=bob")), golems);
        assertEquals(VillageStance.HOSTILE, politics.getStance(bob, chest));
        assertTrue(standIn.run("interact bob " + commoner).contains("[to bob] [Village Politics] This Villager refuses to deal with you!"));
    }

    @Test
    void reputationThresholdsGiveTheStancesAndTheFriendlyDiscount() {
        StandIn standIn = Villages.village();
        standIn.run("join carl 36 64 36");
        VillagePoliticsManager politics = standIn.plugin().getVillagePoliticsManager();
        Player carl = standIn.server().player("carl");
        Location chest = Villages.only(standIn).getChestLocation();
        // Each delta adds to the running total, and the expected totals show a clamp to -100 and
        // 100: 49, +1 = 50, +500 = 100, -120 = -20, -1 = -21, -29 = -50, -1 = -51, -500 = -100.
        int[] deltas = {49, 1, 500, -120, -1, -29, -1, -500};
        int[] values = {49, 50, 100, -20, -21, -50, -51, -100};
        // Stance bands from these cases: 50 and 100 are FRIENDLY, 49 and -20 NEUTRAL, -21 and -50
        // SUSPICIOUS, -51 and -100 HOSTILE.
        VillageStance[] stances = {VillageStance.NEUTRAL, VillageStance.FRIENDLY, VillageStance.FRIENDLY, VillageStance.NEUTRAL,
            VillageStance.SUSPICIOUS, VillageStance.SUSPICIOUS, VillageStance.HOSTILE, VillageStance.HOSTILE};
        for (int i = 0; i < deltas.length; i++) {
            politics.adjustReputation(carl, chest, deltas[i]);
            assertEquals(values[i], politics.getReputation(carl, chest));
            assertEquals(stances[i], politics.getStance(carl, chest), "at " + values[i]);
            // The 0.15 discount is expected only at the two FRIENDLY values, 50 and 100.
            assertEquals(i == 1 || i == 2 ? 0.15 : 0.0, politics.getTradeDiscount(carl, chest), "at " + values[i]);
        }
        // A location with no village near it gives NEUTRAL whatever the player's standing
        // elsewhere.
        assertEquals(VillageStance.NEUTRAL, politics.getStance(carl, new Location(chest.getWorld(), 500, 64, 500)));
    }

    @Test
    void reputationIsOneValueForTheVillageWhicheverChestHalfIsNearer() {
        StandIn standIn = Villages.village();
        VillagePoliticsManager politics = standIn.plugin().getVillagePoliticsManager();
        Player alex = standIn.server().player("alex");
        // The double chest spans the chest block and the block east of it, so west, 3 blocks west
        // of the left half, and east, 3 blocks east of the right half, are each nearer a different
        // half.
        Location west = Villages.only(standIn).getChestLocation().add(-3, 0, 0);
        Location east = west.clone().add(7, 0, 0);
        // One shared value takes both changes: 16 - 30 = -14, read back the same at either spot.
        politics.adjustReputation(alex, west, 16);
        politics.adjustReputation(alex, east, -30);
        assertEquals(-14, politics.getReputation(alex, west));
        assertEquals(-14, politics.getReputation(alex, east));
    }

    @Test
    void tributeIsPaidOnceForWhatThePlayerAddedNotAgainOnTheNextClose() {
        StandIn standIn = Villages.village();
        Location chest = Villages.only(standIn).getChestLocation();
        String open = "open alex " + chest.getBlockX() + " " + chest.getBlockY() + " " + chest.getBlockZ();
        assertTrue(standIn.run("give alex DIAMOND_BLOCK 5", open, "put alex DIAMOND_BLOCK 5", "close alex").contains("(+20 Reputation)"));
        // Opening and closing again with nothing added must pay no tribute.
        String again = standIn.run(open, "close alex");
        assertFalse(again.contains("Tribute"), again);
    }

    @Test
    void j34DiplomacyFromTheFileAndFromOtherPluginsIsShownObeyedFiredAndSaved() throws Exception {
        StandIn standIn = Villages.village();
        // A second bell 100 blocks east founds the second village while alex visits it; alex then
        // returns to the first.
        standIn.run("setblock 130 64 30 BELL", "tp alex 130 64 35", "tick 20", "tp alex 35 64 35");
        Path folder = standIn.folder();
        File file = folder.resolve("plugins/SentientMobs/villages.yml").toFile();
        // The server is closed before the file is edited, so the edit works on what was saved and
        // the next start reads it.
        standIn.close();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Takes the first two village ids in key order and writes the first one's relationship to
        // the second as ALLIED.
        List<String> ids = List.copyOf(yaml.getConfigurationSection("villages").getKeys(false));
        yaml.set("villages." + ids.get(0) + ".relationships." + ids.get(1), "ALLIED");
        yaml.save(file);

        standIn = Villages.restart(folder);
        standIn.run("join alex 35 64 35 op", "tick 20");
        SentientMobs plugin = standIn.plugin();
        VillageManager villages = plugin.getVillageManager();
        // here is the village within 48 blocks of the first bell, and there is the other one.
        Village here = villages.findRegisteredVillageNear(new Location(standIn.server().world(), 30, 64, 30), 48);
        Village there = villages.getVillages().stream().filter(v -> v != here).findFirst().orElseThrow();
        assertTrue(standIn.run("as alex sentientmobs village info").contains("Diplomacy " + there.getName() + ": ALLIED"));
        // The golem stands by here and the stranger villager by there, so target() asks whether
        // here's golem may pick a villager of there.
        LivingEntity golem = (LivingEntity) standIn.entity(standIn.summon("iron_golem", 30, 64, 40));
        LivingEntity stranger = (LivingEntity) standIn.entity(standIn.summon("villager", 130, 64, 40));
        assertTrue(target(standIn, golem, stranger), "allies do not target each other");

        Heard heard = listen(standIn);
        VillageDiplomacyManager diplomacy = plugin.getVillageDiplomacyManager();
        assertTrue(diplomacy.declareWar(here, there));
        // The first recorded event is the war declaration, going from the ALLIED state read from
        // the file to AT_WAR.
        VillageDiplomacyChangeEvent war = (VillageDiplomacyChangeEvent) heard.events.get(0);
        assertEquals(VillageRelationship.ALLIED, war.getPrevious());
        assertEquals(VillageRelationship.AT_WAR, war.getNewRelationship());
        assertFalse(target(standIn, golem, stranger));
        // Closing saves AT_WAR, which the next start must show.
        standIn.close();

        standIn = Villages.restart(folder);
        standIn.run("join alex 35 64 35 op", "tick 20");
        assertTrue(standIn.run("as alex sentientmobs village info").contains("Diplomacy " + there.getName() + ": AT_WAR"));
        heard = listen(standIn);
        plugin = standIn.plugin();
        diplomacy = plugin.getVillageDiplomacyManager();
        // Looks the villages up by id in the new server's manager rather than reusing here and
        // there from the closed one.
        Village warring = plugin.getVillageManager().getVillage(here.getId());
        Village enemy = plugin.getVillageManager().getVillage(there.getId());
        assertTrue(diplomacy.makePeace(warring, enemy));
        // After peace the file holds no "relationships" key, and info shows no diplomacy line, so
        // NEUTRAL is kept by its absence.
        assertFalse(Files.readString(file.toPath()).contains("relationships"));
        assertFalse(standIn.run("as alex sentientmobs village info").contains("Diplomacy"));
        assertTrue(diplomacy.declareAlliance(warring, enemy));
        assertTrue(Files.readString(file.toPath()).contains(": ALLIED"));
        // Exactly two events since listen(): peace, then alliance.
        assertEquals(2, heard.events.size());
        assertEquals(VillageRelationship.NEUTRAL, ((VillageDiplomacyChangeEvent) heard.events.get(0)).getNewRelationship());
        assertEquals(VillageRelationship.ALLIED, ((VillageDiplomacyChangeEvent) heard.events.get(1)).getNewRelationship());
    }

    /** Whether the plug-in cancels the mob's targeting, as the server asks it when a mob picks a target. */
    private static boolean target(StandIn standIn, LivingEntity mob, LivingEntity target) {
        // Builds the event itself and calls it through the plugin manager, which runs every
        // registered listener on it before returning; the result is true when any listener
        // cancelled it.
        EntityTargetLivingEntityEvent event = new EntityTargetLivingEntityEvent(mob, target);
        standIn.server().getPluginManager().callEvent(event);
        return event.isCancelled();
    }
}
