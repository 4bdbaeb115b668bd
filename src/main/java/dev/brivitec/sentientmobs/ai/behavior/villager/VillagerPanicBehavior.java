/*
 * Makes a villager flee from monsters that target it, or that target something within 5 blocks of
 * it, for a panic duration scaled by personality. canStart scans for a threat, stores it in the
 * threat field for onEnter and onUpdate, and asks for golem support. onUpdate advances panicTicks
 * each update: it alerts nearby villagers every 20 ticks, asks for golems again every 40,
 * recomputes the flee point every 10, and eases the speed toward a value based on distance while
 * charging stamina. calculateFleeTarget heads toward an available iron golem unless that golem
 * lies roughly toward the threat, then adds a zig-zag and a close-range sidestep before probing
 * for a safe point. onExit clears the threat and all counters.
 */
package dev.brivitec.sentientmobs.ai.behavior.villager;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.BaseBehavior;
import dev.brivitec.sentientmobs.ai.core.StateMachine;
import dev.brivitec.sentientmobs.ai.system.personality.PersonalityProfile;
import dev.brivitec.sentientmobs.util.ParticleCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Villager;
import org.bukkit.util.Vector;

/**
 * VillagerPanicBehavior - Villager runs away from threats
 * Uses navigation to flee to safe location
 */
public class VillagerPanicBehavior extends BaseBehavior {
    
    private final int detectionRange;
    private final int panicDuration;
    private final double speed;
    private final Random random;
    
    /**
     * Set by canStart, replaced in onUpdate when it dies or changes world, and cleared in onExit.
     */
    private LivingEntity threat;
    private Location fleeTarget;
    private int panicTicks;
    private boolean isPanicking;
    /**
     * Smoothed movement speed; onEnter seeds it and each moving update moves it part of the way
     * toward the desired speed.
     */
    private double currentSpeed;
    
    public VillagerPanicBehavior(int detectionRange, int panicDuration, double speed) {
        super("VillagerPanic", 40);
        this.detectionRange = detectionRange;
        this.panicDuration = panicDuration;
        this.speed = speed;
        this.random = new Random();
        this.currentSpeed = 0;
        this.panicTicks = 0;
        this.isPanicking = false;
    }
    
    @Override
    public boolean canStart(LivingEntity entity) {
        if (!(entity instanceof Villager)) return false;
        
        // Find nearby threat
        LivingEntity nearestThreat = findNearestThreat(entity);
        
        if (nearestThreat != null) {
            threat = nearestThreat;
            if (entity instanceof Villager villager) {
                VillagerDefenseBehavior.requestGolemSupport(villager, nearestThreat);
            }
            return true;
        }
        
        return false;
    }
    
    @Override
    public boolean onUpdate(LivingEntity entity) {
        if (!(entity instanceof Villager villager)) return false;
        
        // Make sure stamina is initialized
        if (context != null) {
            // Runs on every update before the exhaustion check below reads the stamina state.
            SentientMobs.getInstance()
                .getVillagerStaminaManager().initializeEnergy(context);
        }

        // Check if panic duration is over
        if (panicTicks >= effectivePanicDuration(entity)) {
            isPanicking = false;
            return false; // Allow other behaviors to run
        }

        // An exhausted villager stands still, but panicTicks still advances, so the panic ends on
        // schedule. It also ends early once the threat is more than 16 blocks away.
        if (context != null && SentientMobs.getInstance()
                .getVillagerStaminaManager().isExhausted(context)) {
            stopMoving(entity);
            panicTicks++;
            if (threat != null && distanceTo(entity, threat) > 16.0 * 16.0) {
                isPanicking = false;
                return false;
            }
            return true;
        }
        
        // Check if threat still exists
        if (threat == null || threat.isDead() || !threat.getWorld().equals(entity.getWorld())) {
            // Find new threat
            LivingEntity newThreat = findNearestThreat(entity);
            if (newThreat == null) {
                // No more threats, stop panicking
                return false;
            }
            threat = newThreat;
        }

        // Alert nearby villagers once per second
        if (panicTicks % 20 == 0) {
            alertNearbyVillagers(entity, threat);
        }

        if (panicTicks % 40 == 0) {
            VillagerDefenseBehavior.requestGolemSupport(villager, threat);
        }
        
        // Calculate flee target periodically
        if (fleeTarget == null || panicTicks % 10 == 0) {
            fleeTarget = calculateFleeTarget(entity, threat);
        }
        
        if (fleeTarget != null) {
            // distanceTo is compared with squared values elsewhere and is square-rooted here. t is
            // 1 within 4 blocks, 0 beyond 16, and linear in between. Example: at 10 blocks t =
            // 0.5, and with speed 1.0 the max is 0.95, so the desired speed is 0.35 + 0.6 × 0.5 =
            // 0.65.
            double distance = Math.sqrt(Math.max(0D, distanceTo(entity, threat)));
            double minSpeed = 0.35D;
            double maxSpeed = Math.max(0.6D, speed * 0.95D);

            double t;
            if (distance <= 4.0D) {
                t = 1.0D;
            } else if (distance >= 16.0D) {
                t = 0.0D;
            } else {
                t = (16.0D - distance) / 12.0D;
            }

            PersonalityProfile profile = SentientMobs.getInstance()
                .getPersonalityManager().getOrCreateProfile(entity);

            double desiredSpeed = minSpeed + ((maxSpeed - minSpeed) * t);
            // A self-preservation ratio of 0 scales the speed by 0.85 and a ratio of 1 by 1.2.
            // Bravery of 65 or more cuts it by a further 15%, and the result is clamped to 0.15 to
            // 1.15 × maxSpeed.
            desiredSpeed *= 0.85D + (profile.getSelfPreservationRatio() * 0.35D);
            if (profile.getBravery() >= 65) {
                desiredSpeed *= 0.85D;
            }
            desiredSpeed = Math.max(0.15D, Math.min(maxSpeed * 1.15D, desiredSpeed));

            double accel = 0.14D;
            // Closes 14% of the gap on each update. Example: from 0.45 toward 0.65 the speed
            // becomes 0.478.
            currentSpeed += (desiredSpeed - currentSpeed) * accel;

            boolean isRunning = currentSpeed > minSpeed + ((maxSpeed - minSpeed) * 0.6D);
            moveTo(entity, fleeTarget, currentSpeed);
            if (context != null) {
                SentientMobs.getInstance()
                    .getVillagerStaminaManager().applyAction(entity, context,
                        dev.brivitec.sentientmobs.ai.manager.VillagerStaminaManager.ActionType.PANIC_RUN);
            }
            
            // Every 10 ticks, particles above the head show smoke when exhausted and a splash
            // otherwise; exhaustion is re-read after this update's stamina charge.
            if (panicTicks % 10 == 0) {
                boolean exhausted = context != null && SentientMobs.getInstance()
                    .getVillagerStaminaManager().isExhausted(context);
                entity.getWorld().spawnParticle(
                    exhausted ? ParticleCompat.byName("SMOKE", "SMOKE_NORMAL", "SMOKE_LARGE")
                        : ParticleCompat.byName("SPLASH", "WATER_SPLASH"),
                            entity.getLocation().add(0, 1.8, 0),
                            exhausted ? 1 : 2, 0.2, 0.1, 0.2, 0.0);
            }
        } else {
            // With no reachable flee point, the villager charges REST instead of PANIC_RUN.
            if (context != null) {
                SentientMobs.getInstance()
                    .getVillagerStaminaManager().applyAction(entity, context,
                        dev.brivitec.sentientmobs.ai.manager.VillagerStaminaManager.ActionType.REST);
            }
        }
        
        // Reached only on updates that do not return early; the exhausted branch advances the
        // counter on its own.
        panicTicks++;
        return true;
    }

    private int effectivePanicDuration(LivingEntity entity) {
        PersonalityProfile profile = SentientMobs.getInstance()
            .getPersonalityManager().getOrCreateProfile(entity);
        // The multiplier ranges from 0.72 at a ratio of 0 to 1.37 at a ratio of 1, minus 0.25 for
        // bravery of 65 or more. Example: panicDuration 100, ratio 0.5 and bravery 70 give 0.795,
        // which rounds to 80 ticks; the floor is 20.
        double multiplier = 0.72D + (profile.getSelfPreservationRatio() * 0.65D);
        if (profile.getBravery() >= 65) {
            multiplier -= 0.25D;
        }
        return Math.max(20, (int) Math.round(panicDuration * multiplier));
    }
    
    private LivingEntity findNearestThreat(LivingEntity entity) {
        Location loc = entity.getLocation();
        // Starting at the squared range means that monsters in the corners of the search box,
        // outside the sphere, are ignored.
        double nearestDist = detectionRange * detectionRange;
        LivingEntity nearest = null;
        
        List<org.bukkit.entity.Entity> nearby = entity.getNearbyEntities(
            detectionRange, detectionRange, detectionRange);
        
        for (org.bukkit.entity.Entity e : nearby) {
            if (e instanceof Monster monster && !monster.isDead()) {
                double dist = loc.distanceSquared(monster.getLocation());
                // Only living Monster instances whose target condition holds can become the
                // threat; the closest one wins.
                if (dist < nearestDist && isTargetingVillager(monster, entity)) {
                    nearestDist = dist;
                    nearest = monster;
                }
            }
        }
        
        return nearest;
    }
    
    private boolean isTargetingVillager(Monster monster, LivingEntity villager) {
        // Check if monster is actually targeting this villager
        LivingEntity target = monster.getTarget();
        if (target == null) return false;
        
        // Besides direct targeting, a monster chasing anything within 5 blocks of this villager
        // also counts, such as a neighbour or a player.
        if (target.equals(villager)) return true;
        
        // Also count targets standing close to this villager
        Location targetLoc = target.getLocation();
        if (targetLoc == null || !targetLoc.getWorld().equals(villager.getWorld())) return false;
        
        double dist = villager.getLocation().distanceSquared(targetLoc);
        return dist <= 25.0; // Within 5 blocks
    }
    
    private Location calculateFleeTarget(LivingEntity entity, LivingEntity threat) {
        Location entityLoc = entity.getLocation();
        Location threatLoc = threat.getLocation();
        
        if (threatLoc == null || !threatLoc.getWorld().equals(entityLoc.getWorld())) {
            return null;
        }

        IronGolem golem = null;
        Location golemLoc = null;
        if (entity instanceof Villager villager) {
            // The limit is passed as 40*40; if no golem is returned, the villager flees straight
            // away from the threat.
            golem = VillagerDefenseBehavior.findNearestAvailableGolem(villager, 40 * 40);
            if (golem != null) {
                golemLoc = golem.getLocation();
            }
        }

        Vector baseDir;
        boolean headingToGolem = false;
        if (golem != null) {
            Vector toGolem = golemLoc.toVector().subtract(entityLoc.toVector());
            Vector toThreat = threatLoc.toVector().subtract(entityLoc.toVector());

            double dot = 0.0;
            if (toGolem.lengthSquared() > 0 && toThreat.lengthSquared() > 0) {
                dot = toGolem.clone().normalize().dot(toThreat.clone().normalize());
            }

            // A dot product of 0.6 or more puts the golem within about 53° of the threat's
            // direction, so running to it would mean running toward the threat. When the golem
            // vector has zero length, dot stays 0 and the flee falls back to moving away from the
            // threat.
            if (dot < 0.6) {
                baseDir = toGolem.setY(0);
                if (baseDir.lengthSquared() > 0) {
                    baseDir.normalize();
                    headingToGolem = true;
                } else {
                    baseDir = entityLoc.toVector().subtract(threatLoc.toVector()).setY(0).normalize();
                }
            } else {
                // Flee from enemy
                baseDir = entityLoc.toVector().subtract(threatLoc.toVector()).setY(0).normalize();
            }
        } else {
            // Flee from enemy
            baseDir = entityLoc.toVector().subtract(threatLoc.toVector());
            baseDir.setY(0);
            // A threat directly above or below leaves no horizontal direction, so +X is used as
            // the default.
            if (baseDir.lengthSquared() == 0) {
                baseDir = new Vector(1, 0, 0);
            } else {
                baseDir.normalize();
            }
        }

        // Add a gentle zig-zag angle to the flee direction
        double zigZagScale = headingToGolem ? 0.2D : 0.35D;
        double zigZagFrequency = 0.2D;
        double zigZagOffset = Math.sin(panicTicks * zigZagFrequency) * zigZagScale;
        double cos = Math.cos(zigZagOffset);
        double sin = Math.sin(zigZagOffset);
        Vector maneuverDir = new Vector(
            (baseDir.getX() * cos) - (baseDir.getZ() * sin),
            0.0D,
            (baseDir.getX() * sin) + (baseDir.getZ() * cos)
        );

        // Close-range evasive maneuver when threat is very near
        double distSq = entityLoc.distanceSquared(threatLoc);
        // Within 3 blocks, a sideways component at 1.2 weight is added and its side flips every 20
        // ticks. On the ground, there is a 20% chance of a 0.35 upward hop.
        if (distSq < 9.0D) {
            Vector toThreat = threatLoc.toVector().subtract(entityLoc.toVector()).setY(0).normalize();
            Vector perpendicular = new Vector(-toThreat.getZ(), 0.0D, toThreat.getX());
            if ((panicTicks % 40) < 20) {
                perpendicular.multiply(-1);
            }
            maneuverDir.add(perpendicular.multiply(1.2D)).normalize();

            if (entity.isOnGround() && random.nextDouble() < 0.2D) {
                entity.setVelocity(entity.getVelocity().add(new Vector(0.0D, 0.35D, 0.0D)));
            }
        }
        
        // Try to find safe spot in flee direction
        int searchDist = headingToGolem ? 6 : 12;
        for (int dist = searchDist; dist >= 4; dist -= 2) {
            Location flee = entityLoc.clone().add(maneuverDir.clone().multiply(dist));
            Location safe = findSafeY(flee);
            
            if (safe != null && isSafeLocation(safe)) {
                // A point toward the golem is accepted if it is not more than 1 squared unit
                // farther from the golem. Otherwise, any point is accepted if it is not more than
                // 1 squared unit closer to the threat.
                if (headingToGolem && golemLoc != null
                        && safe.distanceSquared(golemLoc) < entityLoc.distanceSquared(golemLoc) + 1.0D) {
                    return safe;
                }
                if (safe.distanceSquared(threatLoc) > entityLoc.distanceSquared(threatLoc) - 1.0D) {
                    return safe;
                }
            }
        }
        
        // If no direct flee, try to find any safe spot
        for (int i = 0; i < 8; i++) {
            double angle = (i / 8.0) * Math.PI * 2;
            Vector fallbackDir = new Vector(Math.cos(angle), 0, Math.sin(angle));
            Location flee = entityLoc.clone().add(fallbackDir.multiply(8));
            Location safe = findSafeY(flee);
            
            if (safe != null && isSafeLocation(safe)) {
                if (safe.distanceSquared(threatLoc) > entityLoc.distanceSquared(threatLoc)) {
                    return safe;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Alert nearby villagers about the threat
     */
    private void alertNearbyVillagers(LivingEntity entity, LivingEntity threat) {
        Location loc = entity.getLocation();

        // Scans every villager in the world, then filters to those within 12 blocks that can see
        // the threat.
        List<Villager> villagers = new ArrayList<>(loc.getWorld().getEntitiesByClass(Villager.class));
        
        for (Villager other : villagers) {
            if (other.equals(entity) || other.isDead()) continue;
            
            double dist = loc.distanceSquared(other.getLocation());
            if (dist <= 144.0 && other.hasLineOfSight(threat)) { // Within 12 blocks
                StateMachine otherSm = SentientMobs.getInstance()
                    .getAiManager().getStateMachine(other.getUniqueId());
                
                // A villager with no state machine is still logged as alerted but receives no
                // shared memory.
                if (otherSm != null) {
                    // Share the threat through their context
                    otherSm.getContext().setTarget(threat);
                    otherSm.getContext().setMemory("shared_threat_location", threat.getLocation());
                    // Stored as a wall-clock timestamp in milliseconds, not as a tick count.
                    otherSm.getContext().setMemory("last_alert_time", System.currentTimeMillis());
                }
                
                SentientMobs.getInstance().getDebugLogger().mobAI("Villager", other.getUniqueId().toString(),
                    "Alerted to danger by nearby villager");
            }
        }
    }
    
    @Override
    public void onEnter(LivingEntity entity) {
        panicTicks = 0;
        isPanicking = true;
        fleeTarget = null;
        // The seed is half the configured speed, clamped to 0.2–0.45. Example: a speed of 0.6
        // gives 0.3 and a speed of 1.2 gives 0.45.
        currentSpeed = Math.max(0.2D, Math.min(0.45D, speed * 0.5D));
        
        if (threat != null) {
            SentientMobs.getInstance().getDebugLogger().mobAI("Villager", entity.getUniqueId().toString(),
                "Panicking from " + threat.getType());
        }

        PersonalityProfile profile = SentientMobs.getInstance().getPersonalityManager().getOrCreateProfile(entity);
        if (context != null) {
            // Records the archetype and squad role as enum names (strings) in the context memory.
            context.setMemory("personality_archetype", profile.getArchetype().name());
            context.setMemory("squad_role", SentientMobs.getInstance().getSquadManager().getRole(entity).name());
        }
    }
    
    @Override
    public void onExit(LivingEntity entity) {
        super.onExit(entity);
        isPanicking = false;
        panicTicks = 0;
        fleeTarget = null;
        threat = null;
    }
    
    /**
     * True from onEnter until the duration runs out, until an exhausted villager is more than 16
     * blocks from the threat, or until onExit.
     */
    public boolean isPanicking() {
        return isPanicking;
    }
}
