/*
 * Coordinates retaliation by adult, untamed cows, sheep and horses against a player who hits one
 * of them. A reported hit goes through onAnimalAttacked, which stores a shared attack record in a
 * static map, enrolls nearby animals of the same type as members, and writes chase state into each
 * member's behavior-context memory under the herd_* keys. Each entity's behavior instance then
 * works from that memory. canStart keeps a live chase going or lets a nearby animal join a
 * recorded attack. onUpdate either strikes the attacker or moves toward it: one elected leader
 * aims ahead of the player and the others circle at fixed offsets. A chase ends on timeout, leash
 * distance, an unattackable player, disabled configuration, forgiveness or exit, and each of these
 * clears the same memory keys.
 */
package dev.brivitec.sentientmobs.ai.behavior.animal;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.BaseBehavior;
import dev.brivitec.sentientmobs.ai.core.BehaviorContext;
import dev.brivitec.sentientmobs.ai.core.StateMachine;
import dev.brivitec.sentientmobs.ai.system.personality.PersonalityProfile;
import dev.brivitec.sentientmobs.ai.system.squad.SquadManager;
import dev.brivitec.sentientmobs.config.ConfigManager;
import dev.brivitec.sentientmobs.util.EntityCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.util.Vector;

/**
 * Per-entity chase state lives in the inherited context's memory rather than in fields. The
 * constructor settings govern the joining radius, the leash, the fallback chase length, melee
 * reach and cooldown. The static seeding path in onAnimalAttacked takes chase length and herd
 * radius from configuration instead.
 */
public class HerdDefenseBehavior extends BaseBehavior {
    /**
     * Radius in blocks within which a same-type animal joins a recorded attack in canStart; it
     * also sets the leash distance in leashRangeSq.
     */
    private final int alertRange;
    /**
     * Fallback chase length in ticks, used by isChaseAlive only when the member's memory holds no
     * positive stored duration.
     */
    private final int chaseDuration;
    private final double chaseSpeed;
    /**
     * Melee reach in blocks, compared squared against the squared distance to the attacker.
     */
    private final double attackRange;
    /**
     * Ticks between strikes, stored as an absolute millisecond time at 50 ms per tick.
     */
    private final int attackCooldown;

    /**
     * Minimum ticks between path requests. The leader refreshes twice as often as followers
     * because it steers toward a moving predicted point.
     */
    private static final int LEADER_REPATH_TICKS = 5;
    private static final int FOLLOWER_REPATH_TICKS = 10;
    /**
     * Equals 2.5 blocks squared. It is both the move-target shift that overrides the repath
     * throttle and the length limit above which a prediction is clamped.
     */
    private static final double TARGET_DRIFT_SQ = 6.25;
    /**
     * Ticks of horizontal velocity projected ahead of the attacker when the leader picks its
     * destination.
     */
    private static final int PREDICTION_TICKS = 6;
    private static final double MAX_PREDICTION_BLOCKS = 2.5;
    /**
     * Cap on herd mates gathered per attack, not counting the attacked animal itself, so a record
     * starts with at most 33 members.
     */
    private static final int MAX_ALERTED_MEMBERS = 32;
    /**
     * Upper bound on the configured chase length: 12000 ticks is 600 seconds at 20 ticks per
     * second.
     */
    private static final int MAX_CHASE_TICKS = 12000;
    /**
     * Minimum lifetime of an attack record, so short chases still leave a joinable record for a
     * minute.
     */
    private static final long ATTACK_MIN_TTL_MS = 60000;
    /**
     * A known leader is re-validated at most every 200 ms, and an unusable one is replaced no
     * sooner than 500 ms after the last election.
     */
    private static final long LEADER_CHECK_INTERVAL_MS = 200;
    private static final long LEADER_REELECT_COOLDOWN_MS = 500;

    /**
     * Memory keys are written into a member's context by both seedChase and joinAttack and are
     * removed together by clearChaseMemory. MEM_LAST_MOVE_TARGET is written only by shouldRepath.
     */
    private static final String MEM_ATTACKER = "herd_attacker";
    private static final String MEM_ATTACK_TIME = "herd_attack_time";
    private static final String MEM_ATTACK_LOCATION = "herd_attack_location";
    private static final String MEM_IS_CHASING = "herd_is_chasing";
    private static final String MEM_ATTACK_DURATION = "herd_attack_duration";
    private static final String MEM_ATTACK_ID = "herd_attack_id";
    private static final String MEM_NEXT_ATTACK_TIME = "herd_next_attack_time";
    private static final String MEM_NEXT_MOVE_TICK = "herd_next_move_tick";
    private static final String MEM_LAST_MOVE_TARGET = "herd_last_move_target";

    /**
     * Static map shared by every instance and the static entry points, keyed by attack id.
     * Concurrent because it is iterated and modified from several paths; the entries are removed
     * by expiry, forgiveness or clearAll.
     */
    private static final Map<UUID, HerdAttackInfo> activeHerdAttacks = new ConcurrentHashMap<>();

    /**
     * Clamps ranges, duration and cooldown to positive minimums so squared-distance checks and
     * tick conversions never work with zero or negatives; chaseSpeed passes through unclamped.
     */
    public HerdDefenseBehavior(int alertRange, int chaseDuration, double chaseSpeed, double attackRange, int attackCooldown) {
        super("HerdDefense", 35);
        this.alertRange = Math.max(1, alertRange);
        this.chaseDuration = Math.max(1, chaseDuration);
        this.chaseSpeed = chaseSpeed;
        this.attackRange = Math.max(0.5, attackRange);
        this.attackCooldown = Math.max(1, attackCooldown);
    }

    /**
     * Requires both the herd-animal and herd-defense switches. A missing plugin, missing config or
     * any thrown error counts as disabled.
     */
    private static boolean isDefenseActive() {
        SentientMobs plugin = SentientMobs.getInstance();
        if (plugin == null) {
            return false;
        }
        try {
            ConfigManager config = plugin.getConfigManager();
            return config != null && config.isHerdAnimalEnabled() && config.isHerdDefenseEnabled();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Only these three entity types can trigger a herd response in onAnimalAttacked.
     */
    private static boolean isHerdType(EntityType type) {
        return type == EntityType.COW
                || type == EntityType.SHEEP
                || type == EntityType.HORSE;
    }

    /**
     * Rejects dead or invalid entities, babies and tamed animals. If the age or tame checks
     * themselves throw, the entity is treated as eligible.
     */
    private static boolean isEligible(LivingEntity entity) {
        if (entity == null || !entity.isValid() || entity.isDead()) {
            return false;
        }

        try {
            if (entity instanceof Ageable ageable && !ageable.isAdult()) {
                return false;
            }
            if (entity instanceof Tameable tameable && tameable.isTamed()) {
                return false;
            }
        } catch (Throwable ignored) {
            return true;
        }

        return true;
    }

    @Override
    public boolean canStart(LivingEntity entity) {
        if (context == null) {
            return false;
        }

        if (!isDefenseActive()) {
            // Stale chase memory is wiped when defense is switched off, so a later re-enable does
            // not resume an old chase.
            if (isChasing()) {
                clearHerdMemory();
            }
            return false;
        }

        if (!isEligible(entity)) {
            return false;
        }

        // An entity already chasing skips the attack scan entirely; its chase is judged only by
        // elapsed time here, and onUpdate checks the attacker.
        if (isChasing()) {
            if (!isChaseAlive()) {
                clearHerdMemory();
                return false;
            }
            return true;
        }

        // Cheap empty check first so the common idle case avoids the cleanup pass.
        if (activeHerdAttacks.isEmpty()) {
            return false;
        }

        cleanupExpiredHerdAttacks();
        if (activeHerdAttacks.isEmpty()) {
            return false;
        }

        EntityType type = entity.getType();
        Location entityLoc = entity.getLocation();
        World world = entityLoc == null ? null : entityLoc.getWorld();
        if (world == null) {
            return false;
        }

        // Compared squared to avoid a square root per record. With alertRange 12, any hit spot
        // more than 144 squared blocks away is skipped.
        double alertRangeSq = (double) alertRange * alertRange;
        for (HerdAttackInfo info : activeHerdAttacks.values()) {
            // Iteration order of the concurrent map is unspecified, so when several attacks
            // qualify, which one is joined is not fixed.
            if (info.entityType != type
                    || info.attackLocation.getWorld() == null
                    || !world.equals(info.attackLocation.getWorld())) {
                continue;
            }

            if (distanceSquared(entityLoc, info.attackLocation) > alertRangeSq) {
                continue;
            }

            Player attacker = resolveAttacker(info.attackerId);
            if (!isAttackable(attacker)) {
                continue;
            }

            joinAttack(entity, info, attacker);
            return true;
        }

        return false;
    }

    @Override
    public boolean onUpdate(LivingEntity entity) {
        if (context == null) {
            return false;
        }

        if (!isDefenseActive()) {
            clearHerdMemory();
            return false;
        }

        if (!isChaseAlive()) {
            clearHerdMemory();
            return false;
        }

        UUID attackerId = context.getMemory(MEM_ATTACKER, UUID.class);
        if (attackerId == null) {
            clearHerdMemory();
            return false;
        }

        Player attacker = resolveAttacker(attackerId);
        if (!isAttackable(attacker)) {
            clearHerdMemory();
            return false;
        }

        Location entityLoc = entity.getLocation();
        Location attackerLoc = attacker.getLocation();
        if (entityLoc == null || attackerLoc == null
                || entityLoc.getWorld() == null || attackerLoc.getWorld() == null
                || !entityLoc.getWorld().equals(attackerLoc.getWorld())) {
            clearHerdMemory();
            return false;
        }

        Location attackLocation = context.getMemory(MEM_ATTACK_LOCATION, Location.class);
        // Leash is measured from the hit spot, not from the attacker. It is skipped when the
        // stored spot is in another world, since the world check above already ends such chases.
        if (attackLocation != null
                && attackLocation.getWorld() != null
                && attackLocation.getWorld().equals(entityLoc.getWorld())
                && attackLocation.distanceSquared(entityLoc) > leashRangeSq()) {
            clearHerdMemory();
            return false;
        }

        // Keeps the vanilla mob target pointed at the attacker in case other goals switched it.
        if (entity instanceof Mob mob) {
            if (mob.getTarget() != attacker) {
                try {
                    mob.setTarget(attacker);
                } catch (Throwable ignored) {
                }
            }
        }

        double distanceSq = entityLoc.distanceSquared(attackerLoc);
        double attackRangeSq = attackRange * attackRange;
        long now = System.currentTimeMillis();
        boolean inRange = distanceSq <= attackRangeSq;
        boolean lineOfSightBlocked = false;

        // When in reach but still cooling down, neither branch below acts, so the animal holds
        // position until the cooldown passes.
        if (inRange) {
            Long nextAttack = context.getMemory(MEM_NEXT_ATTACK_TIME, Long.class);
            boolean ready = nextAttack == null || now >= nextAttack;

            if (ready) {
                boolean hasLineOfSight = false;
                try {
                    hasLineOfSight = entity.hasLineOfSight(attacker);
                } catch (Throwable ignored) {
                    // A failed sight check is treated as clear so the attack is not suppressed by
                    // an error.
                    hasLineOfSight = true;
                }

                if (hasLineOfSight) {
                    performAttack(entity, attacker);
                    // With attackCooldown 20, the next strike is allowed 1000 ms later.
                    context.setMemory(MEM_NEXT_ATTACK_TIME, now + attackCooldown * 50L);
                    return true;
                }

                lineOfSightBlocked = true;
            }
        }

        // Reached when the attacker is out of reach, or in reach with blocked sight, so the animal
        // repositions instead of striking through walls.
        if (!inRange || lineOfSightBlocked) {
            // Without a live record, isGroupLeader treats this entity as its own leader and it
            // chases the predicted point.
            HerdAttackInfo info = context.getMemory(MEM_ATTACK_ID, UUID.class) == null
                    ? null
                    : activeHerdAttacks.get(context.getMemory(MEM_ATTACK_ID, UUID.class));
            boolean leader = isGroupLeader(entity, info, attacker);
            Location destination = leader ? predictTargetLocation(attacker) : followerOffset(attacker);
            if (destination != null && shouldRepath(entity, leader, destination)) {
                // Followers run at 95 percent of chaseSpeed so they tend to trail the leader
                // rather than overtake it.
                moveTo(entity, destination, leader ? chaseSpeed : chaseSpeed * 0.95);
            }
        }

        return true;
    }

    @Override
    public void onEnter(LivingEntity entity) {
        if (context == null) {
            return;
        }

        SentientMobs plugin = SentientMobs.getInstance();
        PersonalityProfile profile = plugin != null
                ? plugin.getPersonalityManager().getOrCreateProfile(entity)
                : null;
        if (profile != null) {
            context.setMemory("personality_archetype", profile.getArchetype().name());
        }

        SquadManager squadManager = plugin != null ? plugin.getSquadManager() : null;
        if (squadManager != null) {
            context.setMemory("squad_role", squadManager.getRole(entity).name());
        }
    }

    @Override
    public void onExit(LivingEntity entity) {
        clearHerdMemory();
        if (entity instanceof Mob mob) {
            try {
                mob.setTarget(null);
            } catch (Throwable ignored) {
            }
        }
        stopMoving(entity);
    }

    /**
     * Entry point for a player's hit on an animal. Ignores creative and spectator players and
     * tamed animals, creates an attack record, enrolls the victim and nearby same-type eligible
     * animals, seeds their chase memory and picks an initial leader.
     */
    public static void onAnimalAttacked(LivingEntity animal, Player attacker) {
        if (animal == null || attacker == null) {
            return;
        }

        if (!isDefenseActive()) {
            return;
        }

        if (!isHerdType(animal.getType())) {
            return;
        }

        if (attacker.getGameMode() == GameMode.CREATIVE
                || attacker.getGameMode() == GameMode.SPECTATOR) {
            return;
        }

        try {
            if (animal instanceof Tameable tameable && tameable.isTamed()) {
                return;
            }
        } catch (Throwable ignored) {
        }

        SentientMobs plugin = SentientMobs.getInstance();
        if (plugin == null) {
            return;
        }

        ConfigManager config = plugin.getConfigManager();
        if (config == null) {
            return;
        }

        // Chase length is clamped to 20 through 12000 ticks. For example, a configured 5 becomes
        // 20 and 20000 becomes 12000.
        int duration = Math.min(MAX_CHASE_TICKS, Math.max(20, config.getHerdChaseDuration()));
        double range = Math.max(1.0, config.getHerdAlertRange());
        cleanupExpiredHerdAttacks();

        // The hit location is cloned so later movement of the victim does not shift the leash
        // anchor.
        HerdAttackInfo info = new HerdAttackInfo(
                UUID.randomUUID(),
                attacker.getUniqueId(),
                animal.getType(),
                animal.getLocation().clone(),
                System.currentTimeMillis(),
                animal.getUniqueId(),
                duration
        );
        // Stored before members are enrolled so canStart on other entities can already see and
        // join it.
        activeHerdAttacks.put(info.attackId, info);

        List<LivingEntity> herd = collectHerd(animal, range);
        info.addMember(animal.getUniqueId());
        for (LivingEntity member : herd) {
            info.addMember(member.getUniqueId());
        }

        // Seeding must precede the election, because electLeader only accepts members whose memory
        // already says they are chasing. Without seeding first, the victim fallback would be
        // chosen every time.
        seedChase(animal, attacker, info);
        for (LivingEntity member : herd) {
            seedChase(member, attacker, info);
        }
        info.electLeader(animal, attacker.getLocation());

        plugin.getDebugLogger().mobAI(animal.getType().toString(), animal.getUniqueId().toString(),
                "Herd defense triggered by " + attacker.getName());
    }

    /**
     * Removes every attack record by this player and ends the chase for its resolvable members.
     * Conditional remove only drops an entry still mapped to the same record.
     */
    public static void checkForgivePlayer(Player player) {
        if (player == null) {
            return;
        }
        UUID playerId = player.getUniqueId();
        for (Map.Entry<UUID, HerdAttackInfo> entry : activeHerdAttacks.entrySet()) {
            HerdAttackInfo info = entry.getValue();
            if (!info.attackerId.equals(playerId)) {
                continue;
            }
            activeHerdAttacks.remove(entry.getKey(), info);
            stopChaseOfMembers(info);
        }
    }

    public static void clearAll() {
        // Values are copied before stopping chases so the map is cleared only after every member
        // has been reset.
        for (HerdAttackInfo info : new ArrayList<>(activeHerdAttacks.values())) {
            stopChaseOfMembers(info);
        }
        activeHerdAttacks.clear();
    }

    /**
     * Resets one entity's chase memory and target. The entity stays in any record's member set,
     * but isStillChasing then reports false, so it is skipped or replaced as leader.
     */
    public static void clearEntity(LivingEntity entity) {
        if (entity == null) {
            return;
        }

        SentientMobs plugin = SentientMobs.getInstance();
        StateMachine stateMachine = plugin != null && plugin.getAiManager() != null
                ? plugin.getAiManager().getStateMachine(entity.getUniqueId())
                : null;
        if (stateMachine != null && stateMachine.getContext() != null) {
            clearChaseMemory(stateMachine.getContext());
        }

        if (entity instanceof Mob mob) {
            try {
                mob.setTarget(null);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Gathers up to MAX_ALERTED_MEMBERS eligible entities of the victim's type, excluding the
     * victim. Any error from the world query returns whatever was collected so far.
     */
    private static List<LivingEntity> collectHerd(LivingEntity animal, double alertRange) {
        List<LivingEntity> herd = new ArrayList<>();
        double range = Math.max(1.0, alertRange);
        try {
            // Box search with the given horizontal half-width and a fixed 8-block vertical
            // half-height.
            for (Entity nearby : animal.getNearbyEntities(range, 8.0, range)) {
                // The cap counts only accepted members, since rejected entities are filtered after
                // this check.
                if (herd.size() >= MAX_ALERTED_MEMBERS) {
                    break;
                }
                if (!(nearby instanceof LivingEntity member)) {
                    continue;
                }
                if (member.equals(animal)) {
                    continue;
                }
                if (member.getType() != animal.getType()) {
                    continue;
                }
                if (isEligible(member)) {
                    herd.add(member);
                }
            }
        } catch (Throwable ignored) {
        }
        return herd;
    }

    /**
     * Writes the same chase memory as joinAttack into another entity's context looked up through
     * the AI manager. Entities without a state machine still get a vanilla target but no chase
     * memory.
     */
    private static void seedChase(LivingEntity entity, Player attacker, HerdAttackInfo info) {
        if (entity == null || attacker == null || info == null) {
            return;
        }

        if (!isEligible(entity)) {
            return;
        }

        SentientMobs plugin = SentientMobs.getInstance();
        if (plugin == null) {
            return;
        }

        StateMachine stateMachine = plugin.getAiManager() != null
                ? plugin.getAiManager().getStateMachine(entity.getUniqueId())
                : null;
        if (stateMachine != null && stateMachine.getContext() != null) {
            BehaviorContext context = stateMachine.getContext();
            context.setMemory(MEM_ATTACK_ID, info.attackId);
            context.setMemory(MEM_ATTACKER, info.attackerId);
            context.setMemory(MEM_ATTACK_TIME, info.attackTime);
            context.setMemory(MEM_ATTACK_LOCATION, info.attackLocation.clone());
            context.setMemory(MEM_IS_CHASING, true);
            context.setMemory(MEM_ATTACK_DURATION, resolveDuration(entity, info.chaseDurationTicks));
            // Zero values make the first strike and first path request happen on the next update.
            context.setMemory(MEM_NEXT_ATTACK_TIME, 0L);
            context.setMemory(MEM_NEXT_MOVE_TICK, 0);
            context.setTarget(attacker);
        }

        if (entity instanceof Mob mob) {
            try {
                mob.setTarget(attacker);
            } catch (Throwable ignored) {
            }
        }

        plugin.getDebugLogger().mobAI(entity.getType().toString(), entity.getUniqueId().toString(),
                "Herd defense: chasing " + attacker.getName());
    }

    /**
     * Clears chase memory on every member that can still be resolved, then empties the member set
     * and the leader.
     */
    private static void stopChaseOfMembers(HerdAttackInfo info) {
        if (info == null) {
            return;
        }

        SentientMobs plugin = SentientMobs.getInstance();
        for (UUID memberId : info.members) {
            LivingEntity member = resolveLiving(memberId);
            if (member == null) {
                continue;
            }

            StateMachine stateMachine = plugin != null && plugin.getAiManager() != null
                    ? plugin.getAiManager().getStateMachine(memberId)
                    : null;
            if (stateMachine != null && stateMachine.getContext() != null) {
                clearChaseMemory(stateMachine.getContext());
            }

            if (member instanceof Mob mob) {
                try {
                    // The vanilla target is dropped only when it is still this attacker, so a mob
                    // that switched to another target keeps it.
                    if (mob.getTarget() != null && mob.getTarget().getUniqueId().equals(info.attackerId)) {
                        mob.setTarget(null);
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        info.members.clear();
        info.leaderId = null;
    }

    /**
     * Only an explicit TRUE counts; a missing key means not chasing.
     */
    private boolean isChasing() {
        return context != null && Boolean.TRUE.equals(context.getMemory(MEM_IS_CHASING, Boolean.class));
    }

    /**
     * Converts elapsed milliseconds to ticks at 50 ms each. With duration 200, the chase is alive
     * at 9999 ms (199 ticks) and ends at 10000 ms (200 ticks).
     */
    private boolean isChaseAlive() {
        if (context == null) {
            return false;
        }
        Long attackTime = context.getMemory(MEM_ATTACK_TIME, Long.class);
        if (attackTime == null) {
            return false;
        }
        Integer duration = context.getMemory(MEM_ATTACK_DURATION, Integer.class);
        int effective = duration != null && duration > 0 ? duration : chaseDuration;
        return (System.currentTimeMillis() - attackTime) / 50L < effective;
    }

    /**
     * Enrolls this entity in an existing attack, sharing its id, attacker, start time and anchor.
     * Its chase timer therefore counts from the original hit, not from when it joined.
     */
    private void joinAttack(LivingEntity entity, HerdAttackInfo info, Player attacker) {
        context.setMemory(MEM_ATTACK_ID, info.attackId);
        context.setMemory(MEM_ATTACKER, info.attackerId);
        context.setMemory(MEM_ATTACK_TIME, info.attackTime);
        context.setMemory(MEM_ATTACK_LOCATION, info.attackLocation.clone());
        context.setMemory(MEM_IS_CHASING, true);
        context.setMemory(MEM_ATTACK_DURATION, resolveDuration(entity, info.chaseDurationTicks));
        context.setMemory(MEM_NEXT_ATTACK_TIME, 0L);
        context.setMemory(MEM_NEXT_MOVE_TICK, 0);
        context.setTarget(attacker);
        info.addMember(entity.getUniqueId());

        if (entity instanceof Mob mob) {
            try {
                mob.setTarget(attacker);
            } catch (Throwable ignored) {
            }
        }

        SentientMobs plugin = SentientMobs.getInstance();
        if (plugin != null) {
            plugin.getDebugLogger().mobAI(info.entityType.toString(), entity.getUniqueId().toString(),
                    "Joined herd defense against " + attacker.getName());
        }
    }

    private void clearHerdMemory() {
        if (context == null) {
            return;
        }
        clearChaseMemory(context);
    }

    /**
     * Removes every herd key including the last move target, and clears the context target,
     * leaving no partial chase state.
     */
    private static void clearChaseMemory(BehaviorContext context) {
        context.removeMemory(MEM_ATTACKER);
        context.removeMemory(MEM_ATTACK_TIME);
        context.removeMemory(MEM_ATTACK_LOCATION);
        context.removeMemory(MEM_IS_CHASING);
        context.removeMemory(MEM_ATTACK_DURATION);
        context.removeMemory(MEM_ATTACK_ID);
        context.removeMemory(MEM_NEXT_ATTACK_TIME);
        context.removeMemory(MEM_NEXT_MOVE_TICK);
        context.removeMemory(MEM_LAST_MOVE_TARGET);
        context.setTarget(null);
    }

    /**
     * Scales the base duration by personality, defaulting the base to 200 when not positive. With
     * base 200 and cooperation ratio 0.5, 200 × (0.65 + 0.35) gives 200. Bravery under 35 then
     * cuts it to 130. The result is floored at 20, and any error returns the base.
     */
    private static int resolveDuration(LivingEntity entity, int baseDuration) {
        int base = baseDuration > 0 ? baseDuration : 200;
        SentientMobs plugin = SentientMobs.getInstance();
        if (plugin == null) {
            return base;
        }
        try {
            PersonalityProfile profile = plugin.getPersonalityManager().getOrCreateProfile(entity);
            if (profile == null) {
                return base;
            }
            int duration = (int) Math.round(base * (0.65 + profile.getCooperationRatio() * 0.7));
            if (profile.getBravery() < 35) {
                duration = (int) Math.round(duration * 0.65);
            }
            return Math.max(20, duration);
        } catch (Throwable ignored) {
            return base;
        }
    }

    /**
     * Looks the attacker up by id on the server. An offline player or any error yields null, which
     * isAttackable then rejects.
     */
    private static Player resolveAttacker(UUID attackerId) {
        if (attackerId == null) {
            return null;
        }
        try {
            return SentientMobs.getInstance().getServer().getPlayer(attackerId);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Offline, dead, creative and spectator players cannot be chased, and any error while checking
     * counts as not attackable.
     */
    private static boolean isAttackable(Player player) {
        if (player == null) {
            return false;
        }
        try {
            if (!player.isOnline() || player.isDead()) {
                return false;
            }
            GameMode mode = player.getGameMode();
            return mode != GameMode.CREATIVE && mode != GameMode.SPECTATOR;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Entities that are not found or are not living resolve to null.
     */
    private static LivingEntity resolveLiving(UUID entityId) {
        if (entityId == null) {
            return null;
        }
        Entity entity = EntityCompat.getEntity(entityId);
        return entity instanceof LivingEntity living ? living : null;
    }

    // Herd members give up once they stray this far from where the attack happened.
    private double leashRangeSq() {
        // The leash is the larger of twice alertRange and alertRange plus 16, so the two cross at
        // 16. With alertRange 10 it is 26 blocks (676 squared); with 20 it is 40 blocks (1600
        // squared).
        double range = Math.max(alertRange * 2.0, alertRange + 16.0);
        return range * range;
    }

    /**
     * Returns Double.MAX_VALUE for null locations or different worlds, so any range comparison
     * treats them as out of range.
     */
    private static double distanceSquared(Location first, Location second) {
        if (first == null || second == null) {
            return Double.MAX_VALUE;
        }
        World firstWorld = first.getWorld();
        World secondWorld = second.getWorld();
        if (firstWorld == null || secondWorld == null || !firstWorld.equals(secondWorld)) {
            return Double.MAX_VALUE;
        }
        return first.distanceSquared(second);
    }

    /**
     * Leads the attacker along its horizontal velocity so the leader cuts off a fleeing player.
     */
    private Location predictTargetLocation(Player attacker) {
        if (attacker == null) {
            return null;
        }
        Location loc = attacker.getLocation();
        if (loc == null || loc.getWorld() == null) {
            return null;
        }
        Vector velocity = attacker.getVelocity();
        if (velocity == null) {
            return loc;
        }

        double horizontalSpeedSq = velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ();
        // Below 0.05 blocks per tick horizontally, the player counts as standing still and its own
        // location is used.
        if (horizontalSpeedSq < 0.0025) {
            return loc;
        }

        // Six ticks of velocity ahead. At (0.3, 0, 0.4), that is (1.8, 0, 2.4): length 3, squared
        // 9, above 6.25. It is rescaled to 2.5 blocks along the same direction, giving (1.5, 0,
        // 2.0).
        Vector prediction = new Vector(velocity.getX(), 0.0, velocity.getZ()).multiply(PREDICTION_TICKS);
        if (prediction.lengthSquared() > TARGET_DRIFT_SQ) {
            prediction.normalize().multiply(MAX_PREDICTION_BLOCKS);
        }

        Location predicted = loc.clone().add(prediction);
        // Height is pinned to the player's, so vertical velocity never lifts the destination.
        predicted.setY(loc.getY());
        return predicted;
    }

    // Spreads followers around the attacker using a stable angle and radius derived from the entity id.
    private Location followerOffset(Player attacker) {
        if (attacker == null) {
            return null;
        }
        Location loc = attacker.getLocation();
        if (loc == null || loc.getWorld() == null) {
            return null;
        }
        long hash = entityIdHash();
        // Angle is the hash mod 360 in degrees, and the radius runs from 1.0 to 2.188 blocks. A
        // hash of 90 mod 360, with 50 as the second value, puts the follower 1.6 blocks along +Z
        // from the player.
        double angle = (Math.floorMod(hash, 360) * Math.PI) / 180.0;
        double radius = 1.0 + (Math.floorMod(hash >>> 8, 100) / 100.0) * 1.2;
        return new Location(loc.getWorld(),
                loc.getX() + Math.cos(angle) * radius,
                loc.getY(),
                loc.getZ() + Math.sin(angle) * radius);
    }

    /**
     * Uses the high half of the entity id so each entity keeps the same offset across ticks;
     * without a context every follower would share angle 0 and radius 1.
     */
    private long entityIdHash() {
        if (context == null) {
            return 0L;
        }
        return context.getEntityId().getMostSignificantBits();
    }

    /**
     * Throttles path requests by the entity's lived ticks. Within the throttle window it repaths
     * only if the destination moved at least 2.5 blocks from the last stored target. Otherwise it
     * stores the destination and the next allowed tick.
     */
    private boolean shouldRepath(LivingEntity entity, boolean leader, Location destination) {
        if (destination == null || destination.getWorld() == null) {
            return false;
        }
        int now = entity.getTicksLived();
        Integer nextMoveTick = context.getMemory(MEM_NEXT_MOVE_TICK, Integer.class);
        // During the window, a missing or cross-world last target also suppresses repathing.
        if (nextMoveTick != null && now < nextMoveTick) {
            Location lastTarget = context.getMemory(MEM_LAST_MOVE_TARGET, Location.class);
            if (lastTarget == null
                    || lastTarget.getWorld() == null
                    || !lastTarget.getWorld().equals(destination.getWorld())
                    || lastTarget.distanceSquared(destination) < TARGET_DRIFT_SQ) {
                return false;
            }
        }
        // A leader pathing at tick 100 may not repath until 105 unless its target jumps, for
        // example by 3 blocks (9 squared, at least 6.25).
        context.setMemory(MEM_NEXT_MOVE_TICK, now + (leader ? LEADER_REPATH_TICKS : FOLLOWER_REPATH_TICKS));
        context.setMemory(MEM_LAST_MOVE_TARGET, destination.clone());
        return true;
    }

    /**
     * Returns true when this entity leads the record. Missing records make everyone a leader.
     * Otherwise the election runs with this entity as fallback, so it can lead when no chasing
     * member qualifies.
     */
    private boolean isGroupLeader(LivingEntity entity, HerdAttackInfo info, Player attacker) {
        if (info == null) {
            return true;
        }
        if (entity.getUniqueId().equals(info.leaderId)) {
            return true;
        }

        info.electLeader(entity, attacker == null ? null : attacker.getLocation());
        return entity.getUniqueId().equals(info.leaderId);
    }

    /**
     * Swings and re-targets for visuals, then deals direct damage. If dealing damage throws, the
     * vanilla attack is tried instead.
     */
    private void performAttack(LivingEntity entity, LivingEntity target) {
        if (entity == null || target == null) {
            return;
        }
        if (!target.isValid() || target.isDead()) {
            return;
        }

        try {
            if (entity instanceof Mob mob) {
                try {
                    mob.swingMainHand();
                } catch (Throwable ignored) {
                }
                try {
                    mob.setTarget(target);
                } catch (Throwable ignored) {
                }
            }

            // A fixed 1.0 damage with this entity as the source.
            target.damage(1.0, entity);
        } catch (Throwable t) {
            try {
                entity.attack(target);
            } catch (Throwable ignored) {
            }
        }

        SentientMobs.getInstance().getDebugLogger().mobAI(entity.getType().toString(), entity.getUniqueId().toString(),
                "Attacked " + target.getName());
    }

    /**
     * Drops records whose lifetime has passed, using conditional remove so a concurrently replaced
     * entry survives.
     */
    private static void cleanupExpiredHerdAttacks() {
        if (activeHerdAttacks.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, HerdAttackInfo> entry : activeHerdAttacks.entrySet()) {
            if (entry.getValue().isExpired(now)) {
                activeHerdAttacks.remove(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Shared record of one player's attack on one herd type: the immutable attack facts, a
     * concurrent member set, and a leader chosen by distance to the attacker.
     */
    private static class HerdAttackInfo {
        final UUID attackId;
        final UUID attackerId;
        final EntityType entityType;
        final Location attackLocation;
        final long attackTime;
        final UUID attackedEntityId;
        final int chaseDurationTicks;
        /**
         * Concurrent set because members are added from joinAttack and read during elections that
         * may run while others join.
         */
        final Set<UUID> members = ConcurrentHashMap.newKeySet();
        /**
         * Leader fields are volatile so election results written by one caller are seen by the
         * next.
         */
        private volatile UUID leaderId;
        private volatile long leaderElectedAt;
        private volatile long leaderCheckedAt;

        HerdAttackInfo(UUID attackId, UUID attackerId, EntityType entityType, Location attackLocation,
                       long attackTime, UUID attackedEntityId, int chaseDurationTicks) {
            this.attackId = attackId;
            this.attackerId = attackerId;
            this.entityType = entityType;
            this.attackLocation = attackLocation;
            this.attackTime = attackTime;
            this.attackedEntityId = attackedEntityId;
            this.chaseDurationTicks = chaseDurationTicks;
        }

        void addMember(UUID memberId) {
            if (memberId != null) {
                members.add(memberId);
            }
        }

        /**
         * Lifetime is the chase length plus 30 seconds, but at least 60 seconds. 600 ticks gives
         * 60000 ms; 2000 ticks gives 130000 ms.
         */
        boolean isExpired(long now) {
            long elapsed = now - attackTime;
            long ttl = Math.max(ATTACK_MIN_TTL_MS, chaseDurationTicks * 50L + 30000L);
            return elapsed >= ttl;
        }

        /**
         * Chooses the available, still-chasing member nearest to the attacker, falling back to the
         * given entity. Existing usable leaders are kept, and both re-checks and re-elections are
         * rate-limited.
         */
        void electLeader(LivingEntity fallback, Location attackerLocation) {
            long now = System.currentTimeMillis();
            // With a leader already set, a repeat call within 200 ms returns at once. The check
            // timestamp is set before validation so failed checks are also throttled.
            if (leaderId != null && now - leaderCheckedAt < LEADER_CHECK_INTERVAL_MS) {
                return;
            }
            leaderCheckedAt = now;

            if (leaderId != null && isLeaderUsable()) {
                return;
            }

            // An unusable leader is kept for up to 500 ms after the last election to avoid rapid
            // flipping.
            if (leaderId != null && now - leaderElectedAt < LEADER_REELECT_COOLDOWN_MS) {
                return;
            }

            leaderElectedAt = now;
            UUID bestId = null;
            double bestDistanceSq = Double.MAX_VALUE;

            // Without a usable attacker location no member is ranked, and only the fallback can be
            // chosen.
            if (attackerLocation != null && attackerLocation.getWorld() != null) {
                for (UUID memberId : members) {
                    LivingEntity member = resolveLiving(memberId);
                    // A member that has ended its chase cannot lead it.
                    if (!isMemberAvailable(member) || !isStillChasing(memberId)) {
                        continue;
                    }
                    Location memberLoc = member.getLocation();
                    if (memberLoc == null || !attackerLocation.getWorld().equals(memberLoc.getWorld())) {
                        continue;
                    }

                    double distanceSq = memberLoc.distanceSquared(attackerLocation);
                    if (distanceSq < bestDistanceSq) {
                        bestDistanceSq = distanceSq;
                        bestId = memberId;
                    }
                }
            }

            // The fallback is checked only for availability, not for chasing memory. If it also
            // fails, leaderId becomes null and the next call elects immediately.
            if (bestId == null && isMemberAvailable(fallback)) {
                bestId = fallback.getUniqueId();
            }

            leaderId = bestId;
        }

        /**
         * A leader must still be a member, resolve to a live eligible entity of the record's type,
         * and still carry chasing memory.
         */
        private boolean isLeaderUsable() {
            if (leaderId == null || !members.contains(leaderId)) {
                return false;
            }
            LivingEntity leader = resolveLiving(leaderId);
            if (!isMemberAvailable(leader)) {
                return false;
            }
            return isStillChasing(leaderId);
        }

        /**
         * Requires a live entity of the record's type that is enrolled in this record and passes
         * the adult and untamed checks.
         */
        private boolean isMemberAvailable(LivingEntity member) {
            if (member == null || !member.isValid() || member.isDead()) {
                return false;
            }
            if (member.getType() != entityType) {
                return false;
            }
            if (!members.contains(member.getUniqueId())) {
                return false;
            }
            return isEligible(member);
        }
    }

    /**
     * Reads the chasing flag from another entity's context through the AI manager; without a
     * manager or state machine it reports false.
     */
    private static boolean isStillChasing(UUID entityId) {
        SentientMobs plugin = SentientMobs.getInstance();
        if (plugin == null || plugin.getAiManager() == null) {
            return false;
        }
        StateMachine stateMachine = plugin.getAiManager().getStateMachine(entityId);
        return stateMachine != null
                && stateMachine.getContext() != null
                && Boolean.TRUE.equals(stateMachine.getContext().getMemory(MEM_IS_CHASING, Boolean.class));
    }
}
