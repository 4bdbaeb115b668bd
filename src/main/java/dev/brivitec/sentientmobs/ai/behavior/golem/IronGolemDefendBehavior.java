package dev.brivitec.sentientmobs.ai.behavior.golem;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.BaseBehavior;
import dev.brivitec.sentientmobs.ai.behavior.villager.VillagerDefenseBehavior;
import dev.brivitec.sentientmobs.util.PathfindingUtil;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.util.Vector;

/**
 * Iron golem behavior that defends the village while staying near a home location.
 */
public class IronGolemDefendBehavior extends BaseBehavior {

    private final double homeRadius;
    private final int repathInterval;
    private final int stuckCheckInterval;
    private final double attackRange;
    private final double speed;

    private int ticks = 0;
    private int stuckTicks = 0;
    private Location lastLocation;
    private Location homeLocation;

    private static final String MEM_HOME_LOCATION = "golem_home_location";
    private static final String MEM_DEFENDING = "golem_defending";
    private static final String MEM_TARGET_PLAYER = "golem_target_player";

    /**
     * Runs at priority 50. The path is recomputed every 20 ticks and the stuck check runs every 30
     * ticks.
     */
    public IronGolemDefendBehavior(double homeRadius, double speed, double attackRange) {
        super("IronGolemDefend", 50);
        this.homeRadius = homeRadius;
        this.speed = speed;
        this.attackRange = attackRange;
        this.repathInterval = 20;
        this.stuckCheckInterval = 30;
    }

    @Override
    public boolean canStart(LivingEntity entity) {
        if (!(entity instanceof IronGolem)) {
            return false;
        }

        // Priority 0: Village Leader Orders (Absolute)
        LivingEntity leaderTarget = getVillageLeaderDefenseTarget();
        // A leader order is checked before the grudge and natural targets, so it always wins.
        // isValidTarget also rejects leader targets beyond the home leash.
        if (leaderTarget != null && isValidTarget((IronGolem) entity, leaderTarget)) {
            // getVillageLeaderDefenseTarget returns null when context is null, so context is never
            // null here.
            context.setTarget(leaderTarget);
            context.setMemory(MEM_DEFENDING, true);
            return true;
        }

        // Start punishment if we have a persistent grudge (survives combat momentarily
        // out of reach)
        if (context != null && context.getMemory("golem_punish_target", UUID.class) != null) {
            UUID punishTargetId = context.getMemory("golem_punish_target", UUID.class);
            if (punishTargetId != null) {
                Player p = Bukkit.getPlayer(punishTargetId);
                if (p != null && p.isValid() && !p.isDead()) {
                    // The grudge is still alive! Force start this behavior to face them.
                    return true;
                }
                // Grudge is invalid, clean it out.
                context.removeMemory("golem_punish_target");
                context.removeMemory("golem_punish_origin");
                context.removeMemory("golem_punish_strikes");
            }
        }

        // Check for attackers nearby (VillagerDefenseBehavior handles most common
        // triggers)
        LivingEntity target = VillagerDefenseBehavior.getGolemTarget((IronGolem) entity);
        if (target != null) {
            if (context != null) {
                context.setTarget(target);
                context.setMemory(MEM_DEFENDING, true);
                context.setMemory(MEM_TARGET_PLAYER, target.getUniqueId());
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean onUpdate(LivingEntity entity) {
        if (!(entity instanceof IronGolem golem)) {
            return false;
        }

        if (context == null) {
            return false;
        }

        // This counter drives the attack cadence (every 20 ticks), repathing and the stuck checks.
        ticks++;

        // Determine priorities: Village Leader > Punish Persistence > Natural Golem
        // Target
        LivingEntity target = null;
        boolean isPunishing = false;

        // 0. Village Leader Orders (Absolute)
        LivingEntity leaderTarget = getVillageLeaderDefenseTarget();
        if (leaderTarget != null && isValidTarget(golem, leaderTarget)) {
            target = leaderTarget;
        }

        // 1. Punishment persistence
        if (target == null && context.getMemory("golem_punish_target", UUID.class) != null) {
            UUID punishTargetId = context.getMemory("golem_punish_target", UUID.class);
            if (punishTargetId != null) {
                Player p = Bukkit.getPlayer(punishTargetId);
                if (p != null && p.isValid() && !p.isDead()) {
                    Location origin = context.getMemory("golem_punish_origin", Location.class);
                    Integer strikes = context.getMemory("golem_punish_strikes", Integer.class);

                    // The leash is 30 blocks from where the punishment began, compared squared
                    // (900); another world is out of range. Without an origin there is no range
                    // limit, and without a strike count there is no strike limit.
                    boolean outOfRange = origin != null && (!p.getWorld().equals(origin.getWorld())
                            || p.getLocation().distanceSquared(origin) > 30.0 * 30.0);
                    boolean outOfStrikes = strikes != null && strikes <= 0;

                    // Either limit ends the grudge and clears its memory. The natural target below
                    // then takes over.
                    if (!outOfRange && !outOfStrikes) {
                        target = p;
                        isPunishing = true; // Override priority to stick with revenge
                    } else {
                        context.removeMemory("golem_punish_target");
                        context.removeMemory("golem_punish_origin");
                        context.removeMemory("golem_punish_strikes");
                    }
                } else {
                    // Target offline/dead
                    context.removeMemory("golem_punish_target");
                    context.removeMemory("golem_punish_origin");
                    context.removeMemory("golem_punish_strikes");
                }
            }
        }

        // 2. Natural Golem Target (only if not actively punishing someone specific)
        if (!isPunishing && target == null) {
            target = VillagerDefenseBehavior.getGolemTarget(golem);
        }

        if (isValidTarget(golem, target) && target != null) {
            // Set home location if not set
            if (homeLocation == null) {
                homeLocation = golem.getLocation().clone();
                context.setMemory(MEM_HOME_LOCATION, homeLocation);
            }

            // Set golem target
            golem.setTarget(target);

            // Check if in attack range
            double distSq = golem.getLocation().distanceSquared(target.getLocation());
            // Compared squared, so an attackRange of 3 means within 9.
            if (distSq <= attackRange * attackRange) {
                // In attack range - stop and attack
                stopMoving(golem);
                // At 20 ticks per second this attacks once a second. A strike is used only on
                // ticks where an attack is made, and the count never goes below zero.
                if (ticks % 20 == 0) { // Attack every second
                    golem.attack(target);
                    // Use up one punishment strike per hit
                    if (isPunishing) {
                        Integer strikes = context.getMemory("golem_punish_strikes", Integer.class);
                        if (strikes != null && strikes > 0) {
                            context.setMemory("golem_punish_strikes", strikes - 1);
                        }
                    }
                }
                // Returns before the repath block, so the golem does not move while in range.
                return true;
            }

            // Need to move toward target
            if (ticks % repathInterval == 0) {
                // Check home distance first
                if (homeLocation != null) {
                    double distFromHome = golem.getLocation().distanceSquared(homeLocation);
                    // The golem's leash is homeRadius + 15. For example, a homeRadius of 20 allows
                    // 35 blocks (1225 squared). Breaking it drops the target and ends the
                    // behavior.
                    if (distFromHome > (homeRadius + 15) * (homeRadius + 15)) {
                        // Too far from home - return
                        golem.setTarget(null);
                        returnToHome(golem);
                        return false;
                    }
                }

                // Determine actual movement location
                Location targetLoc = target.getLocation();
                double actualSpeed = speed;

                // AGGRESSIVE INTERCEPTION LOGIC
                if (target instanceof Monster monster) {
                    LivingEntity targetingEntity = monster.getTarget();

                    if (targetingEntity instanceof Villager victim) {
                        Location victimLoc = victim.getLocation();

                        // If monster is chasing a villager, we move toward the VILLAGER
                        // and then beyond them toward the MONSTER (Intercept)
                        // Vector: Victim -> Monster
                        Vector interceptDir = targetLoc.toVector().subtract(victimLoc.toVector());
                        // Prevents normalizing a zero vector when the monster stands exactly on
                        // the villager.
                        if (interceptDir.lengthSquared() > 0) {
                            interceptDir.normalize().multiply(1.5); // 1.5 blocks from victim toward monster
                        }

                        Location interceptLoc = victimLoc.clone().add(interceptDir);

                        // If the monster is close to the victim, boost speed to reach interception point
                        double distVictimToMonster = victimLoc.distanceSquared(targetLoc);
                        // 25 is 5 blocks squared. Both branches aim at the interception point;
                        // only a close monster adds the 25% speed boost.
                        if (distVictimToMonster < 25) { // If monster is within 5 blocks of victim
                            actualSpeed *= 1.25; // Boost speed for interception frenzy
                            targetLoc = interceptLoc;
                        } else {
                            // Still approaching village/victim area, follow victim but try to intercept
                            // eventually
                            targetLoc = interceptLoc;
                        }
                    }
                }

                // Predict movement if target is not too close
                double dist = golem.getLocation().distance(targetLoc);
                if (dist > 5) {
                    Location predicted = predictTargetLocation(target, dist);
                    if (predicted != null) {
                        targetLoc = predicted;
                    }
                }

                moveTo(golem, targetLoc, actualSpeed);
            }

            // Check if stuck
            if (ticks % stuckCheckInterval == 0) {
                checkStuck(golem);
            }

            return true;
        } else {
            // No valid target - clear and return to home
            golem.setTarget(null);
            context.removeMemory(MEM_DEFENDING);
            context.removeMemory(MEM_TARGET_PLAYER);
            context.removeMemory("golem_punish_target");
            context.removeMemory("golem_punish_origin");
            context.removeMemory("golem_punish_strikes");

            if (homeLocation != null) {
                double distFromHome = golem.getLocation().distanceSquared(homeLocation);
                // 16 is 4 blocks squared. returnToHome then stops within 3 blocks, so the golem
                // rests between 3 and 4 blocks out without being sent home again.
                if (distFromHome > 16) { // > 4 blocks
                    returnToHome(golem);
                }
            }

            return false;
        }
    }

    private LivingEntity getVillageLeaderDefenseTarget() {
        if (context == null)
            return null;
        Object value = context.getMemory("village_leader_defense_target");
        // Any other memory value, or a dead or unloaded entity, counts as no order.
        if (value instanceof LivingEntity target && target.isValid() && !target.isDead()) {
            return target;
        }
        return null;
    }

    @SuppressWarnings("unused")
    private boolean isValidDefenseTarget(IronGolem golem, Player player) {
        if (player == null || player.isDead() || !player.isValid())
            return false;
        double dist = golem.getLocation().distanceSquared(player.getLocation());
        return dist <= 400; // 20 blocks max
    }

    /**
     * Check if target is still valid.
     */
    private boolean isValidTarget(IronGolem golem, LivingEntity target) {
        if (target == null || target.isDead() || !target.isValid()) {
            return false;
        }

        // Check world
        if (!target.getWorld().equals(golem.getWorld())) {
            return false;
        }

        // Check gamemode for players
        if (target instanceof Player player) {
            if (player.getGameMode() == GameMode.CREATIVE ||
                    player.getGameMode() == GameMode.SPECTATOR) {
                return false;
            }
            if (!player.isOnline()) {
                return false;
            }
        }

        // Check home distance
        if (homeLocation != null) {
            // Measured unsquared against the same homeRadius + 15 leash used for the golem in
            // onUpdate.
            double distFromHome = target.getLocation().distance(homeLocation);
            if (distFromHome > homeRadius + 15) { // Give some leeway for chasing
                return false;
            }
        }

        return true;
    }

    /**
     * Return to home location.
     */
    private void returnToHome(IronGolem golem) {
        if (homeLocation == null)
            return;

        // 9 is 3 blocks squared. Inside that the golem stops rather than pathing.
        if (golem.getLocation().distanceSquared(homeLocation) > 9) { // > 3 blocks
            moveTo(golem, homeLocation, 0.8); // Slower, non-combat speed
            SentientMobs.getInstance().getDebugLogger().mobAI("IronGolem", golem.getUniqueId().toString(),
                    "Returning to home position");
        } else {
            stopMoving(golem);
        }
    }

    /**
     * Check if golem is stuck and find alternate path.
     */
    private void checkStuck(IronGolem golem) {
        Location current = golem.getLocation();

        // The first call only records the position.
        if (lastLocation != null) {
            double moved = current.distanceSquared(lastLocation);

            // A squared distance of 0.1 means about 0.32 blocks moved over one check interval.
            if (moved < 0.1) { // Barely moved
                stuckTicks++;

                // Three checks at 30 ticks each means about 90 ticks without real progress. The
                // counter resets after the attempt whether or not an alternate was found.
                if (stuckTicks >= 3) { // Stuck for three consecutive checks
                    // Try to find alternate path - get current target location
                    Location targetLoc = null;
                    if (context != null) {
                        // onUpdate sets the golem's own target to the one it chases this tick
                        // (context.getTarget() is only the one canStart stored).
                        LivingEntity target = golem.getTarget();
                        if (target != null) {
                            targetLoc = target.getLocation();
                        }
                    }
                    if (targetLoc != null) {
                        Location alternate = findAlternatePath(golem.getLocation(), targetLoc);
                        if (alternate != null) {
                            moveTo(golem, alternate, speed * 1.3); // Burst speed
                        }
                    }

                    stuckTicks = 0;
                }
            } else {
                stuckTicks = 0;
            }
        }

        lastLocation = current.clone();
    }

    /**
     * Find alternate path around obstacle.
     */
    private Location findAlternatePath(Location from, Location to) {
        Vector dir = to.getX() - from.getX() != 0 || to.getZ() - from.getZ() != 0
                ? new Vector(to.getX() - from.getX(), 0, to.getZ() - from.getZ())
                : new Vector(0, 0, 0);

        // Normalize direction
        double dist = Math.sqrt(dir.getX() * dir.getX() + dir.getZ() * dir.getZ());
        // When the golem is level with the target, dir stays zero. Left, right and forward then
        // collapse onto the golem's own column, and only the height offsets differ.
        if (dist > 0) {
            dir.setX(dir.getX() / dist);
            dir.setZ(dir.getZ() / dist);
        }

        // Try left and right paths
        Location[] alternates = {
                from.clone().add(-dir.getZ() * 5, 0, dir.getX() * 5), // Left 5 blocks
                from.clone().add(dir.getZ() * 5, 0, -dir.getX() * 5), // Right 5 blocks
                from.clone().add(0, 2, 0), // Up
                from.clone().add(dir.getX() * 3, 1, dir.getZ() * 3) // Forward and up
        };

        // Candidates are tried in order (left, right, up, forward-up). The first one that gets a
        // safe Y, is safe itself and has a safe path is used.
        for (Location alt : alternates) {
            alt = findSafeY(alt);
            if (alt != null && isSafeLocation(alt) && PathfindingUtil.isPathSafe(from, alt)) {
                return alt;
            }
        }

        return null;
    }

    @Override
    public void onEnter(LivingEntity entity) {
        this.ticks = 0;
        this.stuckTicks = 0;
        this.lastLocation = null;

        // Get home location from context
        if (context != null) {
            // The home location is stored in memory, so it persists across entries into this
            // behavior.
            this.homeLocation = context.getMemory(MEM_HOME_LOCATION, Location.class);
        }

        if (homeLocation == null) {
            homeLocation = entity.getLocation().clone();
            if (context != null) {
                context.setMemory(MEM_HOME_LOCATION, homeLocation);
            }
        }

        SentientMobs.getInstance().getDebugLogger().mobAI("IronGolem", entity.getUniqueId().toString(),
                "Entering defense mode");
    }

    @Override
    public void onExit(LivingEntity entity) {
        super.onExit(entity);
        if (entity instanceof IronGolem golem) {
            golem.setTarget(null);

            // Clear punishment state when exiting behavior
            if (context != null) {
                // A grudge never outlives the behavior. Re-entering does not resume punishment.
                context.removeMemory("golem_punish_target");
                context.removeMemory("golem_punish_origin");
                context.removeMemory("golem_punish_strikes");
            }

            SentientMobs.getInstance().getDebugLogger().mobAI("IronGolem", golem.getUniqueId().toString(),
                    "Leaving defense mode");
        }
    }
}
