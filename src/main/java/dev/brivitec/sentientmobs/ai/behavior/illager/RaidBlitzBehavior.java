/*
 * Runs an aggressive illager raid in which each raider either chases a player or walks to a
 * raid-defense chest and withdraws its loot. canStart picks the first goal. onUpdate then runs
 * every tick: it advances counters, re-checks whether the chest should win, may switch or
 * reacquire a player, refreshes a formation waypoint every 15 ticks and moves toward it. It also
 * pushes the chosen player onto nearby illagers. Players are scored by distance, path safety, line
 * of sight, missing health and personality, with scores cached per player for 20 ticks. onEnter
 * resets all mutable per-run state and onExit clears most of it.
 */
package dev.brivitec.sentientmobs.ai.behavior.illager;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.BaseBehavior;
import dev.brivitec.sentientmobs.ai.core.StateMachine;
import dev.brivitec.sentientmobs.ai.manager.CommunityChestManager;
import dev.brivitec.sentientmobs.ai.system.personality.PersonalityProfile;
import dev.brivitec.sentientmobs.util.LocationUtil;
import dev.brivitec.sentientmobs.util.PathfindingUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.block.Chest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Raider;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * RaidBlitzBehavior - Aggressive raid party with intelligent pathfinding, target
 * selection, and formation strategies.
 * 
 * Features:
 * - Dynamic pathfinding with dangerous drop avoidance
 * - Intelligent target selection with scoring system
 * - Smart formations (melee vs ranged separation)
 * - Squad target coordination
 * - Personality-driven behavior modification
 */
public class RaidBlitzBehavior extends BaseBehavior {

    /**
     * Membership sets isRanged, which changes the ideal scoring distance, how far back the raider
     * stands in formation and whether it slows down near its attack band.
     */
    private static final Set<EntityType> RANGED_TYPES = EnumSet.of(
            EntityType.PILLAGER, EntityType.EVOKER, EntityType.WITCH);
    private static final Set<EntityType> MELEE_TYPES = EnumSet.of(
            EntityType.VINDICATOR, EntityType.RAVAGER);

    /**
     * Sideways offsets in blocks, chosen by formation slot modulo 5: slot 0 is centred, slots 1
     * and 2 are 3 blocks to either side, slots 3 and 4 are 6 blocks out, and slot 5 wraps back to
     * centre one row deeper.
     */
    private static final double[] BLITZ_OFFSETS = { 0, 3, -3, 6, -6 };
    /**
     * Slots per formation row; each full row pushes a raider 2 blocks further back, so slot 7 gets
     * depth (7 / 5) * 2 = 2 and side offset BLITZ_OFFSETS[2] = -3.
     */
    private static final int FORMATION_WIDTH = 5;

    private final double detectionRange;
    private final double attackRange;
    /**
     * Beyond this distance the current player is dropped for the nearest safely reachable one; a
     * detection range of 20 gives 30 blocks.
     */
    private final double giveUpRange;
    private final double speed;
    private final int targetSwitchCooldown;
    private final int pathRecalcInterval;

    private Player currentTarget;
    private Location currentWaypoint;
    private int ticksWithoutTarget;
    private int ticksSincePathRecalc;
    private int targetSwitchTicks;
    /**
     * Recomputed on every formation calculation from this raider's position among nearby illagers
     * sorted by UUID.
     */
    private int formationSlot;
    private boolean isRanged;
    /**
     * Holds at most one detour point per recalcPath; currentWaypointIndex walks it and running off
     * the end triggers a new recalcPath.
     */
    private List<Location> pathWaypoints;
    private int currentWaypointIndex;
    private Chest currentChest;
    private Location currentChestAccess;
    /**
     * Counts up on every update, including while walking to the chest, so the first withdrawal can
     * happen as soon as the raider arrives.
     */
    private int chestTheftTicks;

    /**
     * Scores are reused until the cache is cleared every 20 updates, so a cached score reflects
     * the player's state when it was first computed in that window.
     */
    private Map<Player, TargetScore> targetCache;
    private int cacheRefreshTicks;

    /**
     * Derives giveUpRange from detectionRange and fixes the switch cooldown at 40 ticks and the
     * path refresh at 15 ticks.
     */
    public RaidBlitzBehavior(double detectionRange, double attackRange, double speed) {
        super("RaidBlitz", 35);
        this.detectionRange = detectionRange;
        this.attackRange = attackRange;
        this.giveUpRange = detectionRange * 1.5;
        this.speed = speed;
        this.targetSwitchCooldown = 40;
        this.pathRecalcInterval = 15;
        this.pathWaypoints = new ArrayList<>();
        this.targetCache = new HashMap<>();
    }

    @Override
    public boolean canStart(LivingEntity entity) {
        if (context == null)
            return false;

        if (!isIllager(entity.getType()))
            return false;

        if (entity instanceof Raider raider) {
            if (!raider.isPatrolLeader() && !hasNearbyRaiders(entity)) {
                return false;
            }
        }

        isRanged = RANGED_TYPES.contains(entity.getType());
        Chest chestTarget = findRaidChestTarget(entity);
        Player target = findBestTarget(entity);

        if (shouldPreferChest(entity, chestTarget, target)) {
            currentTarget = null;
            currentChest = chestTarget;
            context.setTarget(null);
            return true;
        }

        if (target != null) {
            currentTarget = target;
            context.setTarget(target);
            return true;
        }

        if (chestTarget != null) {
            currentChest = chestTarget;
            context.setTarget(null);
            return true;
        }

        return false;
    }

    @Override
    public boolean onUpdate(LivingEntity entity) {
        if (context == null)
            return false;

        targetSwitchTicks++;
        ticksSincePathRecalc++;
        cacheRefreshTicks++;
        chestTheftTicks++;

        // Clearing every 20 updates forces fresh scores at about one-second intervals.
        if (cacheRefreshTicks >= 20) {
            targetCache.clear();
            cacheRefreshTicks = 0;
        }

        // The chest is re-checked every tick before any player logic, so loot can pull a raider
        // away from a chase unless the player is already within attackRange.
        Chest chestTarget = findRaidChestTarget(entity);
        if (shouldPreferChest(entity, chestTarget, currentTarget)) {
            currentChest = chestTarget;
            currentTarget = null;
            context.setTarget(null);
            return executeChestTheft(entity);
        }

        // targetSwitchTicks only resets when a switch actually happens, so after the first 40
        // ticks the switch check runs on every update.
        if (targetSwitchTicks >= targetSwitchCooldown) {
            Player betterTarget = evaluateTargetSwitch(entity);
            if (betterTarget != null && betterTarget != currentTarget) {
                currentTarget = betterTarget;
                context.setTarget(betterTarget);
                targetSwitchTicks = 0;
                recalcPath(entity);
            }
        }

        // A lost, dead or unloaded target triggers an immediate rescore of nearby players; if none
        // qualifies the behavior ends this tick.
        if (currentTarget == null || !currentTarget.isValid() || currentTarget.isDead()) {
            ticksWithoutTarget++;
            if (ticksWithoutTarget > 40)
                return false;

            Player newTarget = findBestTarget(entity);
            if (newTarget == null)
                return false;

            currentTarget = newTarget;
            context.setTarget(newTarget);
            ticksWithoutTarget = 0;
            recalcPath(entity);
        } else {
            ticksWithoutTarget = 0;
        }

        // Location.distanceSquared throws for locations in different worlds, so a target that
        // changed dimension ends the behavior before any distance is taken.
        if (entity.getWorld() == null || !entity.getWorld().equals(currentTarget.getWorld()))
            return false;

        // Squared distances avoid a square root; a giveUpRange of 30 compares against 900.
        double distToTargetSq = entity.getLocation().distanceSquared(currentTarget.getLocation());
        if (distToTargetSq > giveUpRange * giveUpRange) {
            Player closerTarget = findCloserTarget(entity);
            if (closerTarget == null)
                return false;

            currentTarget = closerTarget;
            context.setTarget(closerTarget);
            recalcPath(entity);
        }

        // The waypoint is refreshed every 15 ticks, or at once when none exists.
        if (ticksSincePathRecalc >= pathRecalcInterval || currentWaypoint == null) {
            recalcPath(entity);
            ticksSincePathRecalc = 0;
        }

        executeBlitzMovement(entity);
        shareTargetWithRaiders(entity);
        return true;
    }

    /**
     * Yields a chest only when raider theft is enabled in config, the village politics manager
     * reports a raid-defense chest within detectionRange, and the chest still holds raid loot.
     */
    private Chest findRaidChestTarget(LivingEntity entity) {
        if (!SentientMobs.getInstance().getConfigManager().isRaidDefenseRaiderChestTheft()) {
            return null;
        }

        Chest chest = SentientMobs.getInstance().getVillagePoliticsManager()
                .getRaidDefenseChest(entity.getLocation(), detectionRange);
        if (chest == null) {
            return null;
        }

        CommunityChestManager chestManager = SentientMobs.getInstance().getCommunityChestManager();
        return chestManager.hasRaidLoot(chest) ? chest : null;
    }

    /**
     * Chest wins when the player is missing, dead or in another world, and loses whenever the
     * player is within attackRange. Otherwise it wins for raiders whose UUID hash is divisible by
     * 3 (about one in three) or when the chest is clearly closer. Example: player 10 blocks away
     * (100), chest 8 blocks (64); 64 < 100 * 0.8 = 80, so the chest is chosen.
     */
    private boolean shouldPreferChest(LivingEntity entity, Chest chest, Player target) {
        if (chest == null) {
            return false;
        }
        if (target == null || !target.isValid() || target.isDead() || !target.getWorld().equals(entity.getWorld())) {
            return true;
        }

        double targetDistSq = entity.getLocation().distanceSquared(target.getLocation());
        if (targetDistSq <= attackRange * attackRange) {
            return false;
        }

        boolean designatedThief = Math.abs(entity.getUniqueId().hashCode()) % 3 == 0;
        double chestDistSq = entity.getLocation().distanceSquared(chest.getLocation());
        return designatedThief || chestDistSq < targetDistSq * 0.8;
    }

    /**
     * Ends the behavior once the chest has no loot left. The access spot is recomputed when
     * missing or more than 4 blocks (16 squared) from the chest, falling back to the chest block
     * itself. The raider then walks to within 2 blocks at 5% above base speed and withdraws one
     * stack per cooldown of at least 20 ticks.
     */
    private boolean executeChestTheft(LivingEntity entity) {
        if (currentChest == null || !SentientMobs.getInstance().getCommunityChestManager().hasRaidLoot(currentChest)) {
            return false;
        }

        CommunityChestManager chestManager = SentientMobs.getInstance().getCommunityChestManager();
        if (currentChestAccess == null || currentChestAccess.distanceSquared(currentChest.getLocation()) > 16.0) {
            currentChestAccess = chestManager.findChestAccessLocation(currentChest, entity.getLocation());
        }
        if (currentChestAccess == null) {
            currentChestAccess = currentChest.getLocation();
        }

        // Clearing the vanilla target stops the mob from breaking off to attack while it walks to
        // the chest.
        if (entity instanceof Monster monster) {
            try {
                monster.setTarget(null);
            } catch (Throwable ignored) {
            }
        }

        if (entity.getLocation().distanceSquared(currentChestAccess) > 4.0) {
            moveTo(entity, currentChestAccess, speed * 1.05);
            lookAt(entity, currentChest.getLocation());
            return true;
        }

        stopMoving(entity);
        lookAt(entity, currentChest.getLocation());

        int cooldown = Math.max(20, SentientMobs.getInstance().getConfigManager().getRaidDefenseTheftCooldownTicks());
        if (chestTheftTicks < cooldown) {
            return true;
        }

        chestTheftTicks = 0;
        ItemStack stolen = chestManager.withdrawRaidLoot(currentChest);
        if (stolen == null) {
            return false;
        }

        rememberRaidLoot(stolen);
        entity.getWorld().playSound(currentChest.getLocation(), Sound.BLOCK_CHEST_OPEN, 1.0f, 0.65f);
        SentientMobs.getInstance().getDebugLogger().mobAI("Raid", entity.getUniqueId().toString(),
                entity.getType() + " stole " + stolen.getAmount() + "x " + stolen.getType() + " from Community Chest");
        return true;
    }

    @SuppressWarnings("unchecked")
    private void rememberRaidLoot(ItemStack stolen) {
        if (context == null || stolen == null) {
            return;
        }
        List<ItemStack> loot = context.getMemory("raid_loot", List.class);
        if (loot == null) {
            loot = new ArrayList<>();
        }
        loot.add(stolen.clone());
        context.setMemory("raid_loot", loot);
    }

    /**
     * Searches a box of detectionRange horizontally and 16 blocks vertically, skipping creative
     * and spectator players, and keeps the highest total score. An exception during the scan
     * returns whatever best was found so far, possibly null.
     */
    private Player findBestTarget(LivingEntity entity) {
        Location entityLoc = entity.getLocation();
        double r = detectionRange;
        Player bestTarget = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        try {
            for (Entity e : entity.getNearbyEntities(r, 16, r)) {
                if (!(e instanceof Player player))
                    continue;
                if (!player.isValid() || player.isDead())
                    continue;
                if (player.getGameMode() == GameMode.CREATIVE ||
                        player.getGameMode() == GameMode.SPECTATOR)
                    continue;

                double distSq = entityLoc.distanceSquared(player.getLocation());
                TargetScore score = evaluateTarget(entity, player, distSq);

                if (score.totalScore > bestScore) {
                    bestScore = score.totalScore;
                    bestTarget = player;
                }
            }
            return bestTarget;
        } catch (Throwable ignored) {
            return bestTarget;
        }
    }

    /**
     * A cache hit returns the earlier score even though distSq may have changed since. Distance
     * earns 100 minus 3 per block away from the ideal range: a melee raider with attackRange 4 has
     * ideal 2, so at 12 blocks it scores 100 - 10 * 3 = 70, floored at 0. A safe path adds 50, and
     * line of sight adds 30 (10 without).
     */
    private TargetScore evaluateTarget(LivingEntity entity, Player target, double distSq) {
        TargetScore score = targetCache.get(target);
        if (score != null) {
            return score;
        }

        score = new TargetScore();
        Location targetLoc = target.getLocation();
        Location entityLoc = entity.getLocation();
        double distance = Math.sqrt(distSq);

        double optimalRange = isRanged ? attackRange * 0.7 : attackRange * 0.5;
        double distanceScore = 100.0 - Math.abs(distance - optimalRange) * 3.0;
        score.distanceScore = Math.max(0, distanceScore);

        boolean pathSafe = PathfindingUtil.isPathSafe(entityLoc, targetLoc);
        score.pathSafe = pathSafe;
        score.pathScore = pathSafe ? 50 : 0;

        boolean hasLos = entity.hasLineOfSight(target);
        score.hasLos = hasLos;
        score.losScore = hasLos ? 30 : 10;

        // Missing health is worth up to 25: a player at 5 of 20 health adds 0.75 * 25 = 18.75.
        // Aggression and intelligence add weighted bonuses on top.
        double healthPercent = target.getHealth() / target.getMaxHealth();
        PersonalityProfile profile = SentientMobs.getInstance().getPersonalityManager()
                .getOrCreateProfile(entity);
        score.healthScore = (1.0 - healthPercent) * 25.0;

        score.totalScore = score.distanceScore +
                score.pathScore +
                score.losScore +
                score.healthScore +
                (profile.getAggression() * 0.12) +
                (profile.getIntelligence() * 0.08);

        targetCache.put(target, score);
        return score;
    }

    /**
     * Keeps the current target unless its path is unsafe and it is more than 10 blocks away (100
     * squared). Even then an alternative must outscore it by more than 30. Returns null only when
     * there is no current target or the worlds differ.
     */
    private Player evaluateTargetSwitch(LivingEntity entity) {
        if (currentTarget == null)
            return null;
        if (entity.getWorld() == null || !entity.getWorld().equals(currentTarget.getWorld()))
            return null;

        Location entityLoc = entity.getLocation();
        double currentDistSq = entityLoc.distanceSquared(currentTarget.getLocation());
        TargetScore currentScore = evaluateTarget(entity, currentTarget, currentDistSq);

        if (!currentScore.pathSafe && currentDistSq > 100) {
            Player alternative = findBestTarget(entity);
            if (alternative != null && alternative != currentTarget) {
                double altDistSq = entityLoc.distanceSquared(alternative.getLocation());
                TargetScore altScore = evaluateTarget(entity, alternative, altDistSq);

                if (altScore.totalScore > currentScore.totalScore + 30) {
                    return alternative;
                }
            }
        }

        return currentTarget;
    }

    /**
     * Picks the nearest live survival or adventure player with a safe path, ignoring scores; used
     * only after the give-up range is exceeded.
     */
    private Player findCloserTarget(LivingEntity entity) {
        Location entityLoc = entity.getLocation();
        Player closest = null;
        double closestDist = Double.MAX_VALUE;
        double r = detectionRange;

        try {
            for (Entity e : entity.getNearbyEntities(r, 16, r)) {
                if (!(e instanceof Player player))
                    continue;
                if (!player.isValid() || player.isDead())
                    continue;
                if (player.getGameMode() == GameMode.CREATIVE ||
                        player.getGameMode() == GameMode.SPECTATOR)
                    continue;

                double dist = entityLoc.distance(player.getLocation());
                if (dist < closestDist && PathfindingUtil.isPathSafe(entityLoc, player.getLocation())) {
                    closest = player;
                    closestDist = dist;
                }
            }
            return closest;
        } catch (Throwable ignored) {
            return closest;
        }
    }

    /**
     * Picks the next waypoint in order of preference. A safe direct path gives a formation spot
     * around the player. Otherwise a safe detour up to 12 blocks gives a formation spot around
     * that detour, which is also recorded in pathWaypoints. A detour over a dangerous drop is
     * replaced by the nearest safe spot within 5 blocks of the raider, used as is. With no detour,
     * a safe intermediate point 10 blocks along is tried. If every option fails, currentWaypoint
     * keeps its previous value.
     */
    private void recalcPath(LivingEntity entity) {
        if (currentTarget == null)
            return;

        Location entityLoc = entity.getLocation();
        Location targetLoc = currentTarget.getLocation();
        pathWaypoints.clear();
        currentWaypointIndex = 0;

        if (PathfindingUtil.isPathSafe(entityLoc, targetLoc)) {
            currentWaypoint = calculateFormationPosition(entity, targetLoc);
            return;
        }

        Location safeWaypoint = PathfindingUtil.calculateSafeWaypoint(entityLoc, targetLoc, 12);
        if (safeWaypoint != null) {
            if (!PathfindingUtil.hasDangerousDrop(safeWaypoint)) {
                currentWaypoint = calculateFormationPosition(entity, safeWaypoint);
                pathWaypoints.add(safeWaypoint);
            } else {
                Location fallback = LocationUtil.findNearestSafeLocation(entityLoc, 5);
                if (fallback != null && !PathfindingUtil.hasDangerousDrop(fallback)) {
                    currentWaypoint = fallback;
                }
            }
        } else {
            Location intermediate = LocationUtil.findIntermediateWaypoint(entityLoc, targetLoc, 10);
            if (intermediate != null && PathfindingUtil.isPathSafe(entityLoc, intermediate)) {
                currentWaypoint = calculateFormationPosition(entity, intermediate);
                pathWaypoints.add(intermediate);
            }
        }
    }

    /**
     * Approach direction is flattened to the horizontal plane, with +X used when the two points
     * coincide. The spot lies behind the aim point by the preferred distance plus row depth and
     * sideways by the slot offset. Example: ranged, attackRange 10, slot 6 stands 8 + 2 = 10
     * blocks back and 3 blocks to the side.
     */
    private Location calculateFormationPosition(LivingEntity entity, Location target) {
        if (currentTarget == null)
            return target;

        Location entityLoc = entity.getLocation();
        Vector toTarget = target.toVector().subtract(entityLoc.toVector());
        toTarget.setY(0);

        if (toTarget.lengthSquared() < 0.001) {
            toTarget = new Vector(1, 0, 0);
        } else {
            toTarget.normalize();
        }

        // getNearbyRaiders returns a new mutable list, so adding self and sorting by UUID string
        // is safe. Raiders that see the same group therefore derive the same slot order.
        List<LivingEntity> group = getNearbyRaiders(entity);
        group.add(entity);
        group.sort(Comparator.comparing(living -> living.getUniqueId().toString()));
        formationSlot = group.indexOf(entity);

        double depthOffset = (formationSlot / FORMATION_WIDTH) * 2.0;
        double sideOffset = BLITZ_OFFSETS[formationSlot % BLITZ_OFFSETS.length];
        double preferredDist = isRanged ? attackRange * 0.8 : Math.min(3.0, attackRange * 0.4);

        // Perpendicular to the flattened approach direction, giving the sideways axis for the slot
        // offset.
        Vector side = new Vector(-toTarget.getZ(), 0, toTarget.getX()).normalize();
        Vector formationOffset = toTarget.clone().multiply(-preferredDist - depthOffset)
                .add(side.multiply(sideOffset));
        Location formationLoc = target.clone().add(formationOffset);

        // Snaps to a safe spot within 4 blocks, then to a safe height. If that spot is over a
        // dangerous drop, it tries 3 blocks toward the aim point from the raider instead. If every
        // lookup returns null, the raw formation spot is returned unchecked.
        Location safeLoc = LocationUtil.findNearestSafeLocation(formationLoc, 4);
        if (safeLoc == null) {
            safeLoc = LocationUtil.findSafeY(formationLoc);
        }

        if (safeLoc != null && PathfindingUtil.hasDangerousDrop(safeLoc)) {
            Location alternate = entityLoc.clone().add(toTarget.multiply(3));
            safeLoc = LocationUtil.findNearestSafeLocation(alternate, 3);
        }

        return safeLoc != null ? safeLoc : formationLoc;
    }

    /**
     * Arriving within 2 blocks (4 squared) advances to the next recorded waypoint or recalculates.
     * A waypoint over a dangerous drop is swapped for a safe spot near the raider.
     */
    private void executeBlitzMovement(LivingEntity entity) {
        if (currentWaypoint == null || currentTarget == null)
            return;

        Location entityLoc = entity.getLocation();

        if (entityLoc.distanceSquared(currentWaypoint) < 4.0) {
            currentWaypointIndex++;
            if (currentWaypointIndex < pathWaypoints.size()) {
                currentWaypoint = pathWaypoints.get(currentWaypointIndex);
            } else {
                recalcPath(entity);
            }
        }

        if (PathfindingUtil.hasDangerousDrop(currentWaypoint)) {
            Location safe = LocationUtil.findNearestSafeLocation(entityLoc, 4);
            if (safe == null || PathfindingUtil.hasDangerousDrop(safe)) {
                recalcPath(entity);
                return;
            }
            currentWaypoint = safe;
        }

        PersonalityProfile profile = SentientMobs.getInstance().getPersonalityManager()
                .getOrCreateProfile(entity);
        // A bravery ratio of 0.5 gives exactly base speed, since 0.92 + 0.5 * 0.16 = 1.0.
        double moveSpeed = speed * (0.92 + profile.getBraveryRatio() * 0.16);

        // Ranged raiders halve their speed inside 60% to 90% of attackRange, so with attackRange
        // 15 they slow between 9 and 13.5 blocks and hold a firing distance.
        if (isRanged) {
            double distToTarget = entityLoc.distance(currentTarget.getLocation());
            if (distToTarget >= attackRange * 0.6 && distToTarget <= attackRange * 0.9) {
                moveSpeed *= 0.5;
            }
        }

        // An unsafe straight line to the waypoint is replaced by a safe detour of up to 8 blocks
        // when one exists.
        if (!PathfindingUtil.isPathSafe(entityLoc, currentWaypoint)) {
            Location safeIntermediate = PathfindingUtil.calculateSafeWaypoint(entityLoc, currentWaypoint, 8);
            if (safeIntermediate != null) {
                currentWaypoint = safeIntermediate;
            }
        }

        moveTo(entity, currentWaypoint, moveSpeed);
        if (currentTarget != null) {
            lookAt(entity, currentTarget);
        }

        // Uses the location captured at the start of this method. A world mismatch yields
        // MAX_VALUE, which skips the attack hand-off.
        double distToTargetSq = entityLoc.getWorld() != null && currentTarget.getWorld() != null
                && entityLoc.getWorld().equals(currentTarget.getWorld())
                ? entityLoc.distanceSquared(currentTarget.getLocation())
                : Double.MAX_VALUE;
        // Within attackRange the player is handed to vanilla Monster targeting to attack. Melee
        // raiders stop moving inside 3 blocks (9 squared), overriding the moveTo issued just
        // above.
        if (distToTargetSq <= attackRange * attackRange) {
            if (entity instanceof Monster monster) {
                monster.setTarget(currentTarget);
            }
            if (!isRanged && distToTargetSq <= 9.0) {
                stopMoving(entity);
            }
        }
    }

    /**
     * Runs every tick, setting both the vanilla target and the state-machine context target of
     * each illager within 0.75 of detectionRange and 8 blocks vertically, overwriting whatever
     * they had chosen.
     */
    private void shareTargetWithRaiders(LivingEntity entity) {
        if (currentTarget == null)
            return;

        List<LivingEntity> raiders = getNearbyRaiders(entity);
        for (LivingEntity raider : raiders) {
            if (raider instanceof Monster monster) {
                monster.setTarget(currentTarget);
            }

            StateMachine sm = SentientMobs.getInstance().getAiManager().getStateMachine(raider.getUniqueId());
            if (sm != null) {
                sm.getContext().setTarget(currentTarget);
            }
        }
    }

    /**
     * Excludes the caller and dead or invalid entities. An exception during the scan returns the
     * raiders gathered so far.
     */
    private List<LivingEntity> getNearbyRaiders(LivingEntity entity) {
        List<LivingEntity> nearby = new ArrayList<>();
        double r = detectionRange * 0.75;

        try {
            for (Entity e : entity.getNearbyEntities(r, 8, r)) {
                if (!(e instanceof LivingEntity living))
                    continue;
                if (living.equals(entity))
                    continue;
                if (!living.isValid() || living.isDead())
                    continue;

                if (isIllager(living.getType())) {
                    nearby.add(living);
                }
            }
            return nearby;
        } catch (Throwable ignored) {
            return nearby;
        }
    }

    private boolean hasNearbyRaiders(LivingEntity entity) {
        return !getNearbyRaiders(entity).isEmpty();
    }

    /**
     * Counts six types as illagers, including witch and ravager, which both gate canStart and
     * define who joins a formation.
     */
    private boolean isIllager(EntityType type) {
        return type == EntityType.PILLAGER ||
                type == EntityType.VINDICATOR ||
                type == EntityType.EVOKER ||
                type == EntityType.RAVAGER ||
                type == EntityType.WITCH ||
                type == EntityType.ILLUSIONER;
    }

    @Override
    public void onEnter(LivingEntity entity) {
        currentTarget = null;
        currentWaypoint = null;
        currentChest = null;
        currentChestAccess = null;
        chestTheftTicks = 0;
        ticksWithoutTarget = 0;
        ticksSincePathRecalc = 0;
        targetSwitchTicks = 0;
        cacheRefreshTicks = 0;
        pathWaypoints.clear();
        currentWaypointIndex = 0;
        targetCache.clear();

        if (context != null) {
            context.setMemory("blitz_mode", true);

            PersonalityProfile profile = SentientMobs.getInstance().getPersonalityManager()
                    .getOrCreateProfile(entity);
            context.setMemory("personality_archetype", profile.getArchetype().name());
            context.setMemory("squad_role", SentientMobs.getInstance().getSquadManager()
                    .getRole(entity).name());
        }
    }

    @Override
    public void onExit(LivingEntity entity) {
        super.onExit(entity);
        currentTarget = null;
        currentWaypoint = null;
        currentChest = null;
        currentChestAccess = null;
        pathWaypoints.clear();
        targetCache.clear();
    }

    /**
     * Per-player score components; the behavior reads only totalScore and pathSafe.
     */
    private static class TargetScore {
        double distanceScore;
        double pathScore;
        double losScore;
        double healthScore;
        double totalScore;
        boolean pathSafe;
        boolean hasLos;
    }
}
