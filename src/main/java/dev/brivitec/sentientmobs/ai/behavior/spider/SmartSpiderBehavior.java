/*
 * Steers a spider toward a living target on each update, choosing among ground pathing, wall
 * climbing, ceiling crawling, flanking from high ground, gap jumps and drops from above. canStart
 * and onUpdate both validate or re-pick the target and apply the daylight passivity rule. onUpdate
 * then advances its counters and re-selects the mode every eighth update, when stuck, or when no
 * route is cached. Next it computes a move target for that mode, dispatches the mode's movement
 * routine and finally tries an attack from above. determineOptimalMode writes cachedRoute for
 * calculateSpiderTargetPosition to read, and the climb and ceiling routines blend into
 * currentVelocity across updates; onEnter must reset all of this before a new run.
 */
package dev.brivitec.sentientmobs.ai.behavior.spider;

import dev.brivitec.sentientmobs.ai.behavior.BaseBehavior;
import dev.brivitec.sentientmobs.util.LocationUtil;
import dev.brivitec.sentientmobs.util.PathfindingUtil;
import dev.brivitec.sentientmobs.util.PlatformAdapter;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Spider;
import org.bukkit.util.Vector;

/**
 * Smarter spider movement.
 *
 * - climb walls toward waypoints that make progress toward the target;
 * - flank players from nearby high ground instead of only pathing to the ground under them;
 * - move along ceilings above the target and attack or drop from above;
 * - smooth velocity changes while climbing or moving along a ceiling;
 * - stay passive towards players in bright daytime light unless the spider
 *   already targets them.
 */
public class SmartSpiderBehavior extends BaseBehavior {

    /**
     * Only the four side neighbours are checked by hasClimbableSurface; diagonal blocks never
     * count as a wall.
     */
    private static final BlockFace[] HORIZONTAL_FACES = {
        BlockFace.NORTH,
        BlockFace.SOUTH,
        BlockFace.EAST,
        BlockFace.WEST
    };

    /**
     * Squared before use; a target must be this close to start or be picked, but onUpdate keeps
     * chasing up to 1.65 times this distance.
     */
    private final double detectionRange;
    /**
     * Horizontal reach of executeCeilingAttack, compared squared against the flat distance only.
     */
    private final double attackRange;
    /**
     * Base movement speed, scaled by calculateSpiderSpeed or fixed factors in each movement
     * routine.
     */
    private final double speed;
    /**
     * Only caps the upward part of the climb assist, at 0.16 times this value per update.
     */
    private final double climbSpeed;

    /**
     * Move target from the latest update; updateStuckState reads it before onUpdate replaces it,
     * so stuck detection compares against the previous update's goal.
     */
    private Location targetPos;
    /**
     * Smoothed velocity carried between updates; null means the next assist seeds it from the
     * entity's real velocity, which happens after every mode change.
     */
    private Vector currentVelocity;
    private SpiderMovementMode movementMode;
    /**
     * Updates since the last mode change; a multiple of 8 triggers a mode re-evaluation.
     */
    private int ticksInMode;
    /**
     * Total updates in this run; stuck checks only happen when it is a multiple of 5.
     */
    private int ticks;
    /**
     * Updates left before moveTo may be reissued while the mob still has a path.
     */
    private int repathCooldown;
    /**
     * Shared by jumps, ceiling drops and ceiling attacks, so any of them blocks the others until
     * it reaches zero.
     */
    private int attackCooldown;
    /**
     * Counts consecutive five-update checks with almost no movement, not single updates.
     */
    private int stuckTicks;

    private Location lastLocation;
    /**
     * Written by determineOptimalMode; its mode tag tells calculateSpiderTargetPosition whether
     * the waypoint is a climb route.
     */
    private SpiderRoute cachedRoute;
    /**
     * Reported by isClimbing() and isOnCeiling(); set by the movement routines each update.
     */
    private boolean isClimbing;
    private boolean isOnCeiling;

    /**
     * Starts in GROUND mode; onEnter also resets to GROUND, so the first update always re-selects
     * the mode.
     */
    public SmartSpiderBehavior(double detectionRange, double attackRange, double speed, double climbSpeed) {
        super("SmartSpider", 35);
        this.detectionRange = detectionRange;
        this.attackRange = attackRange;
        this.speed = speed;
        this.climbSpeed = climbSpeed;
        this.movementMode = SpiderMovementMode.GROUND;
    }

    @Override
    public boolean canStart(LivingEntity entity) {
        if (!(entity instanceof Spider)) return false;
        if (context == null) return false;

        LivingEntity target = context.getTarget();
        if (!isValidTarget(entity, target)) {
            target = findNearestTarget(entity);
            if (target == null) return false;
            context.setTarget(target);
        }

        if (shouldStayPassiveInBrightLight(entity, target)) {
            context.setTarget(null);
            return false;
        }

        trySetTarget(entity, target);
        return entity.getLocation().distanceSquared(target.getLocation()) <= detectionRange * detectionRange;
    }

    @Override
    public boolean onUpdate(LivingEntity entity) {
        if (context == null) return false;

        LivingEntity target = context.getTarget();
        if (!isValidTarget(entity, target)) {
            target = findNearestTarget(entity);
            if (target == null) return false;
            context.setTarget(target);
        }

        if (shouldStayPassiveInBrightLight(entity, target)) {
            clearVanillaTarget(entity, target);
            context.setTarget(null);
            return false;
        }

        Location entityLoc = entity.getLocation();
        Location targetLoc = target.getLocation();
        double distSq = entityLoc.distanceSquared(targetLoc);

        // Equals (1.65 × detectionRange)²; with detectionRange 16 the spider starts within 16
        // blocks but keeps chasing up to 26.4, which avoids toggling at the edge.
        if (distSq > detectionRange * 1.65 * (detectionRange * 1.65)) return false;

        ticks++;
        ticksInMode++;
        // Both cooldowns count down once per update and stay at zero.
        repathCooldown = Math.max(0, repathCooldown - 1);
        attackCooldown = Math.max(0, attackCooldown - 1);
        // Re-asserting the vanilla target each update also keeps the passivity check from firing
        // later, because mob.getTarget() then equals this target.
        trySetTarget(entity, target);
        // Runs before targetPos is recomputed so it measures progress toward the previous goal.
        updateStuckState(entityLoc);

        double dist = Math.sqrt(distSq);

        // GROUND mode clears cachedRoute, so a spider on the ground re-evaluates on every update.
        // Other modes wait for every eighth update or for six stuck checks, which is about 30
        // updates without movement.
        if (ticksInMode % 8 == 0 || stuckTicks >= 6 || cachedRoute == null) {
            SpiderMovementMode newMode = determineOptimalMode(entity, target, dist);
            if (newMode != movementMode) {
                movementMode = newMode;
                ticksInMode = 0;
                // Drops smoothing from the old mode so the new one starts from the entity's actual
                // velocity.
                currentVelocity = null;
            }
        }

        targetPos = calculateSpiderTargetPosition(entity, target, movementMode, dist);
        if (targetPos == null) targetPos = targetLoc;

        // Movement runs before the attack; a jump or drop in this update sets attackCooldown and
        // switches to GROUND, so executeCeilingAttack then returns early.
        executeSpiderMovement(entity, target, targetPos, dist);
        executeCeilingAttack(entity, target, distSq);
        return true;
    }

    /**
     * Picks the player with the lowest weighted squared distance. bestScore starts at range², so
     * nobody beyond detectionRange can win. Non-player entities are never chosen here.
     */
    private LivingEntity findNearestTarget(LivingEntity entity) {
        World world = entity.getWorld();
        Location loc = entity.getLocation();
        double bestScore = detectionRange * detectionRange;
        LivingEntity best = null;

        for (Player player : world.getPlayers()) {
            if (!isValidTarget(entity, player)) continue;
            double distSq = loc.distanceSquared(player.getLocation());
            if (distSq > detectionRange * detectionRange) continue;

            // Prefer players that have a usable wall/roof route.
            double score = distSq;
            // Bonuses compound: a player with all three routes scores 0.78 × 0.86 × 0.72 ≈ 0.48 of
            // the squared distance. A player at 10 blocks with only a ceiling spot (100 × 0.72 =
            // 72) beats one at 9 blocks with none (81).
            if (findFastestVerticalRoute(loc, player.getLocation()) != null) score *= 0.78;
            if (findRoofFlankPosition(loc, player.getLocation()) != null) score *= 0.86;
            if (findCeilingAttackPosition(loc, player.getLocation()) != null) score *= 0.72;

            if (score < bestScore) {
                bestScore = score;
                best = player;
            }
        }

        return best;
    }

    /**
     * Checks modes in fixed priority: ceiling within 14 blocks, roof flank from at least 7 blocks,
     * climbing, a jump over a gap, then ground. Each winning branch except AMBUSH and JUMPING also
     * rewrites cachedRoute.
     */
    private SpiderMovementMode determineOptimalMode(LivingEntity entity, LivingEntity target, double dist) {
        Location entityLoc = entity.getLocation();
        Location targetLoc = target.getLocation();

        // A player under an overhang is handled by moving under the ceiling
        // above them and dropping/attacking from above.
        Location ceilingAttack = findCeilingAttackPosition(entityLoc, targetLoc);
        if (ceilingAttack != null && dist <= 14.0) {
            // Already above and touching a ceiling means the spider can drop now; cachedRoute is
            // left as it was.
            if (isAboveTarget(entityLoc, targetLoc) && hasCeilingContact(entityLoc)) return SpiderMovementMode.AMBUSH;
            // Tagged CEILING, so the CLIMBING case of calculateSpiderTargetPosition will not reuse
            // this waypoint.
            cachedRoute = new SpiderRoute(ceilingAttack, SpiderMovementMode.CEILING, 0);
            return SpiderMovementMode.CEILING;
        }

        // When high ground beside the target exists, approach that flanking spot.
        Location roofFlank = findRoofFlankPosition(entityLoc, targetLoc);
        if (roofFlank != null && dist >= 7.0) {
            cachedRoute = new SpiderRoute(roofFlank, SpiderMovementMode.ROOF_FLANK, 0);
            return SpiderMovementMode.ROOF_FLANK;
        }

        SpiderRoute verticalRoute = findFastestVerticalRoute(entityLoc, targetLoc);
        // Climbs when a wall route exists and any of these holds: more than 1.75 blocks of height
        // difference (for example a target 2 blocks up, even at close range), distance over 8, or
        // at least four stuck checks.
        if (verticalRoute != null && (Math.abs(targetLoc.getY() - entityLoc.getY()) > 1.75 || dist > 8.0 || stuckTicks >= 4)) {
            cachedRoute = verticalRoute;
            return SpiderMovementMode.CLIMBING;
        }

        // This branch leaves cachedRoute unchanged.
        if (dist > 5.0 && shouldJumpAcross(entityLoc, targetLoc)) {
            return SpiderMovementMode.JUMPING;
        }

        cachedRoute = null;
        return SpiderMovementMode.GROUND;
    }

    /**
     * Only CLIMBING reuses the cached route. CEILING and ROOF_FLANK rerun their searches on every
     * update, so their targets follow a moving player. Each mode falls back to a ground prediction
     * or the target's own location.
     */
    private Location calculateSpiderTargetPosition(LivingEntity entity, LivingEntity target, SpiderMovementMode mode, double dist) {
        Location entityLoc = entity.getLocation();
        Location targetLoc = target.getLocation();

        switch (mode) {
            case CLIMBING:
                SpiderRoute route = cachedRoute != null && cachedRoute.mode == SpiderMovementMode.CLIMBING
                        ? cachedRoute
                        : findFastestVerticalRoute(entityLoc, targetLoc);
                return route != null ? route.waypoint : predictedGroundTarget(entity, target, dist);

            case CEILING:
                Location ceiling = findCeilingAttackPosition(entityLoc, targetLoc);
                if (ceiling != null) return ceiling;
                SpiderRoute climbRoute = findFastestVerticalRoute(entityLoc, targetLoc);
                return climbRoute != null ? climbRoute.waypoint : predictedGroundTarget(entity, target, dist);

            case ROOF_FLANK:
                Location roof = findRoofFlankPosition(entityLoc, targetLoc);
                return roof != null ? roof : predictedGroundTarget(entity, target, dist);

            case JUMPING:
                return calculateJumpTarget(entityLoc, targetLoc);

            case AMBUSH:
                Location ambush = findAmbushPosition(entityLoc, targetLoc);
                return ambush != null ? ambush : targetLoc;

            case GROUND:
            default:
                return predictedGroundTarget(entity, target, dist);
        }
    }

    /**
     * Uses the base class prediction, or the current location when it returns null. That point is
     * then moved to a nearby safe spot through LocationUtil, and the raw point is kept when no
     * safe spot is found.
     */
    private Location predictedGroundTarget(LivingEntity entity, LivingEntity target, double dist) {
        Location predicted = predictTargetLocation(target, dist);
        if (predicted == null) predicted = target.getLocation();

        Location safe = LocationUtil.findNearestSafeLocation(predicted, 3);
        if (safe != null) return safe;
        return predicted;
    }

    /**
     * Dispatches on movementMode, which onUpdate just used to compute moveTarget. The spider faces
     * the target afterward in every mode.
     */
    private void executeSpiderMovement(LivingEntity entity, LivingEntity target, Location moveTarget, double dist) {
        switch (movementMode) {
            case CLIMBING:
                executeClimbingMovement(entity, moveTarget);
                break;

            case CEILING:
                executeCeilingMovement(entity, moveTarget);
                break;

            case ROOF_FLANK:
                executeRoofFlankMovement(entity, moveTarget, dist);
                break;

            case JUMPING:
                executeJumpingMovement(entity, moveTarget, dist);
                break;

            case AMBUSH:
                executeAmbushMovement(entity, target, moveTarget);
                break;

            case GROUND:
            default:
                executeGroundMovement(entity, moveTarget, dist);
                break;
        }

        lookAt(entity, target);
    }

    /**
     * Clears climb state and smoothing, since ground movement is left entirely to pathfinding.
     */
    private void executeGroundMovement(LivingEntity entity, Location target, double dist) {
        isClimbing = false;
        isOnCeiling = false;
        currentVelocity = null;

        // An existing path is kept until the cooldown expires. An entity that is not a Mob always
        // gets a new moveTo.
        if (repathCooldown > 0 && entity instanceof org.bukkit.entity.Mob mob && PlatformAdapter.hasPath(mob)) {
            return;
        }

        moveTo(entity, target, calculateSpiderSpeed(dist));
        // Longer cooldown when far: 10 updates beyond 10 blocks, otherwise 7, so close pursuit
        // repaths more often.
        repathCooldown = dist > 10.0 ? 10 : 7;
    }

    /**
     * Pathfinding and velocity assist act together: moveTo is reissued when the cooldown expires
     * or no path is active, and the assist adds upward pull only beside a wall.
     */
    private void executeClimbingMovement(LivingEntity entity, Location target) {
        isOnCeiling = false;
        if (repathCooldown <= 0 || !(entity instanceof org.bukkit.entity.Mob mob) || !PlatformAdapter.hasPath(mob)) {
            moveTo(entity, target, speed * 1.03);
            repathCooldown = 6;
        }

        // Keep pathing toward the waypoint and add smoothed climb velocity
        // while a wall is adjacent.
        if (hasClimbableSurface(entity.getLocation())) {
            applySmoothClimbAssist(entity, target);
            isClimbing = true;
        } else {
            isClimbing = false;
        }
    }

    /**
     * Like climbing, but with an 8-update repath cooldown. The climb assist applies only while the
     * waypoint is more than 1.2 blocks higher, so the spider is not pulled along flat roofs.
     */
    private void executeRoofFlankMovement(LivingEntity entity, Location target, double dist) {
        isOnCeiling = false;
        if (repathCooldown <= 0 || !(entity instanceof org.bukkit.entity.Mob mob) || !PlatformAdapter.hasPath(mob)) {
            moveTo(entity, target, calculateSpiderSpeed(dist) * 1.02);
            repathCooldown = 8;
        }

        // Assist climbing only when the flank waypoint is above and a wall is adjacent.
        if (target.getY() > entity.getLocation().getY() + 1.2 && hasClimbableSurface(entity.getLocation())) {
            applySmoothClimbAssist(entity, target);
            isClimbing = true;
        } else {
            isClimbing = false;
        }
    }

    /**
     * Works in two phases. Without ceiling contact it paths toward a climb waypoint leading to the
     * under-ceiling spot. Once touching a ceiling, it stops pathing and steers by smoothed
     * velocity at speed × 0.16.
     */
    private void executeCeilingMovement(LivingEntity entity, Location target) {
        Location current = entity.getLocation();
        isClimbing = hasClimbableSurface(current);
        isOnCeiling = hasCeilingContact(current);

        if (!isOnCeiling) {
            if (repathCooldown <= 0 || !(entity instanceof org.bukkit.entity.Mob mob) || !PlatformAdapter.hasPath(mob)) {
                SpiderRoute route = findFastestVerticalRoute(current, target);
                Location routeTarget = route != null ? route.waypoint : target;
                moveTo(entity, routeTarget, speed);
                repathCooldown = 7;
            }
            if (isClimbing) applySmoothClimbAssist(entity, target);
            return;
        }

        applySmoothCeilingMotion(entity, target, speed * 0.16);
    }

    /**
     * Jumps only on the ground with attackCooldown at zero. Horizontal speed is 0.48 + 0.035 ×
     * dist, capped at 0.72: at dist 6 it is 0.69, and from about 6.9 blocks on it is capped.
     * Vertical speed is always 0.42.
     */
    private void executeJumpingMovement(LivingEntity entity, Location target, double dist) {
        if (attackCooldown <= 0 && entity.isOnGround()) {
            Vector direction = target.toVector().subtract(entity.getLocation().toVector());
            direction.setY(0);
            // A target directly above or below gives no horizontal direction, so ground movement
            // takes over.
            if (direction.lengthSquared() < 0.001) {
                executeGroundMovement(entity, target, dist);
                return;
            }
            direction.normalize().multiply(Math.min(0.48 + dist * 0.035, 0.72));
            direction.setY(0.42);
            entity.setVelocity(direction);
            currentVelocity = direction.clone();
            attackCooldown = 18;
            // Switching to GROUND makes the next update re-select the mode, since GROUND leaves no
            // cached route to follow.
            movementMode = SpiderMovementMode.GROUND;
            ticksInMode = 0;
            return;
        }

        executeGroundMovement(entity, target, dist);
    }

    /**
     * Until the spider is over the target it moves like CEILING mode toward ambushPos. Once above,
     * it drops when attackCooldown is zero and otherwise applies no velocity during this update.
     */
    private void executeAmbushMovement(LivingEntity entity, LivingEntity target, Location ambushPos) {
        Location entityLoc = entity.getLocation();
        Location targetLoc = target.getLocation();
        if (!isAboveTarget(entityLoc, targetLoc)) {
            // Get above the target first.
            executeCeilingMovement(entity, ambushPos);
            return;
        }

        // Once above the player, drop down onto them with a small horizontal push.
        if (attackCooldown <= 0) {
            Vector drop = targetLoc.toVector().subtract(entityLoc.toVector());
            drop.setY(-0.72);
            // The normalize also scales the vertical part, so the horizontal push stays below
            // 0.18. For a 1-block horizontal offset the vector (1, -0.72) has length about 1.23,
            // giving an x speed of about 0.146 before y is reset to -0.72.
            if (drop.lengthSquared() > 0.001) drop.normalize().multiply(0.18).setY(-0.72);
            entity.setVelocity(drop);
            attackCooldown = 22;
            movementMode = SpiderMovementMode.GROUND;
            ticksInMode = 0;
            isOnCeiling = false;
        }
    }

    /**
     * Hits only in CEILING or AMBUSH mode, when within attackRange horizontally and between 0.7
     * and 3.4 blocks above the target. With attackRange 2, a spider 1.5 blocks away horizontally
     * and 2 blocks up attacks.
     */
    private void executeCeilingAttack(LivingEntity entity, LivingEntity target, double distSq) {
        if (attackCooldown > 0 || !(entity instanceof Spider)) return;
        if (movementMode != SpiderMovementMode.AMBUSH && movementMode != SpiderMovementMode.CEILING) return;

        Location entityLoc = entity.getLocation();
        Location targetLoc = target.getLocation();
        double horizontalSq = horizontalDistanceSquared(entityLoc, targetLoc);
        double vertical = entityLoc.getY() - targetLoc.getY();

        // Attack only when close horizontally and somewhat above the target.
        if (horizontalSq <= attackRange * attackRange && vertical > 0.7 && vertical <= 3.4) {
            try {
                entity.attack(target);
            } catch (Throwable ignored) {
            }
            // Set even if attack threw, so a failing attack is retried at most every 20 updates.
            attackCooldown = 20;
        }
    }

    /**
     * Exponential smoothing: each update keeps 72% of the previous velocity and adds 28% of the
     * desired one. Desired vertical speed is heightDiff × 0.08, clamped between -0.08 and
     * climbSpeed × 0.16. With climbSpeed 1 and a waypoint 5 blocks up, 0.4 is clamped to 0.16.
     */
    private void applySmoothClimbAssist(LivingEntity entity, Location target) {
        if (currentVelocity == null) currentVelocity = entity.getVelocity().clone();
        Location current = entity.getLocation();
        Vector desired = target.toVector().subtract(current.toVector());
        double heightDiff = target.getY() - current.getY();
        desired.setY(0);
        if (desired.lengthSquared() > 0.001) desired.normalize().multiply(speed * 0.14);
        desired.setY(Math.max(-0.08, Math.min(climbSpeed * 0.16, heightDiff * 0.08)));
        // Bukkit's Vector.multiply changes the vector in place, so currentVelocity and desired are
        // both modified here, not copied.
        currentVelocity = currentVelocity.multiply(0.72).add(desired.multiply(0.28));
        entity.setVelocity(currentVelocity);
    }

    /**
     * Steers horizontally at moveSpeed and nudges height toward one block below the nearest solid
     * block within four blocks above. At y 64.3 under a ceiling block at 66, the nudge is (65 −
     * 64.3) × 0.08 = 0.056, inside the -0.06 to 0.08 clamp. The 82/18 blend reacts more slowly
     * than climbing.
     */
    private void applySmoothCeilingMotion(LivingEntity entity, Location target, double moveSpeed) {
        if (currentVelocity == null) currentVelocity = entity.getVelocity().clone();
        Location current = entity.getLocation();
        Vector desired = target.toVector().subtract(current.toVector());
        desired.setY(0);
        if (desired.lengthSquared() > 0.001) desired.normalize().multiply(moveSpeed);
        double ceilingY = findNearestCeilingY(current);
        double yAdjust = 0;
        if (!Double.isNaN(ceilingY)) {
            yAdjust = Math.max(-0.06, Math.min(0.08, (ceilingY - 1.0 - current.getY()) * 0.08));
        }
        desired.setY(yAdjust);
        currentVelocity = currentVelocity.multiply(0.82).add(desired.multiply(0.18));
        entity.setVelocity(currentVelocity);
    }

    /**
     * Finds a wall route that keeps climbing in the target's direction.
     */
    private SpiderRoute findFastestVerticalRoute(Location from, Location to) {
        // Returns null across worlds or when no cell qualifies. With equal horizontal positions
        // the search faces +x. Candidates lie 1 to 9 steps forward and up to 4 to each side, from
        // 2 below the lower Y to 8 above the higher Y. At both Y 64 that is 9 × 9 × 11 = 891
        // cells.
        World world = from.getWorld();
        if (world == null || !world.equals(to.getWorld())) return null;

        Vector forward = to.toVector().subtract(from.toVector());
        forward.setY(0);
        if (forward.lengthSquared() < 0.001) forward = new Vector(1, 0, 0); else forward.normalize();
        Vector side = new Vector(-forward.getZ(), 0, forward.getX());

        SpiderRoute best = null;
        int fromY = from.getBlockY();
        int targetY = to.getBlockY();
        int minY = Math.max(world.getMinHeight() + 1, Math.min(fromY, targetY) - 2);
        int maxY = Math.min(world.getMaxHeight() - 2, Math.max(fromY, targetY) + 8);

        // Scan a forward-biased lattice rather than every block in a cube.
        for (int step = 1; step <= 9; step++) {
            for (int offset = -4; offset <= 4; offset++) {
                Location column = from.clone().add(forward.clone().multiply(step)).add(side.clone().multiply(offset));
                for (int y = minY; y <= maxY; y++) {
                    Location check = new Location(world, column.getBlockX() + 0.5, y, column.getBlockZ() + 0.5);
                    // A candidate needs two passable blocks for the spider's body and a climbable
                    // block beside it.
                    if (!isSpiderPassage(check) || !hasClimbableSurface(check)) continue;

                    double verticalGain = Math.max(0, check.getY() - from.getY());
                    double progress = horizontalDistance(from, to) - horizontalDistance(check, to);
                    // Lowest cost wins. Cost counts travel from the spider, 0.38 per block of
                    // height change and 0.55 per block still left to the target. It subtracts 0.35
                    // per block of progress and 0.18 per block gained upward, then adds 20 for
                    // danger and subtracts 3 under a ceiling.
                    double cost = horizontalDistance(from, check)
                            + Math.abs(check.getY() - from.getY()) * 0.38
                            + horizontalDistance(check, to) * 0.55
                            - progress * 0.35
                            - verticalGain * 0.18;
                    if (PathfindingUtil.isDangerousLocation(check)) cost += 20;
                    if (hasCeilingContact(check)) cost -= 3;

                    if (best == null || cost < best.score) best = new SpiderRoute(check, SpiderMovementMode.CLIMBING, cost);
                }
            }
        }
        return best;
    }

    /**
     * Bases its search on the target's horizontal look direction, or the line from the spider when
     * the target looks straight up or down. It tries five spots: 4 blocks to either side, 4.5
     * behind, and two rear diagonals. Each is lifted to the lowest safe height 2 to 9 blocks above
     * the target and scored, and the best spot is returned only if its score reaches 2.0.
     */
    private Location findRoofFlankPosition(Location from, Location target) {
        World world = from.getWorld();
        if (world == null || !world.equals(target.getWorld())) return null;

        Vector facing = target.getDirection();
        facing.setY(0);
        if (facing.lengthSquared() < 0.001) {
            facing = target.toVector().subtract(from.toVector());
            facing.setY(0);
        }
        if (facing.lengthSquared() < 0.001) facing = new Vector(1, 0, 0); else facing.normalize();
        Vector side = new Vector(-facing.getZ(), 0, facing.getX());

        Location best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (Vector offset : new Vector[]{
                side.clone().multiply(4.0),
                side.clone().multiply(-4.0),
                facing.clone().multiply(-4.5),
                side.clone().multiply(2.5).subtract(facing.clone().multiply(3.0)),
                side.clone().multiply(-2.5).subtract(facing.clone().multiply(3.0))
        }) {
            for (int y = target.getBlockY() + 2; y <= target.getBlockY() + 8; y++) {
                Location raw = new Location(world, target.getX() + offset.getX(), y, target.getZ() + offset.getZ());
                Location safe = findSafeAtOrAbove(raw, target.getBlockY() + 2, target.getBlockY() + 9);
                if (safe == null || PathfindingUtil.hasDangerousDrop(safe) || PathfindingUtil.isDangerousLocation(safe)) continue;

                // Score is height gain, plus 1.2 per block of progress, minus 0.18 per block
                // travelled, minus the gap from an ideal 4-block distance. Out of sight adds 5 and
                // a wall adds 3. A spot 3 blocks up at exactly 4 blocks, reached by 7 blocks of
                // travel from 10 away, scores 3 + 7.2 − 1.26 = 8.94.
                double score = safe.getY() - target.getY();
                score += (horizontalDistance(from, target) - horizontalDistance(safe, target)) * 1.2;
                score -= horizontalDistance(from, safe) * 0.18;
                score -= Math.abs(horizontalDistance(safe, target) - 4.0);
                if (!LocationUtil.hasLineOfSight(target.clone().add(0, 1.4, 0), safe.clone().add(0, 0.8, 0))) score += 5;
                if (hasClimbableSurface(safe)) score += 3;
                if (score > bestScore) {
                    bestScore = score;
                    best = safe;
                }
            }
        }

        return bestScore >= 2.0 ? best : null;
    }

    /**
     * Scans upward from 2 to 8 blocks above the target for the first solid block with open space
     * beneath. It returns the centre of that open block, so a player at Y 64 under a block at 67
     * gives Y 66. The spot is used only if the spider can reach it by a climb route or already
     * touches a wall or ceiling.
     */
    private Location findCeilingAttackPosition(Location from, Location target) {
        World world = from.getWorld();
        if (world == null || !world.equals(target.getWorld())) return null;

        for (int y = target.getBlockY() + 2; y <= target.getBlockY() + 8; y++) {
            Block ceiling = world.getBlockAt(target.getBlockX(), y, target.getBlockZ());
            Block below = ceiling.getRelative(BlockFace.DOWN);
            if (!ceiling.getType().isSolid() || !LocationUtil.isPassable(below)) continue;

            Location underside = new Location(world, target.getBlockX() + 0.5, y - 1.0, target.getBlockZ() + 0.5);
            if (!LocationUtil.isPassable(underside.getBlock())) continue;

            SpiderRoute route = findFastestVerticalRoute(from, underside);
            if (route != null || hasCeilingContact(from) || hasClimbableSurface(from)) return underside;
        }
        return null;
    }

    /**
     * Never returns null: the ceiling spot comes first, then the roof flank, then the target's own
     * location.
     */
    private Location findAmbushPosition(Location from, Location target) {
        Location ceiling = findCeilingAttackPosition(from, target);
        if (ceiling != null) return ceiling;
        Location roof = findRoofFlankPosition(from, target);
        if (roof != null) return roof;
        return target;
    }

    /**
     * Aims 55% of the horizontal distance toward the target, at most 5 blocks: dist 6 gives 3.3
     * blocks and dist 12 is capped at 5. The result is moved to a safe Y when LocationUtil finds
     * one.
     */
    private Location calculateJumpTarget(Location from, Location to) {
        Vector direction = to.toVector().subtract(from.toVector());
        direction.setY(0);
        if (direction.lengthSquared() < 0.001) return to;
        direction.normalize().multiply(Math.min(horizontalDistance(from, to) * 0.55, 5.0));
        Location jumpTarget = from.clone().add(direction);
        Location safe = LocationUtil.findSafeY(jumpTarget);
        return safe != null ? safe : jumpTarget;
    }

    /**
     * Samples 1 to 4 blocks toward the target at the spider's height. It reports a gap when both
     * the block under a sample and the one beneath it are not solid, so a one-block dip does not
     * trigger a jump.
     */
    private boolean shouldJumpAcross(Location from, Location to) {
        Vector direction = to.toVector().subtract(from.toVector());
        direction.setY(0);
        if (direction.lengthSquared() < 0.001) return false;
        direction.normalize();

        for (int i = 1; i <= 4; i++) {
            Location check = from.clone().add(direction.clone().multiply(i));
            Block ground = check.getBlock().getRelative(BlockFace.DOWN);
            Block twoBelow = ground.getRelative(BlockFace.DOWN);
            if (!ground.getType().isSolid() && !twoBelow.getType().isSolid()) return true;
        }
        return false;
    }

    /**
     * Faster when far, slower when close: over 15 blocks ×1.22, over 8 ×1.08, under 3.5 ×0.86,
     * otherwise base speed.
     */
    private double calculateSpiderSpeed(double dist) {
        if (dist > 15) return speed * 1.22;
        if (dist > 8) return speed * 1.08;
        if (dist < 3.5) return speed * 0.86;
        return speed;
    }

    /**
     * Any living, valid entity in the same world passes. Players must also be online and not in
     * creative or spectator mode.
     */
    private boolean isValidTarget(LivingEntity entity, LivingEntity target) {
        if (target == null || target.isDead() || !target.isValid()) return false;
        if (!target.getWorld().equals(entity.getWorld())) return false;
        if (target instanceof Player player) {
            if (!player.isOnline()) return false;
            GameMode mode = player.getGameMode();
            if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) return false;
        }
        return true;
    }

    /**
     * Applies only to players in bright daytime. The spider stays passive unless its vanilla
     * target already is this player, and an exception while reading that target also counts as
     * passive.
     */
    private boolean shouldStayPassiveInBrightLight(LivingEntity entity, LivingEntity target) {
        if (!(target instanceof Player)) return false;
        if (!isBrightPassiveMoment(entity)) return false;
        if (entity instanceof org.bukkit.entity.Mob mob) {
            try {
                return !target.equals(mob.getTarget());
            } catch (Throwable ignored) {
                return true;
            }
        }
        return true;
    }

    /**
     * Day-like covers world time below 12500 or above 23500 ticks. Bukkit's getLightLevel combines
     * sky and block light at the spider's block, so a block lit to 12 by a lamp during the day
     * also qualifies.
     */
    private boolean isBrightPassiveMoment(LivingEntity entity) {
        Location loc = entity.getLocation();
        World world = loc.getWorld();
        if (world == null) return false;
        long time = world.getTime();
        boolean dayLike = time < 12500 || time > 23500;
        return dayLike && loc.getBlock().getLightLevel() >= 12;
    }

    private void updateStuckState(Location current) {
        // lastLocation is refreshed only by the check on each fifth tick, so the check measures
        // movement over the last five ticks, against the targetPos chosen on the previous update.
        if (lastLocation == null) {
            lastLocation = current.clone();
            return;
        }
        if (ticks % 5 != 0) {
            return;
        }
        // Counts as stuck when the spider moved less than about 0.16 blocks (0.025 squared) over
        // five updates while still more than 3 blocks from its goal.
        if (current.distanceSquared(lastLocation) < 0.025 && targetPos != null && current.distanceSquared(targetPos) > 9.0) {
            stuckTicks++;
        } else {
            stuckTicks = 0;
        }
        lastLocation = current.clone();
    }

    /**
     * True when any side neighbour, or the block above that neighbour, is climbable, so a wall at
     * head height alone is enough.
     */
    private boolean hasClimbableSurface(Location loc) {
        Block block = loc.getBlock();
        for (BlockFace face : HORIZONTAL_FACES) {
            Block relative = block.getRelative(face);
            if (LocationUtil.isClimbable(relative) || LocationUtil.isClimbable(relative.getRelative(BlockFace.UP))) return true;
        }
        return false;
    }

    /**
     * The second probe 0.7 higher reaches one block further when the spider is high in its block.
     * At Y 64.5 the checks cover blocks 65 through 67.
     */
    private boolean hasCeilingContact(Location loc) {
        return hasCeilingAbove(loc) || hasCeilingAbove(loc.clone().add(0, 0.7, 0));
    }

    private boolean hasCeilingAbove(Location loc) {
        Block above = loc.getBlock().getRelative(BlockFace.UP);
        return above.getType().isSolid() || above.getRelative(BlockFace.UP).getType().isSolid();
    }

    /**
     * Returns the first solid block Y from 1 to 4 blocks above, capped below the world top, or NaN
     * when none is found. The ceiling motion then skips its height correction.
     */
    private double findNearestCeilingY(Location loc) {
        World world = loc.getWorld();
        if (world == null) return Double.NaN;
        for (int y = loc.getBlockY() + 1; y <= Math.min(world.getMaxHeight() - 1, loc.getBlockY() + 4); y++) {
            if (world.getBlockAt(loc.getBlockX(), y, loc.getBlockZ()).getType().isSolid()) return y;
        }
        return Double.NaN;
    }

    /**
     * Both feet and head blocks must be passable.
     */
    private boolean isSpiderPassage(Location loc) {
        Block feet = loc.getBlock();
        return LocationUtil.isPassable(feet) && LocationUtil.isPassable(feet.getRelative(BlockFace.UP));
    }

    /**
     * Ignores raw's own Y: it returns the lowest safe block between minY and maxY, clamped to
     * world limits, centred on its block and keeping raw's yaw and pitch.
     */
    private Location findSafeAtOrAbove(Location raw, int minY, int maxY) {
        World world = raw.getWorld();
        if (world == null) return null;
        for (int y = Math.max(world.getMinHeight() + 1, minY); y <= Math.min(world.getMaxHeight() - 2, maxY); y++) {
            Location check = new Location(world, raw.getX(), y, raw.getZ(), raw.getYaw(), raw.getPitch());
            if (LocationUtil.isSafeLocation(check)) {
                return new Location(world, check.getBlockX() + 0.5, check.getBlockY(), check.getBlockZ() + 0.5, raw.getYaw(), raw.getPitch());
            }
        }
        return null;
    }

    /**
     * Within sqrt(5), about 2.24 blocks horizontally, and more than 1.2 blocks higher.
     */
    private boolean isAboveTarget(Location spider, Location target) {
        return horizontalDistanceSquared(spider, target) <= 5.0 && spider.getY() > target.getY() + 1.2;
    }

    private double horizontalDistance(Location first, Location second) {
        return Math.sqrt(horizontalDistanceSquared(first, second));
    }

    private double horizontalDistanceSquared(Location first, Location second) {
        double dx = first.getX() - second.getX();
        double dz = first.getZ() - second.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Keeps the vanilla targeting in line with the context target, and ignores any failure so
     * movement continues.
     */
    private void trySetTarget(LivingEntity entity, LivingEntity target) {
        if (entity instanceof org.bukkit.entity.Mob mob) {
            try {
                mob.setTarget(target);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Clears the vanilla target only when it is this target, so a target chosen by other logic
     * stays.
     */
    private void clearVanillaTarget(LivingEntity entity, LivingEntity target) {
        if (entity instanceof org.bukkit.entity.Mob mob) {
            try {
                if (target.equals(mob.getTarget())) mob.setTarget(null);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Resets every counter, cached route and the mode, so a new run starts in GROUND with no stale
     * smoothing or stuck history.
     */
    @Override
    public void onEnter(LivingEntity entity) {
        ticksInMode = 0;
        ticks = 0;
        repathCooldown = 0;
        attackCooldown = 0;
        stuckTicks = 0;
        targetPos = null;
        currentVelocity = null;
        cachedRoute = null;
        lastLocation = null;
        movementMode = SpiderMovementMode.GROUND;
        isClimbing = false;
        isOnCeiling = false;
    }

    /**
     * Keeps the counters and mode until onEnter resets them; only movement state and flags are
     * cleared here.
     */
    @Override
    public void onExit(LivingEntity entity) {
        super.onExit(entity);
        targetPos = null;
        currentVelocity = null;
        cachedRoute = null;
        lastLocation = null;
        isClimbing = false;
        isOnCeiling = false;
    }

    public SpiderMovementMode getMovementMode() {
        return movementMode;
    }

    public boolean isClimbing() {
        return isClimbing;
    }

    public boolean isOnCeiling() {
        return isOnCeiling;
    }

    public enum SpiderMovementMode {
        GROUND, CLIMBING, CEILING, ROOF_FLANK, JUMPING, AMBUSH
    }

    /**
     * A waypoint tagged with the mode that produced it. score holds the climb-route cost, where
     * lower is better, and is 0 for ceiling and flank routes built by determineOptimalMode.
     */
    private static final class SpiderRoute {
        private final Location waypoint;
        private final SpiderMovementMode mode;
        private final double score;

        private SpiderRoute(Location waypoint, SpiderMovementMode mode, double score) {
            this.waypoint = waypoint;
            this.mode = mode;
            this.score = score;
        }
    }
}
