/*
 * Steers a creeper toward a living target and holds it near the target. canStart keeps or finds a
 * target and only starts when that target is within giveUpRange. onUpdate then runs each tick:
 * inside pressureRange the creeper only faces the target; otherwise it picks a new approach point
 * when the cooldown runs out, it is stuck, or the target has moved away from that point, and it
 * moves there. The tick counter, repath cooldown, stuck counter, last location and current
 * approach carry over between ticks, and onEnter resets them.
 */
package dev.brivitec.sentientmobs.ai.behavior.creeper;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.BaseBehavior;
import dev.brivitec.sentientmobs.util.LocationUtil;
import dev.brivitec.sentientmobs.util.PathfindingUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class SmartCreeperBehavior extends BaseBehavior {
    private final double detectionRange;
    private final double giveUpRange;
    private final double speed;
    private final double pressureRange;

    /**
     * ticks paces the stuck check, and repathCooldown counts down each update until the approach
     * point is picked again.
     */
    private int ticks;
    private int repathCooldown;
    private int stuckTicks;
    private Location lastLocation;
    private Location currentApproach;

    public SmartCreeperBehavior(double detectionRange, double giveUpRange, double speed, double pressureRange) {
        super("SmartCreeper", 14);
        this.detectionRange = detectionRange;
        this.giveUpRange = giveUpRange;
        this.speed = speed;
        this.pressureRange = pressureRange;
    }

    @Override
    public boolean canStart(LivingEntity entity) {
        if (!(entity instanceof Creeper)) return false;
        if (context == null) return false;

        LivingEntity target = context.getTarget();
        if (!isValidTarget(entity, target)) {
            target = findNearestTarget(entity, detectionRange);
            if (target == null) return false;
            context.setTarget(target);
        }

        trySetTarget(entity, target);
        // The start test uses squared distance, so a giveUpRange of 20 compares against 400 with
        // no square root.
        return entity.getLocation().distanceSquared(target.getLocation()) <= giveUpRange * giveUpRange;
    }

    @Override
    public boolean onUpdate(LivingEntity entity) {
        if (context == null) return false;

        LivingEntity target = context.getTarget();
        if (!isValidTarget(entity, target)) {
            target = findNearestTarget(entity, detectionRange);
            if (target == null) return false;
            context.setTarget(target);
        }

        Location entityLoc = entity.getLocation();
        Location targetLoc = target.getLocation();
        double distSq = entityLoc.distanceSquared(targetLoc);
        if (distSq > giveUpRange * giveUpRange) return false;

        ticks++;
        // The cooldown drops by one each update and stops at zero, so a zero value forces a new
        // approach point.
        repathCooldown = Math.max(0, repathCooldown - 1);
        trySetTarget(entity, target);
        updateStuckState(entityLoc);

        double distance = Math.sqrt(distSq);
        // Inside pressureRange the stored approach point is cleared, so leaving that range
        // triggers a new choice on the next update.
        if (distance <= pressureRange) {
            currentApproach = null;
            lookAt(entity, target);
            return true;
        }

        if (shouldRefreshApproach(targetLoc)) {
            currentApproach = chooseApproach(entity, target, distance);
            // 144 is 12 squared, so beyond 12 blocks the point is kept for 14 updates, and at 12
            // blocks or closer for 9.
            repathCooldown = distSq > 144 ? 14 : 9;
        }

        if (currentApproach != null) {
            double moveSpeed = calculateMoveSpeed(distance, entity.hasLineOfSight(target));
            moveTo(entity, currentApproach, moveSpeed);
        }

        lookAt(entity, target);
        return true;
    }

    private boolean shouldRefreshApproach(Location targetLoc) {
        // Six stuck counts, or a target more than 7 blocks (49 squared) from the stored point in
        // the same world, also force a new choice.
        if (currentApproach == null || repathCooldown <= 0 || stuckTicks >= 6) return true;
        return currentApproach.getWorld() != null
                && currentApproach.getWorld().equals(targetLoc.getWorld())
                && currentApproach.distanceSquared(targetLoc) > 49;
    }

    private boolean isRangedWeapon(ItemStack item) {
        if (item == null) return false;
        Material type = item.getType();
        return type == Material.BOW || type == Material.CROSSBOW || type == Material.TRIDENT;
    }

    private Location chooseApproach(LivingEntity entity, LivingEntity target, double distance) {
        Location entityLoc = entity.getLocation();
        Location targetLoc = target.getLocation();
        // When the prediction is null, the target's current position is used as the first
        // candidate.
        Location predicted = predictTargetLocation(target, distance);
        if (predicted == null) predicted = targetLoc;

        boolean targetHoldsRanged = false;
        if (SentientMobs.getInstance().getConfigManager().isAdaptiveLearning() && target instanceof Player player) {
            ItemStack mainHand = player.getInventory().getItemInMainHand();
            ItemStack offHand = player.getInventory().getItemInOffHand();
            targetHoldsRanged = isRangedWeapon(mainHand) || isRangedWeapon(offHand);
        }

        List<Location> candidates = new ArrayList<>();
        addSafeCandidate(candidates, predicted);

        Vector targetMotion = target.getVelocity().clone();
        targetMotion.setY(0);
        Vector facing = getTargetFacing(target);
        // The axis is the target's horizontal motion when its squared speed is above 0.02, and
        // otherwise the way the target faces.
        Vector approachAxis = targetMotion.lengthSquared() > 0.02 ? targetMotion.normalize() : facing;
        if (approachAxis.lengthSquared() < 0.001) {
            approachAxis = horizontalDirection(entityLoc, targetLoc).multiply(-1);
        }

        // Rotating the axis 90 degrees in the horizontal plane gives the side vector for the two
        // orbit points left and right of the target.
        Vector side = new Vector(-approachAxis.getZ(), 0, approachAxis.getX());
        double orbit = distance > 12 ? 4.5 : 3.2;
        addSafeCandidate(candidates, targetLoc.clone().add(side.clone().multiply(orbit)));
        addSafeCandidate(candidates, targetLoc.clone().subtract(side.clone().multiply(orbit)));
        // This candidate lies 3.6 blocks from the target, opposite to the axis direction.
        addSafeCandidate(candidates, targetLoc.clone().subtract(approachAxis.clone().multiply(3.6)));

        if (stuckTicks >= 6) {
            Location recovery = LocationUtil.findIntermediateWaypoint(entityLoc, targetLoc, 12);
            addSafeCandidate(candidates, recovery);
        }

        Location best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        // A candidate in another world, or one that fails any of the three safety checks, is
        // skipped and never scored.
        for (Location candidate : candidates) {
            if (candidate == null || candidate.getWorld() == null || !candidate.getWorld().equals(entityLoc.getWorld())) {
                continue;
            }
            if (!LocationUtil.isSafeLocation(candidate)
                    || PathfindingUtil.hasDangerousDrop(candidate)
                    || PathfindingUtil.isDangerousLocation(candidate)) {
                continue;
            }

            double candidateToTarget = candidate.distanceSquared(targetLoc);
            // For example, with the creeper 10 blocks away, a candidate 4 blocks from the target
            // and 7 from the creeper at equal height scores 6 times 6, minus 2.45, plus 12 for the
            // ring bonus, which is 45.55 before any other bonus.
            double progress = entityLoc.distance(targetLoc) - candidate.distance(targetLoc);
            double score = progress * 6.0;
            score -= entityLoc.distance(candidate) * 0.35;
            score -= Math.abs(candidate.getY() - targetLoc.getY()) * 1.5;

            // 6.25 and 36 are 2.5 and 6 squared, so the bonus goes to candidates between 2.5 and 6
            // blocks from the target.
            if (candidateToTarget >= 6.25 && candidateToTarget <= 36) {
                score += 12.0;
            }

            if (!hasLocationSight(targetLoc.clone().add(0, 1.4, 0), candidate.clone().add(0, 0.8, 0))) {
                // Points hidden from the target's eye height earn more at range, and more again
                // when the player holds a bow, crossbow or trident.
                score += distance > 8 ? (targetHoldsRanged ? 16.0 : 8.0) : (targetHoldsRanged ? 6.0 : 2.0);
            }

            if (hasCoverNear(candidate)) {
                score += distance > 10 ? (targetHoldsRanged ? 12.0 : 5.0) : (targetHoldsRanged ? 4.0 : 1.0);
            }

            if (PathfindingUtil.isPathSafe(entityLoc, candidate)) {
                score += 8.0;
            }

            // A strict comparison means that, of two equal scores, the one added first wins.
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }

        if (best != null) return best;
        // With no candidate left, the nearest safe spot within 4 of the predicted point is used,
        // and failing that the target's raw position.
        Location safeTarget = LocationUtil.findNearestSafeLocation(predicted, 4);
        return safeTarget != null ? safeTarget : targetLoc;
    }

    /**
     * Raw points are moved to a safe height by findSafeY, and points where that returns null are
     * dropped.
     */
    private void addSafeCandidate(List<Location> candidates, Location raw) {
        if (raw == null) return;
        Location safe = LocationUtil.findSafeY(raw);
        if (safe != null) {
            candidates.add(safe);
        }
    }

    private double calculateMoveSpeed(double distance, boolean hasLineOfSight) {
        // With a speed of 1.0, a creeper 12 blocks away and out of sight moves at 1.08, one 20
        // blocks away in sight at 1.04, and one 4 blocks away at 0.92.
        if (!hasLineOfSight && distance > 10) return speed * 1.08;
        if (distance > 16) return speed * 1.04;
        if (distance < 6) return speed * 0.92;
        return speed;
    }

    private void updateStuckState(Location current) {
        // On four of every five updates only the location is recorded, so on the fifth the
        // comparison is against the position one update earlier.
        if (lastLocation == null || ticks % 5 != 0) {
            lastLocation = current.clone();
            return;
        }

        // A stuck count is added only when the creeper moved less than about 0.17 blocks while
        // still more than 3 blocks from its approach point; any other result resets the count.
        if (current.distanceSquared(lastLocation) < 0.03
                && currentApproach != null
                && current.distanceSquared(currentApproach) > 9) {
            stuckTicks++;
        } else {
            stuckTicks = 0;
        }
        lastLocation = current.clone();
    }

    private boolean isValidTarget(LivingEntity entity, LivingEntity target) {
        // Non-players only need to be alive, valid and in the same world, while players must also
        // be online and not in creative or spectator mode.
        if (target == null || target.isDead() || !target.isValid()) return false;
        if (!target.getWorld().equals(entity.getWorld())) return false;
        if (target instanceof Player player) {
            if (!player.isOnline()) return false;
            return player.getGameMode() != GameMode.CREATIVE && player.getGameMode() != GameMode.SPECTATOR;
        }
        return true;
    }

    @Override
    protected LivingEntity findNearestTarget(LivingEntity entity, double range) {
        World world = entity.getWorld();
        Location loc = entity.getLocation();
        LivingEntity best = null;
        double bestScore = range * range;
        for (Player p : world.getPlayers()) {
            if (!isValidTarget(entity, p)) continue;
            double distSq = loc.distanceSquared(p.getLocation());
            if (distSq > range * range) continue;
            double score = distSq;
            if (!p.hasLineOfSight(entity)) score *= 0.78;
            if (hasCoverNear(p.getLocation())) score *= 0.9;
            if (score < bestScore) {
                bestScore = score;
                best = p;
            }
        }
        return best;
    }

    private Vector getTargetFacing(LivingEntity target) {
        Vector facing = target.getLocation().getDirection();
        facing.setY(0);
        // A near-vertical look direction has almost no horizontal part, so a fixed east-west axis
        // is returned.
        if (facing.lengthSquared() < 0.001) return new Vector(1, 0, 0);
        return facing.normalize();
    }

    private boolean hasCoverNear(Location loc) {
        // Cover means a solid block beside the feet block, or directly above one of those, in any
        // of the four horizontal directions.
        Block feet = loc.getBlock();
        for (BlockFace face : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            Block side = feet.getRelative(face);
            if (side.getType().isSolid() || side.getRelative(BlockFace.UP).getType().isSolid()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasLocationSight(Location from, Location to) {
        try {
            return LocationUtil.hasLineOfSight(from, to);
        } catch (Throwable ignored) {
            return true;
        }
    }

    private void trySetTarget(LivingEntity entity, LivingEntity target) {
        if (entity instanceof Mob mob) {
            try {
                // Errors from setting the mob's own target are swallowed, so movement still goes
                // on through moveTo.
                mob.setTarget(target);
            } catch (Throwable ignored) {}
        }
    }

    @Override
    public void onEnter(LivingEntity entity) {
        ticks = 0;
        repathCooldown = 0;
        stuckTicks = 0;
        lastLocation = null;
        currentApproach = null;
    }

    @Override
    public void onExit(LivingEntity entity) {
        super.onExit(entity);
        currentApproach = null;
        lastLocation = null;
    }
}
