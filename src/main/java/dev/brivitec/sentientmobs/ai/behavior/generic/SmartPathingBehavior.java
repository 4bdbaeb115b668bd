/*
 * Steers a living entity toward a target, either the nearest eligible player or the nearest
 * Monster, and each update decides whether to keep chasing, stop and optionally attack, or give
 * up. Both canStart and onUpdate check the context's current target, fall back to findTarget when
 * it is invalid, and drop it when the bright-light passivity rule applies. Candidates come from a
 * list rebuilt from loaded chunks around the entity, and both searches share it through
 * cacheTicks. Movement goes either through the base moveTo with a briefly cached target location,
 * or through the Mob's own targeting plus PathfinderCompat. onEnter and onExit clear the per-run
 * caches.
 */
package dev.brivitec.sentientmobs.ai.behavior.generic;

import dev.brivitec.sentientmobs.ai.behavior.BaseBehavior;
import dev.brivitec.sentientmobs.util.LocationUtil;
import dev.brivitec.sentientmobs.util.PathfinderCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Raid;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class SmartPathingBehavior extends BaseBehavior {

    /**
     * Chooses which search findTarget runs; under MONSTERS, isValidTarget also rejects any target
     * that is not a Monster.
     */
    public enum TargetMode {
        PLAYERS,
        MONSTERS
    }

    private final TargetMode targetMode;
    /**
     * Search radius in blocks; the chunk scan keeps entities up to the square root of 1.5 times
     * its square.
     */
    private final double searchRange;
    /**
     * Compared squared against the distance; beyond it canStart refuses and onUpdate returns
     * false.
     */
    private final double giveUpRange;
    private final double speed;
    private final double stopRange;
    private final boolean attackWhenClose;
    private int repathInterval;
    private final boolean useCustomPathfinding;
    private boolean passiveInBrightLight;
    /**
     * Counts onUpdate calls that move through custom pathfinding; onEnter resets it, onExit does
     * not.
     */
    private int ticks;
    /**
     * Shared by findNearestTarget and findNearestMonsterThreat, so calls to either advance the
     * same rebuild countdown.
     */
    private int cacheTicks;
    /**
     * A null list forces a rebuild on the next search; an empty list does not.
     */
    private List<LivingEntity> cachedTargets;

    /**
     * Counted in search calls, not game ticks: the list is rebuilt on every 15th search.
     */
    private static final int CACHE_REFRESH = 15;
    /**
     * A radius of 2 scans a 5 by 5 block of chunks (25); the raid radius of 6 scans 13 by 13
     * (169).
     */
    private static final int CHUNK_SEARCH_RADIUS = 2;

    /**
     * Snapshot of the target's position, reused for a few onUpdate calls; cachedTargetUuid detects
     * a target change that invalidates it.
     */
    private Location lastTargetLoc;
    private int targetCacheTicks;
    private UUID cachedTargetUuid;

    public SmartPathingBehavior(TargetMode targetMode, double searchRange, double giveUpRange,
                                double speed, double stopRange, boolean attackWhenClose, int priority) {
        // Defaults to custom pathfinding.
        this(targetMode, searchRange, giveUpRange, speed, stopRange, attackWhenClose, priority, true);
    }

    public SmartPathingBehavior(TargetMode targetMode, double searchRange, double giveUpRange,
                                double speed, double stopRange, boolean attackWhenClose, int priority,
                                boolean useCustomPathfinding) {
        super("SmartPathing", priority);
        this.targetMode = targetMode;
        this.searchRange = searchRange;
        this.giveUpRange = giveUpRange;
        this.speed = speed;
        this.stopRange = stopRange;
        this.attackWhenClose = attackWhenClose;
        this.useCustomPathfinding = useCustomPathfinding;
        // Without custom pathfinding the interval is pushed to Integer.MAX_VALUE.
        this.repathInterval = useCustomPathfinding ? 40 : Integer.MAX_VALUE;
        this.passiveInBrightLight = false;
    }

    public void setRepathInterval(int interval) {
        this.repathInterval = interval;
    }

    public void setPassiveInBrightLight(boolean passiveInBrightLight) {
        this.passiveInBrightLight = passiveInBrightLight;
    }

    @Override
    public boolean canStart(LivingEntity ai) {
        // The context comes from BaseBehavior; without one the behavior cannot run.
        if (context == null) return false;
        LivingEntity target = context.getTarget();
        if (!isValidTarget(ai, target)) {
            target = findTarget(ai);
            if (target == null) return false;
            context.setTarget(target);
        }
        // Checked after a target is found so the context is cleared rather than left holding a
        // target the entity ignores.
        if (shouldStayPassiveInBrightLight(ai, target)) {
            context.setTarget(null);
            return false;
        }
        // Hands the target to the server's own Mob AI in vanilla mode; any failure is swallowed.
        if (ai instanceof Mob && !useCustomPathfinding) {
            try {
                ((Mob) ai).setTarget(target);
            } catch (Throwable ex) {
            }
        }
        // Treated as a squared distance, e.g. giveUpRange 32 accepts up to 1024.
        double distSq = distanceTo(ai, target);
        if (distSq <= giveUpRange * giveUpRange) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onUpdate(LivingEntity ai) {
        if (context == null) return false;
        LivingEntity target = context.getTarget();
        if (!isValidTarget(ai, target)) {
            target = findTarget(ai);
            if (target == null) return false;
            context.setTarget(target);
        }
        if (shouldStayPassiveInBrightLight(ai, target)) {
            if (ai instanceof Mob) {
                try {
                    // Clears the Mob's own target only if it is this target, leaving any other
                    // target alone.
                    if (target.equals(((Mob) ai).getTarget())) {
                        ((Mob) ai).setTarget(null);
                    }
                } catch (Throwable e) {
                }
            }
            context.setTarget(null);
            return false;
        }
        // Incremented before the identity check so a new target restarts the count at 0.
        targetCacheTicks++;
        if (cachedTargetUuid == null || !cachedTargetUuid.equals(target.getUniqueId())) {
            lastTargetLoc = null;
            targetCacheTicks = 0;
            cachedTargetUuid = target.getUniqueId();
        }
        // Reuse the cached target location for a few ticks while it stays in the same world
        Location targetLoc;
        // After a refresh the snapshot is reused while the count runs 1 to 4 and refreshed at 5;
        // the clone keeps the snapshot fixed while the target moves.
        if (lastTargetLoc == null || targetCacheTicks >= 5 ||
                lastTargetLoc.getWorld() == null || !lastTargetLoc.getWorld().equals(ai.getWorld())) {
            targetLoc = target.getLocation().clone();
            lastTargetLoc = targetLoc;
            targetCacheTicks = 0;
        } else {
            targetLoc = lastTargetLoc;
        }
        // May use a snapshot up to four updates old.
        double distSq = ai.getLocation().distanceSquared(targetLoc);
        if (distSq > giveUpRange * giveUpRange) {
            return false;
        }
        if (ai instanceof Mob) {
            try {
                if (!useCustomPathfinding) {
                    // 16 is 4 blocks squared; farther away the Mob's target is cleared and it
                    // walks to a predicted spot instead.
                    if (distSq > 16) {
                        Location predictedLoc = predictTargetLocation(target);
                        if (predictedLoc != null) {
                            ((Mob) ai).setTarget(null);
                            PathfinderCompat.moveTo((Mob) ai, predictedLoc, speed);
                        } else {
                            ((Mob) ai).setTarget(target);
                        }
                    } else {
                        ((Mob) ai).setTarget(target);
                    }
                }
            } catch (Throwable ex) {
            }
        }
        // Inside stopRange the behavior stays active and stops moving. It attacks only when
        // attackWhenClose is set.
        if (distSq <= stopRange * stopRange) {
            // Returning true keeps the behavior active while it holds position.
            stopMoving(ai);
            if (attackWhenClose) {
                safeAttack(ai, target);
            }
            return true;
        }
        // Custom pathfinding re-issues a move to the snapshot on every update outside stopRange.
        if (useCustomPathfinding) {
            ticks++;
            moveTo(ai, targetLoc, speed);
        }
        return true;
    }

    // Extrapolates horizontal movement; returns null when the target is nearly stationary
    private Location predictTargetLocation(LivingEntity target) {
        Location targetLoc = target.getLocation();
        Vector velocity = target.getVelocity();
        // 0.01 is a speed of 0.1 blocks per tick, vertical component included.
        if (velocity.lengthSquared() < 0.01) return null;
        // Projects 8 ticks of horizontal motion, e.g. velocity (0.2, 0.5, 0.1) shifts the point by
        // 1.6 and 0.8 blocks.
        Location futurePos = targetLoc.clone().add(velocity.clone().setY(0).multiply(8));
        futurePos.setY(targetLoc.getY());
        return futurePos;
    }

    @Override
    protected LivingEntity findNearestTarget(LivingEntity ai, double range) {
        Location aiLoc = ai.getLocation();
        World world = aiLoc.getWorld();
        if (world == null) return null;
        // Returns before touching the cache, so cacheTicks does not advance during bright moments.
        if (passiveInBrightLight && isBrightPassiveMoment(ai)) {
            return null;
        }
        // An ongoing raid nearby widens the scan from 2 to 6 chunks.
        boolean inRaid = isInRaid(world, aiLoc);
        int chunkRadius = inRaid ? 6 : CHUNK_SEARCH_RADIUS;
        // The rebuild uses the current chunk radius, so a raid starting mid-countdown takes effect
        // only at the next rebuild.
        cacheTicks++;
        if (cacheTicks >= CACHE_REFRESH || cachedTargets == null) {
            updateTargetCache(ai, chunkRadius);
            cacheTicks = 0;
        }
        if (cachedTargets == null || cachedTargets.isEmpty()) return null;
        LivingEntity nearest = null;
        double nearestDist = Double.MAX_VALUE;
        double rangeSq = range * range;
        for (LivingEntity e : cachedTargets) {
            if (e.isDead() || !e.isValid()) continue;
            // Keeps only online players outside creative and spectator mode.
            if (!(e instanceof Player)) continue;
            Player p = (Player) e;
            if (!p.isOnline()) continue;
            if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) continue;
            double d = aiLoc.distanceSquared(e.getLocation());
            // Strict comparison keeps the first entity found when distances tie.
            if (d <= rangeSq && d < nearestDist) {
                nearestDist = d;
                nearest = e;
            }
        }
        return nearest;
    }

    private LivingEntity findNearestMonsterThreat(LivingEntity ai) {
        Location aiLoc = ai.getLocation();
        World world = aiLoc.getWorld();
        if (world == null) return null;
        boolean inRaid = isInRaid(world, aiLoc);
        int chunkRadius = inRaid ? 6 : CHUNK_SEARCH_RADIUS;
        cacheTicks++;
        if (cacheTicks >= CACHE_REFRESH || cachedTargets == null) {
            updateTargetCache(ai, chunkRadius);
            cacheTicks = 0;
        }
        if (cachedTargets == null || cachedTargets.isEmpty()) return null;
        LivingEntity nearest = null;
        double nearestDist = Double.MAX_VALUE;
        double rangeSq = searchRange * searchRange;
        for (LivingEntity e : cachedTargets) {
            if (e.isDead() || !e.isValid()) continue;
            if (!(e instanceof Monster)) continue;
            // Skips the searching entity itself, which can be a Monster.
            if (e.equals(ai)) continue;
            double d = aiLoc.distanceSquared(e.getLocation());
            if (d <= rangeSq && d < nearestDist) {
                nearestDist = d;
                nearest = e;
            }
        }
        return nearest;
    }

    private boolean isInRaid(World world, Location aiLoc) {
        try {
            for (Raid raid : world.getRaids()) {
                if (raid.getStatus() == Raid.RaidStatus.ONGOING) {
                    // Any exception while reading raids, such as measuring across worlds, is
                    // caught and counts as not in a raid.
                    if (aiLoc.distance(raid.getLocation()) <= 100) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private void updateTargetCache(LivingEntity ai, int chunkRadius) {
        // A fresh list each rebuild; if the world is null it stays empty rather than null.
        cachedTargets = new ArrayList<>();
        Location aiLoc = ai.getLocation();
        World world = aiLoc.getWorld();
        if (world == null) return;
        int centerX = LocationUtil.chunkX(aiLoc);
        int centerZ = LocationUtil.chunkZ(aiLoc);
        double rangeSq = searchRange * searchRange;
        double aiX = aiLoc.getX();
        double aiY = aiLoc.getY();
        double aiZ = aiLoc.getZ();
        // E.g. searchRange 16 gives 256 times 1.5, 384, about 19.6 blocks, so entities slightly
        // outside the range stay listed.
        double maxDistSq = rangeSq * 1.5;
        for (int cx = -chunkRadius; cx <= chunkRadius; cx++) {
            for (int cz = -chunkRadius; cz <= chunkRadius; cz++) {
                // Only already loaded chunks are scanned.
                Chunk chunk = LocationUtil.getLoadedChunk(world, centerX + cx, centerZ + cz);
                if (chunk == null) continue;
                for (Entity e : chunk.getEntities()) {
                    if (!(e instanceof LivingEntity)) continue;
                    LivingEntity living = (LivingEntity) e;
                    // Full 3D distance, so vertical separation counts.
                    double dx = living.getX() - aiX;
                    double dy = living.getY() - aiY;
                    double dz = living.getZ() - aiZ;
                    double distSq = dx * dx + dy * dy + dz * dz;
                    if (distSq <= maxDistSq) {
                        cachedTargets.add(living);
                    }
                }
            }
        }
    }

    private LivingEntity findTarget(LivingEntity ai) {
        // PLAYERS goes through the overridable findNearestTarget; every other mode uses the
        // monster search.
        if (targetMode == TargetMode.PLAYERS) {
            return findNearestTarget(ai, searchRange);
        }
        return findNearestMonsterThreat(ai);
    }

    public boolean isInRaidMode() {
        if (context == null) return false;
        // Returns false in every case.
        return false;
    }

    private boolean isValidTarget(LivingEntity ai, LivingEntity target) {
        if (target == null || target.isDead() || !target.isValid()) return false;
        if (target instanceof Player) {
            Player p = (Player) target;
            if (!p.isOnline()) return false;
        }
        // A target in another world is rejected even if it is otherwise alive and valid.
        if (!target.getWorld().equals(ai.getWorld())) return false;
        if (targetMode == TargetMode.MONSTERS && !(target instanceof Monster)) return false;
        return true;
    }

    /**
     * Passivity applies only in PLAYERS mode, to a player target, at a bright moment, and only
     * while the Mob is not already targeting that player; an error reading the Mob's target counts
     * as passive.
     */
    private boolean shouldStayPassiveInBrightLight(LivingEntity ai, LivingEntity target) {
        if (!passiveInBrightLight) return false;
        if (targetMode != TargetMode.PLAYERS) return false;
        if (!(target instanceof Player)) return false;
        if (!isBrightPassiveMoment(ai)) return false;
        if (ai instanceof Mob) {
            try {
                return !target.equals(((Mob) ai).getTarget());
            } catch (Throwable ignored) {
                return true;
            }
        }
        return true;
    }

    private boolean isBrightPassiveMoment(LivingEntity ai) {
        Location loc = ai.getLocation();
        World world = loc.getWorld();
        if (world == null) return false;
        long time = world.getTime();
        // Days last 24000 ticks; times below 12500 or above 23500 count as day, and the block at
        // the entity's feet must have light 12 or more.
        boolean dayLike = time < 12500 || time > 23500;
        int lightLevel = loc.getBlock().getLightLevel();
        return dayLike && lightLevel >= 12;
    }

    @Override
    public void onEnter(LivingEntity ai) {
        // Clearing cachedTargets forces the first search to scan chunks.
        ticks = 0;
        cacheTicks = 0;
        cachedTargets = null;
        lastTargetLoc = null;
        targetCacheTicks = 0;
        cachedTargetUuid = null;
    }

    @Override
    public void onExit(LivingEntity ai) {
        // Keeps the base exit handling, then drops caches so the next run starts clean.
        super.onExit(ai);
        cachedTargets = null;
        cacheTicks = 0;
        lastTargetLoc = null;
        targetCacheTicks = 0;
        cachedTargetUuid = null;
    }

    public int getCacheSize() {
        // Reports 0 when no list exists yet.
        return cachedTargets != null ? cachedTargets.size() : 0;
    }

    private void safeAttack(LivingEntity ai, LivingEntity target) {
        try {
            // An IllegalArgumentException falls back to 1.0 damage credited to the entity; other
            // errors are ignored.
            ai.attack(target);
        } catch (IllegalArgumentException e) {
            try {
                target.damage(1.0, ai);
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }
    }
}
