/*
 * Exercises villager talk through a StandIn: villagers chatting among themselves, greetings once a
 * player comes near, the talk command with its delayed reply, and the static keyword matching of
 * VillagerDialogueAI. Speech bubbles appear in list output as named ARMOR_STAND lines. The
 * player's bubble sits at y 66.2 and the villager's at 66.4, and reply uses that height to tell
 * them apart.
 */
package dev.brivitec.sentientmobs.villager;

import static dev.brivitec.sentientmobs.StandIn.assertShows;
import static dev.brivitec.sentientmobs.villager.Scene.bubbles;
import static dev.brivitec.sentientmobs.villager.Scene.spawn;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.StandIn;
import dev.brivitec.sentientmobs.ai.behavior.villager.dialogue.VillagerDialogueAI;

/** J53 and J54: villagers chatting in bubbles, greeting players, and answering /talk. */
class VillagerTalkIT {

    /**
     * Each reply is drawn from one of these pools, so the checks accept any line of it; one
     * greeting includes the player's name, alex.
     */
    private static final List<String> HELLO = List.of("Oh, hello alex!", "Greetings, traveler.", "Well met!", "Hello there!");
    private static final List<String> THANKS = List.of("Anytime, friend.", "You're welcome!", "Happy to help.", "Of course!");
    private static final List<String> HOW = List.of("A little tired, but well.", "Doing alright, thank you.",
            "Could use some rest, honestly.", "Well enough for these times.");
    private static final List<String> BYE = List.of("Farewell, safe travels!", "Goodbye, come back soon.", "Until next time!",
            "Take care out there.");

    @Test
    void threeVillagersChatInBubblesAndGreetAPlayerWhoComesNear() {
        try (StandIn s = StandIn.start()) {
            s.run("join alex 0 64 0");
            spawn(s, EntityType.VILLAGER, 10, 10);
            spawn(s, EntityType.VILLAGER, 12, 10);
            spawn(s, EntityType.VILLAGER, 11, 12);
            List<List<String>> talks = SentientMobs.getInstance().getConfigManager().getVillagerConversationSequences();
            // A reply (a conversation's second line) shows that the listener answered the speaker.
            Set<String> seen = bubbles(s, 1000);
            assertTrue(talks.stream().anyMatch(talk -> seen.contains(talk.get(1))), seen::toString);
            List<String> greetings = SentientMobs.getInstance().getConfigManager().getVillagerGreetings();
            // With alex at 0,0 the villagers stand about 14 to 16.3 blocks away, and none of the
            // bubbles seen may be a greeting.
            assertTrue(seen.stream().noneMatch(greetings::contains), seen::toString);
            // This puts alex 3 blocks south of the villager at 11,12.
            s.run("tp alex 11 64 15");
            Set<String> near = bubbles(s, 1200);
            assertTrue(near.stream().anyMatch(greetings::contains), near::toString);
        }
    }

    @Test
    void talkShowsThePlayersBubbleAndTheVillagersReplyAfterTheDelay() {
        try (StandIn s = StandIn.start()) {
            s.run("join alex 0 64 0");
            UUID villager = spawn(s, EntityType.VILLAGER, 2, 1).getUniqueId();
            assertShows(s.run("as alex talk hello", "tick 1", "list"), "ARMOR_STAND 0.0 66.2 0.0 hp=20.0/20.0 name=\"hello\"");
            assertTrue(VillagerDialogueAI.isInConversation(villager));
            // After 19 ticks there is no reply yet; the single tick on the next line makes 20,
            // when the reply must appear.
            assertTrue(reply(s.run("tick 18", "list")).isEmpty());
            assertTrue(HELLO.contains(reply(s.run("tick 1", "list"))));
            assertTrue(THANKS.contains(reply(s.run("as alex talk thanks", "tick 20", "list"))));
            assertTrue(HOW.contains(reply(s.run("as alex talk tired today?", "tick 20", "list"))));
            assertTrue(BYE.contains(reply(s.run("as alex talk bye", "tick 20", "list"))));
            // The farewell bye closes the conversation that hello opened.
            assertFalse(VillagerDialogueAI.isInConversation(villager));
            // The sentientmobs talk form must give the same bubble and greeting as plain talk.
            String out = s.run("as alex sentientmobs talk hi", "tick 20", "list");
            assertShows(out, "name=\"hi\"");
            assertTrue(HELLO.contains(reply(out)));
            // At 50,50 the villager at 2,1 is about 68.6 blocks away.
            assertShows(s.run("tp alex 50 64 50", "as alex talk hi"), "[to alex] There is no villager close enough to talk to.");
            // Run from the console rather than as alex, talk refuses.
            assertShows(s.run("talk hi"), "Only players can talk to villagers.");
        }
    }

    @Test
    void keywordsMatchAsWholeWordsInTheirOrderAndAFarewellIsTold() {
        try (StandIn s = StandIn.start()) {
            s.run("join alex 0 64 0");
            Player alex = s.server().player("alex");
            // Greetings are tried first, but "yo" in "you" and "hi" in "nothing" are no greetings.
            assertTrue(HOW.contains(VillagerDialogueAI.generateReply(alex, "How are you?")));
            assertTrue(THANKS.contains(VillagerDialogueAI.generateReply(alex, "Nothing, thanks")));
            // Upper case still matches, so keywords ignore case.
            assertTrue(THANKS.contains(VillagerDialogueAI.generateReply(alex, "Many THANKS")));
            assertFalse(VillagerDialogueAI.isFarewell("totally fine"));
            assertTrue(VillagerDialogueAI.isFarewell("Hello and goodbye"));
            assertFalse(VillagerDialogueAI.isFarewell("good day"));
            // A farewell ends the conversation even when the reply greets.
            UUID villager = spawn(s, EntityType.VILLAGER, 2, 1).getUniqueId();
            assertTrue(HELLO.contains(reply(s.run("as alex talk hello and bye", "tick 20", "list"))));
            assertFalse(VillagerDialogueAI.isInConversation(villager));
        }
    }

    /** The villager's newest bubble (at its head height, above the player's), or "" without one. */
    private static String reply(String list) {
        String reply = "";
        for (String line : list.split("\n")) {
            // A later matching line overwrites an earlier one, so the last 66.4 bubble in list
            // order wins; the name is cut from after name=" (6 characters) to just before the
            // closing quote.
            if (line.matches(".*ARMOR_STAND \\S+ 66\\.4 .*")) reply = line.substring(line.indexOf("name=\"") + 6, line.length() - 1);
        }
        return reply;
    }
}
