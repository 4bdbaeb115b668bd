/*
 * Keeps villagers gathered around their village leader while raid defense is active near them.
 * canStart checks the config toggle and whether a defense is running within villageRadius.
 * onUpdate then finds the defense chest, keeps its golems and council going, and looks up the
 * leader; it holds the leader in place and walks every other villager to its own spot on a ring
 * around the leader. onUpdate returns false when the chest or a live leader is missing.
 * visualTicks counts updates for the particle pulse and is reset in onEnter.
 */
package dev.brivitec.sentientmobs.ai.behavior.villager;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.BaseBehavior;
import dev.brivitec.sentientmobs.util.ParticleCompat;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Villager;

/**
 * Gathers villagers around the HC during active raid defense.
 */
public class VillagerRaidShelterBehavior extends BaseBehavior {

    private final int villageRadius;
    private final double speed;
    private int visualTicks;

    public VillagerRaidShelterBehavior(int villageRadius, double speed) {
        super("VillagerRaidShelter", 45);
        this.villageRadius = villageRadius;
        this.speed = speed;
    }

    @Override
    public boolean canStart(LivingEntity entity) {
        if (!(entity instanceof Villager villager)) return false;
        if (!SentientMobs.getInstance().getConfigManager().isRaidDefenseGatherVillagers()) return false;
        return SentientMobs.getInstance().getVillagePoliticsManager()
                .isRaidDefenseActive(villager.getLocation(), villageRadius);
    }

    @Override
    public boolean onUpdate(LivingEntity entity) {
        if (!(entity instanceof Villager villager)) return false;
        SentientMobs plugin = SentientMobs.getInstance();
        org.bukkit.block.Chest chest = plugin.getVillagePoliticsManager()
                .getRaidDefenseChest(villager.getLocation(), villageRadius);
        if (chest == null) return false;
        plugin.getCommunityChestManager().maintainRaidDefenseGolems(chest);
        // Runs before the leader lookup below, which uses the same chest's location.
        plugin.getVillagePoliticsManager().initializeOrGetCouncil(chest);

        Villager leader = plugin.getVillagePoliticsManager()
                .getHighCouncilorEntity(chest.getLocation(), villageRadius);
        if (leader == null || leader.isDead() || !leader.isValid()) return false;

        wakeIfSleeping(villager);

        // Identity is compared by UUID, so the leader itself never walks to a gather point around
        // its own position.
        if (leader.getUniqueId().equals(villager.getUniqueId())) {
            stopMoving(villager);
            pulseRaidVisual(villager);
            return true;
        }

        Location gatherPoint = findGatherPoint(villager, leader);
        if (gatherPoint == null) gatherPoint = leader.getLocation();

        // Compares squared distances: 4.0 means the villager walks until it is within 2 blocks,
        // then stops and faces the leader.
        if (villager.getLocation().distanceSquared(gatherPoint) > 4.0) {
            moveTo(villager, gatherPoint, speed);
        } else {
            stopMoving(villager);
            lookAt(villager, leader);
        }
        pulseRaidVisual(villager);
        return true;
    }

    @Override
    public void onEnter(LivingEntity entity) {
        visualTicks = 0;
    }

    private Location findGatherPoint(Villager villager, Villager leader) {
        // The UUID hash fixes each villager's spot, so it stays the same from tick to tick. For
        // example, hash 725 gives angle 725 % 360 = 5 degrees and radius 3.0 + (725 % 4) * 0.7 =
        // 3.7; radii run from 3.0 to 5.1.
        int hash = Math.abs(villager.getUniqueId().hashCode());
        double angle = Math.toRadians(hash % 360);
        double radius = 3.0 + (hash % 4) * 0.7;
        Location raw = leader.getLocation().clone().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
        Location safe = dev.brivitec.sentientmobs.util.LocationUtil.findSafeY(raw);
        if (safe != null && dev.brivitec.sentientmobs.util.LocationUtil.isSafeLocation(safe)) return safe;
        // May return null, in which case onUpdate falls back to the leader's own location.
        return dev.brivitec.sentientmobs.util.LocationUtil.findNearestSafeLocation(raw, 4);
    }

    private void wakeIfSleeping(Villager villager) {
        if (!villager.isSleeping()) return;
        // Any Throwable from wakeup is swallowed so a failed wakeup cannot end the update.
        try {
            villager.wakeup();
        } catch (Throwable ignored) {
        }
    }

    private void pulseRaidVisual(Villager villager) {
        visualTicks++;
        // Spawns one particle above the head on every 30th call.
        if (visualTicks % 30 != 0) return;
        villager.getWorld().spawnParticle(
                ParticleCompat.byName("ANGRY_VILLAGER", "VILLAGER_ANGRY"),
                villager.getEyeLocation().add(0, 0.2, 0), 1, 0.15, 0.15, 0.15, 0);
    }
}
