package dev.brivitec.sentientmobs.admin;

import static dev.brivitec.sentientmobs.StandIn.assertShows;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.StandIn;
import dev.brivitec.sentientmobs.ai.behavior.villager.dialogue.VillagerDialogueAI;

/** J09, J11 and J13: what players meet. */
class PlayersIT {

    private static final String NOTICE = "Join the example_dev Discord community for support and news.";

    @Test
    void aPlayerWithoutPermissionIsRefusedWhileAnOpIsServed() {
        try (StandIn s = StandIn.start()) {
            String out = s.run("join alex 0 64 0 op", "join bob 3 64 0", "as bob sentientmobs status", "as alex sentientmobs status");
            assertShows(out, "[to bob] You don't have permission to use this command.", "[to alex] === SentientMobs Status ===");
            assertFalse(out.contains("[to bob] ==="), out);
            // The subcommand's own node serves, and sentientmobs.admin serves where that node is taken away.
            out = s.run("perm bob sentientmobs.status", "as bob sentientmobs status", "perm bob sentientmobs.admin",
                    "perm bob sentientmobs.debug false", "as bob sentientmobs debug on");
            assertShows(out, "[to bob] === SentientMobs Status ===", "[to bob] Debug mode enabled.");
        }
    }

    @Test
    void markjoinedSilencesTheJoinNoticeAlsoAfterRejoinAndRestart() {
        Path folder;
        try (StandIn s = StandIn.start()) {
            folder = s.folder();
            String out = s.run("join alex 0 64 0 op", "join bob 3 64 0");
            assertShows(out, "[to alex] [SentientMobs] " + NOTICE, "[to alex] Already joined? Run /sentientmobs markjoined to hide this notice.");
            assertFalse(out.contains("[to bob]"), out);
            out = s.run("as alex sentientmobs markjoined", "quit alex", "join alex 0 64 0 op", "sentientmobs markjoined");
            assertShows(out, "[to alex] Splendid! Your attendance has been duly noted.", "Only players can use this command.");
            assertFalse(out.contains(NOTICE), out);
        }
        try (StandIn s = StandIn.start(folder)) {
            assertFalse(s.run("join alex 0 64 0 op").contains(NOTICE));
        }
    }

    @Test
    void aPlayerWhoQuitsIsForgottenByTheDialogueAndChestManagers() {
        try (StandIn s = StandIn.start()) {
            s.run("join alex 0 64 0");
            UUID villager = s.server().spawn(EntityType.VILLAGER, new Location(s.server().world(), 2, 64, 0)).getUniqueId();
            UUID alex = s.server().player("alex").getUniqueId();
            s.run("as alex talk hello there");
            SentientMobs.getInstance().getCommunityChestManager().recordChestOpen(alex, s.server().world().getBlockAt(5, 64, 5));
            assertTrue(VillagerDialogueAI.isInConversation(villager));
            assertTrue(SentientMobs.getInstance().getCommunityChestManager().wasChestOpenedBy(alex));
            s.run("quit alex");
            assertFalse(VillagerDialogueAI.isInConversation(villager));
            assertFalse(SentientMobs.getInstance().getCommunityChestManager().wasChestOpenedBy(alex));
        }
    }
}
