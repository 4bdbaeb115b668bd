/*
 * Drives an iron golem either as a guard for a raid-defense chest or as an escort for the high
 * councilor villager found within 48 blocks. canStart admits the golem when a raid chest is nearby
 * and the politics manager gives it a guard slot of zero or more, or, with no raid chest, when a
 * living leader exists. onUpdate sends slot 1 to guardChest and sends every other non-negative
 * slot, or the no-chest case, to threat handling and then to following the leader. Both paths
 * share the repath and scan counters and the cached threat, which onEnter and onExit reset.
 */
package dev.brivitec.sentientmobs.ai.behavior.golem;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.BaseBehavior;
import dev.brivitec.sentientmobs.ai.core.VillageStance;
import dev.brivitec.sentientmobs.util.LocationUtil;
import dev.brivitec.sentientmobs.util.PathfinderCompat;

import org.bukkit.Location;
import org.bukkit.block.Chest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.util.Vector;

/**
 * Escort for the village leader.
 * <p>
 * The golem follows the village leader, preferring a spot BEHIND the leader,
 * and scans for threats around it. During a raid defense it may instead
 * guard the raid chest.
 * <p>
 * Never attacks the leader. Drops a threat that is more than 40 blocks away.
 */
public class IronGolemEscortBehavior extends BaseBehavior {

    /**
     * Gap kept behind the leader; onUpdate only issues a new move once the golem is farther than
     * this plus one block (4.5) from the leader.
     */
    private static final double ESCORT_DISTANCE = 3.5;
    /**
     * Half-size of the box searched around the scan centre, and also the starting best distance,
     * so a candidate must also be within 20 blocks of the golem itself.
     */
    private static final double SCAN_RANGE = 20.0;
    /**
     * Number of updates between move orders while escorting or guarding.
     */
    private static final int REPATH_INTERVAL = 10;

    /**
     * Both counters advance once per update on whichever path runs; the threat is cached across
     * updates and shared by the escort and chest-guard paths.
     */
    private int repathTimer = 0;
    private int scanTimer = 0;
    private LivingEntity threat = null;

    public IronGolemEscortBehavior() {
        super("IronGolemEscort", 30); // below defence
    }

    @Override
    public boolean canStart(LivingEntity entity) {
        if (!(entity instanceof IronGolem)) return false;
        if (context == null) return false;
        Chest raidChest = findRaidChest(entity);
        if (raidChest != null) {
            // When a raid chest exists, the guard slot alone decides: a negative slot keeps the
            // behavior from starting even if a leader is nearby.
            return SentientMobs.getInstance().getVillagePoliticsManager().getRaidGuardSlot((IronGolem) entity, raidChest) >= 0;
        }

        // Otherwise escort the village leader
        Villager leader = findLeader(entity);
        return leader != null && !leader.isDead();
    }

    @Override
    public boolean onUpdate(LivingEntity entity) {
        if (!(entity instanceof IronGolem golem)) return false;
        if (context == null) return false;

        // ── Raid guard duty ───────────────────────────────────────────────────
        Chest raidChest = findRaidChest(entity);
        if (raidChest != null) {
            // Runs on every update while the chest exists, before this golem's slot is read.
            SentientMobs.getInstance().getCommunityChestManager().maintainRaidDefenseGolems(raidChest);
            int guardSlot = SentientMobs.getInstance().getVillagePoliticsManager().getRaidGuardSlot(golem, raidChest);
            if (guardSlot < 0) return false;
            // Slot 0 and slots above 1 skip this branch and escort the leader.
            if (guardSlot == 1) {
                // Secondary guard: stand watch at the raid chest
                return guardChest(golem, raidChest);
            }
            // Other slots fall through to escorting the leader
        }

        // ── Leader reference ──────────────────────────────────────────────────
        Villager leader = findLeader(entity);

        if (leader == null || leader.isDead()) return false;

        repathTimer++;
        scanTimer++;

        // ── Threat scanning ───────────────────────────────────────────────────
        Object injected = context.getMemory("escort_threat");

        // A valid entity in escort_threat replaces the cached threat, even one already being
        // fought; anything else in that memory, or nothing, is removed.
        if (injected instanceof LivingEntity injectedThreat
                && injectedThreat.isValid() && !injectedThreat.isDead()) {
            threat = injectedThreat;
        } else {
            context.removeMemory("escort_threat");
        }

        // The rescan only replaces a threat that is gone, so a live threat is kept until it goes
        // beyond 40 blocks.
        if (scanTimer >= 15) {
            scanTimer = 0;
            if (threat == null || threat.isDead() || !threat.isValid()) {
                threat = scanThreats(golem, leader);
            }
        }

        // ── Combat intercept ──────────────────────────────────────────────────
        if (threat != null && threat.isValid() && !threat.isDead()) {
            double distSq = entity.getLocation().distanceSquared(threat.getLocation());
            // 40 blocks compared squared (1600); once the threat is dropped, the escort movement
            // below still runs in this same update.
            if (distSq > 40 * 40) {
                // Threat too far to track
                threat = null;
            } else {
                // Engage immediately
                engageThreat(golem, threat);
                // Returning here skips the repath reset, so repathTimer keeps climbing during
                // combat and drives the attack timing in engageThreat.
                return true;
            }
        }

        // ── Escort movement ───────────────────────────────────────────────────
        double distToLeader = entity.getLocation().distance(leader.getLocation());

        if (repathTimer >= REPATH_INTERVAL) {
            repathTimer = 0;
            // Example: at 5 blocks from the leader (more than 4.5) the golem walks to the spot
            // behind; at 4 blocks it stops.
            if (distToLeader > ESCORT_DISTANCE + 1.0) {
                // Move to a spot behind the leader
                Location escortTarget = behindLeader(leader, ESCORT_DISTANCE);
                if (escortTarget != null) {
                    moveTo(golem, escortTarget, 1.0);
                }
            } else {
                stopMoving(golem);
            }
        }

        // Look at leader for flavour
        // Runs every tick, even while moving.
        PathfinderCompat.lookAt(golem, leader);

        return true;
    }

    // ── Finders ───────────────────────────────────────────────────────────────

    private Villager findLeader(LivingEntity golem) {
        // Any Throwable from the manager is treated as no leader, which makes canStart and
        // onUpdate return false.
        try {
            return SentientMobs.getInstance().getVillagePoliticsManager()
                    .getHighCouncilorEntity(golem.getLocation(), 48.0);
        } catch (Throwable t) { return null; }
    }

    private Chest findRaidChest(LivingEntity golem) {
        try {
            return SentientMobs.getInstance().getVillagePoliticsManager()
                    .getRaidDefenseChest(golem.getLocation(), 48.0);
        } catch (Throwable t) { return null; }
    }

    // ── Guard Chest (non-primary) ─────────────────────────────────────────────

    private boolean guardChest(IronGolem golem, Chest chest) {
        // This path returns before the escort path's increments, so it advances the counters
        // itself.
        repathTimer++;
        scanTimer++;

        // Scan for hostiles near the guard chest
        if (scanTimer >= 12 || threat == null || !threat.isValid() || threat.isDead()) {
            scanTimer = 0;
            threat = scanChestThreats(golem, chest);
        }

        if (threat != null && threat.isValid() && !threat.isDead()) {
            double distSq = golem.getLocation().distanceSquared(threat.getLocation());
            if (distSq <= 40 * 40) {
                engageThreat(golem, threat);
                return true;
            }
            threat = null;
        }

        // Stand near chest as a secondary guard
        Location guardTarget = SentientMobs.getInstance().getCommunityChestManager()
                .findChestAccessLocation(chest, golem.getLocation());
        // Without an access location the golem heads for the chest block itself.
        if (guardTarget == null) guardTarget = chest.getLocation();

        if (repathTimer >= REPATH_INTERVAL) {
            repathTimer = 0;
            // 9 is 3 blocks squared.
            if (golem.getLocation().distanceSquared(guardTarget) > 9) {
                moveTo(golem, guardTarget, 1.05);
            } else {
                stopMoving(golem);
                lookAt(golem, chest.getLocation());
            }
        }
        return true;
    }

    private LivingEntity scanChestThreats(IronGolem golem, Chest chest) {
        Location center = chest.getLocation();
        LivingEntity best = null;
        double bestDistSq = SCAN_RANGE * SCAN_RANGE;
        for (Entity e : center.getWorld().getNearbyEntities(
                center, SCAN_RANGE, SCAN_RANGE, SCAN_RANGE)) {
            // Only the golem is excluded here; the chest path has no leader to exclude.
            if (!(e instanceof LivingEntity le) || le.isDead() || !le.isValid()
                    || le.equals(golem)) continue;
            boolean isHostile = false;
            if (le instanceof Monster) isHostile = true;
            else if (le instanceof Player player) {
                try {
                    // Stance is judged at the chest; if the lookup throws, the player counts as
                    // not hostile.
                    VillageStance stance =
                            SentientMobs.getInstance().getVillagePoliticsManager().getStance(player, center);
                    isHostile = stance == VillageStance.HOSTILE;
                } catch (Throwable ignored) {}
            }
            if (isHostile) {
                double dSq = golem.getLocation().distanceSquared(le.getLocation());
                if (dSq < bestDistSq) { bestDistSq = dSq; best = le; }
            }
        }
        return best;
    }

    /** Scan within SCAN_RANGE of the leader for hostile entities. */
    private LivingEntity scanThreats(IronGolem golem, Villager leader) {
        Location center = leader.getLocation();
        LivingEntity best = null;
        double bestDistSq = SCAN_RANGE * SCAN_RANGE;

        for (Entity e : center.getWorld().getNearbyEntities(
                center, SCAN_RANGE, SCAN_RANGE, SCAN_RANGE)) {
            if (!(e instanceof LivingEntity le)) continue;
            if (le.isDead() || !le.isValid()) continue;
            // The leader is skipped, so it is never chosen as a threat.
            if (le.equals(golem) || le.equals(leader)) continue;

            boolean isHostile = false;
            if (le instanceof Monster) {
                isHostile = true;
            } else if (le instanceof Player player) {
                try {
                    VillageStance stance =
                            SentientMobs.getInstance().getVillagePoliticsManager()
                            .getStance(player, leader.getLocation());
                    isHostile = stance == VillageStance.HOSTILE;
                } catch (Throwable ignored) {}
            }

            if (isHostile) {
                double dSq = golem.getLocation().distanceSquared(le.getLocation());
                // Strict less-than keeps the first entity found when two are at equal distance.
                if (dSq < bestDistSq) {
                    bestDistSq = dSq;
                    best = le;
                }
            }
        }
        return best;
    }

    private void engageThreat(IronGolem golem, LivingEntity target) {
        golem.setTarget(target);
        double dist = golem.getLocation().distance(target.getLocation());
        // Within 2.5 blocks the golem halts and strikes only when repathTimer is a multiple of 15,
        // for example at 15 and 30 as the counter keeps rising during combat.
        if (dist <= 2.5) {
            if (repathTimer % 15 == 0) golem.attack(target);
            stopMoving(golem);
        } else {
            // Beyond 2.5 blocks it chases at 1.3, faster than escort (1.0) and chest-guard (1.05)
            // movement.
            moveTo(golem, target.getLocation(), 1.3);
        }
    }

    private Location behindLeader(Villager leader, double gap) {
        // The leader's facing is flattened; looking nearly straight up or down leaves almost no
        // horizontal part, so +X is used instead.
        Vector dir = leader.getLocation().getDirection().normalize();
        dir.setY(0);
        if (dir.lengthSquared() < 0.001) dir = new Vector(1, 0, 0);
        // Normalized again after Y is dropped, so the gap is measured along the ground.
        Location behind = leader.getLocation().clone().subtract(dir.normalize().multiply(gap));
        // The point behind the leader is snapped to a safe height when one is found, or used as it
        // is otherwise.
        Location safe = LocationUtil.findSafeY(behind);
        return safe != null ? safe : behind;
    }

    @Override
    public void onEnter(LivingEntity entity) {
        // With the counters at zero, the first move order and the first unconditional scan come
        // after 10 and 15 updates.
        repathTimer = 0;
        scanTimer = 0;
        threat = null;
    }

    @Override
    public void onExit(LivingEntity entity) {
        super.onExit(entity);
        threat = null;
        // Stops any move order left from escorting, guarding or chasing.
        stopMoving(entity);
    }
}
