/*
 * Experimental iron golem war behavior that runs only while war is enabled in the config. canStart
 * reuses the context target if the diplomacy manager reports war with it, otherwise it stores the
 * nearest hostile combatant within range as the context target. onUpdate drops the target and
 * stops once it is dead, invalid, no longer at war or too far away; otherwise the golem attacks
 * within 3 blocks or navigates toward it.
 */
package dev.brivitec.sentientmobs.ai.behavior.golem;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.BaseBehavior;
import dev.brivitec.sentientmobs.ai.navigation.DestinationReason;

import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;

public final class VillageWarBehavior extends BaseBehavior {
    private final double range;

    public VillageWarBehavior(double range) {
        super("ExperimentalVillageWar", 55);
        this.range = range;
    }

    @Override
    public boolean canStart(LivingEntity entity) {
        if (!(entity instanceof IronGolem) || context == null) return false;
        if (!SentientMobs.getInstance().getConfigManager().isWarEnabled()) return false;

        LivingEntity target = context.getTarget();
        if (target != null && SentientMobs.getInstance().getVillageDiplomacyManager().areAtWar(entity, target)) {
            return true;
        }

        target = SentientMobs.getInstance().getVillageDiplomacyManager().findNearestHostileCombatant(entity, range);
        if (target == null) return false;
        context.setTarget(target);
        return true;
    }

    @Override
    public boolean onUpdate(LivingEntity entity) {
        if (!(entity instanceof IronGolem golem) || context == null) return false;
        if (!SentientMobs.getInstance().getConfigManager().isWarEnabled()) return false;

        LivingEntity target = context.getTarget();
        if (target == null || target.isDead() || !target.isValid()
                || !SentientMobs.getInstance().getVillageDiplomacyManager().areAtWar(golem, target)
                || distanceTo(golem, target) > range * range) {
            context.setTarget(null);
            return false;
        }

        golem.setTarget(target);

        final double attackRange = 3.0;
        if (distanceTo(golem, target) <= attackRange * attackRange) {
            try {
                golem.attack(target);
            } catch (Throwable ignored) {
                target.damage(2.0, golem);
            }
        } else {
            navigateTo(golem, target.getLocation(), 1.0, DestinationReason.ATTACK_TARGET);
        }
        return true;
    }
}
