// Stand-in for the Paper server: the target and melee goals of vanilla mobs (who a mob targets, EntityTargetLivingEntityEvent, its melee hits).
package standin.server.entity;

import org.bukkit.Material;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;

/**
 * A mob takes the target it is hurt by and, every 10 ticks without one, the nearest it hunts
 * within its follow range (players it can see first, then villagers and golems; golems hunt
 * monsters but creepers); each new target fires EntityTargetLivingEntityEvent, which can cancel
 * it. A target that dies or leaves is forgotten, one these goals chose also beyond the follow
 * range (a plug-in's setTarget is kept). Melee mobs walk to
 * their target while no other path is set and hit it in reach every 20 ticks. Animals, villagers
 * and endermen (they target by stare) look for nobody.
 */
final class VanillaGoals {

    private VanillaGoals() {
    }

    /** The follow range, 0 for mobs without target goals. */
    static double followRange(EntityType type) {
        return switch (type) {
            case ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER -> 35;
            case SKELETON, STRAY, WITHER_SKELETON, CREEPER, SPIDER, CAVE_SPIDER, WITCH, IRON_GOLEM -> 16;
            case PILLAGER, RAVAGER -> 32;
            case VINDICATOR, EVOKER, ILLUSIONER -> 12;
            case ENDERMAN -> 64;
            default -> 0;
        };
    }

    private static boolean hunts(SMob mob, LivingEntity other) {
        String type = mob.getType().name();
        if (mob instanceof IronGolem) return other instanceof Monster && !(other instanceof Creeper);
        if (mob.getType() == EntityType.ENDERMAN) return false;
        if (other instanceof Player) return !type.endsWith("SPIDER") || mob.getLocation().getBlock().getLightLevel() < 8;
        if (other instanceof IronGolem) return !type.equals("CREEPER") && !type.equals("WITCH");
        return other instanceof Villager && (mob instanceof org.bukkit.entity.Zombie || mob instanceof org.bukkit.entity.Raider);
    }

    private static boolean melee(SMob mob) {
        return switch (mob.getType()) {
            case ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER, SPIDER, CAVE_SPIDER, IRON_GOLEM, VINDICATOR, RAVAGER, ENDERMAN -> true;
            case SKELETON, STRAY, WITHER_SKELETON -> mob.getEquipment().getItemInMainHand().getType() != Material.BOW;
            default -> false;
        };
    }

    /** Sets the target unless a plug-in cancels the event. */
    static void retarget(SMob mob, LivingEntity target) {
        if (mob.offerTarget(target)) mob.goalTarget = mob.getTarget();
    }

    /** The hurt-by goal, after a hit the mob took. */
    static void hurtBy(SMob mob, LivingEntity attacker) {
        if (followRange(mob.getType()) > 0 && attacker != mob && attacker != mob.getTarget()) retarget(mob, attacker);
    }

    static void tick(SMob mob) {
        double range = followRange(mob.getType());
        if (range == 0) return;
        LivingEntity target = mob.getTarget();
        if (target != null && (!target.isValid() || target == mob.goalTarget && (target.getWorld() != mob.getWorld()
                || target.getLocation().distanceSquared(mob.getLocation()) > range * range))) {
            mob.setTarget(null);
            target = null;
        }
        if (target == null && (mob.getTicksLived() + mob.getEntityId()) % 10 == 0) {
            LivingEntity found = nearest(mob, range, true);
            if (found == null) found = nearest(mob, range, false);
            if (found != null) retarget(mob, found);
            target = mob.getTarget();
        }
        SPathfinder pathfinder = mob.getPathfinder();
        if (target == null || !melee(mob)) {
            if (pathfinder.chasing()) pathfinder.stopPathfinding();
            return;
        }
        double reach = mob.kind.width() * 2 * mob.kind.width() * 2 + ((SEntity) target).kind.width();
        if (mob.getLocation().distanceSquared(target.getLocation()) <= reach) {
            if (mob.attackCooldown <= 0) {
                mob.attack(target);
                mob.attackCooldown = 20;
            }
        } else if ((!pathfinder.hasPath() || pathfinder.chasing()) && mob.getTicksLived() % 10 == 0) {
            pathfinder.chase(target.getLocation());
        }
    }

    /** The nearest one the mob hunts: players it can see, or else other mobs. */
    private static LivingEntity nearest(SMob mob, double range, boolean players) {
        LivingEntity best = null;
        double bestDistance = range * range;
        for (SEntity other : mob.getWorld().entities()) {
            if (other == mob || !(other instanceof LivingEntity living) || !other.isValid() || (other instanceof Player) != players) continue;
            double distance = other.getLocation().distanceSquared(mob.getLocation());
            if (distance < bestDistance && hunts(mob, living) && (!players || mob.hasLineOfSight(other))) {
                best = living;
                bestDistance = distance;
            }
        }
        return best;
    }
}
