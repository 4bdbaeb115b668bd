package dev.brivitec.sentientmobs.ai.behavior.enderman;

import dev.brivitec.sentientmobs.ai.behavior.BaseBehavior;
import dev.brivitec.sentientmobs.util.LocationUtil;
import dev.brivitec.sentientmobs.util.PathfinderCompat;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Biome;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Smart Enderman Behavior
 * 
 * - Arrow dodging (teleport when a player aims a ranged weapon at it)
 * - Melee flanking (teleport behind or beside target)
 * - Weather avoidance (seek shelter in rain or water)
 * - Eye contact mechanic
 * - Teleport cooldowns (prevent spam)
 * - Direct pathfinding toward the target
 */
public class SmartEndermanBehavior extends BaseBehavior {
    private final boolean dodgeArrows;
    private final double dodgeChance;
    private final double meleeFlankChance;
    private final int teleportCooldown;
    private final boolean seekShelter;
    private final int shelterRange;
    private final boolean requireEyeContact;
    private final double eyeContactThreshold;

    private int teleportCooldownTicks;
    private int combatTicks; // Track combat duration for flanking
    private final Random random;

    public SmartEndermanBehavior(boolean dodgeArrows, double dodgeChance, double meleeFlankChance, 
                                 int teleportCooldown, boolean seekShelter, int shelterRange,
                                 boolean requireEyeContact, double eyeContactThreshold) {
        super("SmartEnderman", 28);
        this.dodgeArrows = dodgeArrows;
        this.dodgeChance = dodgeChance;
        this.meleeFlankChance = meleeFlankChance;
        this.teleportCooldown = teleportCooldown;
        this.seekShelter = seekShelter;
        this.shelterRange = shelterRange;
        this.requireEyeContact = requireEyeContact;
        this.eyeContactThreshold = eyeContactThreshold;
        this.random = new Random();
        this.teleportCooldownTicks = 0;
        this.combatTicks = 0;
    }

    @Override
    public boolean canStart(LivingEntity entity) {
        if (!(entity instanceof Enderman)) return false;
        if (context == null) return false;

        // Can start if in water/rain (shelter seeking)
        if (seekShelter && (entity.isInWater() || isExposedToRain(entity))) {
            return true;
        }

        // Can start if has target and meets conditions; otherwise drop it and look for another
        LivingEntity target = context.getTarget();
        if (target != null && !target.isDead() && target.isValid()) {
            // Only players need eye contact; other living targets pass.
            if (!requireEyeContact || !(target instanceof Player) || isLookingAtEyes((Player) target, entity)) {
                return true;
            }
            // The stale target is cleared before searching again.
            context.setTarget(null);
        }

        // For PASSIVE endermen: actively find targets with eye contact
        target = findNearestTarget(entity, 32);
        if (target != null) {
            if (!(target instanceof Player) || !requireEyeContact || isLookingAtEyes((Player) target, entity)) {
                context.setTarget(target);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onUpdate(LivingEntity entity) {
        if (context == null) return false;

        Location entityLoc = entity.getLocation();

        // Cooldown management
        if (teleportCooldownTicks > 0) {
            // A single cooldown gates both dodging and flanking, counting down once per update.
            teleportCooldownTicks--;
        }

        // 1. SMART SHELTER SEEKING
        if (seekShelter && (entity.isInWater() || isExposedToRain(entity))) {
            Location shelter = findShelterLocation(entity);
            // Teleports on every update while exposed and a shelter is found. Up to 20 random
            // tries per update. With a target, combat continues in the same update.
            if (shelter != null) {
                teleport(entity, shelter);
                // Nothing to fight, keep sheltering
                if (context.getTarget() == null) {
                    return true;
                }
            }
        }

        // 2. COMBAT BEHAVIOR
        LivingEntity target = context.getTarget();

        // Validate target
        if (target == null || target.isDead() || !target.isValid()) {
            // Stays active without a target so shelter handling keeps running.
            return true; // Return true, let other behaviors handle wandering
        }

        // Eye contact check
        if (requireEyeContact && target instanceof Player) {
            if (!isLookingAtEyes((Player) target, entity)) {
                context.setTarget(null);
                // Breaking eye contact drops the target and ends this behavior.
                return false;
            }
        }

        double distSq = distanceTo(entity, target);
        double dist = Math.sqrt(distSq);
        // 2304 is 48 squared; dist above is its square root.
        if (distSq > 2304) { // 48 blocks max chase
            context.setTarget(null);
            return false;
        }

        // Counts only updates that reach combat, which paces the flank checks.
        combatTicks++;

        // 3. ARROW DODGING (smart detection)
        handleArrowDodge(entity, target, dist);

        // 4. MELEE FLANKING (teleport behind or to side)
        if (dist <= 6) {
            handleMeleeFlank(entity, target);
        }

        // 5. DIRECT MOVEMENT TOWARD TARGET (setTarget + moveTo)
        if (entity instanceof Mob) {
            Mob mob = (Mob) entity;
            
            // Set target
            try { mob.setTarget(target); } catch (Throwable ignored) {}
            
            // Move unless already next to the target
            if (dist > 2) {
                if (PathfinderCompat.hasPath(mob)) {
                    PathfinderCompat.moveTo(mob, target.getLocation(), 1.0);
                } else {
                    // Use waypoint when there is no path
                    Location waypoint = LocationUtil.findIntermediateWaypoint(entityLoc, target.getLocation(), 8);
                    if (waypoint != null) {
                        PathfinderCompat.moveTo(mob, waypoint, 1.0);
                    }
                }
            }
            
            // Always look at target
            PathfinderCompat.lookAt(mob, target);
        }

        return true;
    }

    /**
     * Check if player is looking at enderman's eyes
     */
    private boolean isLookingAtEyes(Player player, LivingEntity enderman) {
        if (player == null || enderman == null) return false;

        Location endermanEyeLoc = enderman.getEyeLocation();
        Location playerEyeLoc = player.getEyeLocation();
        
        // Vector from player to enderman
        Vector toEnderman = endermanEyeLoc.toVector().subtract(playerEyeLoc.toVector());
        
        // Below 0.1 blocks apart the direction is undefined, so this counts as no contact.
        if (toEnderman.lengthSquared() < 0.01) return false; // Too close
        
        // Player's look direction
        Vector lookDir = player.getLocation().getDirection().normalize();
        toEnderman.normalize();

        // Dot product (1 = perfect alignment, 0 = perpendicular)
        double dot = lookDir.dot(toEnderman);
        
        // The dot product runs from −1 to 1. For example, 0.9 accepts gazes within about 26°.
        return dot > eyeContactThreshold;
    }

    /**
     * Smart arrow dodging: teleport when player draws bow/crossbow
     */
    private void handleArrowDodge(LivingEntity enderman, LivingEntity target, double dist) {
        if (!dodgeArrows || teleportCooldownTicks > 0) return;

        if (target instanceof Player) {
            Player player = (Player) target;
            
            // Detect if player has bow drawn
            if (player.isHandRaised() && isHoldingRanged(player)) {
                // Player is aiming - calculate if looking at enderman
                Vector lookDir = player.getLocation().getDirection().normalize();
                // Uses feet positions, not eyes. A dot above 0.95 means aiming within about 18° of
                // the enderman.
                Vector toEnderman = enderman.getLocation().toVector()
                    .subtract(player.getLocation().toVector())
                    .normalize();
                
                double dot = lookDir.dot(toEnderman);
                
                // If aiming directly at enderman, chance to dodge
                if (dot > 0.95 && random.nextDouble() < dodgeChance) {
                    Location behind = findFlankingOrBehindLocation(player, enderman, 3.5, true);
                    if (behind != null) {
                        teleport(enderman, behind);
                        teleportCooldownTicks = teleportCooldown;
                    }
                }
            }
        }
    }

    /**
     * Smart melee flanking: teleport behind or to sides during close combat
     */
    private void handleMeleeFlank(LivingEntity enderman, LivingEntity target) {
        if (teleportCooldownTicks > 0) return;
        
        // Try a flank every 40 combat ticks
        if (combatTicks % 40 == 0 && random.nextDouble() < meleeFlankChance) {
            Location flankLoc = findFlankingOrBehindLocation(target, enderman, 3.0, random.nextBoolean());
            if (flankLoc != null) {
                teleport(enderman, flankLoc);
                teleportCooldownTicks = teleportCooldown;
            }
        }
    }

    /**
     * Check if player is holding ranged weapon (bow, crossbow, trident)
     */
    private boolean isHoldingRanged(Player player) {
        ItemStack main = player.getInventory().getItemInMainHand();
        ItemStack off = player.getInventory().getItemInOffHand();
        return isRangedItem(main) || isRangedItem(off);
    }

    private boolean isRangedItem(ItemStack item) {
        if (item == null) return false;
        Material type = item.getType();
        return type == Material.BOW || type == Material.CROSSBOW || type == Material.TRIDENT;
    }

    /**
     * Find location behind or to the side of target (for flanking)
     */
    private Location findFlankingOrBehindLocation(LivingEntity target, LivingEntity enderman, 
                                                   double distance, boolean behind) {
        Location targetLoc = target.getLocation();
        // getDirection includes pitch and Y is only zeroed afterwards, so a tilted look shortens
        // the offset. Example: a pitch of 60° halves it, so 3.0 becomes 1.5 blocks.
        Vector direction = targetLoc.getDirection().normalize();
        
        if (behind) {
            // Behind position
            direction.multiply(-1);
        } else {
            // Side position (90 degrees left or right)
            double temp = direction.getX();
            direction.setX(-direction.getZ());
            direction.setZ(temp);
            
            // Randomize left vs right
            if (random.nextBoolean()) {
                direction.multiply(-1);
            }
        }
        
        direction.setY(0); // Keep flat
        Location candidate = targetLoc.clone().add(direction.multiply(distance));
        
        // May be null when no safe Y exists. Callers then skip the teleport and leave the cooldown
        // unset, so a retry can happen next update.
        return LocationUtil.findSafeY(candidate);
    }

    /**
     * Check if enderman is exposed to rain
     */
    private boolean isExposedToRain(LivingEntity entity) {
        Location loc = entity.getLocation();
        
        if (!entity.getWorld().hasStorm()) {
            return false;
        }
        
        // Check if biome has no rain (deserts)
        Biome biome = loc.getBlock().getBiome();
        // Biome names are matched by substring, so every variant containing these words counts as
        // rainless.
        if (biome.name().contains("DESERT") || biome.name().contains("BADLANDS") ||
            biome.name().contains("NETHER") || biome.name().contains("THE_END")) {
            return false;
        }
        
        // Simple exposure check: nothing above the enderman
        int highestY = entity.getWorld().getHighestBlockYAt(loc);
        // The highest block being at or below the feet means open sky overhead.
        return highestY <= loc.getBlockY();
    }

    /**
     * Find shelter (dry, covered location)
     */
    private Location findShelterLocation(LivingEntity entity) {
        Location current = entity.getLocation();
        
        // Try to find nearby dry location
        for (int attempt = 0; attempt < 20; attempt++) {
            Location randomLoc = LocationUtil.getRandomSafeLocation(current, shelterRange);
            
            if (randomLoc != null && isDryAndSafe(randomLoc)) {
                return randomLoc;
            }
        }
        
        return null;
    }

    /**
     * Check if location is dry and covered
     */
    private boolean isDryAndSafe(Location loc) {
        if (!LocationUtil.isSafeLocation(loc)) {
            return false;
        }
        
        // Check if covered (block above)
        int highestY = loc.getWorld().getHighestBlockYAt(loc);
        if (highestY <= loc.getBlockY()) {
            return false; // Not covered
        }
        
        // Check if not in water
        if (loc.getBlock().getType().name().contains("WATER") || 
            loc.getBlock().getRelative(0, 1, 0).getType().name().contains("WATER")) {
            return false;
        }
        
        return true;
    }

    /**
     * Perform teleportation with particle effects
     */
    private boolean teleport(LivingEntity entity, Location loc) {
        if (loc == null) return false;
        
        Location from = entity.getLocation();
        
        // Play teleport sound at source
        from.getWorld().playSound(from, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
        
        // Spawn particles at source
        from.getWorld().spawnParticle(Particle.PORTAL, from, 32, 0.5, 1.0, 0.5, 0.1);
        
        // Teleport
        entity.teleport(loc);
        
        // Play teleport sound at destination
        loc.getWorld().playSound(loc, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
        
        // Spawn particles at destination
        loc.getWorld().spawnParticle(Particle.PORTAL, loc, 32, 0.5, 1.0, 0.5, 0.1);
        
        // Always true once loc is non-null.
        return true;
    }

    @Override
    public void onEnter(LivingEntity entity) {
        // The cooldown is reset on entry, so the first dodge or flank has no wait.
        teleportCooldownTicks = 0;
        combatTicks = 0;
    }

    @Override
    public void onExit(LivingEntity entity) {
        super.onExit(entity);
        if (entity instanceof Mob) {
            PathfinderCompat.stopPathfinding((Mob) entity);
        }
    }
}
