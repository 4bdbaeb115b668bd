/*
 * Keeps the state for villager speech: randomized picks from configured or built-in dialogue
 * pairs, greetings and multi-line sequences; cooldowns that limit how often a villager, a villager
 * pair, or a village greeting to a player can fire; and two-party conversations tracked by
 * participant UUID. An instance is built from the plugin config and owns the phrase pools and the
 * no-repeat pick indices, while the cooldown maps, the conversation map and the conversation
 * timeout are static and shared by all instances. Callers check wantsToChat or wantsToGreet, then
 * canTalk or canGreet, which also record the attempt, then take a line with nextDialogue,
 * nextGreeting or nextConversationSequence. Conversations open with beginConversation or
 * beginVillagerConversation and run turn by turn through the static helpers until
 * advanceConversationTurn, expiry or endConversation removes them.
 */
package dev.brivitec.sentientmobs.ai.behavior.villager.dialogue;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.config.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;

/**
 * Phrase pools and cooldown lengths are fixed per instance at construction; the pick methods
 * update the last-index fields, so each instance remembers only its own previous choices.
 */
public class VillagerDialogueAI {
     /**
      * Keyed by the order-independent string from buildPairKey, so a chat from A to B also blocks
      * B to A until pairCooldownMs passes.
      */
     private static final Map<String, Long> PAIR_CHAT_COOLDOWNS    = new ConcurrentHashMap<>();
     /**
      * Holds the last time each entity passed canTalk as the speaker; the listener is never
      * stamped here.
      */
     private static final Map<UUID, Long>   VILLAGER_CHAT_COOLDOWNS = new ConcurrentHashMap<>();
     /**
      * Keyed by village key, a colon and the player UUID, so one player can still be greeted at a
      * different village during the cooldown.
      */
     private static final Map<String, Long> PLAYER_GREET_COOLDOWNS = new ConcurrentHashMap<>();
    /**
     * Both participants map to the same Conversation object, so a lookup by either UUID sees the
     * same turn state, and removal must take out both keys.
     */
    private static final Map<UUID, Conversation> CONVERSATIONS = new ConcurrentHashMap<>();
    /**
     * Static and overwritten by every constructor call; a Conversation reads it when created and
     * on each refresh, so the latest instance's value applies to all conversations.
     */
    private static long conversationTimeoutMs = 30_000L;

    private final boolean enabled;
    private final List<String[]> dialogues;
    private final List<String> greetings;
    private final List<List<String>> conversationSequences;
    private final double chatChance;
    private final double greetingChance;
    private final long pairCooldownMs;
    private final long villagerCooldownMs;
    private final long playerGreetCooldownMs;
    private final int bubbleDurationTicks;
    private final int talkRange;
    private final int maxPhrasesPerConversation;
    /**
     * -1 means nothing has been picked yet, so the first draw may land on any index.
     */
    private int lastDialogueIndex = -1;
    private int lastGreetingIndex = -1;
     private int lastSequenceIndex = -1;

     public VillagerDialogueAI() {
         ConfigManager cfg = SentientMobs.getInstance().getConfigManager();
         this.enabled = cfg.isVillagerDialogueEnabled();
         this.chatChance = cfg.getVillagerDialogueChatChance();
         this.greetingChance = cfg.getVillagerDialogueGreetingChance();
         // Minutes are clamped to at least 1 and then converted, so a configured 0 or a negative
         // value gives 60000 ms.
         this.pairCooldownMs = Math.max(1, cfg.getVillagerDialoguePairCooldownMinutes()) * 60_000L;
         this.playerGreetCooldownMs = Math.max(1, cfg.getVillagerDialogueGreetingCooldownMinutes()) * 60_000L;
         // Half the pair cooldown, with a 30 second floor: a 4-minute pair cooldown gives 240000
         // ms there and 120000 ms here, while 1 minute gives 60000 ms and the floor of 30000 ms.
         this.villagerCooldownMs = Math.max(30_000L, this.pairCooldownMs / 2);
        // Converts seconds to server ticks at 20 per second, so 3 seconds becomes 60 ticks.
        this.bubbleDurationTicks = Math.max(1, cfg.getVillagerDialogueBubbleDurationSeconds()) * 20;
        this.talkRange = Math.max(1, cfg.getVillagerDialogueTalkRange());
        this.maxPhrasesPerConversation = Math.max(0, cfg.getVillagerDialogueMaxPhrases());
        // Configured in seconds, clamped to at least 5 seconds
        conversationTimeoutMs = Math.max(5L, cfg.getVillagerDialogueConversationTimeoutSeconds()) * 1000L;
         // The unclamped value goes to applyMaxPhrases, which treats zero or a negative value as
         // no cap.
         int maxPhrases = cfg.getVillagerDialogueMaxPhrases();

         List<String> rawDialogues = cfg.getVillagerDialogues();
         if (rawDialogues.isEmpty()) {
             rawDialogues = getBuiltInDialogues();
         }

         List<String> rawGreetings = cfg.getVillagerGreetings();
         if (rawGreetings.isEmpty()) {
             rawGreetings = getBuiltInGreetings();
         }

        List<List<String>> rawSequences = cfg.getVillagerConversationSequences();
        if (rawSequences.isEmpty()) {
            rawSequences = getBuiltInConversationSequences();
        }

        // Dialogue lines are parsed into speaker and reply pairs before the cap, so dropped
        // malformed lines do not use up any of it.
        this.dialogues = applyMaxPhrases(parseDialogues(rawDialogues), maxPhrases);
        this.greetings = applyMaxPhrases(new ArrayList<>(rawGreetings), maxPhrases);
         // For sequences the cap limits how many sequences are kept, not how many lines each one
         // has.
         this.conversationSequences = applyMaxPhrases(rawSequences, maxPhrases);
     }

    public boolean  isEnabled() {
         return enabled;
     }

     public int getBubbleDurationTicks() {
         return bubbleDurationTicks;
     }

     public int getTalkRange() {
         return talkRange;
     }

     public int  getVillagerDialogueMaxPhrases() {
        return maxPhrasesPerConversation;
    }

    public List<List<String>> getConversationSequences() {
        return conversationSequences;
    }

    /**
     * Returns null only when the pool is empty; otherwise it returns the stored list itself, ready
     * for setConversationSequence.
     */
    public List<String> nextConversationSequence() {
        int idx = pickSequenceIndex();
        return idx < 0 ? null : conversationSequences.get(idx);
    }

    /**
     * One record shared by both participants; turns alternate between them, starting with
     * participantA.
     */
    private static final class Conversation {
        final UUID participantA;
        final UUID participantB;
        UUID currentSpeaker;
        UUID previousSpeaker;
        int turnCount;
        final int maxTurns;
        long expire;
        final boolean isPlayerConversation;
        List<String> selectedSequence;
        String[] selectedDialogue;
        boolean nextTurnPending;

        Conversation(UUID participantA, UUID participantB, int maxTurns, boolean isPlayerConversation) {
            this.participantA = participantA;
            this.participantB = participantB;
            this.currentSpeaker = participantA;
            this.previousSpeaker = null;
            this.turnCount = 0;
            this.maxTurns = maxTurns;
            this.expire = System.currentTimeMillis() + conversationTimeoutMs;
            this.isPlayerConversation = isPlayerConversation;
            this.selectedSequence = null;
            this.selectedDialogue = null;
            this.nextTurnPending = false;
        }

        UUID getOtherParticipant(UUID speaker) {
            return speaker.equals(participantA) ? participantB : participantA;
        }

        boolean isParticipant(UUID uuid) {
            return uuid.equals(participantA) || uuid.equals(participantB);
        }

        /**
         * Stops at whichever limit comes first. With maxTurns 4 and a five-line sequence, the
         * fourth advance makes turnCount 4 and it stops; with maxTurns 6 it stops at 5, the
         * sequence length.
         */
        boolean canContinue() {
            return turnCount < maxTurns && (selectedSequence == null || turnCount < selectedSequence.size());
        }

        /**
         * Clears nextTurnPending so the new speaker's turn has to be scheduled again.
         */
        void advanceTurn() {
            previousSpeaker = currentSpeaker;
            currentSpeaker = getOtherParticipant(currentSpeaker);
            turnCount++;
            nextTurnPending = false;
        }

        /**
         * The comparison is strictly greater, so a conversation is still live at the exact expiry
         * millisecond.
         */
        boolean isExpired() {
            return System.currentTimeMillis() > expire;
        }

        void refresh() {
            expire = System.currentTimeMillis() + conversationTimeoutMs;
        }
    }

    /**
     * Ending any earlier conversation of either side first keeps a stale partner from still
     * pointing at the old record. The villager is participantA, so it speaks first, and the talk
     * is capped at 2 turns.
     */
    public static void beginConversation(UUID villager, UUID player) {
        endConversation(villager);
        endConversation(player);
        Conversation conv = new Conversation(villager, player, 2, true);
            CONVERSATIONS.put(villager, conv);
            CONVERSATIONS.put(player, conv);
        }

    /**
     * Non-positive turn counts fall back to 2; villagerA speaks first.
     */
    public static void beginVillagerConversation(UUID villagerA, UUID villagerB, int maxTurns) {
        if (maxTurns <= 0) maxTurns = 2;
        Conversation conv = new Conversation(villagerA, villagerB, maxTurns, false);
        CONVERSATIONS.put(villagerA, conv);
            CONVERSATIONS.put(villagerB, conv);
        }

    public static void setConversationSequence(UUID villager, List<String> sequence) {
        Conversation c = CONVERSATIONS.get(villager);
        if (c != null) c.selectedSequence = sequence;
    }

    public static List<String> getConversationSequence(UUID villager) {
        Conversation c = CONVERSATIONS.get(villager);
        return c == null ? null : c.selectedSequence;
    }

    public static void setConversationDialogue(UUID villager, String[] dialogue) {
        Conversation c = CONVERSATIONS.get(villager);
        if (c != null) c.selectedDialogue = dialogue;
    }

    public static String[] getConversationDialogue(UUID villager) {
        Conversation c = CONVERSATIONS.get(villager);
        return c == null ? null : c.selectedDialogue;
    }

    public static boolean isNextTurnPending(UUID villager) {
        Conversation c = CONVERSATIONS.get(villager);
        return c != null && c.nextTurnPending;
    }

    public static void setNextTurnPending(UUID villager, boolean pending) {
        Conversation c = CONVERSATIONS.get(villager);
        if (c != null) c.nextTurnPending = pending;
    }

     /**
      * An already expired conversation is not revived; it stays until isInConversation or
      * endConversation removes it.
      */
     public static void refreshConversation(UUID villager) {
         Conversation c = CONVERSATIONS.get(villager);
         if (c != null && !c.isExpired()) {
             c.refresh();
         }
     }

     /**
      * Expired entries are removed lazily here, and endConversation also drops the partner's key.
      */
     public static boolean isInConversation(UUID villager) {
         Conversation c = CONVERSATIONS.get(villager);
         if (c == null) {
             return false;
         }
         if (c.isExpired()) {
             endConversation(villager);
             return false;
         }
         return true;
     }

     public static UUID getConversationPartner(UUID villager) {
         Conversation c = CONVERSATIONS.get(villager);
         if (c == null) return null;
         return c.getOtherParticipant(villager);
    }

    /**
     * Returns null for villager-to-villager conversations even when one exists, which lets callers
     * tell the two kinds apart.
     */
    public static UUID getConversationPlayer(UUID villager) {
        Conversation c = CONVERSATIONS.get(villager);
        if (c == null || !c.isPlayerConversation) return null;
        return c.getOtherParticipant(villager);
    }

    public static boolean isCurrentSpeaker(UUID villager) {
        Conversation c = CONVERSATIONS.get(villager);
        if (c == null) return false;
        return c.currentSpeaker.equals(villager);
    }

    /**
     * Removing the caller's key and then the partner's makes a second call for either UUID do
     * nothing.
     */
    public static void endConversation(UUID villager) {
        Conversation c = CONVERSATIONS.remove(villager);
        if(c != null) {
            CONVERSATIONS.remove(c.getOtherParticipant(villager));
        }
    }

    /**
     * Empties the conversation map and all three cooldown maps, which every instance shares.
     */
    public static void clear() {
        CONVERSATIONS.clear();
        PAIR_CHAT_COOLDOWNS.clear();
        VILLAGER_CHAT_COOLDOWNS.clear();
        PLAYER_GREET_COOLDOWNS.clear();
    }

    /**
     * Ends any conversation the player is in, which removes the partner's key too, and drops the
     * player's speaker cooldown.
     */
    public static void forgetPlayer(UUID playerId) {
        if (playerId == null) return;
        endConversation(playerId);
        VILLAGER_CHAT_COOLDOWNS.remove(playerId);
    }

    public static void forgetVillager(UUID villagerId) {
        if (villagerId == null) return;
        endConversation(villagerId);
        VILLAGER_CHAT_COOLDOWNS.remove(villagerId);
    }

    private static void evictExpiredConversations() {
        for (Map.Entry<UUID, Conversation> entry : new ArrayList<>(CONVERSATIONS.entrySet())) {
            if (entry.getValue() != null && entry.getValue().isExpired()) {
                CONVERSATIONS.remove(entry.getKey());
            }
        }
    }

    /**
     * Advances, then refreshes the timeout, then checks the limits; once canContinue fails, both
     * keys are removed, so later lookups for either participant find no conversation.
     */
    public static void advanceConversationTurn(UUID villager) {
        Conversation c = CONVERSATIONS.get(villager);
        if (c != null) {
            c.advanceTurn();
            c.refresh();
            if (!c.canContinue()) {
                endConversation(villager);
            }
        }
    }

    public static int getConversationTurnCount(UUID villager) {
        Conversation c = CONVERSATIONS.get(villager);
        return c == null ? 0 : c.turnCount;
    }

    public static int getConversationMaxTurns(UUID villager) {
        Conversation c = CONVERSATIONS.get(villager);
        return c == null ? 0 : c.maxTurns;
    }

    public static boolean isPlayerConversation(UUID villager) {
        Conversation c = CONVERSATIONS.get(villager);
        return c != null && c.isPlayerConversation;
    }

    /**
     * Keywords are matched as whole words of the lowercased message, and the first matching
     * category in this order wins. A message containing both a greeting word and a farewell word
     * gets a greeting reply. The message must not be null.
     */
    public static String generateReply(Player player, String message) {
        // Lowercasing with the root locale keeps keyword matching independent of the server's
        // default locale.
        String m = message.toLowerCase(Locale.ROOT);
        String name = player.getName();

        // --- Greetings ---
        if (containsAny(m, "halo", "hai", "hi", "hello", "hey", "pagi", "selamat", "yo")) {
            return pick("Oh, hello " + name + "!", "Greetings, traveler.", "Well met!", "Hello there!");
        }

        // --- Name ---
        if (containsAny(m, "nama", "name", "siapa")) {
            return pick("I am but a humble villager of this village.", "They call me by many names.",
                "Just a simple villager, that's me.", "My name? Nothing fancy, friend.");
        }

        // --- How are you ---
        if (containsAny(m, "kabar", "apa kabar", "how are you", "rusak", "lelah", "tired", "capek", "lugem")) {
            return pick("A little tired, but well.", "Doing alright, thank you.", "Could use some rest, honestly.",
                "Well enough for these times.");
        }

        // --- Food / Hunger ---
        if (containsAny(m, "makan", "food", "hungry", "lapar", "makanan", "food")) {
            return pick("I could eat, the warehouse is slow today.", "Still waiting on a delivery.",
                "A warm meal would be lovely.", "The community chest has a little left.");
        }

        // --- Danger / Monsters ---
        if (containsAny(m, "monster", "bahaya", "danger", "musuh", "zombie", "skeleton", "monster")) {
            return pick("Stay alert, monsters roam at night.", "I heard rustling in the woods.",
                "Keep your guard up, traveler.", "Best not wander out after dark.");
        }

        // --- Village / Home ---
        if (containsAny(m, "desa", "village", "rumah", "home", "kampung")) {
            return pick("Our village is small but safe.", "Make yourself at home.", "The bell keeps us together.",
                "This is a good place to rest.");
        }

        // --- Farm / Crop ---
        if (containsAny(m, "panen", "harvest", "tani", "farm", "crop", "ladang")) {
            return pick("The harvest has been kind this season.", "The fields need tending, as always.",
                "Plenty in the chests, thank the soil.", "Farming keeps the village alive.");
        }

        // --- Thanks ---
        if (containsAny(m, "makasih", "thanks", "terima", "thank", "tq")) {
            return pick("Anytime, friend.", "You're welcome!", "Happy to help.", "Of course!");
        }

        // --- Farewell ---
        if (containsAny(m, "bye", "dadah", "selamat tinggal", "goodbye", "dada", "tot")) {
            return pick("Farewell, safe travels!", "Goodbye, come back soon.", "Until next time!",
                "Take care out there.");
        }

        // --- Default fallback ---
        return pick("Hmm, interesting.", "I see.", "Indeed.", "Is that so?", "Well, I'll keep that in mind.",
            "Heh, you say so.");
    }

    /**
     * Uses the same farewell keywords as generateReply, but returns false for a null message.
     */
    public static boolean isFarewell(String message) {
        if (message == null) return false;
        return containsAny(message.toLowerCase(Locale.ROOT), "bye", "dadah", "selamat tinggal", "goodbye", "dada", "tot");
    }

    private static boolean containsAny(String text, String... keys) {
        // Keywords match whole words, a phrase as its words in a row.
        String words = " " + String.join(" ", text.split("[^\\p{L}\\p{N}]+")) + " ";
        for (String k : keys) {
            if (words.contains(" " + k + " ")) return true;
        }
        return false;
    }

    private static final Random REPLY_RNG = new Random();

    /**
     * Makes a uniform choice among the given options; every call site passes at least one option.
     */
    private static String pick(String... options) {
        return options[REPLY_RNG.nextInt(options.length)];
    }

    /**
     * Math.random is in [0,1), so a chance of 0 never chats and a chance of 1 always chats when
     * enabled and the pool is not empty.
     */
    public boolean wantsToChat() {
        return enabled && !dialogues.isEmpty() && Math.random() < chatChance;
    }

    public boolean wantsToGreet() {
        return enabled && !greetings.isEmpty() && Math.random() < greetingChance;
    }

     /**
      * Sets both the minimum gap between eviction passes and the minimum age an entry must reach
      * before it is removed.
      */
     private static final long COOLDOWN_EVICTION_MS = 5 * 60_000L;
    /**
     * Static, so one pass serves all instances; the starting value 0 makes the first call run a
     * pass.
     */
    private static volatile long lastCooldownEviction = 0;

    /**
     * This runs at most once every 5 minutes. When it runs, it drops from each of the three maps
     * every timestamp older than 5 minutes and older than that map's cooldown.
     */
    private void evictStaleCooldowns(long now) {
        if (now - lastCooldownEviction < COOLDOWN_EVICTION_MS) return;
        lastCooldownEviction = now;
        // Each threshold is at least that map's cooldown, so no entry that could still block a
        // chat or greeting is removed.
        VILLAGER_CHAT_COOLDOWNS.values().removeIf(t -> now - t > Math.max(COOLDOWN_EVICTION_MS, villagerCooldownMs));
        PLAYER_GREET_COOLDOWNS.values().removeIf(t -> now - t > Math.max(COOLDOWN_EVICTION_MS, playerGreetCooldownMs));
         PAIR_CHAT_COOLDOWNS.values().removeIf(t -> now - t > Math.max(COOLDOWN_EVICTION_MS, pairCooldownMs));
     }

    /**
     * Checks the speaker's own cooldown, then the pair's. Only when both pass are both stamped
     * with now, so a true result also starts the cooldowns, while a false result changes nothing.
     */
    public boolean canTalk(LivingEntity speaker, Villager listener) {
        long now = System.currentTimeMillis();
        evictStaleCooldowns(now);

        Long lastOwn = VILLAGER_CHAT_COOLDOWNS.get(speaker.getUniqueId());
        if (lastOwn != null && now - lastOwn < villagerCooldownMs) return false;

        String pairKey = buildPairKey(speaker.getUniqueId(), listener.getUniqueId());
        Long lastChat = PAIR_CHAT_COOLDOWNS.get(pairKey);
        if (lastChat != null && now - lastChat < pairCooldownMs)       return false;

        PAIR_CHAT_COOLDOWNS.put(pairKey, now);
        VILLAGER_CHAT_COOLDOWNS.put(speaker.getUniqueId(), now);
        return true;
    }

    /**
     * Returns a two-element array holding the opening line and the reply, or null when no dialogue
     * is loaded.
     */
    public String[] nextDialogue() {
         int idx = pickDialogueIndex();
         return idx < 0 ? null : dialogues.get(idx);
     }

    /**
     * As in canTalk, a true result records the greeting, so a second call for the same village and
     * player within the cooldown returns false.
     */
    public boolean canGreet(String villageKey, Player player) {
         String greetKey = villageKey + ":" + player.getUniqueId();
         long now = System.currentTimeMillis();
         evictStaleCooldowns(now);
         Long lastGreet = PLAYER_GREET_COOLDOWNS.get(greetKey);
         if (lastGreet != null && now - lastGreet < playerGreetCooldownMs) return false;
         PLAYER_GREET_COOLDOWNS.put(greetKey, now);
         return true;
     }

     public String nextGreeting() {
         int idx = pickGreetingIndex();
         return idx < 0 ? null : greetings.get(idx);
     }

     /**
      * Each line is split at its first "||" only, so "A || B || C" gives the speaker "A" and the
      * reply "B || C". Lines with no separator, or with a blank side after trimming, are skipped.
      */
     private static List<String[]> parseDialogues(List<String> raw) {
         List<String[]> result = new ArrayList<>();
         if (raw == null) return result;

         for (String line : raw) {
             if (line == null) continue;
             String[] parts = line.split("\\|\\|", 2);
             if (parts.length != 2) continue;
             String speaker = parts[0].trim();
             String reply   = parts[1].trim();
             if (!speaker.isEmpty() && !reply.isEmpty()) {
                 result.add(new String[]{speaker, reply});
             }
         }
         return result;
     }

     /**
      * Always returns a new list. With the 9 built-in dialogues and max 3, the copy is shuffled
      * and 3 random entries are kept; a max of 0 or less, or one at least the size, keeps all
      * entries in their order.
      */
     private static <T> List<T> applyMaxPhrases(List<T> source, int max) {
         if (source == null || source.isEmpty()) return new ArrayList<>();
         if (max <= 0 || max >= source.size()) return new ArrayList<>(source);
         List<T> copy = new ArrayList<>(source);
         Collections.shuffle(copy);
         return new ArrayList<>(copy.subList(0, max));
     }

      /**
       * Redraws until the index differs from the last one, so the same entry never comes twice in
       * a row. The single-entry case returns early because the loop could never exit once its only
       * index had been picked.
       */
      private int pickDialogueIndex() {
         if (dialogues.isEmpty()) return -1;
         if (dialogues.size() == 1) return 0;
         int idx;
         do { idx = (int) (Math.random() * dialogues.size()); } while (idx == lastDialogueIndex);
         lastDialogueIndex = idx;
         return idx;
     }

    /**
     * Makes the same no-repeat draw as pickDialogueIndex, over the greetings.
     */
    private int pickGreetingIndex() {
        if (greetings.isEmpty()) return -1;
        if (greetings.size() == 1) return 0;
        int idx;
        do { idx = (int) (Math.random() * greetings.size()); } while (idx == lastGreetingIndex);
        lastGreetingIndex = idx;
        return idx;
    }

    /**
     * Makes the same no-repeat draw as pickDialogueIndex, over the sequences.
     */
    private int pickSequenceIndex() {
        if (conversationSequences.isEmpty()) return -1;
        if (conversationSequences.size() == 1) return 0;
        int idx;
        do { idx = (int) (Math.random() * conversationSequences.size()); } while (idx == lastSequenceIndex);
        lastSequenceIndex = idx;
        return idx;
    }

     /**
      * Orders the two UUIDs so the key is the same whichever entity speaks.
      */
     private static String buildPairKey(UUID a, UUID b) {
         return a.compareTo(b) <= 0 ? a + ":" + b : b + ":" + a;
     }

     /**
      * Used only when the config has no dialogues; each line holds an opening part and a reply
      * separated by "||".
      */
     private static List<String> getBuiltInDialogues() {
         return new ArrayList<>(Arrays.asList(
             "The weather is lovely today! || It is, perfect for working the fields.",
             "Have you eaten yet? || Not yet, still waiting on the warehouse delivery.",
             "They say there were monsters in the forest last night. || I heard that too. Be careful out there.",
             "How have you been? || Well enough, just a little tired.",
             "Have you visited the neighboring village? || No, it is far too far to travel.",
             "The harvest is wonderful this season! || Indeed, the community chest is full of produce.",
             "Any new visitors in the village? || Looks like a traveler passed through.",
             "You seem busy today. || Yes, there is much to be done.",
             "Did you keep watch last night? || I did, and thankfully everyone is safe."
         ));
     }

     private static List<String> getBuiltInGreetings() {
         return new ArrayList<>(Arrays.asList(
             "Welcome, traveler!",
             "Hey, a guest! Greet them warmly!",
             "Oh, a visitor. May your journey be safe!",
             "Welcome to our village!",
             "A new face! Do stop by our market."
         ));
     }

     /**
      * Used only when the config has no sequences; each has five lines, so in canContinue a
      * sequence caps a conversation at five turns.
      */
     private static List<List<String>> getBuiltInConversationSequences() {
            return new ArrayList<>(Arrays.asList(
                Arrays.asList("Have you seen the farmer?", "No, I haven't.", "He was supposed to be in the fields.", "Perhaps he went to the village.", "I'll check there later."),
                Arrays.asList("Did you hear that noise?", "Yes, near the forest.", "We should probably investigate.", "Better stay together.", "Agreed, safety in numbers."),
                Arrays.asList("The harvest looks good this year.", "Indeed, the fields are full.", "The community chest will be well stocked.", "Everyone will eat well this winter.", "A good season makes all the difference.")
            ));
        }
}
