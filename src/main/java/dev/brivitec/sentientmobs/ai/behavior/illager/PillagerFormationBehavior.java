/*
 * Draws nearby illager-type mobs into a spaced line facing one shared target, with each member
 * walking to its own slot. canStart finds or borrows a target and checks that enough allies are
 * close, using a group threshold adjusted by personality; it stores that threshold for onUpdate.
 * Each update pushes the target to every ally, recomputes the slot position periodically or on
 * arrival, and moves there at a personality-scaled speed. onEnter and onExit clear the cached slot
 * so each activation computes a new one.
 */
package dev.brivitec.sentientmobs.ai.behavior.illager;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.BaseBehavior;
import dev.brivitec.sentientmobs.ai.core.StateMachine;
import dev.brivitec.sentientmobs.ai.system.personality.PersonalityProfile;
import dev.brivitec.sentientmobs.util.LocationUtil;
import dev.brivitec.sentientmobs.util.PathfindingUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.util.Vector;

public class PillagerFormationBehavior extends BaseBehavior {
    /**
     * Members of these types stand at the full preferredRange with wider spacing; other illagers
     * close in.
     */
    private static final Set<EntityType> RANGED_TYPES = EnumSet.of(EntityType.PILLAGER, EntityType.EVOKER, EntityType.WITCH);

    private final int minGroupSize;
    private final double coordinationRange;
    private final double preferredRange;
    private final double speed;
    private Location formationTarget;
    private int formationTicks;
    /**
     * Set by canStart and read by onUpdate, so the group-size check in both uses the same
     * personality-adjusted threshold.
     */
    private int effectiveMinGroupSize;

    public PillagerFormationBehavior(int minGroupSize, double coordinationRange, double preferredRange, double speed) {
        super("PillagerFormation", 28);
        this.minGroupSize = minGroupSize;
        this.coordinationRange = coordinationRange;
        this.preferredRange = preferredRange;
        this.speed = speed;
    }

    @Override
    public boolean canStart(LivingEntity entity) {
        if (context == null) {
            return false;
        }

        if (!isIllager(entity.getType())) {
            return false;
        }

        LivingEntity target = context.getTarget();
        if (target == null || target.isDead()) {
            // With no live target, search twice the coordination range; failing that, adopt the
            // first nearby ally's target.
            target = findNearestTarget(entity, coordinationRange * 2.0);
            if (target == null) {
                for (LivingEntity ally : getNearbyIllagers(entity)) {
                    StateMachine allySm = SentientMobs.getInstance().getAiManager().getStateMachine(ally.getUniqueId());
                    if (allySm != null && allySm.getContext().getTarget() != null) {
                        target = allySm.getContext().getTarget();
                        context.setTarget(target);
                        break;
                    }
                }
            } else {
                context.setTarget(target);
            }
        }

        PersonalityProfile profile = SentientMobs.getInstance().getPersonalityManager().getOrCreateProfile(entity);
        // Cooperation shifts the threshold by one per 25 points from 50. For minGroupSize 3,
        // cooperation 100 gives 3 - 2 = 1 and cooperation 0 gives 3 + 2 = 5. The clamp to 1 runs
        // before the cautious bonus, so a cautious mob's threshold can reach 2.
        effectiveMinGroupSize = Math.max(1, minGroupSize - (int) Math.round((profile.getCooperation() - 50) / 25.0));
        if (profile.isCautious()) {
            effectiveMinGroupSize += 1;
        }

        // The +1 counts this entity, since getNearbyIllagers excludes it.
        return target != null && getNearbyIllagers(entity).size() + 1 >= effectiveMinGroupSize;
    }

    @Override
    public boolean onUpdate(LivingEntity entity) {
        if (context == null) {
            return false;
        }

        LivingEntity target = context.getTarget();
        // Comparing worlds first avoids measuring distance between locations in different worlds,
        // which Bukkit rejects.
        if (target == null || target.isDead() || !target.isValid() || entity.getWorld() == null || !entity.getWorld().equals(target.getWorld())) {
            return false;
        }

        List<LivingEntity> group = getNearbyIllagers(entity);
        if (group.size() + 1 < effectiveMinGroupSize) {
            return false; // The formation is broken because allies are too far away.
        }

        shareTarget(group, target);
        lookAt(entity, target);
        formationTicks++;

        // Recompute when there is no slot, every 20 ticks, when the slot is in another world, or
        // once within 2 blocks of it, so the line follows a moving target.
        if (formationTarget == null || formationTicks % 20 == 0 || formationTarget.getWorld() == null || !formationTarget.getWorld().equals(entity.getWorld()) || entity.getLocation().distanceSquared(formationTarget) < 4.0) {
            formationTarget = calculateFormationPosition(entity, target, group);
        }

        PersonalityProfile profile = SentientMobs.getInstance().getPersonalityManager().getOrCreateProfile(entity);
        // A cooperation ratio of 0 gives 0.9x base speed and a ratio of 1 gives 1.15x; caution
        // then multiplies by 0.9.
        double personalitySpeed = this.speed * (0.9 + (profile.getCooperationRatio() * 0.25));
        if (profile.isCautious()) {
            personalitySpeed *= 0.9;
        }

        if (formationTarget != null) {
            moveTo(entity, formationTarget, personalitySpeed);
        }

        // Staying active requires being within twice the coordination range; the squared distance
        // is compared with range² × 4.
        return entity.getLocation().distanceSquared(target.getLocation()) <= coordinationRange * coordinationRange * 4.0;
    }

    private Location calculateFormationPosition(LivingEntity entity, LivingEntity target, List<LivingEntity> group) {
        List<LivingEntity> ordered = new ArrayList<>(group);
        ordered.add(entity);
        // Sorting by UUID string makes the order independent of how nearby entities were returned,
        // so slot numbers stay stable between recalculations.
        ordered.sort(Comparator.comparing(living -> living.getUniqueId().toString()));

        int slot = Math.max(0, ordered.indexOf(entity));
        // Centers slots on zero: five members get -2..2, and four get -2..1.
        int centeredSlot = slot - (ordered.size() / 2);
        Location targetLoc = target.getLocation();
        Vector fromTarget = entity.getLocation().toVector().subtract(targetLoc.toVector());
        fromTarget.setY(0);
        // If the entity stands directly above or below the target, there is no horizontal
        // direction, so +X is used.
        if (fromTarget.lengthSquared() < 0.001) {
            fromTarget = new Vector(1, 0, 0);
        } else {
            fromTarget.normalize();
        }

        boolean ranged = RANGED_TYPES.contains(entity.getType());
        // Melee example: preferredRange 10 gives 4.5 blocks, and preferredRange 5 gives 2.25,
        // raised to 3.
        double distance = ranged ? preferredRange : Math.max(3.0, preferredRange * 0.45);
        double spacing = ranged ? 3.0 : 2.0;
        // Lateral offset, for example slot -2 for a ranged member gives -6 blocks.
        double side = centeredSlot * spacing;
        Location raw = LocationUtil.getHorizontalOffset(targetLoc, fromTarget.getX(), fromTarget.getZ(), distance, side);

        if (raw == null) return null;

        // Fallbacks in order: a safe spot near the slot, a waypoint toward it if that spot has a
        // dangerous drop, a waypoint toward the target, then a safe spot near the entity itself.
        Location safe = LocationUtil.findNearestSafeLocation(raw, 5);
        if (safe != null && PathfindingUtil.hasDangerousDrop(safe)) {
            safe = PathfindingUtil.calculateSafeWaypoint(entity.getLocation(), safe, 8);
        }

        if (safe == null) {
            safe = LocationUtil.findIntermediateWaypoint(entity.getLocation(), targetLoc, 12);
        }

        if (safe != null && PathfindingUtil.hasDangerousDrop(safe)) {
            // Last resort: step back toward the entity and try again
            safe = LocationUtil.findNearestSafeLocation(entity.getLocation(), 3);
        }

        if (safe != null) {
            SentientMobs.getInstance().getDebugLogger().mobAI(entity.getType().name(), entity.getUniqueId().toString(), "Formation slot " + centeredSlot + " (safe: " + !PathfindingUtil.hasDangerousDrop(safe) + ")");
        }

        return safe;
    }

    private void shareTarget(List<LivingEntity> group, LivingEntity target) {
        for (LivingEntity ally : group) {
            StateMachine stateMachine = SentientMobs.getInstance().getAiManager().getStateMachine(ally.getUniqueId());
            if (stateMachine != null) {
                stateMachine.getContext().setTarget(target);
            }
            if (ally instanceof Monster monster) {
                monster.setTarget(target);
            }
        }
    }

    private List<LivingEntity> getNearbyIllagers(LivingEntity entity) {
        List<LivingEntity> nearby = new ArrayList<>();
        double r = this.coordinationRange;
        try {
            // The vertical search is fixed at 8 blocks. Any exception ends the scan and returns
            // whatever was collected.
            for (Entity e : entity.getNearbyEntities(r, 8.0, r)) {
                if (e instanceof LivingEntity living && !living.equals(entity) && living.isValid() && !living.isDead()) {
                    if (isIllager(living.getType())) {
                        nearby.add(living);
                    }
                }
            }
        } catch (Throwable ignored) {}
        return nearby;
    }

    /**
     * Wider than RANGED_TYPES: vindicators and ravagers also count as group members.
     */
    private boolean isIllager(EntityType type) {
        if (type == EntityType.PILLAGER) return true;
        if (type == EntityType.VINDICATOR) return true;
        if (type == EntityType.EVOKER) return true;
        if (type == EntityType.RAVAGER) return true;
        if (type == EntityType.WITCH) return true;
        return false;
    }

    @Override
    public void onEnter(LivingEntity entity) {
        // A null slot makes the first update compute a position.
        formationTicks = 0;
        formationTarget = null;
        PersonalityProfile profile = SentientMobs.getInstance().getPersonalityManager().getOrCreateProfile(entity);
        if (context != null) {
            context.setMemory("personality_archetype", profile.getArchetype().name());
            context.setMemory("squad_role", SentientMobs.getInstance().getSquadManager().getRole(entity).name());
        }
    }

    @Override
    public void onExit(LivingEntity entity) {
        super.onExit(entity);
        formationTarget = null;
    }
}
