/*
 * Tests what players meet: permission refusals set against operators and granted nodes, the
 * operator join notice and its markjoined flag across a rejoin and a restart, and a village
 * council notice that is throttled per player until that player quits.
 */
package dev.brivitec.sentientmobs.admin;

import static dev.brivitec.sentientmobs.StandIn.assertShows;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import dev.brivitec.sentientmobs.StandIn;

/** J09, J11 and J13: what players meet. */
class PlayersIT {

    private static final String NOTICE = "Join the example_dev Discord community for support and news.";

    @Test
    void aPlayerWithoutPermissionIsRefusedWhileAnOpIsServed() {
        try (StandIn s = StandIn.start()) {
            // alex joins as op and bob as a plain player; bob must not receive any part of the
            // status block.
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
            // Only alex, the op, gets the two notice lines; bob gets no message at all.
            String out = s.run("join alex 0 64 0 op", "join bob 3 64 0");
            assertShows(out, "[to alex] [SentientMobs] " + NOTICE, "[to alex] Already joined? Run /sentientmobs markjoined to hide this notice.");
            assertFalse(out.contains("[to bob]"), out);
            // markjoined run from the console is refused because only players carry the flag; the
            // rejoin must show no notice.
            out = s.run("as alex sentientmobs markjoined", "quit alex", "join alex 0 64 0 op", "sentientmobs markjoined");
            assertShows(out, "[to alex] Splendid! Your attendance has been duly noted.", "Only players can use this command.");
            assertFalse(out.contains(NOTICE), out);
        }
        // Reopening the same folder keeps what the first server saved, so the flag set earlier
        // still silences the notice.
        try (StandIn s = StandIn.start(folder)) {
            assertFalse(s.run("join alex 0 64 0 op").contains(NOTICE));
        }
    }

    @Test
    void theCouncilNoticeThrottledForAPlayerComesAgainOnceHeQuitAndRejoined() throws Exception {
        try (StandIn s = StandIn.start()) {
            // A bell, a player nearby and four villagers beside it are the setup from which the
            // politics manager forms a council.
            s.run("setblock 30 64 30 bell", "join alex 35 64 35", "tick 40");
            for (int i = 0; i < 4; i++) s.summon("villager", 31 + i, 64, 33);
            // The council is seated when the politics manager runs again a second later.
            Thread.sleep(1100);
            // The first entity that list marks with [Council] gives the name used as the damage
            // target.
            String councillor = s.run("tick 4", "list").lines().filter(l -> l.contains("[Council]")).findFirst().orElseThrow().split(" ")[0];
            String hit = "damage " + councillor + " 1 by alex";
            String notice = "[to alex] [Politik Desa] Anggota Dewan Desa diserang!";
            assertShows(s.run(hit), notice);
            // A second hit 20 ticks later prints no notice because of the throttle; after quit and
            // rejoin, PlayerListener has cleared the politics manager's state for alex, so the
            // same hit shows it again.
            assertFalse(s.run("tick 20", hit).contains(notice));
            assertShows(s.run("quit alex", "join alex 35 64 35", "tick 20", hit), notice);
        }
    }
}
