/*
 * Drives a villager's social phase, in which it gathers near other villagers, shares memories with
 * them, reports hunger and holds bubble conversations. canStart and onUpdate both check for
 * threats and scan for nearby villagers through per-instance caches that refresh every
 * CACHE_REFRESH calls. Each onUpdate first serves any running villager or player conversation,
 * freezing the villager and facing its partner. Otherwise it re-picks a gathering point (flee
 * point, shelter, group centroid or nearest neighbour), walks there, and once close starts chats
 * and greetings on fixed socialTicks multiples. Conversation state lives in static
 * VillagerDialogueAI calls, and turns advance through delayed entity tasks that act as a
 * pending-turn handshake.
 */
package dev.brivitec.sentientmobs.ai.behavior.villager;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.BaseBehavior;
import dev.brivitec.sentientmobs.ai.behavior.villager.dialogue.VillagerDialogueAI;
import dev.brivitec.sentientmobs.ai.core.StateMachine;
import dev.brivitec.sentientmobs.util.ChatBubbleManager;
import dev.brivitec.sentientmobs.util.EntityCompat;
import dev.brivitec.sentientmobs.util.FoliaScheduler;
import dev.brivitec.sentientmobs.util.LocationUtil;
import dev.brivitec.sentientmobs.util.ParticleCompat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.util.Vector;

public class VillagerSocialBehavior extends BaseBehavior {
    private final VillagerDialogueAI dialogueAI;
    
    /**
     * Radius in blocks within which other villagers count as neighbours.
     */
    private final int socialRange;
    /**
     * Radius in blocks within which any live Monster counts as a threat; it also scales the flee
     * distance in calculateSafePointAwayFrom.
     */
    private final int alertRange;
    private final double speed;
    /**
     * Probability (0 to 1) that canStart still succeeds when no neighbour is found.
     */
    private final double followChance;
    /**
     * Current gathering point; null means onUpdate picks a new one on its next call.
     */
    private Location socialTarget;
    /**
     * Counts onUpdate calls since onEnter; the chat, greet, retarget and 160-call end checks all
     * key off it.
     */
    private int socialTicks;
    
    /**
     * Calls since the last real threat scan; shared by canStart and onUpdate, so both advance it.
     */
    private int threatCacheTicks = 0;
    private boolean cachedThreatStatus = false;
    private int villagerCacheTicks = 0;
    /**
     * Last chunk scan result; null forces a fresh scan on the next getNearbyVillagers call.
     */
    private List<Villager> cachedVillagers = null;
    
    private static final int CACHE_REFRESH = 12;
    private static final int CHUNK_SEARCH_RADIUS = 1;

    public VillagerSocialBehavior(int socialRange, int alertRange, double followChance, double speed) {
        super("VillagerSocial", 16);
        this.socialRange = socialRange;
        this.alertRange = alertRange;
        this.followChance = followChance;
        this.speed = speed;
        this.dialogueAI = new VillagerDialogueAI();
    }

    @Override
    public boolean canStart(LivingEntity entity) {
        if (!(entity instanceof Villager)) return false;
        if (entity.isSleeping()) return false;
        if (isThreatNearby(entity)) return false;
        List<Villager> neighbors = getNearbyVillagers(entity, socialRange);
        // With no neighbour, the behaviour starts only with probability followChance; with one or
        // more neighbours it always starts.
        if (neighbors.size() < 1 && !(Math.random() < followChance)) return false;
        return true;
    }

    @Override
    public boolean onUpdate(LivingEntity entity) {
        if (!(entity instanceof Villager)) return false;
        if (entity.isSleeping()) return false;
        if (isThreatNearby(entity)) return false;

        // A villager-to-villager conversation runs while the partner is valid and alive; only the
        // current speaker produces lines, so each villager's own update drives its own turns.
        if (VillagerDialogueAI.isInConversation(entity.getUniqueId()) && !VillagerDialogueAI.isPlayerConversation(entity.getUniqueId())) {
            UUID partnerId = VillagerDialogueAI.getConversationPartner(entity.getUniqueId());
            Villager partner = partnerId != null ? toVillager(EntityCompat.getEntity(partnerId)) : null;
            if (partner != null && partner.isValid() && !partner.isDead()) {
                lookAt(entity, partner);
                stopMoving(entity);
                if (VillagerDialogueAI.isCurrentSpeaker(entity.getUniqueId())) {
                    continueVillagerConversation(entity, partner);
                }
                return true;
            }
            // The partner is gone or dead, so the conversation is ended and the villager falls
            // through to the player check and normal social movement.
            VillagerDialogueAI.endConversation(entity.getUniqueId());
        }

        // Any conversation still open at this point is treated as a player conversation, and the
        // villager just holds still facing that player while they are online.
        if (VillagerDialogueAI.isInConversation(entity.getUniqueId())) {
            UUID partnerId = VillagerDialogueAI.getConversationPlayer(entity.getUniqueId());
            Player partner = partnerId != null ? Bukkit.getPlayer(partnerId) : null;
            if (partner != null && partner.isOnline()) {
                lookAt(entity, partner);
                stopMoving(entity);
                return true;
            }
            VillagerDialogueAI.endConversation(entity.getUniqueId());
        }

        socialTicks++;
        List<Villager> neighbors = getNearbyVillagers(entity, socialRange);
        shareLocalMemory(entity, neighbors);
        
        // Re-targets when there is no target, every 40th call, or on arriving within 2 blocks of
        // the current target.
        if (socialTarget == null || socialTicks % 40 == 0 || entity.getLocation().distanceSquared(socialTarget) < 4) {
            socialTarget = chooseSocialTarget(entity, neighbors);
        }
        
        if (socialTarget != null) {
            // Walks while more than 3 blocks away; between 2 and 3 blocks it neither re-targets
            // nor moves but stops and socialises.
            if (entity.getLocation().distanceSquared(socialTarget) > 9) {
                moveTo(entity, socialTarget, speed);
            } else {
                stopMoving(entity);
                simulateSocialInteractions(entity, neighbors);
            }
        }

        // Keeps running for 160 updates; on the 160th call the behaviour reports it is finished.
        if (socialTicks < 160) return true;
        return false;
    }

    /**
     * Only runs when the villager has stopped near its target. Since socialTicks stops at 160,
     * chats can start on calls 60 and 120 and greetings on calls 80 and 160.
     */
    private void simulateSocialInteractions(LivingEntity entity, List<Villager> neighbors) {
        if (neighbors.isEmpty()) return;

        if (VillagerDialogueAI.isInConversation(entity.getUniqueId())) return;
        
        if (socialTicks % 60 == 0 && dialogueAI.wantsToChat()) {
            Villager friend = null;
            boolean friendIsHungry = false;

            // A tired neighbour is preferred as the chat partner; the first one found in the list
            // wins.
            for (Villager v : neighbors) {
                StateMachine sm = SentientMobs.getInstance().getAiManager().getStateMachine(v.getUniqueId());
                if (sm != null && SentientMobs.getInstance().getVillagerStaminaManager().isTired(sm.getContext())) {
                    friend = v;
                    friendIsHungry = true;
                    break;
                }
            }
            if (friend == null) {
                // Random index: Math.random() is in [0,1), so with 3 neighbours the product is in
                // [0,3) and truncates to 0, 1 or 2.
                friend = neighbors.get((int) (Math.random() * neighbors.size()));
            }
            
            lookAt(entity, friend);
            startVillagerConversation(entity, friend);
            
            if (Math.random() < 0.5) {
                entity.getWorld().spawnParticle(ParticleCompat.byName("HAPPY_VILLAGER", "VILLAGER_HAPPY"), 
                    entity.getEyeLocation().add(0, 0.5, 0), 3, 0.3, 0.3, 0.3, 0);
            } else {
                entity.getWorld().spawnParticle(Particle.HEART, 
                    entity.getEyeLocation().add(0, 0.5, 0), 1, 0.3, 0.3, 0.3, 0);
            }

            // The tired friend is marked with the time it asked for food and reported to the
            // community chest manager even if startVillagerConversation returned early because
            // canTalk refused.
            if (friendIsHungry) {
                StateMachine friendSm = SentientMobs.getInstance().getAiManager().getStateMachine(friend.getUniqueId());
                if (friendSm != null) {
                    friendSm.getContext().setMemory("asked_for_food", System.currentTimeMillis());
                    SentientMobs.getInstance().getCommunityChestManager().noteVillagerHunger(friend, friendSm.getContext());
                }
            }
        }
        
        if (socialTicks % 80 == 0 && dialogueAI.wantsToGreet()) {
            greetNearbyPlayers(entity);
        }
    }

    /**
     * Opens a two-party conversation and shows the speaker's first line at once and the listener's
     * reply after 40 ticks. The speaker is flagged next-turn-pending first, so
     * continueVillagerConversation stays silent until the delayed reply advances the turn.
     */
    private void startVillagerConversation(LivingEntity speaker, Villager listener) {
        if (!dialogueAI.canTalk(speaker, listener)) {
            return;
        }
        List<String> sequence = dialogueAI.nextConversationSequence();
        // At least two turns, so the opening line and its reply always fit.
        int maxTurns = Math.max(2, dialogueAI.getVillagerDialogueMaxPhrases());
        VillagerDialogueAI.beginVillagerConversation(speaker.getUniqueId(), listener.getUniqueId(), maxTurns);
        VillagerDialogueAI.setNextTurnPending(speaker.getUniqueId(), true);
        int ticks = dialogueAI.getBubbleDurationTicks();
        if (sequence != null && !sequence.isEmpty()) {
            // Both participants store the same sequence, so either one can read the line for the
            // current turn count.
            VillagerDialogueAI.setConversationSequence(speaker.getUniqueId(), sequence);
            VillagerDialogueAI.setConversationSequence(listener.getUniqueId(), sequence);
            ChatBubbleManager.showBubble(speaker, sequence.get(0), ticks);
            FoliaScheduler.entityLater(listener, () -> {
                // The delayed reply is dropped if the listener died, became invalid or the
                // conversation ended in the 40-tick gap.
                if (!listener.isValid() || listener.isDead()) return;
                if (!VillagerDialogueAI.isInConversation(listener.getUniqueId())) return;
                if (sequence.size() > 1) {
                    ChatBubbleManager.showBubble(listener, sequence.get(1), ticks);
                }
                VillagerDialogueAI.advanceConversationTurn(listener.getUniqueId());
            }, 40L);
        } else {
            // Fallback two-line exchange; dialogue[0] and dialogue[1] are read, so nextDialogue
            // must return at least two entries.
            String[] dialogue = dialogueAI.nextDialogue();
            if (dialogue == null) {
                return;
            }
            VillagerDialogueAI.setConversationDialogue(speaker.getUniqueId(), dialogue);
            VillagerDialogueAI.setConversationDialogue(listener.getUniqueId(), dialogue);
            ChatBubbleManager.showBubble(speaker, dialogue[0], ticks);
            FoliaScheduler.entityLater(listener, () -> {
                if (!listener.isValid() || listener.isDead()) return;
                if (!VillagerDialogueAI.isInConversation(listener.getUniqueId())) return;
                ChatBubbleManager.showBubble(listener, dialogue[1], ticks);
                VillagerDialogueAI.advanceConversationTurn(listener.getUniqueId());
            }, 40L);
        }
    }

    /**
     * Speaks the next line when this villager is the current speaker and no turn is pending, then
     * schedules the turn to advance after 40 ticks. It ends the conversation on a failed canTalk,
     * on reaching maxTurns, or on running out of sequence lines.
     */
    private void continueVillagerConversation(LivingEntity speaker, Villager listener) {
        if (!VillagerDialogueAI.isInConversation(speaker.getUniqueId()) || VillagerDialogueAI.isPlayerConversation(speaker.getUniqueId())) {
            return;
        }
        if (!VillagerDialogueAI.isCurrentSpeaker(speaker.getUniqueId())) {
            return;
        }
        if (VillagerDialogueAI.isNextTurnPending(speaker.getUniqueId())) {
            return;
        }
        if (!dialogueAI.canTalk(speaker, listener)) {
            VillagerDialogueAI.endConversation(speaker.getUniqueId());
            return;
        }

        int turnCount = VillagerDialogueAI.getConversationTurnCount(speaker.getUniqueId());
        int maxTurns = VillagerDialogueAI.getConversationMaxTurns(speaker.getUniqueId());
        if (turnCount >= maxTurns) {
            VillagerDialogueAI.endConversation(speaker.getUniqueId());
            return;
        }

        List<String> sequence = VillagerDialogueAI.getConversationSequence(speaker.getUniqueId());
        int ticks = dialogueAI.getBubbleDurationTicks();
        if (sequence != null && !sequence.isEmpty()) {
            // Example: a 4-line sequence with maxTurns 6 shows lines for turn counts 0 to 3 and
            // ends the conversation at turn count 4.
            if (turnCount >= sequence.size()) {
                VillagerDialogueAI.endConversation(speaker.getUniqueId());
                return;
            }
            String line = sequence.get(turnCount);
            ChatBubbleManager.showBubble(speaker, line, ticks);
        } else {
            String[] dialogue = VillagerDialogueAI.getConversationDialogue(speaker.getUniqueId());
            if (dialogue == null) {
                VillagerDialogueAI.endConversation(speaker.getUniqueId());
                return;
            }
            // Two-line dialogues alternate by turn parity: turn count 3 shows dialogue[1], turn
            // count 4 shows dialogue[0].
            String line = (turnCount % 2 == 0) ? dialogue[0] : dialogue[1];
            ChatBubbleManager.showBubble(speaker, line, ticks);
        }
        // Set before scheduling so that later onUpdate calls return at the pending check while the
        // delayed advance is outstanding.
        VillagerDialogueAI.setNextTurnPending(speaker.getUniqueId(), true);
        FoliaScheduler.entityLater(speaker, () -> {
            // The advance is skipped if the conversation ended or turned into a player
            // conversation during the delay.
            if (!VillagerDialogueAI.isInConversation(speaker.getUniqueId()) || VillagerDialogueAI.isPlayerConversation(speaker.getUniqueId())) {
                return;
            }
            VillagerDialogueAI.advanceConversationTurn(speaker.getUniqueId());
        }, 40L);
    }

    @Deprecated
    private void sendDialogue(LivingEntity speaker, Villager listener) {
        if (!dialogueAI.canTalk(speaker, listener)) {
            return;
        }
        String[] dialogue = dialogueAI.nextDialogue();
        if (dialogue == null) {
            return;
        }
        int ticks = dialogueAI.getBubbleDurationTicks();
        ChatBubbleManager.showBubble(speaker, dialogue[0], ticks);
        FoliaScheduler.entityLater(listener, () -> {
            if (!listener.isValid() || listener.isDead()) return;
            ChatBubbleManager.showBubble(listener, dialogue[1], ticks);
        }, 40L);
    }

    /**
     * Greets each player within 8 blocks (squared distance 64) whom canGreet allows for this
     * village key, showing one bubble and a particle burst per qualifying player.
     */
    private void greetNearbyPlayers(LivingEntity entity) {
        if (!(entity instanceof Villager)) return;
        String villageKey = buildVillageKey(entity.getLocation());
        int ticks = dialogueAI.getBubbleDurationTicks();

        for (Player player : entity.getWorld().getPlayers()) {
            if (player.getLocation().distanceSquared(entity.getLocation()) > 64) continue;
            if (!dialogueAI.canGreet(villageKey, player)) continue;
            String greeting = dialogueAI.nextGreeting();
            if (greeting == null) continue;
            ChatBubbleManager.showBubble(entity, greeting, ticks);
            entity.getWorld().spawnParticle(ParticleCompat.byName("HAPPY_VILLAGER", "VILLAGER_HAPPY"),
                entity.getEyeLocation().add(0, 0.6, 0), 4, 0.2, 0.2, 0.2, 0);
        }
    }

    // Groups locations into 64-block regions per world
    private String buildVillageKey(Location loc) {
        // Locations without a world share the single key "unknown".
        if (loc == null || loc.getWorld() == null) return "unknown";
        // The arithmetic shift floors toward negative infinity, so block x=130, z=-5 in world "w"
        // gives 130>>6=2 and -5>>6=-1, key "w:2:-1".
        return loc.getWorld().getName() + ":" + (loc.getBlockX() >> 6) + ":" + (loc.getBlockZ() >> 6);
    }

    /**
     * Returns null for anything that is not a live, valid villager, so callers need only a null
     * check.
     */
    private Villager toVillager(Entity entity) {
        if (entity instanceof Villager v && v.isValid() && !v.isDead()) {
            return v;
        }
        return null;
    }

    /**
     * Runs on every onUpdate call; context is this behaviour's AI context and is used as the
     * shared memory store.
     */
    private void shareLocalMemory(LivingEntity entity, List<Villager> neighbors) {
        if (context == null) return;

        Location currentShelter = context.getMemory("current_shelter", Location.class);
        if (currentShelter != null) {
            // Pushes this villager's current shelter into every neighbour's known_shelter, which
            // their own chooseSocialTarget then walks toward.
            for (Villager villager : neighbors) {
                StateMachine stateMachine = 
                    SentientMobs.getInstance().getAiManager().getStateMachine(villager.getUniqueId());
                if (stateMachine != null) {
                    stateMachine.getContext().setMemory("known_shelter", currentShelter);
                }
            }
        }

        context.setMemory("last_social_center", entity.getLocation());
        context.setMemory("nearby_villagers", neighbors.size());

        // Report this villager's own hunger
        boolean thisVillagerHungry = SentientMobs.getInstance().getVillagerStaminaManager().isTired(context);
        // The villager's own hunger is reported on every update while it is tired.
        if (thisVillagerHungry && entity instanceof Villager v) {
            SentientMobs.getInstance().getCommunityChestManager().noteVillagerHunger(v, context);
        }

        // Check neighbors for hunger
        for (Villager neighbor : neighbors) {
            StateMachine neighborSm = SentientMobs.getInstance().getAiManager().getStateMachine(neighbor.getUniqueId());
            if (neighborSm != null && SentientMobs.getInstance().getVillagerStaminaManager().isTired(neighborSm.getContext())) {
                // Remember the hungry neighbor
                context.setMemory("nearby_food_need", neighbor.getUniqueId());
                context.setMemory("nearby_food_need_time", System.currentTimeMillis());
            }
        }
    }

    /**
     * Chooses a target in priority order: a flee point from a threat alerted within the last 10
     * seconds, a known shelter more than 6 blocks away, a random point when alone, the group
     * centroid snapped to a safe spot, and finally the nearest neighbour's own location.
     */
    private Location chooseSocialTarget(LivingEntity entity, List<Villager> neighbors) {
        if (context != null) {
            Location sharedThreat = context.getMemory("shared_threat_location", Location.class);
            Long lastAlert = context.getMemory("last_alert_time", Long.class);
            if (sharedThreat != null && lastAlert != null && System.currentTimeMillis() - lastAlert < 10_000L) {
                Location away = calculateSafePointAwayFrom(entity, sharedThreat);
                if (away != null) {
                    return away;
                }
            }

            Location knownShelter = context.getMemory("known_shelter", Location.class);
            if (knownShelter != null && entity.getLocation().distanceSquared(knownShelter) > 36) {
                // May return null with no fallback; onUpdate then keeps no target and re-chooses
                // on its next call.
                return findNearestSafeLocation(knownShelter, 5);
            }
        }

        if (neighbors.isEmpty()) {
            // Search radius is half the social range but at least 4: socialRange 6 gives 4,
            // socialRange 16 gives 8.
            return getRandomSafeLocation(entity.getLocation(), Math.max(4, socialRange / 2));
        }
        
        Vector center = entity.getLocation().toVector();
        for (Villager villager : neighbors) {
            center.add(villager.getLocation().toVector());
        }
        // Averages this villager with its neighbours: self at (0,64,0) with neighbours at (4,64,0)
        // and (2,64,6) sums to (6,192,6), divided by 3 gives (2,64,2).
        center.multiply(1.0 / (neighbors.size() + 1));
        Location centerLocation = center.toLocation(entity.getWorld());
        
        Location safest = findNearestSafeLocation(centerLocation, 6);
        if (safest != null) {
            return safest;
        }

        return neighbors.stream()
            .min(Comparator.comparingDouble(candidate -> entity.getLocation().distanceSquared(candidate.getLocation())))
            .map(Villager::getLocation)
            .orElse(null);
    }

    /**
     * Projects a point directly away from the threat on the horizontal plane and snaps it to a
     * safe location within 5 blocks.
     */
    private Location calculateSafePointAwayFrom(LivingEntity entity, Location threatLocation) {
        Vector away = entity.getLocation().toVector().subtract(threatLocation.toVector());
        away.setY(0);
        // A villager standing on the threat's position has no usable direction, so +X is used
        // instead of normalising a near-zero vector.
        if (away.lengthSquared() < 0.001) {
            away = new Vector(1, 0, 0);
        } else {
            away.normalize();
        }
        // Flee distance is half the alert range but at least 6 blocks: alertRange 20 gives 10,
        // alertRange 8 gives 6.
        Location raw = entity.getLocation().clone().add(away.multiply(Math.max(6, alertRange / 2.0)));
        return findNearestSafeLocation(raw, 5);
    }

    /**
     * Between refreshes the last scan result is returned unchanged.
     */
    private boolean isThreatNearby(LivingEntity entity) {
        Location loc = entity.getLocation();
        World world = loc.getWorld();
        if (world == null) return false;
        
        threatCacheTicks++;
        // The scan runs on the twelfth call since the last reset; because onEnter clears the
        // counter and sets the status to false, the first eleven calls after entering report no
        // threat.
        if (threatCacheTicks >= CACHE_REFRESH) {
            cachedThreatStatus = checkThreatsInChunks(entity);
            threatCacheTicks = 0;
        }
        
        return cachedThreatStatus;
    }

    /**
     * Scans the 3x3 block of loaded chunks around the villager and returns true as soon as one
     * live Monster lies within alertRange; unloaded chunks are skipped.
     */
    private boolean checkThreatsInChunks(LivingEntity entity) {
        Location loc = entity.getLocation();
        World world = loc.getWorld();
        if (world == null) return false;
        
        int cx = LocationUtil.chunkX(loc);
        int cz = LocationUtil.chunkZ(loc);
        double rangeSquared = alertRange * alertRange;
        
        for (int dx = -CHUNK_SEARCH_RADIUS; dx <= CHUNK_SEARCH_RADIUS; dx++) {
            for (int dz = -CHUNK_SEARCH_RADIUS; dz <= CHUNK_SEARCH_RADIUS; dz++) {
                Chunk chunk = LocationUtil.getLoadedChunk(world, cx + dx, cz + dz);
                if (chunk == null) continue;
                
                for (Entity entityInChunk : chunk.getEntities()) {
                    if (entityInChunk instanceof Monster monster && !monster.isDead() && monster.isValid()) {
                        double dist = loc.distanceSquared(monster.getLocation());
                        if (dist <= rangeSquared) return true;
                    }
                }
            }
        }
        
        return false;
    }

    /**
     * The range argument only matters when the cache refreshes; a cached list is returned
     * regardless of the range asked for.
     */
    private List<Villager> getNearbyVillagers(LivingEntity entity, int range) {
        villagerCacheTicks++;
        
        if (villagerCacheTicks >= CACHE_REFRESH || cachedVillagers == null) {
            cachedVillagers = findVillagersInChunks(entity, range);
            villagerCacheTicks = 0;
        }
        
        // Returns a copy so callers cannot alter the cached list.
        return cachedVillagers != null ? new ArrayList<>(cachedVillagers) : new ArrayList<>();
    }

    private List<Villager> findVillagersInChunks(LivingEntity entity, int range) {
        Location loc = entity.getLocation();
        World world = loc.getWorld();
        List<Villager> nearby = new ArrayList<>();
        double rangeSquared = range * range;
        
        // The max then min pair always resolves to CHUNK_SEARCH_RADIUS (1), so the scan covers a
        // 3x3 chunk area whatever the range.
        int chunkRadius = Math.max(CHUNK_SEARCH_RADIUS, (range / 16) + 1);
        chunkRadius = Math.min(chunkRadius, CHUNK_SEARCH_RADIUS);
        
        int cx = LocationUtil.chunkX(loc);
        int cz = LocationUtil.chunkZ(loc);
        
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                Chunk chunk = LocationUtil.getLoadedChunk(world, cx + dx, cz + dz);
                if (chunk == null) continue;
                
                for (Entity entityInChunk : chunk.getEntities()) {
                    // Excludes the villager itself and any dead or invalid villager before the
                    // distance test.
                    if (entityInChunk instanceof Villager villager && 
                        !villager.equals(entity) && !villager.isDead() && villager.isValid()) {
                        double dist = loc.distanceSquared(villager.getLocation());
                        if (dist <= rangeSquared) {
                            nearby.add(villager);
                        }
                    }
                }
            }
        }
        
        return nearby;
    }

    @Override
    public void onEnter(LivingEntity entity) {
        socialTicks = 0;
        socialTarget = null;
        threatCacheTicks = 0;
        villagerCacheTicks = 0;
        cachedThreatStatus = false;
        cachedVillagers = null;
    }

    @Override
    public void onExit(LivingEntity entity) {
        super.onExit(entity);
        socialTarget = null;
        cachedVillagers = null;
        threatCacheTicks = 0;
        villagerCacheTicks = 0;
    }
    
    /**
     * Reports the cached list as it stands, without triggering a refresh.
     */
    public int getVillagerCacheSize() {
        return cachedVillagers != null ? cachedVillagers.size() : 0;
    }
    
    public boolean getCurrentThreatStatus() {
        return cachedThreatStatus;
    }
}
