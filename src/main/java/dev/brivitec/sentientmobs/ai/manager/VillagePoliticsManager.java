/*
 * Runs village governance: it keeps one leader per village, a three-seat council stored in the
 * persistent data of the village chest, timed council elections, a leadership state pushed into
 * the AI memory of the leader and nearby iron golems, and a clamped per-player reputation on the
 * chest that sets stance and trade discounts. Leadership work is queued per village in a priority
 * queue by due time, and tickLeadership drains due entries, reschedules them, ensures a leader and
 * evaluates threats. Council reads go through a one-second cache keyed by the chest's canonical
 * half, and writes go to both halves of a double chest and drop the cache entry. Electing a leader
 * moves it to council seat 0, stores it on the Village, refreshes names, glow and scoreboard
 * teams, and fires VillageLeaderChangeEvent when the leader id changes.
 */
package dev.brivitec.sentientmobs.ai.manager;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.core.BehaviorContext;
import dev.brivitec.sentientmobs.ai.core.StateMachine;
import dev.brivitec.sentientmobs.ai.core.VillageStance;
import dev.brivitec.sentientmobs.ai.system.memory.MemoryCategory;
import dev.brivitec.sentientmobs.ai.system.memory.MemoryEntry;
import dev.brivitec.sentientmobs.ai.system.personality.PersonalityProfile;
import dev.brivitec.sentientmobs.event.VillageLeaderChangeEvent;
import dev.brivitec.sentientmobs.event.VillageLeaderChangeReason;
import dev.brivitec.sentientmobs.util.ChatBubbleManager;
import dev.brivitec.sentientmobs.util.EntityCompat;
import dev.brivitec.sentientmobs.util.FoliaScheduler;
import dev.brivitec.sentientmobs.village.Village;
import dev.brivitec.sentientmobs.village.VillageLeadershipState;
import dev.brivitec.sentientmobs.village.VillageManager;
import dev.brivitec.sentientmobs.village.VillageRelationship;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.TileState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Raider;
import org.bukkit.entity.Villager;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Manages village leadership, governance, and reputation systems.
 * 
 * ## Village Chief System
 * Each village has a Leader (Chief) that leads the council. If the Chief dies or becomes invalid,
 * the remaining eligible council members stand in an election, and the council refills to
 * 3 members from nearby villagers where possible.
 * 
 * ## Reputation System
 * Tracks per-player reputation (-100 to +100 scale) per village, stored in the village chest PDC.
 * Affects trade discounts and the village's stance towards the player.
 */
public class VillagePoliticsManager {

    private final SentientMobs plugin;
    /**
     * Per attacking player, the last time a council-attack chat message was sent;
     * handleAttackOnCouncil sends at most one message per player every 5 seconds, and forgetPlayer
     * drops the entry.
     */
    private final Map<UUID, Long> lastTakeoverNotify = new ConcurrentHashMap<>();

    /**
     * Keyed by chestCacheKey ("world:x:z" of the lower-coordinate half), so both halves of a
     * double chest share one entry; clearWorld removes entries by the world-name prefix.
     */
    private final Map<String, CouncilCache> councilCache = new ConcurrentHashMap<>();
    private static final long COUNCIL_CACHE_TTL_MS = 1_000L;
    /**
     * Names of the two teams on the main scoreboard; applyLeadershipVisuals gives the leader team
     * red and the council team blue, which sets the colour of the glow outline.
     */
    private static final String LEADER_TEAM = "sm_sl";
    private static final String COUNCIL_TEAM = "sm_council";

    /**
     * Ordered by dueAt, so a requested evaluation with dueAt 0 is polled on the next tick ahead of
     * periodic ones. The queue may hold entries that were replaced; only the entry held in
     * scheduledLeadership for a village is acted on.
     */
    private final PriorityQueue<LeadershipSchedule> leadershipSchedule = new PriorityQueue<>(Comparator.comparingLong(entry -> entry.dueAt));
    /**
     * The one live schedule entry per village; tickLeadership compares queue entries against it by
     * reference and skips any that no longer match.
     */
    private final Map<UUID, LeadershipSchedule> scheduledLeadership = new HashMap<>();
    /**
     * Last leadership state decided per village; a missing entry reads as NORMAL through
     * getLeadershipState.
     */
    private final Map<UUID, VillageLeadershipState> leadershipStates = new HashMap<>();
    /**
     * Time at which a stored leader id first failed to resolve; it starts the 30-second grace in
     * shouldDeferMissingLeader and is removed whenever the leader resolves or a new leader is
     * elected.
     */
    private final Map<UUID, Long> unresolvedLeaderSince = new HashMap<>();
    /**
     * Last time a threat was handled per village, used to drop repeat threat intents within
     * THREAT_DEBOUNCE_MS.
     */
    private final Map<UUID, Long> lastThreatIntentAt = new HashMap<>();

    /**
     * Elections in progress by village id; while an entry exists ensureVillageLeader returns null
     * instead of electing, so the vote decides the seat.
     */
    private final Map<UUID, VillageElection> activeElections = new ConcurrentHashMap<>();
    /**
     * castVote rejects votes once this many milliseconds have passed, while resolveElection is
     * scheduled by the tick constant below; at 20 ticks per second 1200 ticks equal these 60000
     * ms, so both values need to change together.
     */
    private static final long ELECTION_DURATION_MS = 60000L;
    private static final long ELECTION_DURATION_TICKS = 1200L; // 60 seconds
    /**
     * How long a stored leader that cannot be found is waited for before a new leader is elected.
     */
    private static final long LEADER_UNRESOLVED_GRACE_MS = 30_000L;
    private static final long THREAT_DEBOUNCE_MS = 500L;
    /**
     * Cap on rep_ keys per chest state; evictReputationIfNeeded frees a slot before a new player's
     * value is written.
     */
    private static final int MAX_REPUTATION_ENTRIES_PER_CHEST = 50;

    public VillagePoliticsManager(SentientMobs plugin) {
        this.plugin = plugin;
    }

    /**
     * Read from the config on every call, defaulting to true; it gates the council, reputation and
     * chief lookups.
     */
    private boolean isEnabled() {
        return plugin.getConfig().getBoolean("politics.enabled", true);
    }

    /**
     * Leadership needs both the config-manager switch and politics.enabled; when either is off,
     * ensureVillageLeader only resolves the stored leader and never elects.
     */
    public boolean isVillageLeadershipEnabled() {
        return plugin.getConfigManager().isVillageLeadershipEnabled() && isEnabled();
    }

    /**
     * For every known village a leader is ensured first, then an immediate evaluation is queued so
     * threat state is set on the next tick.
     */
    public synchronized void initializeVillageLeaders() {
        if (!isVillageLeadershipEnabled() || plugin.getVillageManager() == null) return;
        for (Village village : plugin.getVillageManager().getVillages()) {
            ensureVillageLeader(village, VillageLeaderChangeReason.INITIAL_ASSIGNMENT);
            requestLeadershipEvaluation(village);
        }
    }

    /**
     * The interval converts config ticks to milliseconds (×50) with a floor of 50 ms; for example
     * a setting of 40 ticks gives 2000 ms between evaluations of one village.
     */
    public synchronized void tickLeadership() {
        if (!isVillageLeadershipEnabled() || plugin.getVillageManager() == null) return;
        long now = System.currentTimeMillis();
        long interval = Math.max(50L, plugin.getConfigManager().getVillageLeadershipDecisionInterval() * 50L);
        while (!leadershipSchedule.isEmpty() && leadershipSchedule.peek().dueAt <= now) {
            LeadershipSchedule scheduled = leadershipSchedule.poll();
            // A replaced or cleared entry is not the live one for its village, so it is skipped
            // without rescheduling.
            if (scheduledLeadership.get(scheduled.villageId) != scheduled) continue;
            scheduledLeadership.remove(scheduled.villageId);
            Village village = plugin.getVillageManager().getVillage(scheduled.villageId);
            // The live entry has already been removed, so a village that no longer exists stops
            // being scheduled.
            if (village == null) continue;
            // The next run is queued before evaluating, so a village stays on the schedule even
            // when the evaluation below throws; its due time is at least 50 ms ahead, so the loop
            // does not poll it again in this tick.
            scheduleLeadershipDecision(village.getId(), now + interval);
            try {
                ensureVillageLeader(village, VillageLeaderChangeReason.LEADER_INVALID);
                evaluateVillageLeadership(village);
            } catch (Throwable error) {
                plugin.getLogger().warning("Village leadership evaluation failed for " + village.getName()
                        + ": " + error.getMessage());
            }
        }
    }

    /**
     * Sets the village's live entry to dueAt 0 so tickLeadership runs it on its next pass; null
     * villages are ignored, which lets handleDiplomacyChange pass either side unchecked.
     */
    public synchronized void requestLeadershipEvaluation(Village village) {
        if (village == null) return;
        LeadershipSchedule current = scheduledLeadership.get(village.getId());
        // An entry already due at 0 is left alone, so repeated requests within a tick do not
        // rebuild the queue.
        if (current != null && current.dueAt == 0L) return;
        scheduleLeadershipDecision(village.getId(), 0L);
    }

    /**
     * Replaces the live entry for the village and removes the old one from the queue;
     * LeadershipSchedule has no equals override, so removal matches that exact object.
     */
    private void scheduleLeadershipDecision(UUID villageId, long dueAt) {
        LeadershipSchedule replacement = new LeadershipSchedule(villageId, dueAt);
        LeadershipSchedule previous = scheduledLeadership.put(villageId, replacement);
        if (previous != null) leadershipSchedule.remove(previous);
        leadershipSchedule.add(replacement);
    }

    /**
     * Returns the current leader, or elects one. Order: election running gives null; a stored
     * leader that resolves and is eligible is kept and moved to council seat 0; a stored id that
     * cannot be found may be waited for; otherwise electVillageLeader picks from the council, with
     * the resolved but ineligible stored leader passed as the previous leader.
     */
    public synchronized Villager ensureVillageLeader(Village village, VillageLeaderChangeReason reason) {
        if (village == null) return null;
        if (!isVillageLeadershipEnabled()) return resolveVillageLeader(village);
        // While the council votes, the seat stays open for resolveElection.
        if (activeElections.containsKey(village.getId())) return null;
        UUID storedId = village.getLeaderId();
        Villager stored = storedId == null ? null : resolveVillageLeader(village);
        if (stored != null && isEligibleVillageLeader(stored, village)) {
            unresolvedLeaderSince.remove(village.getId());
            synchronizeCouncilLeader(village, stored.getUniqueId());
            return stored;
        }
        // A stored id whose entity is not found, and is not known to be something other than a
        // live villager, is kept during the grace period, so a leader in an unloaded chunk is not
        // replaced right away.
        if (storedId != null && stored == null && !isKnownInvalidLeader(storedId)
                && shouldDeferMissingLeader(village)) {
            return null;
        }
        return electVillageLeader(village, reason, stored);
    }

    public Villager getVillageLeader(Village village) {
        // Unlike getKnownVillageLeader, this can start an election when the stored leader is
        // missing or ineligible.
        return village == null ? null : ensureVillageLeader(village, VillageLeaderChangeReason.LEADER_INVALID);
    }

    public synchronized Villager getKnownVillageLeader(Village village) {
        // Only looks the stored leader up; it never elects and does not update the leader's last
        // known location.
        return village == null ? null : resolveVillageLeader(village, false);
    }

    public Villager getVillageLeader(Location location, double radius) {
        if (location == null || plugin.getVillageManager() == null) return null;
        Village village = plugin.getVillageManager().getVillageNear(location, radius);
        return getVillageLeader(village);
    }

    public boolean isVillageLeader(Villager villager) {
        // True only when the villager is the stored leader of the village containing it and still
        // passes the eligibility check; no election is triggered.
        if (villager == null || plugin.getVillageManager() == null) return false;
        Village village = plugin.getVillageManager().getVillageForEntity(villager);
        return village != null && villager.getUniqueId().equals(village.getLeaderId())
                && isEligibleVillageLeader(villager, village);
    }

    public VillageLeadershipState getLeadershipState(Village village) {
        // Villages without a recorded state, and null, read as NORMAL.
        return village == null ? VillageLeadershipState.NORMAL
                : leadershipStates.getOrDefault(village.getId(), VillageLeadershipState.NORMAL);
    }

    public synchronized void handleLeaderInvalid(LivingEntity entity, VillageLeaderChangeReason reason) {
        // Every village whose stored leader id matches the entity starts an election, so no
        // village is skipped if several hold the same id.
        if (!isVillageLeadershipEnabled() || entity == null || plugin.getVillageManager() == null) return;
        for (Village village : plugin.getVillageManager().getVillages()) {
            if (entity.getUniqueId().equals(village.getLeaderId())) {
                startElection(village, entity.getUniqueId(), reason);
            }
        }
    }

    /**
     * Without a chest, or when no council member other than the previous leader is nearby and
     * eligible, a leader is elected at once from council order; otherwise the election is recorded
     * and resolved after ELECTION_DURATION_TICKS on the global scheduler.
     */
    public synchronized void startElection(Village village, UUID previousLeaderId, VillageLeaderChangeReason reason) {
        if (village == null) return;
        Chest chest = villageChest(village);
        if (chest == null) {
            // Fallback for villages without chests is to elect quickly if possible
            electVillageLeader(village, reason, null);
            return;
        }

        // Candidates are council members found within the search box around the chest, excluding
        // the previous leader, in council seat order; that order later breaks score ties.
        List<UUID> council = initializeOrGetCouncil(chest);
        List<UUID> candidates = new ArrayList<>();
        for (UUID id : council) {
            if (id.equals(previousLeaderId)) continue;
            Villager v = findVillagerByUUID(chest.getLocation(), id);
            if (v != null && v.isValid() && !v.isDead() && isEligibleVillageLeader(v, village)) {
                candidates.add(id);
            }
        }

        if (candidates.isEmpty()) {
            electVillageLeader(village, reason, null);
            return;
        }

        VillageElection election = new VillageElection(village.getId(), previousLeaderId, candidates);
        // From here until resolveElection removes this entry, ensureVillageLeader returns null for
        // the village.
        activeElections.put(village.getId(), election);

        // Announce the election through the candidates
        for (UUID candId : candidates) {
            Villager cand = findVillagerByUUID(chest.getLocation(), candId);
            if (cand != null) {
                // Show a brief cheering bubble for candidate
                try {
                    // Bubble failures are swallowed so a display problem cannot stop the election
                    // from being scheduled.
                    ChatBubbleManager.showBubble(cand, "§e[Voting] I stand for leader!", 40);
                } catch (Throwable ignored) {}
            }
        }

        // The resolution runs later outside this synchronized call; resolveElection takes the lock
        // itself and logs any failure instead of propagating it.
        FoliaScheduler.globalLater(() -> {
            try {
                resolveElection(village.getId());
            } catch (Throwable t) {
                plugin.getDebugLogger().error("Election resolution failed", t);
            }
        }, ELECTION_DURATION_TICKS);
    }

    /**
     * Removing the election first makes a second resolution for the same village return at once.
     * If the village is gone, the election is dropped and no leader is set.
     */
    public synchronized void resolveElection(UUID villageId) {
        VillageElection election = activeElections.remove(villageId);
        if (election == null) return;

        Village village = null;
        for (Village v : plugin.getVillageManager().getVillages()) {
            if (v.getId().equals(villageId)) {
                village = v;
                break;
            }
        }
        if (village == null) return;

        // Count votes
        UUID winner = null;
        // Each candidate scores its vote count plus 5 for a cleric, librarian or armorer. For
        // example a cleric with 2 votes scores 7 and beats a farmer with 6 votes; on equal scores
        // the strict comparison keeps the earlier candidate.
        int bestScore = Integer.MIN_VALUE;
        for (UUID candId : election.candidates) {
            int score = election.votes.getOrDefault(candId, 0);
            // Bonus popularity for professions (e.g. Cleric is more 'leaderly')
            Villager cand = findVillagerByUUID(village.getChestLocation(), candId);
            if (cand != null) {
                if (cand.getProfession() == Villager.Profession.CLERIC || 
                    cand.getProfession() == Villager.Profession.LIBRARIAN ||
                    cand.getProfession() == Villager.Profession.ARMORER) {
                    score += 5;
                }
            }
            if (score > bestScore) {
                bestScore = score;
                winner = candId;
            }
        }

        if (winner == null && !election.candidates.isEmpty()) {
            winner = election.candidates.get(0);
        }

        // Apply the winner
        LivingEntity prevEntity = election.previousLeaderId == null ? null
                : findVillagerByUUID(village.getChestLocation(), election.previousLeaderId);
        // The vote winner takes council seat 0, so the council-order election that follows picks
        // it as successor; it demotes the previous leader's role and fires the change event. The
        // winner, if found near the chest and eligible, is then stored as leader, which also covers
        // a chest that is unloaded or gone by now.
        if (winner != null) {
            synchronizeCouncilLeader(villageChest(village), winner);
        }
        // The previous leader entity is passed so electVillageLeader can demote its role and name
        // it in the event when it matches the stored id.
        electVillageLeader(village, VillageLeaderChangeReason.LEADER_DIED, prevEntity);
        
        if (winner != null) {
            Villager w = findVillagerByUUID(village.getChestLocation(), winner);
            if (w != null && isEligibleVillageLeader(w, village)) {
                // Force update the village object immediately
                village.setLeader(winner, w.getLocation());
                
                // Update naming/role
                if (plugin.getVillagerNameGenerator() != null) {
                    plugin.getVillagerNameGenerator().updateLeadershipRole(w, "SUPREME_LEADER");
                }
                // The village data is saved right away so the elected leader survives a restart.
                plugin.getVillageManager().markDirty();
                plugin.getVillageManager().save();

                try {
                    ChatBubbleManager.showBubble(w, "§a[Elected] I am your new leader!", 60);
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Votes are ignored when no election runs, after ELECTION_DURATION_MS, or for a non-candidate;
     * the voter is only recorded after those checks, so a rejected vote does not use up the
     * voter's one vote.
     */
    public synchronized void castVote(UUID villageId, UUID voterId, UUID candidateId) {
        VillageElection election = activeElections.get(villageId);
        if (election == null || election.isExpired()) return;
        if (!election.candidates.contains(candidateId)) return;
        // A voter's first vote is the one that counts.
        if (!election.voters.add(voterId)) return;

        election.votes.merge(candidateId, 1, Integer::sum);
    }

    /**
     * Only villagers in a village that has no leader, or that are the stored leader itself,
     * trigger work; this lets a leader coming back into a loaded chunk be confirmed and evaluated.
     */
    public synchronized void handleEntityAvailable(LivingEntity entity) {
        if (!(entity instanceof Villager) || plugin.getVillageManager() == null) return;
        Village village = plugin.getVillageManager().getVillageForEntity(entity);
        if (village == null) return;
        if (village.getLeaderId() != null && !village.getLeaderId().equals(entity.getUniqueId())) return;
        ensureVillageLeader(village, VillageLeaderChangeReason.INITIAL_ASSIGNMENT);
        requestLeadershipEvaluation(village);
    }

    /**
     * An evaluation is always queued, but the immediate response is debounced per village: a
     * second threat within 500 ms only queues. A monster attacker becomes the defence target with
     * golems dispatched; any other attacker only sets DEFENDING in the leader's memory.
     */
    public synchronized void handleVillageThreat(LivingEntity victim, LivingEntity attacker) {
        if (!isVillageLeadershipEnabled() || victim == null || plugin.getVillageManager() == null) return;
        Village village = plugin.getVillageManager().getVillageForEntity(victim);
        if (village == null) return;
        requestLeadershipEvaluation(village);
        long now = System.currentTimeMillis();
        long previous = lastThreatIntentAt.getOrDefault(village.getId(), 0L);
        if (now - previous < THREAT_DEBOUNCE_MS) return;
        lastThreatIntentAt.put(village.getId(), now);
        if (attacker instanceof Monster && !(attacker instanceof IronGolem)) {
            applyLeaderIntent(village, VillageLeadershipState.DEFENDING, attacker, true);
        } else {
            updateLeaderThreatState(village);
        }
    }

    /**
     * Both villages are re-evaluated because relationship counts and the DIPLOMATIC state depend
     * on each side.
     */
    public synchronized void handleDiplomacyChange(Village source, Village target) {
        requestLeadershipEvaluation(source);
        requestLeadershipEvaluation(target);
    }

    /**
     * The override counts as the previous leader only when no id is stored or it has the stored
     * id; otherwise the stored leader is resolved. Without a loaded chest nothing changes and null
     * is returned, so the stored id is kept.
     */
    private Villager electVillageLeader(Village village, VillageLeaderChangeReason reason, LivingEntity previousOverride) {
        UUID previousId = village.getLeaderId();
        LivingEntity previous = previousOverride != null && (previousId == null || previousId.equals(previousOverride.getUniqueId()))
                ? previousOverride : resolveVillageLeader(village);
        Chest chest = villageChest(village);
        if (chest == null) return null;

        // Seats are filtered to members found near the chest that are not the outgoing leader and
        // are eligible.
        List<UUID> council = initializeOrGetCouncil(chest);
        List<UUID> eligible = new ArrayList<>();
        for (UUID id : council) {
            Villager candidate = findVillagerByUUID(chest.getLocation(), id);
            if (candidate != null && !id.equals(previousId) && isEligibleVillageLeader(candidate, village)) {
                eligible.add(id);
            }
        }
        // When any seat fails the filter, the eligible members are written back and the council is
        // re-read, which refills empty seats from nearby villagers; for example with council [A,
        // B, C] and A outgoing, [B, C] is written, the re-read may put A back in seat 0 or add a
        // nearby villager, and after filtering again B becomes leader.
        if (eligible.size() != council.size()) {
            writeCouncil(chest, eligible);
            councilCache.remove(chestCacheKey(chest));
            council = initializeOrGetCouncil(chest);
            eligible.clear();
            for (UUID id : council) {
                Villager candidate = findVillagerByUUID(chest.getLocation(), id);
                if (candidate != null && !id.equals(previousId) && isEligibleVillageLeader(candidate, village)) {
                    eligible.add(id);
                }
            }
        }
        // The first eligible seat wins; with none left the village is given no leader (null id and
        // location).
        UUID nextId = eligible.isEmpty() ? null : eligible.get(0);
        Villager next = nextId == null ? null : findVillagerByUUID(chest.getLocation(), nextId);
        Location nextLocation = next == null ? null : next.getLocation();
        // Objects.equals treats two nulls as equal, so a village that had no leader and still has
        // none fires no event.
        boolean leaderChanged = !Objects.equals(previousId, nextId);
        // The boolean returned by setLeader, together with a leader change, decides whether the
        // village data is saved below.
        boolean locationChanged = village.setLeader(nextId, nextLocation);
        unresolvedLeaderSince.remove(village.getId());
        synchronizeCouncilLeader(chest, nextId);
        // Every election resets the state to NORMAL; the next evaluation decides it again for the
        // new leader.
        leadershipStates.put(village.getId(), VillageLeadershipState.NORMAL);

        if (leaderChanged || locationChanged) {
            plugin.getVillageManager().markDirty();
            plugin.getVillageManager().save();
        }
        if (leaderChanged) {
            if (previous instanceof Villager prevVillager && plugin.getVillagerNameGenerator() != null) {
                plugin.getVillagerNameGenerator().updateLeadershipRole(prevVillager, "NONE");
            }
            if (next != null && plugin.getVillagerNameGenerator() != null) {
                plugin.getVillagerNameGenerator().updateLeadershipRole(next, "SUPREME_LEADER");
            }
            // The event carries both entities and both ids, so listeners still get the ids when an
            // entity could not be found.
            VillageLeaderChangeEvent event = new VillageLeaderChangeEvent(
                    village, previous, next, previousId, nextId, reason);
            plugin.getServer().getPluginManager().callEvent(event);
            plugin.getDebugLogger().debug("Village " + village.getName() + " leader changed from "
                    + (previousId == null ? "none" : previousId) + " to "
                    + (nextId == null ? "none" : nextId) + " (" + reason + ")");
        }
        return next;
    }

    /**
     * States are chosen in priority order: a hostile combatant from another village gives
     * HOSTILE_RESPONSE, a raid or a local monster with a willing leader gives DEFENDING, a monster
     * or a remembered threat gives ALERT, any non-neutral relation gives DIPLOMATIC, and otherwise
     * NORMAL.
     */
    private void evaluateVillageLeadership(Village village) {
        if (village == null) return;
        Villager leader = ensureVillageLeader(village, VillageLeaderChangeReason.LEADER_INVALID);
        if (leader == null) {
            // Without a leader the stored state is dropped, so getLeadershipState reports NORMAL.
            leadershipStates.remove(village.getId());
            return;
        }
        LivingEntity hostileVillageCombatant = null;
        if (plugin.getVillageDiplomacyManager() != null) {
            hostileVillageCombatant = plugin.getVillageDiplomacyManager().findNearestHostileCombatant(
                    leader, plugin.getConfigManager().getVillageTerritoryRadius());
        }
        LivingEntity localThreat = findVillageThreat(village);
        // A raid counts only when raid defence is enabled and a community chest within the
        // territory radius of the village centre has a raid near it.
        boolean raid = getRaidDefenseChest(village.getCenter(), plugin.getConfigManager().getVillageTerritoryRadius()) != null;
        boolean rememberedThreat = hasRecentThreatMemory(leader, village);
        PersonalityProfile personality = plugin.getPersonalityManager() == null ? null
                : plugin.getPersonalityManager().getOrCreateProfile(leader);
        // A leader with no personality profile counts as willing; otherwise it must be brave or
        // have cooperation of at least 60. For example cooperation 55 and not brave with a zombie
        // nearby and no raid gives ALERT rather than DEFENDING.
        boolean braveEnoughToDispatch = personality == null
                || personality.isBrave()
                || personality.getCooperation() >= 60;
        // The hostile village combatant takes priority over the nearest monster as the target.
        LivingEntity target = hostileVillageCombatant != null ? hostileVillageCombatant : localThreat;
        VillageLeadershipState state;
        if (hostileVillageCombatant != null) {
            state = VillageLeadershipState.HOSTILE_RESPONSE;
        } else if (raid || (localThreat != null && braveEnoughToDispatch)) {
            // A raid always means defence; a local monster only when the leader is
            // brave or cooperative enough, otherwise the village stays on alert.
            state = VillageLeadershipState.DEFENDING;
        } else if (localThreat != null || rememberedThreat) {
            state = VillageLeadershipState.ALERT;
        } else if (hasDiplomaticRelations(village)) {
            state = VillageLeadershipState.DIPLOMATIC;
        } else {
            state = VillageLeadershipState.NORMAL;
        }
        applyLeaderIntent(village, state, target, braveEnoughToDispatch);
    }

    /**
     * Sets DEFENDING with no target in the leader's memory and leaves golem orders untouched, for
     * threats whose attacker is not a monster.
     */
    private void updateLeaderThreatState(Village village) {
        leadershipStates.put(village.getId(), VillageLeadershipState.DEFENDING);
        Villager leader = resolveVillageLeader(village);
        BehaviorContext context = behaviorContext(leader);
        if (context == null) return;
        context.setMemory("village_leadership_state", VillageLeadershipState.DEFENDING.name());
        context.setMemory("village_leadership_intent", VillageLeadershipState.DEFENDING.name());
        context.setMemory("village_leadership_target", null);
        context.setMemory("village_leadership_last_decision", System.currentTimeMillis());
    }

    /**
     * Records the state even when the leader cannot be found. The leader's memory receives the
     * state, an intent (MAINTAIN_VILLAGE for NORMAL), counts of allied and at-war villages, and
     * the target only when it is a live monster.
     */
    private void applyLeaderIntent(Village village, VillageLeadershipState state, LivingEntity target,
                                   boolean dispatchDefenders) {
        leadershipStates.put(village.getId(), state);
        Villager leader = resolveVillageLeader(village);
        if (leader == null) return;
        BehaviorContext leaderContext = behaviorContext(leader);
        int allied = 0;
        int hostile = 0;
        if (plugin.getVillageDiplomacyManager() != null) {
            for (Village other : plugin.getVillageManager().getVillages()) {
                if (other.getId().equals(village.getId())) continue;
                switch (plugin.getVillageDiplomacyManager().getRelationship(village, other)) {
                    case ALLIED -> allied++;
                    case AT_WAR -> hostile++;
                    default -> {}
                }
            }
        }
        if (leaderContext != null) {
            leaderContext.setMemory("village_leadership_state", state.name());
            leaderContext.setMemory("village_leadership_intent",
                    state == VillageLeadershipState.NORMAL ? "MAINTAIN_VILLAGE" : state.name());
            leaderContext.setMemory("village_leadership_allied_villages", allied);
            leaderContext.setMemory("village_leadership_hostile_villages", hostile);
            leaderContext.setMemory("village_leadership_target", isSquadThreatTarget(target) ? target : null);
            leaderContext.setMemory("village_leadership_last_decision", System.currentTimeMillis());
        }
        Location center = village.getCenter();
        // Golem orders need the village centre's world; without it only the leader's memory is
        // updated.
        if (center == null || center.getWorld() == null) return;
        double radius = plugin.getConfigManager().getVillageTerritoryRadius();
        // Golems within the territory radius horizontally and half of it vertically receive
        // orders.
        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, radius / 2.0, radius)) {
            if (!(entity instanceof IronGolem golem)) continue;
            BehaviorContext context = behaviorContext(golem);
            if (context == null) continue;
            // Only DEFENDING with dispatch and a live monster in the golem's world assigns a
            // target; every other decision clears earlier orders, so a HOSTILE_RESPONSE never
            // assigns golem targets here.
            if (state == VillageLeadershipState.DEFENDING && dispatchDefenders && isDefenceThreat(target, golem)) {
                context.setMemory("village_leader_intent", state.name());
                context.setMemory("village_leader_defense_target", target);
            } else {
                context.removeMemory("village_leader_intent");
                context.removeMemory("village_leader_defense_target");
            }
        }
    }

    /**
     * Null when the AI manager is missing or the entity has no state machine, which callers treat
     * as nothing to update.
     */
    private BehaviorContext behaviorContext(LivingEntity entity) {
        if (entity == null || plugin.getAiManager() == null) return null;
        StateMachine stateMachine = plugin.getAiManager().getStateMachine(entity.getUniqueId());
        return stateMachine == null ? null : stateMachine.getContext();
    }

    /**
     * Picks the live monster nearest the village centre by squared distance, within the same box
     * used for golem orders; null when none or the centre has no world.
     */
    private LivingEntity findVillageThreat(Village village) {
        Location center = village.getCenter();
        if (center == null || center.getWorld() == null) return null;
        double radius = plugin.getConfigManager().getVillageTerritoryRadius();
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, radius / 2.0, radius)) {
            if (!(entity instanceof Monster monster) || !monster.isValid() || monster.isDead()) continue;
            double distance = center.distanceSquared(monster.getLocation());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = monster;
            }
        }
        return best;
    }

    /**
     * True when the leader holds a THREAT memory from the last 120 seconds whose location lies in
     * the centre's world within the territory radius; for a radius of 48 the squared distance must
     * be at most 2304.
     */
    private boolean hasRecentThreatMemory(Villager leader, Village village) {
        if (plugin.getMemoryManager() == null) return false;
        long cutoff = System.currentTimeMillis() - 120_000L;
        Location center = village.getCenter();
        for (MemoryEntry entry : plugin.getMemoryManager().getMemories(leader.getUniqueId(), MemoryCategory.THREAT)) {
            Location entryLocation = entry.locationRef();
            if (entry.getCreatedAt() < cutoff || entryLocation == null || center == null
                    || center.getWorld() == null || !center.getWorld().equals(entryLocation.getWorld())) continue;
            if (center.distanceSquared(entryLocation) <= Math.pow(plugin.getConfigManager().getVillageTerritoryRadius(), 2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when at least one other village has a relationship other than NEUTRAL with this one.
     */
    private boolean hasDiplomaticRelations(Village village) {
        if (plugin.getVillageDiplomacyManager() == null) return false;
        return plugin.getVillageManager().getVillages().stream()
                .anyMatch(other -> !other.getId().equals(village.getId())
                        && plugin.getVillageDiplomacyManager().getRelationship(village, other) != VillageRelationship.NEUTRAL);
    }

    /**
     * The target must be live, in the golem's world and a monster.
     */
    private boolean isDefenceThreat(LivingEntity target, IronGolem golem) {
        if (target == null || !target.isValid() || target.isDead()
                || !target.getWorld().equals(golem.getWorld())) return false;
        return target instanceof Monster && !(target instanceof IronGolem);
    }

    private boolean isSquadThreatTarget(LivingEntity target) {
        return target instanceof Monster && target.isValid() && !target.isDead();
    }

    /**
     * The registered village near the chest within the territory radius, or null when either is
     * missing.
     */
    private Village villageForChest(Chest chest) {
        return chest == null || plugin.getVillageManager() == null ? null
                : plugin.getVillageManager().findRegisteredVillageNear(
                chest.getLocation(), plugin.getConfigManager().getVillageTerritoryRadius());
    }

    /**
     * Returns the stored chest only when its chunk is already loaded, so lookups never load a
     * chunk. Block coordinates shift right by 4 to give chunk coordinates, for example x = -17
     * gives chunk -2; a block that is no longer a chest gives null.
     */
    private Chest villageChest(Village village) {
        if (village == null || village.getChestLocation() == null
                || village.getChestLocation().getWorld() == null) return null;
        Location location = village.getChestLocation();
        if (!location.getWorld().isChunkLoaded(
                location.getBlockX() >> 4, location.getBlockZ() >> 4)) return null;
        Block block = location.getBlock();
        return block.getState() instanceof Chest chest ? chest : null;
    }

    /**
     * Resolves the village's chest and defers to the chest overload; null arguments or leadership
     * being off make it do nothing.
     */
    private void synchronizeCouncilLeader(Village village, UUID leaderId) {
        if (!isVillageLeadershipEnabled() || village == null || leaderId == null) return;
        synchronizeCouncilLeader(villageChest(village), leaderId);
    }

    /**
     * Moves the leader to seat 0, keeps the others' order and trims to three seats. For example
     * [B, C, D] with leader C becomes [C, B, D], and leader E gives [E, B, C]. Storage, cache and
     * visuals are touched only when the order changed.
     */
    private void synchronizeCouncilLeader(Chest chest, UUID leaderId) {
        if (!isVillageLeadershipEnabled() || chest == null || leaderId == null) return;

        List<UUID> council = readCouncil(chest);
        List<UUID> synchronizedCouncil = new ArrayList<>(council);
        synchronizedCouncil.remove(leaderId);
        synchronizedCouncil.add(0, leaderId);
        while (synchronizedCouncil.size() > 3) {
            synchronizedCouncil.remove(synchronizedCouncil.size() - 1);
        }
        if (!synchronizedCouncil.equals(council)) {
            writeCouncil(chest, synchronizedCouncil);
            councilCache.remove(chestCacheKey(chest));
            applyLeadershipVisuals(chest, synchronizedCouncil);
        }
    }

    /**
     * Updates the stored last known location when the leader is found.
     */
    private Villager resolveVillageLeader(Village village) {
        return resolveVillageLeader(village, true);
    }

    /**
     * First looks the id up among all entities; if that fails, searches the box around the
     * leader's last known location, or the village centre when none is stored. Finding the leader
     * clears its unresolved timer; a failed lookup leaves the timer running.
     */
    private Villager resolveVillageLeader(Village village, boolean updateLastKnownLocation) {
        if (village == null || village.getLeaderId() == null) return null;

        Entity entity = EntityCompat.getEntity(village.getLeaderId());
        if (entity instanceof Villager villager && villager.isValid() && !villager.isDead()) {
            unresolvedLeaderSince.remove(village.getId());
            if (updateLastKnownLocation
                    && village.updateLeaderLastKnownLocation(villager.getLocation())) {
                plugin.getVillageManager().markDirty();
            }
            return villager;
        }

        Location searchCenter = village.getLeaderLastKnownLocation();
        if (searchCenter == null) {
            searchCenter = village.getCenter();
        }

        Villager fallback = findVillagerByUUID(searchCenter, village.getLeaderId());
        if (fallback != null) {
            unresolvedLeaderSince.remove(village.getId());
            if (updateLastKnownLocation
                    && village.updateLeaderLastKnownLocation(fallback.getLocation())) {
                plugin.getVillageManager().markDirty();
            }
        }
        return fallback;
    }

    /**
     * A leader must be an adult, alive and valid villager not ignored by the AI manager, in the
     * centre's world and within the territory radius measured horizontally (Y is ignored). For
     * example with radius 48 a villager 30 east and 40 south gives 900 + 1600 = 2500 > 2304 and is
     * ineligible.
     */
    public boolean isEligibleVillageLeader(Villager villager, Village village) {
        if (villager == null || village == null || !villager.isAdult()
                || villager.isDead() || !villager.isValid()) {
            return false;
        }
        if (plugin.getAiManager() != null && plugin.getAiManager().shouldIgnoreEntity(villager)) {
            return false;
        }
        Location center = village.getCenter();
        Location location = villager.getLocation();
        if (center == null || location == null || center.getWorld() == null
                || !center.getWorld().equals(location.getWorld())) {
            return false;
        }
        double radius = plugin.getConfigManager().getVillageTerritoryRadius();
        double dx = center.getX() - location.getX();
        double dz = center.getZ() - location.getZ();
        return dx * dx + dz * dz <= radius * radius;
    }

    /**
     * The timer starts on the first call for a village; within 30 seconds of it the election is
     * deferred and from then on it is not. For example a first miss at t = 0 defers, and a check
     * at t = 31 s lets ensureVillageLeader elect.
     */
    private boolean shouldDeferMissingLeader(Village village) {
        long now = System.currentTimeMillis();
        long unresolvedSince = unresolvedLeaderSince.computeIfAbsent(village.getId(), ignored -> now);
        if (now - unresolvedSince >= LEADER_UNRESOLVED_GRACE_MS) return false;

        Location lastKnown = village.getLeaderLastKnownLocation();
        if (lastKnown != null && lastKnown.getWorld() != null
                && !lastKnown.getWorld().isChunkLoaded(
                lastKnown.getBlockX() >> 4, lastKnown.getBlockZ() >> 4)) {
            return true;
        }
        return now - unresolvedSince < LEADER_UNRESOLVED_GRACE_MS;
    }

    /**
     * True only when the entity lookup finds something that is not a live villager; a null lookup
     * returns false, so a leader that is merely not found is waited for instead of treated as
     * invalid.
     */
    private boolean isKnownInvalidLeader(UUID leaderId) {
        if (leaderId == null) return false;
        Entity entity = EntityCompat.getEntity(leaderId);
        return entity != null && (!(entity instanceof Villager) || entity.isDead() || !entity.isValid());
    }

    public Chest getNearestVillageChest(Location loc, double radius) {
        // Delegates to the community chest manager; the politics features use its nearest chest.
        return plugin.getCommunityChestManager().findNearestCommunityChest(loc, radius);
    }

    /**
     * Returns the cached or freshly-fetched council UUID list for the given chest.
     * Also self-heals dead council members by scanning nearby villagers.
     */
    public List<UUID> initializeOrGetCouncil(Chest chest) {
        // A fresh result is the list object also stored in the cache, while a cache hit returns a
        // copy.
        if (chest == null) return new ArrayList<>();
        String cacheKey = chestCacheKey(chest);

        long now = System.currentTimeMillis();
        CouncilCache cached = councilCache.get(cacheKey);
        // Entries younger than COUNCIL_CACHE_TTL_MS are reused, so nearby-entity scans run at most
        // once per second per chest.
        if (cached != null && (now - cached.fetchedAt) < COUNCIL_CACHE_TTL_MS) {
            return new ArrayList<>(cached.council);
        }

        List<UUID> currentCouncil = readCouncil(chest);
        List<UUID> validUUIDs = new ArrayList<>();
        
        // Drop members that can no longer be found nearby
        for (UUID uuid : currentCouncil) {
            Villager v = findVillagerByUUID(chest.getLocation(), uuid);
            if (v != null) validUUIDs.add(uuid);
        }

        Village village = villageForChest(chest);
        UUID canonicalLeaderId = village == null ? null : village.getLeaderId();
        // The village's stored leader is kept in seat 0 when it resolves or is not known to be
        // invalid, so an unloaded leader keeps its seat; the list is then cut back to three.
        if (canonicalLeaderId != null) {
            Villager canonicalLeader = resolveVillageLeader(village, false);
            boolean retainCanonical = canonicalLeader != null
                    || !isKnownInvalidLeader(canonicalLeaderId);
            if (retainCanonical) {
                validUUIDs.remove(canonicalLeaderId);
                validUUIDs.add(0, canonicalLeaderId);
                while (validUUIDs.size() > 3) {
                    validUUIDs.remove(validUUIDs.size() - 1);
                }
            }
        }

        // Comparison is by content and order, so a reordering alone also causes a write.
        boolean councilChanged = !currentCouncil.equals(validUUIDs);

        // Fill up to 3 if needed
        if (validUUIDs.size() < 3) {
            List<Villager> candidates = new ArrayList<>();
            // Refill candidates are live adult villagers within 48 horizontally and 20 vertically
            // of the chest, not already seated and not ignored by the AI manager.
            for (Entity e : chest.getWorld().getNearbyEntities(chest.getLocation(), 48, 20, 48)) {
                if (e instanceof Villager v && v.isValid() && !v.isDead()
                        && v.isAdult() && !validUUIDs.contains(v.getUniqueId())
                        && (plugin.getAiManager() == null || !plugin.getAiManager().shouldIgnoreEntity(v))) {
                    candidates.add(v);
                }
            }
            // Highest leadership score first, ties broken by UUID
            candidates.sort((v1, v2) -> {
                // Higher leadershipScore comes first; the UUID comparison makes equal scores order
                // the same way on every run.
                int cmp = Integer.compare(leadershipScore(v2), leadershipScore(v1));
                return cmp != 0 ? cmp : v1.getUniqueId().compareTo(v2.getUniqueId());
            });

            while (validUUIDs.size() < 3 && !candidates.isEmpty()) {
                validUUIDs.add(candidates.remove(0).getUniqueId());
            }
            councilChanged = !currentCouncil.equals(validUUIDs);
        }

        if (councilChanged) {
            writeCouncil(chest, validUUIDs);
        }
        // Visuals are reapplied on every uncached read, even without a change, so villagers that
        // have come into the area get their role, glow and team.
        applyLeadershipVisuals(chest, validUUIDs);
        councilCache.put(cacheKey, new CouncilCache(validUUIDs, now));
        return validUUIDs;
    }

    /** Read council UUIDs - searches primary half then secondary half for double chests. */
    private List<UUID> readCouncil(Chest chest) {
        // The primary half wins whenever it holds any seat; the partner half is only read when the
        // primary is empty, which covers a chest that became double after the council was written
        // to one half.
        List<UUID> primary = readCouncilHalf(chest);
        if (!primary.isEmpty()) return primary;
        // Sync check: if primary is empty, maybe partner has it
        Chest partner = getDoubleChestPartner(chest);
        if (partner != null) {
            List<UUID> secondary = readCouncilHalf(partner);
            if (!secondary.isEmpty()) return secondary;
        }
        return primary; // Return primary (empty) as fallback
    }

    private List<UUID> readCouncilHalf(Chest chest) {
        List<UUID> council = new ArrayList<>();
        // Seats are the keys council_member_1 to council_member_3; a value that is not a valid
        // UUID string is skipped, so a damaged seat shortens the list.
        PersistentDataContainer pdc = ((TileState) chest.getBlock().getState()).getPersistentDataContainer();
        for (int i = 1; i <= 3; i++) {
            NamespacedKey key = new NamespacedKey(plugin, "council_member_" + i);
            String uuidStr = pdc.get(key, PersistentDataType.STRING);
            if (uuidStr != null) {
                try { council.add(UUID.fromString(uuidStr)); } catch (IllegalArgumentException ignore) {}
            }
        }
        return council;
    }

    /** Write council - writes to both halves at once for large chests. */
    private void writeCouncil(Chest chest, List<UUID> council) {
        // Writing the same list to both halves lets readCouncil find the council from either half.
        writeCouncilHalf(chest, council);
        Chest partner = getDoubleChestPartner(chest);
        if (partner != null) {
            writeCouncilHalf(partner, council);
        }
    }

    private void writeCouncilHalf(Chest chest, List<UUID> council) {
        // Seats past the end of the list are removed so a shorter council leaves no stale members;
        // state.update() stores the changed data on the block.
        TileState state = (TileState) chest.getBlock().getState();
        PersistentDataContainer pdc = state.getPersistentDataContainer();
        for (int i = 1; i <= 3; i++) {
            NamespacedKey key = new NamespacedKey(plugin, "council_member_" + i);
            if (i - 1 < council.size()) {
                pdc.set(key, PersistentDataType.STRING, council.get(i - 1).toString());
            } else {
                pdc.remove(key);
            }
        }
        state.update();
    }

    /** Returns the other half of a double chest, or null if single (VillageManager.joinedHalf). */
    private Chest getDoubleChestPartner(Chest chest) {
        // Null for a single chest; chestCacheKey and both council read and write rely on this.
        return VillageManager.joinedHalf(chest);
    }

    /** Returns the Entity for the #1 Chief (Villager). */
    public Villager getHighCouncilorEntity(Location loc, double radius) {
        // With leadership enabled this returns the village leader and can start an election;
        // otherwise it returns the villager in seat 0 of the nearest community chest's council, or
        // null.
        if (!isEnabled()) return null;
        Village village = plugin.getVillageManager() == null ? null
                : plugin.getVillageManager().findRegisteredVillageNear(loc, radius);
        if (isVillageLeadershipEnabled()) {
            return village == null ? null : getVillageLeader(village);
        }
        Chest chest = getNearestVillageChest(loc, radius);
        if (chest == null) return null;
        List<UUID> council = initializeOrGetCouncil(chest);
        if (council.isEmpty()) return null;
        return findVillagerByUUID(chest.getLocation(), council.get(0));
    }

    /** Returns true if the villager is the current Chief (#1). */
    public boolean isHighCouncilor(Villager villager) {
        if (!isEnabled() || villager == null) return false;
        // Searches 48 blocks around the villager, so a villager farther than that from any village
        // chest is never reported as chief.
        Villager leader = getHighCouncilorEntity(villager.getLocation(), 48.0);
        return leader != null && leader.getUniqueId().equals(villager.getUniqueId());
    }

    public boolean isCouncilMember(Villager villager) {
        if (!isEnabled() || villager == null) return false;
        // Membership is checked against the council of the nearest community chest within 48
        // blocks, which may refill that council first.
        Chest chest = getNearestVillageChest(villager.getLocation(), 48.0);
        if (chest == null) return false;
        return initializeOrGetCouncil(chest).contains(villager.getUniqueId());
    }

    public int getCouncilIndex(Villager villager) {
        // Returns the seat 0 to 2, or -1 when disabled, no chest is near or the villager is not
        // seated.
        if (!isEnabled() || villager == null) return -1;
        Chest chest = getNearestVillageChest(villager.getLocation(), 48.0);
        if (chest == null) return -1;
        return initializeOrGetCouncil(chest).indexOf(villager.getUniqueId());
    }

    public boolean isLeadershipMember(Villager villager) {
        return getCouncilIndex(villager) >= 0;
    }

    public boolean isRaidDefenseActive(Location loc, double radius) {
        // False when raid defence is disabled or no community chest is within the radius; the raid
        // check uses the configured raid-defence radius around that chest.
        if (!plugin.getConfigManager().isRaidDefenseEnabled()) return false;
        Chest chest = getNearestVillageChest(loc, radius);
        if (chest == null) return false;
        return isRaidActiveNear(chest.getLocation(), plugin.getConfigManager().getRaidDefenseVillageRadius());
    }

    public Chest getRaidDefenseChest(Location loc, double radius) {
        // Same checks as isRaidDefenseActive, but returns the chest so callers can use its
        // location.
        if (!plugin.getConfigManager().isRaidDefenseEnabled()) return null;
        Chest chest = getNearestVillageChest(loc, radius);
        if (chest == null) return null;
        return isRaidActiveNear(chest.getLocation(), plugin.getConfigManager().getRaidDefenseVillageRadius()) ? chest : null;
    }

    /** Returns the golem's 0-based slot during raids, or -1 if not a defender. */
    public int getRaidGuardSlot(IronGolem golem, Chest chest) {
        // Live golems within the raid radius of the chest are sorted by UUID string and the first
        // required ones, at least one, get slots. For example with two required and sorted golems
        // [G1, G2, G3], G3 gets -1.
        if (golem == null || chest == null || chest.getWorld() == null) return -1;
        int radius = plugin.getConfigManager().getRaidDefenseVillageRadius();
        List<IronGolem> golems = new ArrayList<>();
        for (Entity entity : chest.getWorld().getNearbyEntities(chest.getLocation(), radius, radius, radius)) {
            if (entity instanceof IronGolem nearby && nearby.isValid() && !nearby.isDead()) {
                golems.add(nearby);
            }
        }
        golems.sort(Comparator.comparing(candidate -> candidate.getUniqueId().toString()));
        int index = golems.indexOf(golem);
        int required = Math.max(1, plugin.getConfigManager().getRaidDefenseRequiredGolems());
        return index >= 0 && index < required ? index : -1;
    }

    public void handleAttackOnCouncil(Villager victim, Player attacker) {
        // Only attacks on seated council members of the nearest chest within 48 blocks count.
        if (!isEnabled()) return;
        Chest chest = getNearestVillageChest(victim.getLocation(), 48.0);
        if (chest == null) return;

        List<UUID> council = initializeOrGetCouncil(chest);
        int index = council.indexOf(victim.getUniqueId());
        if (index == -1) return;

        // A change of -150 is clamped to -100 from any starting value, so one attack makes the
        // village HOSTILE to the player; for example +40 becomes -100.
        adjustReputation(attacker, chest.getLocation(), -150);
        victim.getWorld().playSound(victim.getLocation(), Sound.BLOCK_BELL_USE, 2.0f, 1.0f);

        // Alert nearby Iron Golems
        for (Entity e : victim.getWorld().getNearbyEntities(victim.getLocation(), 48, 24, 48)) {
            if (e instanceof IronGolem golem) {
                StateMachine sm = plugin.getAiManager().getStateMachine(golem.getUniqueId());
                if (sm != null) {
                    sm.getContext().setTarget(attacker);
                    sm.getContext().setMemory("escort_threat", attacker);
                }
                golem.setTarget(attacker);
            }
        }

        long now = System.currentTimeMillis();
        // One timestamp per attacker covers both messages, so any council-attack message within 5
        // seconds suppresses the next.
        boolean throttled = (now - lastTakeoverNotify.getOrDefault(attacker.getUniqueId(), 0L)) < 5000L;

        // Removing seat 0 moves seat 1 up as chief; dropping the cache entry makes the re-read
        // scan and fill the empty seat instead of returning the old list.
        if (index == 0) {
            // Remove chief - next in line (index 1) becomes Chief, self-heal third from nearby villagers
            council.remove(0);
            writeCouncil(chest, council);
            councilCache.remove(chestCacheKey(chest));
            // Re-initialize to fill the freed council seat from nearby villagers
            initializeOrGetCouncil(chest);
            // The victim is passed as the previous leader so the village election skips it, and
            // only when it was the stored leader or no leader was stored.
            if (isVillageLeadershipEnabled()) {
                Village village = villageForChest(chest);
                if (village != null && (village.getLeaderId() == null
                        || victim.getUniqueId().equals(village.getLeaderId()))) {
                    electVillageLeader(village, VillageLeaderChangeReason.LEADER_INVALID, victim);
                }
            }
            if (!throttled) {
                attacker.sendMessage("\u00A7c[Politik Desa] \u00A7fPemimpin Tertinggi diserang! "
                        + "\u00A7eKekuasaan diambil alih oleh 2 Dewan tersisa! \u00A7cSemua Golem mengejar Anda!");
                lastTakeoverNotify.put(attacker.getUniqueId(), now);
            }
        } else {
            if (!throttled) {
                attacker.sendMessage("\u00A7c[Politik Desa] \u00A7eAnggota Dewan Desa diserang! Golem disiagakan!");
                lastTakeoverNotify.put(attacker.getUniqueId(), now);
            }
        }
    }

    /**
     * Returns player reputation. Searches at least the village territory radius
     * so reputation stored in the nearest village chest is found.
     */
    public int getReputation(Player player, Location loc) {
        // Returns 0 when politics is disabled, an argument is null, or no village chest is
        // reachable and loaded.
        if (!isEnabled() || player == null || loc == null) return 0;
        Chest chest = reputationChest(loc);
        if (chest == null) return 0;
        return readReputation(player, chest);
    }

    /**
     * Searches the FULL village territory radius so reputation is written
     * even when the player is far from any specific chest.
     * Writes to the canonical half of the nearest village chest found.
     */
    public void adjustReputation(Player player, Location loc, int delta) {
        // The same chest lookup as getReputation, so reads and writes for a location go to the
        // same chest.
        if (!isEnabled() || player == null || loc == null) return;
        Chest chest = reputationChest(loc);
        if (chest == null) return;
        writeReputation(player, chest, delta);
        plugin.getDebugLogger().mobAI("VillagePolitics", player.getName(),
                String.format("Reputation %+d \u2192 %d at %s", delta, readReputation(player, chest), chest.getLocation()));
    }

    /**
     * One value per player and village, kept on the village's canonical chest half: that of the
     * village chest nearest loc, searched over the full village territory radius (at least 48).
     */
    private Chest reputationChest(Location loc) {
        // Goes from the nearest community chest within max(48, territory radius) to the registered
        // village near it and then to that village's own stored chest, so a village keeps one
        // value per player even when it has several community chests. Any missing step or an
        // unloaded chunk gives null.
        double radius = Math.max(48.0, plugin.getConfigManager().getVillageTerritoryRadius());
        return villageChest(villageForChest(getNearestVillageChest(loc, radius)));
    }

    /**
     * The key is rep_ followed by the player's UUID; an absent key reads as 0.
     */
    private int readReputation(Player player, Chest chest) {
        if (chest == null) return 0;
        TileState state = (TileState) chest.getBlock().getState();
        NamespacedKey key = new NamespacedKey(plugin, "rep_" + player.getUniqueId());
        return state.getPersistentDataContainer().getOrDefault(key, PersistentDataType.INTEGER, 0);
    }

    /**
     * The new value is clamped to -100..100. For example 90 + 25 stores 100, and -30 + 30 reaches
     * 0, which removes the key instead of storing a zero.
     */
    private void writeReputation(Player player, Chest chest, int delta) {
        if (chest == null) return;
        TileState state = (TileState) chest.getBlock().getState();
        NamespacedKey key = new NamespacedKey(plugin, "rep_" + player.getUniqueId());
        int current = state.getPersistentDataContainer().getOrDefault(key, PersistentDataType.INTEGER, 0);
        int updated = Math.max(-100, Math.min(100, current + delta));
        if (updated == 0) {
            state.getPersistentDataContainer().remove(key);
        } else {
            // Eviction works on the same state object that is updated below, so removals and the
            // new value are written together.
            evictReputationIfNeeded(state, key);
            state.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, updated);
        }
        state.update();
    }

    /**
     * Sets an absolute reputation value, clamped to -100..100, under the same
     * key used by {@link #readReputation}.
     */
    private void writeReputationAbsolute(Player player, Chest chest, int value) {
        // Like writeReputation but sets the value directly; for example 250 stores 100 and 0
        // removes the key.
        if (chest == null) return;
        TileState state = (TileState) chest.getBlock().getState();
        NamespacedKey key = new NamespacedKey(plugin, "rep_" + player.getUniqueId());
        int clamped = Math.max(-100, Math.min(100, value));
        if (clamped == 0) {
            state.getPersistentDataContainer().remove(key);
        } else {
            evictReputationIfNeeded(state, key);
            state.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, clamped);
        }
        state.update();
    }

    /**
     * Caps the number of rep_* NBT entries per chest.
     * Evicts entries with 0 reputation first, then those closest to 0 if still over limit.
     */
    private void evictReputationIfNeeded(TileState state, NamespacedKey newKey) {
        // Runs only when at least 50 rep_ keys exist and the new key is not one of them; updating
        // an existing player never evicts.
        if (state == null) return;
        PersistentDataContainer pdc = state.getPersistentDataContainer();

        // Collect existing rep_* keys
        List<NamespacedKey> repKeys = new ArrayList<>();
        for (NamespacedKey k : pdc.getKeys()) {
            if (k != null && k.getKey().startsWith("rep_")) repKeys.add(k);
        }

        if (repKeys.size() < MAX_REPUTATION_ENTRIES_PER_CHEST || repKeys.contains(newKey)) return;

        // Evict 0-reputation entries first
        List<NamespacedKey> evictable = new ArrayList<>(repKeys);
        // Entries that read as null or 0 go first, since they carry no reputation.
        for (NamespacedKey k : evictable) {
            Integer v = pdc.get(k, PersistentDataType.INTEGER);
            if (v == null || v == 0) {
                pdc.remove(k);
                repKeys.remove(k);
            }
        }

        // If still over limit, evict abs(rep) closest to 0
        if (repKeys.size() >= MAX_REPUTATION_ENTRIES_PER_CHEST) {
            // Remaining keys are sorted by distance from zero, so the weakest opinions are dropped
            // first.
            repKeys.sort((a, b) -> {
                int va = Math.abs(pdc.getOrDefault(a, PersistentDataType.INTEGER, 0));
                int vb = Math.abs(pdc.getOrDefault(b, PersistentDataType.INTEGER, 0));
                return Integer.compare(va, vb);
            });
            // Leaves 49 entries so the new key brings the chest back to 50; for example 50
            // non-zero entries remove just the one nearest zero.
            int toRemove = repKeys.size() - MAX_REPUTATION_ENTRIES_PER_CHEST + 1;
            for (int i = 0; i < toRemove && i < repKeys.size(); i++) {
                pdc.remove(repKeys.get(i));
            }
        }
    }

    /**
     * A FRIENDLY stance gives 15% and every other stance 0%; an active festival discount for the
     * village near the location replaces it when larger, so a friendly player during a 10%
     * festival still gets 15%.
     */
    public double getTradeDiscount(Player player, Location loc) {
        if (!isEnabled() || player == null || loc == null) return 0.0;
        double discount = switch (getStance(player, loc)) {
            case FRIENDLY -> 0.15;
            case NEUTRAL, SUSPICIOUS, HOSTILE -> 0.0;
        };

        if (plugin.getVillageFestivalManager() != null) {
            // Find village to check festival
            Village village = plugin.getVillageManager() != null ? 
                plugin.getVillageManager().getVillageNear(loc, plugin.getConfigManager().getVillageTerritoryRadius()) : null;
            if (village != null) {
                discount = Math.max(discount, plugin.getVillageFestivalManager().getFestivalDiscount(village.getId(), loc.getWorld()));
            }
        }
        return discount;
    }

    /**
     * Thresholds: 50 and up is FRIENDLY, -20 to 49 NEUTRAL, -50 to -21 SUSPICIOUS, below -50
     * HOSTILE; for example -21 gives SUSPICIOUS and -51 HOSTILE.
     */
    public VillageStance getStance(Player player, Location loc) {
        if (!isEnabled()) return VillageStance.NEUTRAL;
        int rep = getReputation(player, loc);
        if (rep >= 50) return VillageStance.FRIENDLY;
        if (rep >= -20) return VillageStance.NEUTRAL;
        if (rep >= -50) return VillageStance.SUSPICIOUS;
        return VillageStance.HOSTILE;
    }

    /** Find a villager in the nearby area by UUID. */
    private Villager findVillagerByUUID(Location center, UUID uuid) {
        // Scans entities within 64 horizontally and 30 vertically of the centre and returns the
        // first live villager with that UUID, or null; a villager outside that box counts as
        // missing.
        if (uuid == null || center == null || center.getWorld() == null) return null;
        for (Entity e : center.getWorld().getNearbyEntities(center, 64, 30, 64)) {
            if (e instanceof Villager v && v.getUniqueId().equals(uuid) && v.isValid() && !v.isDead()) {
                return v;
            }
        }
        return null;
    }

    private int leadershipScore(Villager villager) {
        // Score is level × 100 plus a profession score (16, 12, 8 or 0) plus 0 to 7 from the UUID
        // hash, so level always outweighs the rest, whose maximum is 23. For example a level 3
        // librarian with tie-breaker 5 scores 316 and beats a level 2 of any profession.
        Villager.Profession profession = villager.getProfession();
        int professionScore = 8;
        if (profession == Villager.Profession.LIBRARIAN || profession == Villager.Profession.CLERIC
                || profession == Villager.Profession.CARTOGRAPHER) {
            professionScore = 16;
        } else if (profession == Villager.Profession.FARMER || profession == Villager.Profession.ARMORER
                || profession == Villager.Profession.WEAPONSMITH || profession == Villager.Profession.TOOLSMITH) {
            professionScore = 12;
        } else if (profession == Villager.Profession.NONE || profession == Villager.Profession.NITWIT) {
            professionScore = 0;
        }
        int stableTieBreaker = Math.abs(villager.getUniqueId().hashCode()) % 8;
        return villager.getVillagerLevel() * 100 + professionScore + stableTieBreaker;
    }

    /**
     * Every live villager within 64 horizontally and 30 vertically of the chest is taken out of
     * both teams first, so no one stays in a team it no longer belongs to.
     */
    private void applyLeadershipVisuals(Chest chest, List<UUID> council) {
        if (chest == null || chest.getWorld() == null) return;
        boolean glowEnabled = plugin.getConfig().getBoolean("politics.governance.glow-leadership", true);
        NamespacedKey roleKey = new NamespacedKey(plugin, "council_role");
        Team leaderTeam = getOrCreateTeam(LEADER_TEAM, ChatColor.RED);
        Team councilTeam = getOrCreateTeam(COUNCIL_TEAM, ChatColor.BLUE);
        for (Entity entity : chest.getWorld().getNearbyEntities(chest.getLocation(), 64, 30, 64)) {
            if (!(entity instanceof Villager villager) || !villager.isValid() || villager.isDead()) continue;
            String entry = villager.getUniqueId().toString();
            leaderTeam.removeEntry(entry);
            councilTeam.removeEntry(entry);
            int index = council.indexOf(villager.getUniqueId());
            if (index < 0) {
                // Only villagers carrying the role tag are reset, which leaves glow that other
                // code set on ordinary villagers alone.
                if (villager.getPersistentDataContainer().has(roleKey, PersistentDataType.STRING)) {
                    villager.setGlowing(false);
                    villager.getPersistentDataContainer().remove(roleKey);
                    if (plugin.getVillagerNameGenerator() != null) {
                        plugin.getVillagerNameGenerator().updateLeadershipRole(villager, "NONE");
                    }
                }
                continue;
            }
            // Seat 0 is SUPREME_LEADER and the other seats are COUNCIL; the role tag and name are
            // set even when glow is disabled.
            String role = index == 0 ? "SUPREME_LEADER" : "COUNCIL";
            villager.getPersistentDataContainer().set(roleKey, PersistentDataType.STRING, role);
            if (plugin.getVillagerNameGenerator() != null) {
                plugin.getVillagerNameGenerator().updateLeadershipRole(villager, role);
            }
            if (!glowEnabled) {
                villager.setGlowing(false);
                continue;
            }
            villager.setGlowing(true);
            if (index == 0) leaderTeam.addEntry(entry);
            else councilTeam.addEntry(entry);
        }
    }

    private Team getOrCreateTeam(String name, ChatColor color) {
        // Teams live on the server's main scoreboard; the colour is set on every call, so a team
        // created or recoloured elsewhere is brought back to the expected colour.
        Scoreboard scoreboard = plugin.getServer().getScoreboardManager().getMainScoreboard();
        Team team = scoreboard.getTeam(name);
        if (team == null) team = scoreboard.registerNewTeam(name);
        team.setColor(color);
        return team;
    }

    /** Uses reflection to call World.getRaidAt() if available, otherwise counts raider mobs nearby. */
    private boolean isRaidActiveNear(Location loc, double radius) {
        // Calls getRaidAt through reflection on the world's runtime class; any failure falls
        // through to counting. The fallback needs at least two live raiders within the radius
        // horizontally and half of it vertically, so a single pillager does not count.
        if (loc == null || loc.getWorld() == null) return false;
        try {
            Method getRaidAt = loc.getWorld().getClass().getMethod("getRaidAt", Location.class);
            Object raid = getRaidAt.invoke(loc.getWorld(), loc);
            if (raid != null) return true;
        } catch (Throwable ignore) { /* fallback below */ }
        int raiders = 0;
        for (Entity entity : loc.getWorld().getNearbyEntities(loc, radius, radius / 2.0, radius)) {
            if (entity instanceof Raider raider
                    && raider.isValid() && !raider.isDead()
                    && ++raiders >= 2) return true;
        }
        return false;
    }

    /**
     * Clears only in-memory state; council seats and reputation stored in chest data are
     * untouched.
     */
    public void clear() {
        lastTakeoverNotify.clear();
        councilCache.clear();
        leadershipSchedule.clear();
        scheduledLeadership.clear();
        leadershipStates.clear();
        unresolvedLeaderSince.clear();
        lastThreatIntentAt.clear();
        activeElections.clear();
    }

    /**
     * Removes each listed village's state, schedule entry and running election; a pending election
     * resolution then finds no election and does nothing.
     */
    public synchronized void clearVillages(Collection<UUID> villageIds) {
        if (villageIds == null || villageIds.isEmpty()) return;
        for (UUID id : villageIds) {
            if (id == null) continue;
            leadershipStates.remove(id);
            unresolvedLeaderSince.remove(id);
            lastThreatIntentAt.remove(id);
            scheduledLeadership.remove(id);
            activeElections.remove(id);
        }
        // Queue entries are removed separately because the map above only marks the live one.
        leadershipSchedule.removeIf(entry -> entry != null && villageIds.contains(entry.villageId));
    }

    public synchronized void forgetPlayer(UUID playerId) {
        // Only the message throttle is kept per player; reputation stays on the chests.
        if (playerId == null) return;
        lastTakeoverNotify.remove(playerId);
    }

    public synchronized void clearWorld(World world) {
        if (world == null) return;
        // The prefix matches the world-name part of chestCacheKey, so only this world's cache
        // entries are dropped.
        String prefix = world.getName() + ":";
        councilCache.keySet().removeIf(key -> key != null && key.startsWith(prefix));
        cleanupWorldReputation(world);
    }

    /**
     * Only already loaded chunks and community chests are visited; rep_ entries that read as null
     * or 0 are removed and the block is updated only when something was removed. Errors are
     * swallowed so unloading a world continues.
     */
    private void cleanupWorldReputation(World world) {
        if (world == null || plugin.getCommunityChestManager() == null) return;
        try {
            for (Chunk chunk : world.getLoadedChunks()) {
                for (BlockState state : chunk.getTileEntities()) {
                    if (!(state instanceof Chest chest)) continue;
                    if (!plugin.getCommunityChestManager().isCommunityChest(chest.getBlock())) continue;
                    TileState tile = (TileState) chest.getBlock().getState();
                    PersistentDataContainer pdc = tile.getPersistentDataContainer();
                    // Collect keys and remove rep entries at 0
                    List<NamespacedKey> repKeys = new ArrayList<>();
                    for (NamespacedKey k : pdc.getKeys()) {
                        if (k != null && k.getKey().startsWith("rep_")) repKeys.add(k);
                    }
                    boolean changed = false;
                    for (NamespacedKey k : repKeys) {
                        Integer v = pdc.get(k, PersistentDataType.INTEGER);
                        if (v == null || v == 0) {
                            pdc.remove(k);
                            changed = true;
                        }
                    }
                    if (changed) tile.update();
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Uses the half with the lower X, or lower Z on equal X, so both halves produce one key; for
     * example halves at x = 10 and x = 11 both give "world:10:z". Y is not part of the key.
     */
    private String chestCacheKey(Chest chest) {
        Block block = chest.getBlock();
        Chest partner = getDoubleChestPartner(chest);
        if (partner != null) {
            Block partnerBlock = partner.getBlock();
            if (partnerBlock.getX() < block.getX()
                    || (partnerBlock.getX() == block.getX() && partnerBlock.getZ() < block.getZ())) {
                block = partnerBlock;
            }
        }
        return block.getWorld().getName() + ":" + block.getX() + ":" + block.getZ();
    }

    /**
     * Uses the default identity equals, which the queue removal and the live-entry check in
     * tickLeadership depend on.
     */
    private static final class LeadershipSchedule {
        final UUID villageId;
        final long dueAt;

        LeadershipSchedule(UUID villageId, long dueAt) {
            this.villageId = villageId;
            this.dueAt = dueAt;
        }
    }

    /**
     * One cached council list for a chest with the time it was built, compared against
     * COUNCIL_CACHE_TTL_MS.
     */
    private static final class CouncilCache {
        final List<UUID> council;
        final long fetchedAt;

        CouncilCache(List<UUID> council, long fetchedAt) {
            this.council = council;
            this.fetchedAt = fetchedAt;
        }
    }
    
    /**
     * Candidates are copied at creation and keep seat order for tie-breaking; votes and voters are
     * concurrent collections, and startTime is taken in the constructor for isExpired.
     */
    private static final class VillageElection {
        final UUID villageId;
        final UUID previousLeaderId;
        final long startTime;
        final List<UUID> candidates;
        final Map<UUID, Integer> votes = new ConcurrentHashMap<>();
        final Set<UUID> voters = ConcurrentHashMap.newKeySet();

        VillageElection(UUID villageId, UUID previousLeaderId, List<UUID> candidates) {
            this.villageId = villageId;
            this.previousLeaderId = previousLeaderId;
            this.candidates = new ArrayList<>(candidates);
            this.startTime = System.currentTimeMillis();
        }

        boolean isExpired() {
            return (System.currentTimeMillis() - startTime) >= ELECTION_DURATION_MS;
        }
    }
}
