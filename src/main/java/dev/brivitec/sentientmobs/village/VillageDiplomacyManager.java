/*
 * Answers and changes the diplomatic standing between villages, and between entities through the
 * villages they belong to. Reads combine both villages' stored entries. setRelationship fires a
 * cancellable VillageDiplomacyChangeEvent before it writes the same value into both villages,
 * saves through VillageManager and notifies the politics manager. Config switches gate changes,
 * alliance checks, entity war checks and the search for hostile iron golems.
 */
package dev.brivitec.sentientmobs.village;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.event.VillageDiplomacyChangeEvent;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Villager;

public final class VillageDiplomacyManager {

    /**
     * Supplies the config switches, the server's plugin manager, the politics manager and the
     * debug logger.
     */
    private final SentientMobs plugin;
    /**
     * Resolves ids and entities to villages and persists changes.
     */
    private final VillageManager villageManager;

    public VillageDiplomacyManager(SentientMobs plugin, VillageManager villageManager) {
        this.plugin = plugin;
        this.villageManager = villageManager;
    }

    public boolean isEnabled() {
        return plugin.getConfigManager().isDiplomacyEnabled();
    }

    /**
     * A non-NEUTRAL entry on source wins; otherwise the entry on target is used. So if A stores
     * ALLIED and B stores nothing, both directions read ALLIED; if A stores nothing and B stores
     * AT_WAR, A-to-B reads AT_WAR. Null or identical villages read NEUTRAL.
     */
    public VillageRelationship getRelationship(Village source, Village target) {
        if (source == null || target == null || source.getId().equals(target.getId())) {
            return VillageRelationship.NEUTRAL;
        }

        VillageRelationship direct = source.getRelationship(target.getId());
        VillageRelationship reverse = target.getRelationship(source.getId());
        return direct != VillageRelationship.NEUTRAL ? direct : reverse;
    }

    public VillageRelationship getRelationship(UUID sourceId, UUID targetId) {
        return getRelationship(villageManager.getVillage(sourceId), villageManager.getVillage(targetId));
    }

    public boolean setRelationship(Village source, Village target, VillageRelationship relationship) {
        if (!isEnabled() || source == null || target == null || source.getId().equals(target.getId()) || relationship == null) {
            return false;
        }

        // Compares against the combined reading, so declaring a state that either side already
        // holds does nothing and fires no event.
        VillageRelationship previous = getRelationship(source, target);
        if (previous == relationship) {
            return false;
        }

        // The event goes out before any change, so a listener that cancels it leaves both villages
        // and the saved data untouched.
        VillageDiplomacyChangeEvent event = new VillageDiplomacyChangeEvent(source, target, previous, relationship);
        plugin.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }

        // Writes into both villages to keep them in agreement; NEUTRAL removes both entries
        // instead.
        source.setRelationship(target.getId(), relationship);
        target.setRelationship(source.getId(), relationship);
        villageManager.save();

        // The politics manager may be absent, in which case only the log line follows.
        if (plugin.getVillagePoliticsManager() != null) {
            plugin.getVillagePoliticsManager().handleDiplomacyChange(source, target);
        }
        plugin.getDebugLogger().debug(
            "Village " + source.getName() + " changed relationship with "
                + target.getName() + " to " + relationship
        );
        return true;
    }

    public boolean declareAlliance(Village source, Village target) {
        return setRelationship(source, target, VillageRelationship.ALLIED);
    }

    public boolean declareWar(Village source, Village target) {
        return setRelationship(source, target, VillageRelationship.AT_WAR);
    }

    public boolean makePeace(Village source, Village target) {
        // Peace is just NEUTRAL, which Village.setRelationship stores by removing the entries on
        // both sides.
        return setRelationship(source, target, VillageRelationship.NEUTRAL);
    }

    public boolean areAllies(Village source, Village target) {
        return isEnabled() && getRelationship(source, target) == VillageRelationship.ALLIED;
    }

    /**
     * Unlike areAllies, this does not check isEnabled, so stored wars still read as wars while
     * diplomacy is off.
     */
    public boolean areAtWar(Village source, Village target) {
        return getRelationship(source, target) == VillageRelationship.AT_WAR;
    }

    public List<Village> getAlliedVillages(Village source) {
        if (!isEnabled() || source == null) {
            return List.of();
        }

        // Scans every known village and skips the source itself.
        return villageManager.getVillages().stream()
            .filter(target -> !target.getId().equals(source.getId()))
            .filter(target -> areAllies(source, target))
            .toList();
    }

    /**
     * Only the villages' own villagers and iron golems are allies; a player or monster near a
     * village is not.
     */
    public boolean areAllies(Entity source, Entity target) {
        return (source instanceof Villager || source instanceof IronGolem)
            && (target instanceof Villager || target instanceof IronGolem)
            && areAllies(
            villageManager.getVillageForEntity(source),
            villageManager.getVillageForEntity(target)
        );
    }

    /**
     * Checks only the war switch and, unlike the entity areAllies, does not restrict entity types.
     * If either lookup gives no village, getRelationship reads NEUTRAL and this returns false.
     */
    public boolean areAtWar(Entity source, Entity target) {
        return plugin.getConfigManager().isWarEnabled()
            && areAtWar(
                villageManager.getVillageForEntity(source),
                villageManager.getVillageForEntity(target)
            );
    }

    /**
     * Returns the closest valid, living iron golem within the box getNearbyEntities spans with
     * radius on each axis, provided its village is at war with the source's village. Returns null
     * if no golem qualifies or the source has no village. Only iron golems qualify as targets,
     * whatever kind of entity the source is.
     */
    public LivingEntity findNearestHostileCombatant(LivingEntity source, double radius) {
        if (!isEnabled()
            || !plugin.getConfigManager().isWarEnabled()
            || source == null
            || source.getWorld() == null) {
            return null;
        }

        Village sourceVillage = villageManager.getVillageForEntity(source);
        if (sourceVillage == null) {
            return null;
        }

        // Picks the nearest by squared distance, which gives the same order as distance without a
        // square root; min is empty when no golem passes, which yields null.
        return source.getNearbyEntities(radius, radius, radius).stream()
            .filter(entity -> entity instanceof LivingEntity)
            .map(entity -> (LivingEntity) entity)
            .filter(entity -> entity instanceof IronGolem)
            .filter(entity -> entity.isValid() && !entity.isDead())
            .filter(entity -> !entity.equals(source))
            .filter(entity -> {
                Village targetVillage = villageManager.getVillageForEntity(entity);
                return targetVillage != null && areAtWar(sourceVillage, targetVillage);
            })
            .min(Comparator.comparingDouble(entity ->
                source.getLocation().distanceSquared(entity.getLocation())))
            .orElse(null);
    }

    public void clear() {
    }
}
