/*
 * Runs the per-tick combat loop for a skeleton or stray. canStart keeps a live target in the same
 * world, or else finds a player or iron golem within 32 blocks. onUpdate measures the distance,
 * swaps between bow and stone sword, picks a sub-mode and calls its executor. The counters, melee
 * flag, saved bow and cached strafe point carry state from one tick to the next. Personality
 * values move the retreat threshold, the avoid range and the strafe chance; onEnter resets state
 * and equips by distance, and onExit puts the bow back.
 */
package dev.brivitec.sentientmobs.ai.behavior.skeleton;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.BaseBehavior;
import dev.brivitec.sentientmobs.ai.navigation.DestinationReason;
import dev.brivitec.sentientmobs.ai.system.personality.PersonalityProfile;
import dev.brivitec.sentientmobs.util.LocationUtil;
import dev.brivitec.sentientmobs.util.PathfinderCompat;
import dev.brivitec.sentientmobs.util.SightUtil;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Stray;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Smart combat behavior for Skeleton / Stray mobs:
 * <ul>
 *   <li>Distance management — maintains optimal engagement range</li>
 *   <li>Lateral strafing — circles the target to avoid being a stationary target</li>
 *   <li>Melee transition — switches to a stone sword at very close range and back to the bow at range</li>
 *   <li>Melee commitment — keeps fighting in melee while the target stays within commit range</li>
 *   <li>Retreat protocol — backs away to cover when health is critically low</li>
 * </ul>
 */
public class SmartSkeletonBehavior extends BaseBehavior {

    /**
     * Centre of the preferred firing band, used with tolerance; e.g. 12 and 3 allow ranged or
     * strafe play only between 9 and 15 blocks.
     */
    private final int optimalDistance;
    private final int tolerance;
    private final double repositionSpeed;
    private final double strafeChance;
    private final int strafeInterval;
    private final double strafeSpeed;
    private final boolean preferHighGround;
    /**
     * Base distance below which determineSubMode picks REPOSITION; it grows by 3 against a
     * charging target, and personality adjusts it only inside determineSubMode.
     */
    private final int avoidMeleeRange;
    /**
     * Fraction of max health at or below which the mob retreats, before personality shifts it.
     */
    private final double retreatHealthThreshold;

    /**
     * onEnter sets this to RANGED before the first update, and executeSubMode switches on it.
     */
    private SubMode currentMode;
    private int ticksInState;
    /**
     * Ticks since the sub-mode last changed; executeStrafe ends a strafe after 50 of them.
     */
    private int modeTicks;
    /**
     * Counts ranged ticks only; random strafing may start once this reaches strafeInterval.
     */
    private int strafeTicks;
    /**
     * Ticks left until the strafe side flips; starting at zero makes the first strafe tick flip
     * it.
     */
    private int strafeDirectionChangeCooldown;
    private boolean strafeLeft;
    private final Random random;

    /**
     * True while the stone sword is in the main hand; it also keeps MELEE going inside
     * MELEE_COMMIT_RANGE.
     */
    private boolean isMelee;
    /**
     * Hysteresis: the sword comes out at 4.5 blocks or closer and the bow returns at 8 or farther,
     * so a target hovering near 6 blocks does not cause a swap every tick.
     */
    private static final double MELEE_THRESHOLD = 4.5;
    private static final double RANGED_THRESHOLD = 8.0;
    private static final double MELEE_COMMIT_RANGE = 6.0;
    private static final double MELEE_REACH = 3.2;
    /**
     * Ticks between melee hits, counted down only while in MELEE mode.
     */
    private static final int MELEE_ATTACK_COOLDOWN = 20;
    private static final double MELEE_DAMAGE = 4.0;
    /**
     * Copy of the bow held before the sword came out; switchToRanged restores it and then clears
     * it.
     */
    private ItemStack originalBow;
    private int meleeCooldown;

    /**
     * Executors replan when this reaches their interval and then zero it; a mode change sets it to
     * REPATH_INTERVAL so the new mode plans at once.
     */
    private int repathCounter;
    private static final int REPATH_INTERVAL = 10;
    private static final int MELEE_REPATH_INTERVAL = 6;

    private Location lastTargetPos;
    /**
     * Strafe destination that is reissued for fewer than 8 ticks before a new one is computed.
     */
    private Location cachedStrafeDest;
    private int strafeCacheTicks;

    public SmartSkeletonBehavior(int optimalDistance, int tolerance, double repositionSpeed,
                                 double strafeChance, int strafeInterval,
                                 double strafeSpeed, boolean preferHighGround,
                                 int avoidMeleeRange, double retreatHealthThreshold) {
        super("SmartSkeleton", 25);
        this.optimalDistance = optimalDistance;
        this.tolerance = tolerance;
        this.repositionSpeed = repositionSpeed;
        this.strafeChance = strafeChance;
        this.strafeInterval = strafeInterval;
        this.strafeSpeed = strafeSpeed;
        this.preferHighGround = preferHighGround;
        this.avoidMeleeRange = avoidMeleeRange;
        this.retreatHealthThreshold = retreatHealthThreshold;
        // One generator serves strafe rolls, strafe side, strafe radius and speed, and retreat
        // angle jitter.
        this.random = new Random();
        this.isMelee = false;
    }

    /**
     * Accepts only skeletons and strays with a context. It keeps a current target that is alive,
     * valid and in the mob's world, otherwise searches 32 blocks and stores any hit as the context
     * target.
     */
    @Override
    public boolean canStart(LivingEntity entity) {
        if (!(entity instanceof Skeleton) && !(entity instanceof Stray)) return false;
        if (context == null) return false;
        LivingEntity target = context.getTarget();
        if (target != null && !target.isDead() && target.isValid()
                && target.getWorld() != null && target.getWorld().equals(entity.getWorld())) return true;
        target = findNearestTarget(entity, 32.0);
        if (target != null) {
            context.setTarget(target);
            return true;
        }
        return false;
    }

    @Override
    protected LivingEntity findNearestTarget(LivingEntity entity, double range) {
        // Compares the base search result with the nearest iron golem and returns the closer one
        // by squared distance. E.g. player at 10 blocks (100) and golem at 7 (49) gives the golem;
        // an exact tie also gives the golem, since the test is strict.
        LivingEntity nearestPlayer = super.findNearestTarget(entity, range);
        IronGolem nearestGolem = null;
        // Squared range as the starting bound, so only golems closer than range count.
        double golemDist = range * range;
        World entityWorld = entity.getWorld();

        for (Entity e : entity.getNearbyEntities(range, range, range)) {
            if (e instanceof IronGolem golem) {
                if (golem.isDead() || !golem.isValid()) continue;
                Location golemLoc = golem.getLocation();
                if (golemLoc == null || golemLoc.getWorld() == null || !golemLoc.getWorld().equals(entityWorld)) continue;
                double dist = entity.getLocation().distanceSquared(golemLoc);
                if (dist < golemDist) {
                    golemDist = dist;
                    nearestGolem = golem;
                }
            }
        }
        if (nearestPlayer != null && nearestGolem != null) {
            Location playerLoc = nearestPlayer.getLocation();
            // A player without a location in this world loses to any golem found.
            if (playerLoc == null || playerLoc.getWorld() == null || !playerLoc.getWorld().equals(entityWorld)) return nearestGolem;
            double playerDist = entity.getLocation().distanceSquared(playerLoc);
            return playerDist < golemDist ? nearestPlayer : nearestGolem;
        }
        return nearestPlayer != null ? nearestPlayer : nearestGolem;
    }

    @Override
    public boolean onUpdate(LivingEntity entity) {
        if (context == null) return false;
        LivingEntity target = context.getTarget();
        // Returns false without a context or a live, valid target; otherwise it does one tick of
        // work and returns true.
        if (target == null || target.isDead() || !target.isValid()) return false;

        // The distanceTo result is square-rooted here, so dist is in blocks.
        double dist = Math.sqrt(distanceTo(entity, target));
        ticksInState++;
        modeTicks++;
        repathCounter++;

        // Charge check: the target is a player holding an item whose material name contains SWORD
        // or AXE (pickaxes included) and has closed more than 0.15 blocks since last tick, e.g.
        // 7.0 to 6.8 counts because 6.8 < 6.85.
        Double lastDist = context.getMemory("last_dist_to_target", Double.class);
        boolean isCharging = false;
        boolean targetBlocking = false;
        if (SentientMobs.getInstance().getConfigManager().isAdaptiveLearning() && target instanceof Player player) {
            targetBlocking = player.isBlocking();
            ItemStack mainHand = player.getInventory().getItemInMainHand();
            String handType = mainHand.getType().name();
            boolean holdsMelee = handType.contains("SWORD") || handType.contains("AXE");
            if (holdsMelee && lastDist != null && dist < lastDist - 0.15) isCharging = true;
        }
        // Stored after the comparison, so next tick compares against this tick's distance.
        context.setMemory("last_dist_to_target", dist);

        // The weapon is switched before the mode is chosen, so determineSubMode sees the updated
        // isMelee.
        handleWeaponSwitching(entity, dist);

        SubMode newMode = determineSubMode(entity, target, dist, isCharging, targetBlocking);
        if (newMode != currentMode) {
            currentMode = newMode;
            modeTicks = 0;
            repathCounter = REPATH_INTERVAL;
        }

        executeSubMode(entity, target, dist, isCharging);
        // The mob faces the target every tick, whatever the mode.
        if (entity instanceof Mob mob) {
            PathfinderCompat.lookAt(mob, target);
        }
        return true;
    }

    // ========== Melee / Ranged Weapon Switching ==========

    private void handleWeaponSwitching(LivingEntity entity, double dist) {
        if (!isMelee && dist <= MELEE_THRESHOLD) {
            switchToMelee(entity);
        } else if (isMelee && dist >= RANGED_THRESHOLD) {
            switchToRanged(entity);
        }
    }

    private void switchToMelee(LivingEntity entity) {
        // Does nothing when the sword is already out; zeroing the cooldown lets the first hit land
        // as soon as the target is in reach.
        if (isMelee) return;
        isMelee = true;
        meleeCooldown = 0;
        if (entity.getEquipment() != null) {
            // Keep the bow in the off hand so it can be restored later
            ItemStack mainHand = entity.getEquipment().getItemInMainHand();
            // A held bow is saved and a copy goes to the off hand; if the main hand is not a bow,
            // a bow saved earlier is used instead, and if neither exists the off hand is left
            // alone.
            if (mainHand != null && mainHand.getType() == Material.BOW) {
                originalBow = mainHand.clone();
                entity.getEquipment().setItemInOffHand(originalBow.clone());
            } else if (originalBow != null) {
                entity.getEquipment().setItemInOffHand(originalBow.clone());
            }
            entity.getEquipment().setItemInMainHand(new ItemStack(Material.STONE_SWORD));
            SentientMobs.getInstance().getDebugLogger().mobAI("Skeleton",
                    entity.getUniqueId().toString(), "Switched to MELEE (Stone Sword)");
        }
    }

    private void switchToRanged(LivingEntity entity) {
        // Restores in order: the saved bow, then an off-hand bow, then a new bow. It empties the
        // off hand. Without equipment only the flag changes.
        if (!isMelee) return;
        isMelee = false;
        if (entity.getEquipment() != null) {
            // Restore the saved bow, else the off-hand bow, else a fresh one
            ItemStack bow = originalBow;
            if (bow == null) {
                ItemStack offHand = entity.getEquipment().getItemInOffHand();
                if (offHand != null && offHand.getType() == Material.BOW) {
                    bow = offHand.clone();
                }
            }
            if (bow == null) {
                bow = new ItemStack(Material.BOW);
            }
            originalBow = null;
            entity.getEquipment().setItemInMainHand(bow);
            entity.getEquipment().setItemInOffHand(null);
            SentientMobs.getInstance().getDebugLogger().mobAI("Skeleton",
                    entity.getUniqueId().toString(), "Switched to RANGED (Bow)");
        }
    }

    /**
     * Swings, shows six crit particles at the target's mid-height when both share a world, then
     * deals MELEE_DAMAGE with the skeleton as source. A throw at any step silently skips the steps
     * after it.
     */
    private void performMeleeAttack(LivingEntity entity, LivingEntity target) {
        try {
            entity.swingMainHand();

            if (target.getWorld() != null && target.getWorld() == entity.getWorld()) {
                target.getWorld().spawnParticle(Particle.CRIT,
                        target.getLocation().add(0, target.getHeight() * 0.5, 0), 6, 0.3, 0.3, 0.3, 0);
            }

            target.damage(MELEE_DAMAGE, entity);
        } catch (Throwable ignored) {}
    }

    // ========== Sub-mode Determination ==========

    private SubMode determineSubMode(LivingEntity entity, LivingEntity target, double dist, boolean isCharging, boolean targetBlocking) {
        // Retreat threshold example: base 0.3, self-preservation ratio 0.9, bravery ratio 0.2
        // gives 0.3 + 0.072 + 0.03 = 0.402, kept within 0.08 to 0.75.
        double healthPercent = entity.getHealth() / entity.getMaxHealth();
        PersonalityProfile profile = SentientMobs.getInstance().getPersonalityManager().getOrCreateProfile(entity);
        double effectiveRetreatThreshold = retreatHealthThreshold + ((profile.getSelfPreservationRatio() - 0.5) * 0.18) - ((profile.getBraveryRatio() - 0.5) * 0.10);
        effectiveRetreatThreshold = Math.max(0.08, Math.min(0.75, effectiveRetreatThreshold));

        // Health is checked first, so a low mob retreats even when in melee range.
        if (healthPercent <= effectiveRetreatThreshold) {
            return SubMode.RETREAT;
        }

        // Once the sword is out, melee continues below 6 blocks, though the sword only comes out
        // at 4.5.
        if (isMelee && dist < MELEE_COMMIT_RANGE) {
            return SubMode.MELEE;
        }

        if (dist <= MELEE_THRESHOLD) {
            return SubMode.MELEE;
        }

        // If charging, require more separation before deciding other sub-modes
        int effectiveAvoidRange = isCharging ? avoidMeleeRange + 3 : avoidMeleeRange;
        // Example: base 6, charging adds 3 to make 9; self-preservation 80 adds Math.round(2.5) =
        // 3 to make 12; bravery of 75 or more subtracts 1, leaving 11.
        effectiveAvoidRange += (int) Math.round((profile.getSelfPreservation() - 50) / 12.0);
        if (profile.getBravery() >= 75) {
            effectiveAvoidRange -= 1;
        }

        if (dist < effectiveAvoidRange) {
            return SubMode.REPOSITION;
        }

        // Outside the band set by optimalDistance and tolerance, the mob moves to regain it.
        if (dist < optimalDistance - tolerance || dist > optimalDistance + tolerance) {
            return SubMode.REPOSITION;
        }

        // Blocking targets and ambushers strafe without the interval gate or the chance roll.
        if (targetBlocking || profile.isAmbusher()) {
            return SubMode.STRAFE;
        }

        // Example: chance 0.3, intelligence ratio 0.8, patience ratio 0.4 gives 0.3 × 1.13 =
        // 0.339, and a cautious mob gets 0.390; the result is clamped to 0.05 to 0.95.
        double effectiveStrafeChance = strafeChance * (0.75 + (profile.getIntelligenceRatio() * 0.35) + (profile.getPatienceRatio() * 0.25));
        if (profile.isCautious()) {
            effectiveStrafeChance *= 1.15;
        }
        if (profile.getBravery() >= 75) {
            effectiveStrafeChance *= 0.80;
        }
        effectiveStrafeChance = Math.max(0.05, Math.min(0.95, effectiveStrafeChance));

        // strafeTicks only grows in executeRanged, so random strafing needs strafeInterval ranged
        // ticks first. Blocking targets and ambushers skip this gate. The chance is rolled only
        // to start a strafe; a running one goes on until executeStrafe resets strafeTicks.
        if (strafeTicks >= strafeInterval && (currentMode == SubMode.STRAFE || random.nextDouble() < effectiveStrafeChance)) {
            return SubMode.STRAFE;
        }

        // RANGED is the fallback when no other rule matches.
        return SubMode.RANGED;
    }

    private void executeSubMode(LivingEntity entity, LivingEntity target, double dist, boolean isCharging) {
        switch (currentMode) {
            case MELEE -> executeMelee(entity, target);
            case RANGED -> executeRanged(entity, target);
            case REPOSITION -> executeReposition(entity, target, dist, isCharging);
            case STRAFE -> executeStrafe(entity, target);
            case RETREAT -> executeRetreat(entity, target);
            default -> executeRanged(entity, target);
        }
    }

    // ========== SubMode Executors ==========

    private void executeMelee(LivingEntity entity, LivingEntity target) {
        // Distance is measured again here rather than passed in.
        double dist = Math.sqrt(distanceTo(entity, target));

        if (meleeCooldown > 0) meleeCooldown--;

        // Attack if in melee reach and cooldown ready
        if (dist <= MELEE_REACH && meleeCooldown <= 0) {
            // The cooldown is set before the hit, so the next hit needs 20 more melee ticks.
            meleeCooldown = MELEE_ATTACK_COOLDOWN;

            // Perform the melee attack directly via damage
            performMeleeAttack(entity, target);

            // The mob stops moving while it lands a hit, and its own target is set to the same
            // entity.
            PathfinderCompat.stopPathfinding(entity);
            try { entity.swingMainHand(); } catch (Throwable ignored) {}
            if (entity instanceof Mob mob) {
                try { mob.setTarget(target); } catch (Throwable ignored) {}
            }
            return;
        }
        // Otherwise navigate directly toward target at melee repath intervals
        if (entity instanceof Mob mob) {
            // Out of reach, it repaths straight at the target every 6 ticks at repositionSpeed.
            if (repathCounter >= MELEE_REPATH_INTERVAL) {
                navigateTo(mob, target.getLocation(), repositionSpeed, DestinationReason.ATTACK_TARGET);
                try { mob.setTarget(target); } catch (Throwable ignored) {}
                repathCounter = 0;
            }
            // The target is set again on every tick, not only when the mob repaths.
            try { mob.setTarget(target); } catch (Throwable ignored) {}
        }
    }

    private void executeRanged(LivingEntity entity, LivingEntity target) {
        // Shooting is left to the mob's own ranged attack; only the repath timer is managed here.
        if (repathCounter >= REPATH_INTERVAL && entity instanceof Mob mob) {
            // Every REPATH_INTERVAL ticks any running navigation is stopped, so the mob stands
            // still while in ranged mode.
            PathfinderCompat.stopPathfinding(mob);
            repathCounter = 0;
        }
        // Ranged ticks feed the strafe gate in determineSubMode.
        strafeTicks++;
    }

    private void executeReposition(LivingEntity entity, LivingEntity target, double dist, boolean isCharging) {
        // Plans only once per REPATH_INTERVAL ticks, aiming from the position
        // predictTargetLocation returns.
        if (repathCounter >= REPATH_INTERVAL && entity instanceof Mob mob) {
            Location entityLoc = entity.getLocation();

            // Predict where the target is going
            Location predictedTarget = predictTargetLocation(target, dist);

            // A charge raises the speed by a quarter.
            double speedMod = isCharging ? repositionSpeed * 1.25 : repositionSpeed;
            // This avoid range leaves out the personality adjustment. Both branches reach the same
            // point, optimalDistance from the predicted target on the mob's side: mob at x=0,
            // target at x=5, optimal 12 both give x=−7.
            int effectiveAvoidRange = isCharging ? avoidMeleeRange + 3 : avoidMeleeRange;

            Location repositionPos;

            if (dist < effectiveAvoidRange) {
                // Too close — back away from PREDICTED position
                double dx = entityLoc.getX() - predictedTarget.getX();
                double dz = entityLoc.getZ() - predictedTarget.getZ();
                double len = Math.sqrt(dx * dx + dz * dz);
                // If the mob stands on the predicted point, +X is used so the division stays
                // defined.
                if (len < 0.001) {
                    dx = 1.0; dz = 0.0; len = 1.0;
                }
                repositionPos = new Location(entityLoc.getWorld(),
                        predictedTarget.getX() + (dx / len) * optimalDistance,
                        predictedTarget.getY(),
                        predictedTarget.getZ() + (dz / len) * optimalDistance);
            } else {
                // Too far — move toward predicted position
                double dx = predictedTarget.getX() - entityLoc.getX();
                double dz = predictedTarget.getZ() - entityLoc.getZ();
                double len = Math.sqrt(dx * dx + dz * dz);
                if (len < 0.001) {
                    dx = 1.0; dz = 0.0; len = 1.0;
                }
                repositionPos = new Location(entityLoc.getWorld(),
                        predictedTarget.getX() - (dx / len) * optimalDistance,
                        predictedTarget.getY(),
                        predictedTarget.getZ() - (dz / len) * optimalDistance);
            }

            // Validate ground
            repositionPos = LocationUtil.findSafeY(repositionPos);
            // Without safe ground the mob does not move, but the counter still resets, so the next
            // try comes 10 ticks later.
            if (repositionPos != null) {
                navigateTo(mob, repositionPos, speedMod, DestinationReason.ATTACK_TARGET);
            }
            repathCounter = 0;
        }
    }

    private void executeStrafe(LivingEntity entity, LivingEntity target) {
        // Runs only for mobs. Moving along (−nz, nx) is a left turn from the line to the target:
        // with the target due +X, left goes +Z and right −Z. The radius is 1.5 to 3.5 blocks and
        // the speed 0.85 to 1.15 times strafeSpeed.
        if (entity instanceof Mob mob) {
            strafeCacheTicks++;

            if (cachedStrafeDest != null && strafeCacheTicks < 8) {
                // Re-issue cached dest without recalculating
                try { mob.setTarget(target); } catch (Throwable ignored) {}
                navigateTo(mob, cachedStrafeDest, strafeSpeed, DestinationReason.ATTACK_TARGET);
            } else {
                Location entityLoc = entity.getLocation();
                Location targetLoc = target.getLocation();

                double dx = targetLoc.getX() - entityLoc.getX();
                double dz = targetLoc.getZ() - entityLoc.getZ();
                double len = Math.sqrt(dx * dx + dz * dz);
                if (len < 0.001) {
                    dx = 1.0; dz = 0.0; len = 1.0;
                }
                double nx = dx / len;
                double nz = dz / len;

                // Perpendicular direction
                double sx = strafeLeft ? -nz : nz;
                double sz = strafeLeft ? nx : -nx;

                double currentStrafeSpeed = strafeSpeed * (0.85 + random.nextDouble() * 0.30);
                double strafeRadius = 1.5 + random.nextDouble() * 2.0;

                Location strafeTarget = new Location(entityLoc.getWorld(),
                        entityLoc.getX() + sx * strafeRadius,
                        entityLoc.getY(),
                        entityLoc.getZ() + sz * strafeRadius);

                // If no ground is found the old cache stays, and its age keeps rising, so a new
                // point is tried on the next tick.
                strafeTarget = LocationUtil.findSafeY(strafeTarget);
                if (strafeTarget != null) {
                    cachedStrafeDest = strafeTarget;
                    strafeCacheTicks = 0;
                    try { mob.setTarget(target); } catch (Throwable ignored) {}
                    navigateTo(mob, strafeTarget, currentStrafeSpeed, DestinationReason.ATTACK_TARGET);
                }
            }

            // Post-decrement: the side flips when the count was zero or less, then waits 15 to 39
            // ticks; clearing the cache makes the next tick plan on the new side.
            if (strafeDirectionChangeCooldown-- <= 0) {
                strafeLeft = !strafeLeft;
                strafeDirectionChangeCooldown = 15 + random.nextInt(25);
                cachedStrafeDest = null;
            }
        }
        // After 50 ticks strafeTicks is zeroed, so unless the target blocks or the mob is an
        // ambusher, the gate fails and the mode falls back to RANGED.
        if (modeTicks >= 50) {
            strafeTicks = 0;
            cachedStrafeDest = null;
        }
    }

    private void executeRetreat(LivingEntity entity, LivingEntity target) {
        // Tries eight spots 8 blocks away, 45 degrees apart plus up to 0.5 rad of jitter, starting
        // toward +X, and takes the first one that is covered and out of the target's sight.
        if (repathCounter >= REPATH_INTERVAL && entity instanceof Mob mob) {
            Location entityLoc = entity.getLocation();
            Location targetLoc = target.getLocation();

            Location retreatPos = null;
            Vector away = entityLoc.toVector().subtract(targetLoc.toVector()).normalize();

            for (int i = 0; i < 8; i++) {
                double angle = (Math.PI * i / 4) + (random.nextDouble() * 0.5);
                double x = Math.cos(angle) * 8.0;
                double z = Math.sin(angle) * 8.0;

                Location check = entityLoc.clone().add(x, 0, z);
                check = LocationUtil.findSafeY(check);

                // A spot qualifies only with a non-transparent block overhead (above the head
                // block, which findSafeY leaves free) and no line of sight from the target to a
                // point 1.6 above it.
                if (check != null && !check.getBlock().getRelative(0, 2, 0).getType().isTransparent()) {
                    Location eyeLoc = check.clone().add(0, 1.6, 0);
                    if (!SightUtil.hasLineOfSight(target, eyeLoc)) {
                        retreatPos = check;
                        break;
                    }
                }
            }

            // With no hidden spot, it heads 10 blocks straight away from the target.
            if (retreatPos == null) {
                retreatPos = entityLoc.clone().add(away.multiply(10));
                retreatPos = LocationUtil.findSafeY(retreatPos);
            }

            if (retreatPos != null) {
                // Retreat moves at a fixed speed of 1.35 with the ESCAPE reason.
                navigateTo(mob, retreatPos, 1.35, DestinationReason.ESCAPE);
            }
            repathCounter = 0;
        }
    }

    @Override
    public void onEnter(LivingEntity entity) {
        // Resets all counters; repathCounter starts full so the first executor plans at once.
        ticksInState = 0;
        modeTicks = 0;
        strafeTicks = 0;
        repathCounter = REPATH_INTERVAL;
        currentMode = SubMode.RANGED;
        strafeLeft = random.nextBoolean();
        strafeDirectionChangeCooldown = 0;
        lastTargetPos = null;
        cachedStrafeDest = null;
        strafeCacheTicks = 0;
        meleeCooldown = 0;

        // Without a target the distance is Double.MAX_VALUE, which puts the bow back if the sword
        // was out.
        double dist = (context != null && context.getTarget() != null)
                ? Math.sqrt(distanceTo(entity, context.getTarget())) : Double.MAX_VALUE;
        handleWeaponSwitching(entity, dist);
        PersonalityProfile profile = SentientMobs.getInstance().getPersonalityManager().getOrCreateProfile(entity);
        if (context != null) {
            // Stores the archetype and squad role names in context memory for other readers.
            context.setMemory("personality_archetype", profile.getArchetype().name());
            context.setMemory("squad_role", SentientMobs.getInstance().getSquadManager().getRole(entity).name());
        }
    }

    @Override
    public void onExit(LivingEntity entity) {
        // Runs the base exit first, then puts the bow back and clears the melee state.
        super.onExit(entity);
        switchToRanged(entity);
        meleeCooldown = 0;
        originalBow = null;
    }

    /**
     * Sub-modes chosen each tick by determineSubMode; executeSubMode maps each one to its
     * executor.
     */
    private enum SubMode {
        RANGED,
        MELEE,
        REPOSITION,
        STRAFE,
        RETREAT
    }
}
