/*
 * Drives a zombie that chases a player, can move into a ring around the player alongside nearby
 * zombies, and pulls back when badly hurt. canStart keeps the current target while it is alive, in
 * the same world and within detectionRange, or else picks the best-scoring player. onUpdate then
 * chooses a sub-mode on every call from health, personality profile, distance and a cached list of
 * nearby zombies, and runs pursue, encircle or retreat, each of which moves the mob through
 * navigateTo. The modes share counters: repathCounter and lastRepathTarget throttle path requests,
 * stuck sampling forces repaths and side-steps, and retreatTicks with retreatCooldown bound how
 * long and how often a retreat runs. onEnter resets that state and fills the zombie cache; onExit
 * stops pathfinding and clears the cache.
 */
package dev.brivitec.sentientmobs.ai.behavior.zombie;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.BaseBehavior;
import dev.brivitec.sentientmobs.ai.navigation.DestinationReason;
import dev.brivitec.sentientmobs.ai.system.personality.PersonalityProfile;
import dev.brivitec.sentientmobs.ai.system.squad.SquadRole;
import dev.brivitec.sentientmobs.util.LocationUtil;
import dev.brivitec.sentientmobs.util.PathfinderCompat;
import dev.brivitec.sentientmobs.util.PathfindingUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.util.Vector;

/**
 * Enhanced Zombie AI with encirclement and group flanking tactics.
 * 
 * <h3>Modes:</h3>
 * <ul>
 * <li>PURSUE — Direct pursuit of target</li>
 * <li>ENCIRCLE — 360° flanking by a group</li>
 * <li>RETREAT — Pull back after heavy damage</li>
 * </ul>
 * 
 * <h3>Optimizations:</h3>
 * <ul>
 * <li>Cached nearby zombies (updated every 20 ticks)</li>
 * <li>Repath on interval or when target moves significantly</li>
 * <li>World-matched target acquisition</li>
 * </ul>
 */
public class SmartZombieBehavior extends BaseBehavior {

    // ─── Configuration ───
    private final double detectionRange;
    /**
     * attackRange is only used scaled by 1.2, as the distance at which an encircling zombie hands
     * the target to vanilla targeting; speed is the base navigation speed that every mode scales.
     */
    private final double attackRange;
    private final double speed;
    private final double coordinationRange;
    private final double flankingChance;
    private final int minGroupSize;
    /**
     * retreatHealthThreshold is a fraction of max health that personality shifts and then clamps
     * to 0.08..0.75; retreatDuration caps a retreat in updates, and retreatDistance ends it early
     * once the target is that far away.
     */
    private final double retreatHealthThreshold;
    private final int retreatDuration;
    private final double retreatDistance;

    // ─── State ───
    private List<Zombie> nearbyZombiesCache; // Cached nearby zombies
    private int cacheTicks; // Ticks since last cache update
    private int cacheRefreshInterval; // Cache refresh interval (10-20 ticks)
    private SubMode currentMode;
    private Location targetPos;
    /**
     * Kept across mode switches; executeEncircle still recomputes it on the first encircle update,
     * because modeTicks is 0 then.
     */
    private Location encircleSlot; // Assigned position for encircle mode
    private int ticksInState;
    private int modeTicks;
    /**
     * Set to 40 when a retreat ends and counted down only in canStart; while it is above zero,
     * RETREAT is never chosen.
     */
    private int retreatCooldown;
    /**
     * Counts updates spent retreating; once it reaches retreatDuration, determineSubMode stops
     * choosing RETREAT until executeRetreat or onEnter resets it.
     */
    private int retreatTicks;

    // Pathfinding optimization
    private int repathCounter; // Counter for repath intervals
    /**
     * Setting repathCounter to this value makes the next shouldRepath call return true; onEnter,
     * mode switches and stuck recovery all use it that way.
     */
    private static final int REPATH_INTERVAL = 8; // Repath every 8 ticks
    private Location lastRepathTarget; // Last target position for repath
    private Location lastTargetPos;
    private boolean isPathValid; // Current pathfind validity

    // Stuck detection
    private Location lastPosition;
    private int stuckCheckCounter;
    private int stuckTicks;
    /**
     * Counted in samples taken every five updates, so three still samples means about 15 updates
     * without real movement.
     */
    private static final int STUCK_THRESHOLD = 3;

    // ─── Group ───
    private boolean isInEncircleRing;
    private int encircleSlotIndex;

    private final Random random;

    private enum SubMode {
        PURSUE, ENCIRCLE, RETREAT
    }

    /**
     * Stores the tuning values as given, with no range checks; for example, a zero detectionRange
     * leaves findNearestTarget with no player in range.
     */
    public SmartZombieBehavior(double detectionRange, double attackRange, double speed,
            double coordinationRange, double flankingChance, int minGroupSize,
            double retreatHealthThreshold, int retreatDuration, double retreatDistance) {
        super("SmartZombie", 30);
        this.detectionRange = detectionRange;
        this.attackRange = attackRange;
        this.speed = speed;
        this.coordinationRange = coordinationRange;
        this.flankingChance = flankingChance;
        this.minGroupSize = minGroupSize;
        this.retreatHealthThreshold = retreatHealthThreshold;
        this.retreatDuration = retreatDuration;
        this.retreatDistance = retreatDistance;

        this.nearbyZombiesCache = new ArrayList<>();
        this.random = new Random();
        this.cacheRefreshInterval = CACHE_REFRESH_MIN + (int) (Math.random() * (CACHE_REFRESH_MAX - CACHE_REFRESH_MIN));
    }

    private static final int CACHE_REFRESH_MIN = 10;
    private static final int CACHE_REFRESH_MAX = 20;

    @Override
    public boolean canStart(LivingEntity entity) {
        if (!(entity instanceof Zombie))
            return false;
        if (context == null)
            return false;

        // This is the only place retreatCooldown counts down, so the 40 set after a retreat
        // expires only as canStart gets called.
        if (retreatCooldown > 0) {
            retreatCooldown--;
        }

        LivingEntity target = context.getTarget();
        // distanceTo is compared with the squared range, so it is a squared distance; with
        // detectionRange 16 the target must be within 256.
        if (isSameWorldTarget(entity, target)) {
            if (distanceTo(entity, target) <= detectionRange * detectionRange) {
                return true;
            }
        }

        // Target is null, from a different world or out of range - acquire new one
        context.setTarget(null);
        // Clearing first means a failed search leaves no stale target in the context.
        target = findNearestTarget(entity);
        if (target != null) {
            context.setTarget(target);
            return true;
        }

        return false;
    }

    @Override
    public boolean onUpdate(LivingEntity entity) {
        if (context == null)
            return false;

        LivingEntity target = context.getTarget();
        // A null, dead, invalid or cross-world target ends the run and is cleared, so the next
        // canStart searches afresh.
        if (!isSameWorldTarget(entity, target)) {
            context.setTarget(null);
            return false;
        }

        double distSq = distanceTo(entity, target);
        double dist = Math.sqrt(distSq);

        // Target moved too far
        if (distSq > detectionRange * 1.5 * (detectionRange * 1.5)) {
            // The leash is 1.5 times detectionRange: with 16, the run lasts until the target is
            // beyond 24 blocks (576 squared), which is looser than the 16 needed to start.
            return false;
        }

        // ─── Cache Management ───
        cacheTicks++;
        // The refresh fires at CACHE_REFRESH_MAX, so every 20 updates; between refreshes the group
        // checks use positions that may be up to 19 updates old.
        if (cacheTicks >= CACHE_REFRESH_MAX) {
            updateNearbyZombiesCache(entity);
            cacheTicks = 0;
        }

        ticksInState++;
        modeTicks++;
        repathCounter++;

        // ─── Sub-Mode Selection ───
        SubMode newMode = determineSubMode(entity, target, dist);
        if (newMode != currentMode) {
            currentMode = newMode;
            modeTicks = 0;
            repathCounter = REPATH_INTERVAL; // Immediate repath on mode change
        }

        // ─── Execute Sub-Mode ───
        switch (currentMode) {
            case ENCIRCLE -> executeEncircle(entity, target, dist);
            case RETREAT -> executeRetreat(entity, target, dist);
            default -> executePursue(entity, target, dist);
        }

        // Stuck detection
        handleStuckDetection(entity);

        // Look at target
        if (entity instanceof Mob mob) {
            PathfinderCompat.lookAt(mob, target);
        }

        return true;
    }

    private SubMode determineSubMode(LivingEntity entity, LivingEntity target, double dist) {
        // Check retreat first
        double healthPercent = entity.getHealth() / entity.getMaxHealth();
        PersonalityProfile profile = SentientMobs.getInstance().getPersonalityManager()
                .getOrCreateProfile(entity);
        // Worked example with retreatHealthThreshold 0.3: bravery 80 gives 0.036 and
        // self-preservation 20 gives -0.054, so the zombie retreats at 0.3 - 0.036 - 0.054 = 0.21
        // of max health.
        double braveryOffset = ((profile.getBravery() - 50) / 100.0) * 0.12;
        double cautionOffset = ((profile.getSelfPreservation() - 50) / 100.0) * 0.18;
        double effectiveRetreatThreshold = retreatHealthThreshold - braveryOffset + cautionOffset;
        // Whatever the profile, the threshold stays between 8% and 75% of max health.
        effectiveRetreatThreshold = Math.max(0.08, Math.min(0.75, effectiveRetreatThreshold));
        // RETREAT also needs the cooldown at zero and an unfinished retreat; once retreatTicks
        // reaches retreatDuration, this check fails and the zombie falls through to encircle or
        // pursue.
        if (healthPercent <= effectiveRetreatThreshold && retreatCooldown <= 0
                && retreatTicks < retreatDuration) {
            return SubMode.RETREAT;
        }

        // Adaptive: if target is blocking, encircle to flank
        boolean targetBlocking = false;
        // Only a blocking player counts, and only when adaptive learning is enabled in the config.
        if (SentientMobs.getInstance().getConfigManager().isAdaptiveLearning()
                && target instanceof Player player) {
            targetBlocking = player.isBlocking();
        }

        // Cooperation 90 rounds (40/20) to 2, so a minGroupSize of 3 drops to 1; cooperation 10
        // gives -2 and raises it to 5; a blocking target takes off one more, never below 1.
        int cooperationAdjustment = (int) Math.round((profile.getCooperation() - 50) / 20.0);
        int effectiveMinGroupSize = Math.max(1, minGroupSize - cooperationAdjustment);
        if (targetBlocking) {
            effectiveMinGroupSize = Math.max(1, effectiveMinGroupSize - 1);
        }

        // Check if group encirclement is possible
        boolean shouldEncircle = dist >= 3.0 && dist <= 12.0 && !nearbyZombiesCache.isEmpty()
                && (nearbyZombiesCache.size() + 1) >= effectiveMinGroupSize
                && shouldEncircle(entity, targetBlocking, profile);

        // Encircling needs the target 3 to 12 blocks away, a non-empty cache and enough zombies
        // counting this one; e.g. with an effective minimum of 3, two cached neighbours qualify,
        // and shouldEncircle then makes the per-zombie choice.
        if (shouldEncircle) {
            return SubMode.ENCIRCLE;
        }

        return SubMode.PURSUE;
    }

    /**
     * Against a blocking player, patience alone decides; otherwise a chance scaled by personality
     * is compared with a fixed value taken from the zombie's UUID.
     */
    private boolean shouldEncircle(LivingEntity entity, boolean targetBlocking, PersonalityProfile profile) {
        if (targetBlocking) {
            return profile.getPatience() >= 35;
        }

        // Example: flankingChance 0.4 with both ratios at 0.5 gives 0.4 * (0.80 + 0.275 + 0.125) =
        // 0.48; a coward scales this by 0.45 and an aggressive or ambusher zombie by 1.25.
        double personalityChance = flankingChance
                * (0.80 + (profile.getCooperationRatio() * 0.55) + (profile.getPatienceRatio() * 0.25));
        if (profile.isCoward())
            personalityChance *= 0.45;
        if (profile.isAggressive() || profile.isAmbusher())
            personalityChance *= 1.25;
        personalityChance = Math.max(0.05, Math.min(0.95, personalityChance));

        // floorMod keeps the value in 0..99 even for negative bits, and since it depends only on
        // the UUID, the same zombie gets the same answer on every call rather than a fresh random
        // roll.
        double entityChance = (Math.floorMod(entity.getUniqueId().getMostSignificantBits(), 100)) / 100.0;
        return entityChance < personalityChance;
    }

    // PURSUE Mode
    private void executePursue(LivingEntity entity, LivingEntity target, double dist) {
        Location targetLoc = target.getLocation();
        // The speed is recomputed on each call, but it only takes effect when a repath is issued.
        double moveSpeed = calculateSpeedProfile(dist, entity);

        // Repath only if needed
        boolean shouldRepath = shouldRepath(entity, targetLoc);

        if (entity instanceof Mob mob && shouldRepath) {
            // If navigateTo fails, vanilla targeting is used only when managed navigation is off
            // for this mob; errors from setTarget are swallowed.
            if (!navigateTo(mob, targetLoc, moveSpeed, DestinationReason.ATTACK_TARGET)) {
                if (!SentientMobs.getInstance().getMobNavigationManager().isEnabledFor(mob)) {
                    // Fallback only when managed navigation is disabled or unavailable.
                    try {
                        mob.setTarget(target);
                    } catch (Throwable ignored) {
                    }
                }
            }
            // Recorded even when navigation failed, so a failed attempt still waits for the next
            // interval or trigger.
            lastRepathTarget = targetLoc.clone();
            repathCounter = 0;
        }
    }

    // ENCIRCLE Mode
    private void executeEncircle(LivingEntity entity, LivingEntity target, double dist) {
        // Calculate encircle position
        if (encircleSlot == null || modeTicks % 20 == 0) {
            // The slot is refreshed every 20 updates in this mode, so it follows a moving target
            // and changes in ring membership.
            encircleSlot = calculateEncircleSlot(entity, target);
        }

        if (encircleSlot != null && entity instanceof Mob mob) {
            // Slightly under base speed, while pursuit uses 0.90 to 1.08 times it.
            double moveSpeed = speed * 0.95;

            if (shouldRepath(entity, encircleSlot)) {
                // Any error from navigation is swallowed so that the attack check below still
                // runs.
                try {
                    navigateTo(mob, encircleSlot, moveSpeed, DestinationReason.ATTACK_TARGET);
                } catch (Throwable ignored) {
                }
                lastRepathTarget = encircleSlot.clone();
                repathCounter = 0;
            }
        }

        // Attack if in range
        if (dist <= attackRange * 1.2 && entity instanceof Zombie zombie) {
            // Within 1.2 times attackRange (2.4 blocks for a range of 2), vanilla targeting takes
            // over the attack.
            zombie.setTarget(target);
        }
    }

    // RETREAT Mode
    private void executeRetreat(LivingEntity entity, LivingEntity target, double dist) {
        // Counted before the completion check below, so a retreatDuration of 1 ends after a single
        // update.
        retreatTicks++;

        Location targetLoc = target.getLocation();
        Location entityLoc = entity.getLocation();

        // Calculate retreat direction (away from target)
        Vector away = entityLoc.toVector().subtract(targetLoc.toVector());
        // The flee vector is flattened so that height differences do not shorten the horizontal
        // retreat.
        away.setY(0);
        if (away.lengthSquared() > 0.001) {
            away.normalize().multiply(6.0 + Math.random() * 2.0);
        } else {
            // When the zombie stands almost exactly on the target's column, there is no direction
            // to flee from, so it goes 7 blocks along +X.
            away = new Vector(1, 0, 0).multiply(7);
        }

        Location retreatAnchor = entityLoc.clone().add(away);
        // findSafeY can yield null, in which case this update issues no retreat movement.
        retreatAnchor = LocationUtil.findSafeY(retreatAnchor);

        if (retreatAnchor != null && entity instanceof Mob mob) {
            double moveSpeed = speed * 1.1;
            // If the straight line is judged unsafe, the zombie heads for an intermediate waypoint
            // instead; if none is found, it does not move this update.
            if (PathfindingUtil.isPathSafe(entityLoc, retreatAnchor)) {
                navigateTo(mob, retreatAnchor, moveSpeed, DestinationReason.ESCAPE);
            } else {
                Location safeWaypoint = PathfindingUtil.calculateSafeWaypoint(entityLoc, retreatAnchor, 10);
                if (safeWaypoint != null) {
                    navigateTo(mob, safeWaypoint, moveSpeed, DestinationReason.ESCAPE);
                }
            }
        }

        // Return to pursue if conditions met
        boolean retreatComplete = retreatTicks >= retreatDuration || dist >= retreatDistance;
        // After completion the 40 cooldown blocks RETREAT, so the next update picks encircle or
        // pursue even if health is still low.
        if (retreatComplete) {
            retreatCooldown = 40;
            retreatTicks = 0;
        }
    }

    // ── Pathfinding Optimization ──

    /**
     * Determines if the zombie should repath to target.
     * Repaths when the interval is reached, the target moved more than 1 block,
     * the mob has no path, or it is stuck.
     */
    private boolean shouldRepath(LivingEntity entity, Location targetLoc) {
        // Interval-based repath
        if (repathCounter >= REPATH_INTERVAL) {
            return true;
        }

        // Target moved significantly
        if (lastRepathTarget != null) {
            // The distance is compared squared, so 1.0 means one block; while encircling, a
            // recomputed slot usually trips this check.
            double targetMoved = LocationUtil.distanceSquared(lastRepathTarget, targetLoc);
            if (targetMoved > 1.0) {
                return true;
            }
        }

        // Mob has no path
        if (entity instanceof Mob mob) {
            if (!PathfinderCompat.hasPath(mob)) {
                return true;
            }
        }

        // Stuck recovery
        if (stuckTicks >= STUCK_THRESHOLD) {
            // This stays true on every call while the zombie remains stuck, so each such update
            // repaths.
            return true;
        }

        return false;
    }

    /**
     * Speed profile based on personality and distance to target.
     * Close: steady, medium: efficient chase, far: burst to intercept.
     */
    private double calculateSpeedProfile(double dist, LivingEntity entity) {
        // Example with speed 1.0: an aggressive zombie gets 1.05, then 1.134 beyond 12 blocks or
        // 0.945 under 4; a profile that is both aggressive and coward gets 1.05 * 0.92.
        PersonalityProfile profile = SentientMobs.getInstance().getPersonalityManager()
                .getOrCreateProfile(entity);
        double speed = this.speed;

        if (profile.isAggressive()) {
            speed *= 1.05;
        }
        if (profile.isCoward()) {
            speed *= 0.92;
        }

        // Far distance: burst to intercept
        if (dist > 12.0) {
            return speed * 1.08;
        }
        // Close: steady
        if (dist < 4.0) {
            return speed * 0.90;
        }
        // Medium: efficient chase
        return speed * 1.00;
    }

    // ── Encircle Slot Calculation ──

    private static int compareUuidByText(UUID left, UUID right) {
        // Compares the UUIDs byte by byte as unsigned values, which gives the same order as
        // comparing their canonical hex text, unlike UUID.compareTo, which compares signed longs.
        int result = compareUnsignedBytes(left.getMostSignificantBits(), right.getMostSignificantBits());
        if (result != 0) {
            return result;
        }
        return compareUnsignedBytes(left.getLeastSignificantBits(), right.getLeastSignificantBits());
    }

    private static int compareUnsignedBytes(long left, long right) {
        // Walks from the highest byte (shift 56) down to the lowest, so the first differing byte
        // decides.
        for (int shift = 56; shift >= 0; shift -= 8) {
            int leftByte = (int) ((left >>> shift) & 0xFFL);
            int rightByte = (int) ((right >>> shift) & 0xFFL);
            if (leftByte != rightByte) {
                return Integer.compare(leftByte, rightByte);
            }
        }
        return 0;
    }

    /**
     * Calculate an evenly-spaced slot on a ring around the target.
     * Uses at least 6 slots; lower indices get inner rings, higher indices outer rings.
     */
    private Location calculateEncircleSlot(LivingEntity entity, LivingEntity target) {
        // Returns null when no neighbours are cached; determineSubMode never chooses ENCIRCLE then.
        if (nearbyZombiesCache.isEmpty())
            return null;

        // Count total zombies (self + nearby)
        List<Zombie> ringZombies = new ArrayList<>();
        // The cast relies on canStart accepting only Zombie entities; this zombie is always in the
        // ring, whatever its own flanking chance.
        ringZombies.add((Zombie) entity); // Include self
        for (Zombie z : nearbyZombiesCache) {
            // Only count ones inclined to flank
            PersonalityProfile profile = SentientMobs.getInstance().getPersonalityManager().getOrCreateProfile(z);
            // Each neighbour is filtered by the same personality formula as shouldEncircle,
            // applied to its own profile and UUID.
            double personalityChance = flankingChance
                    * (0.80 + (profile.getCooperationRatio() * 0.55) + (profile.getPatienceRatio() * 0.25));
            if (profile.isCoward())
                personalityChance *= 0.45;
            if (profile.isAggressive() || profile.isAmbusher())
                personalityChance *= 1.25;
            double entityChance = (Math.floorMod(z.getUniqueId().getMostSignificantBits(), 100)) / 100.0;
            if (entityChance < personalityChance) {
                ringZombies.add(z);
            }
        }

        // Sort by UUID for consistent slot assignment
        ringZombies.sort((left, right) -> compareUuidByText(left.getUniqueId(), right.getUniqueId()));

        // Find this entity's index
        int myIndex = -1;
        // Because of the UUID sort, this zombie's index depends only on which zombies are in the
        // ring, not on cache order.
        for (int i = 0; i < ringZombies.size(); i++) {
            if (ringZombies.get(i).equals(entity)) {
                myIndex = i;
                break;
            }
        }

        if (myIndex < 0)
            return null;

        // Example with 6 slots: 0.3*6 = 1.8 puts indices 0-1 at 2.5; 0.7*6 = 4.2 puts 2-4 in the
        // middle ring (3.0, 3.5, 3.0); index 5 goes to 4.0.
        int totalSlots = Math.max(ringZombies.size(), 6); // Minimum 6 slots
        double ringRadius;
        if (myIndex < totalSlots * 0.3) {
            ringRadius = 2.5; // Inner ring — close encirclement
        } else if (myIndex < totalSlots * 0.7) {
            ringRadius = 3.0 + (myIndex % 2) * 0.5; // Middle ring — flanking
        } else {
            ringRadius = 4.0; // Outer ring — blocking escape, intercept
        }

        // Calculate angle
        double angle = (2.0 * Math.PI * myIndex) / totalSlots;
        // The angle is 2π·index/totalSlots: index 3 of 6 is π, the side of the target facing -X;
        // with only 2 ring zombies they take indices 0 and 1, 60° apart, because there are never
        // fewer than 6 slots.
        Location targetLoc = target.getLocation();
        double x = targetLoc.getX() + Math.cos(angle) * ringRadius;
        double z = targetLoc.getZ() + Math.sin(angle) * ringRadius;
        Location slot = new Location(targetLoc.getWorld(), x, targetLoc.getY(), z);

        // The slot keeps the target's Y until findSafeY adjusts it; a null result makes
        // executeEncircle skip movement.
        return LocationUtil.findSafeY(slot);
    }

    // ── Stuck Detection ──

    private void handleStuckDetection(LivingEntity entity) {
        stuckCheckCounter++;
        // Position is sampled every fifth update rather than every update.
        if (stuckCheckCounter >= 5) {
            stuckCheckCounter = 0;
            Location currentPos = entity.getLocation();

            if (lastPosition != null) {
                double moved = LocationUtil.distanceSquared(currentPos, lastPosition);
                // A squared move under 0.015 is about 0.12 blocks; any larger move between samples
                // resets the stuck count to zero.
                if (moved < 0.015) {
                    stuckTicks++;
                    if (stuckTicks >= STUCK_THRESHOLD) {
                        // Past the threshold, every still sample forces a repath and tries another
                        // side-step until the zombie moves.
                        repathCounter = REPATH_INTERVAL;
                        trySideStepRecovery(entity);
                    }
                } else {
                    stuckTicks = 0;
                }
            }
            lastPosition = currentPos.clone();
        }
    }

    private void trySideStepRecovery(LivingEntity entity) {
        Location current = entity.getLocation();
        // The nudge points in a random horizontal direction with a slight upward tilt and is
        // normalised to a length of 0.2.
        Vector side = new Vector(
                random.nextDouble() - 0.5,
                0.1,
                random.nextDouble() - 0.5).normalize().multiply(0.2);

        if (entity.isOnGround()) {
            // The nudge and the extra 0.42 upward push are only applied on the ground, so airborne
            // zombies are not pushed further.
            entity.setVelocity(entity.getVelocity().add(side).add(new Vector(0, 0.42, 0)));
        }

        // Whether or not the hop ran, the zombie is also sent toward a random safe spot near its
        // current position at 1.2 times speed.
        Location fallback = LocationUtil.getRandomSafeLocation(current, 3);
        if (fallback != null && entity instanceof Mob mob) {
            navigateTo(mob, fallback, speed * 1.2, DestinationReason.ESCAPE);
        }
    }

    // ── Target Validation ──

    private boolean isSameWorldTarget(LivingEntity entity, LivingEntity target) {
        // Used both to keep a target and to validate it each update: null, dead or invalid targets
        // are rejected before the world comparison.
        if (target == null || target.isDead() || !target.isValid())
            return false;
        World targetWorld = target.getWorld();
        return targetWorld != null && targetWorld.equals(entity.getWorld());
    }

    private LivingEntity findNearestTarget(LivingEntity entity) {
        World world = entity.getWorld();
        Location loc = entity.getLocation();
        double bestScore = Double.MAX_VALUE;
        LivingEntity best = null;

        // Only players are considered, and creative or spectator players are skipped.
        for (Player player : world.getPlayers()) {
            if (!player.isValid() || player.isDead())
                continue;
            if (player.getGameMode() == GameMode.CREATIVE
                    || player.getGameMode() == GameMode.SPECTATOR)
                continue;

            double distSq = loc.distanceSquared(player.getLocation());
            if (distSq >= detectionRange * detectionRange)
                continue;
            // Each player in range scores its squared distance, 80% of it in line of sight; the
            // lowest score wins.
            double score = entity.hasLineOfSight(player) ? distSq * 0.8 : distSq;
            if (score < bestScore) {
                bestScore = score;
                best = player;
            }
        }
        return best;
    }

    // ── Zombie Cache ──

    private void updateNearbyZombiesCache(LivingEntity entity) {
        // The old list is cleared first, so a null world leaves the cache empty rather than stale.
        nearbyZombiesCache.clear();
        Location loc = entity.getLocation();
        World world = loc.getWorld();
        if (world == null)
            return;

        // Search only already-loaded nearby chunks. Never force-load chunks for cache refresh.
        int cx = LocationUtil.chunkX(loc);
        int cz = LocationUtil.chunkZ(loc);
        double rangeSq = coordinationRange * coordinationRange;

        // Only the 3x3 chunks around the zombie that are already loaded are scanned, so a zombie
        // counts only if it is in that area and also within coordinationRange.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                Chunk chunk = LocationUtil.getLoadedChunk(world, cx + dx, cz + dz);
                if (chunk != null) {
                    for (Entity e : chunk.getEntities()) {
                        // The zombie itself is excluded, which is why group sizes elsewhere add
                        // one for self.
                        if (e instanceof Zombie zombie && !e.equals(entity)) {
                            if (zombie.getLocation().distanceSquared(loc) <= rangeSq) {
                                nearbyZombiesCache.add(zombie);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onEnter(LivingEntity entity) {
        // Resets all per-run state, so each run starts in PURSUE with an immediate repath and
        // fresh stuck and retreat counters.
        ticksInState = 0;
        modeTicks = 0;
        repathCounter = REPATH_INTERVAL; // Trigger immediate repath
        currentMode = SubMode.PURSUE;
        targetPos = null;
        encircleSlot = null;
        lastRepathTarget = null;
        lastPosition = null;
        cacheTicks = 0;
        retreatCooldown = 0;
        retreatTicks = 0;
        stuckTicks = 0;
        stuckCheckCounter = 0;
        nearbyZombiesCache.clear();
        // Filling the cache here lets encircling be considered on the first update rather than
        // after 20.
        updateNearbyZombiesCache(entity);

        PersonalityProfile profile = SentientMobs.getInstance().getPersonalityManager()
                .getOrCreateProfile(entity);
        SquadRole role = SentientMobs.getInstance().getSquadManager().getRole(entity);

        // The personality archetype and squad role names are stored in the context memory under
        // fixed keys, but only when a context exists.
        if (context != null) {
            context.setMemory("personality_archetype", profile.getArchetype().name());
            context.setMemory("squad_role", role.name());
        }
    }

    @Override
    public void onExit(LivingEntity entity) {
        // Pathfinding is stopped on exit so the mob does not keep walking toward the last slot or
        // retreat point; the cache is dropped so it keeps no zombie references.
        super.onExit(entity);
        if (entity instanceof Mob mob) {
            PathfinderCompat.stopPathfinding(mob);
        }
        nearbyZombiesCache.clear();
    }
}
