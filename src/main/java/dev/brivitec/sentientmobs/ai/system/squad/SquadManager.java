/*
 * Groups nearby mobs of the same faction into squads, gives each member a role and shares one
 * target across the squad. updateSquad is the per-entity entry point. It collects same-faction
 * allies in range, then either refreshes the entity's current squad or joins or creates one. Next
 * it assigns roles, picks a target, syncs that target with the entity's BehaviorContext and writes
 * the squad id, role and threat level into that context's memory. State lives in two maps that
 * must agree: squadsByMember (member UUID to squad) and squadsById; each cleanup path prunes
 * members, drops empty squads, then removes member entries that point at dropped squads. Types
 * outside the faction switch never join a squad.
 */
package dev.brivitec.sentientmobs.ai.system.squad;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.core.BehaviorContext;
import dev.brivitec.sentientmobs.ai.core.StateMachine;
import dev.brivitec.sentientmobs.ai.system.personality.PersonalityProfile;
import dev.brivitec.sentientmobs.util.EntityCompat;
import dev.brivitec.sentientmobs.util.FoliaScheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Villager;

public class SquadManager {

    private final SentientMobs plugin;
    /**
     * Member UUID to its squad; put replaces any earlier mapping, so an entity is looked up in at
     * most one squad.
     */
    private final Map<UUID, Squad> squadsByMember = new ConcurrentHashMap<>();
    /**
     * A squad is registered here only when findOrCreateSquad creates it, and is removed once it
     * has no members.
     */
    private final Map<UUID, Squad> squadsById = new ConcurrentHashMap<>();

    public SquadManager(SentientMobs plugin) {
        this.plugin = plugin;
    }

    /**
     * Does nothing when squads are disabled, when either argument is null, or when the entity's
     * type has no faction.
     */
    public void updateSquad(LivingEntity entity, BehaviorContext ctx) {
        if (!plugin.getConfigManager().isSquadEnabled()) {
            return;
        }
        if (entity == null || ctx == null) {
            return;
        }

        EntityType type = entity.getType();
        if (!isSquadCapable(type)) {
            return;
        }

        // Ensures the entity has a personality profile even if it ends up outside any squad.
        plugin.getPersonalityManager().getOrCreateProfile(entity);

        List<LivingEntity> nearbyAllies = findNearbyAllies(entity);

        Squad squad = squadsByMember.get(entity.getUniqueId());
        // isValidSquad also prunes dead or invalid members from the squad and the lookup map, and
        // fails once the squad is empty.
        if (squad != null && isValidSquad(squad)) {
            refreshMembers(squad, nearbyAllies);
        } else {
            squad = findOrCreateSquad(entity, nearbyAllies);
        }

        // Only this entity's lookup entry and memory keys are dropped; the squad object keeps it
        // in its member map. With a minimum size of 3, a newly created one-member squad lands
        // here, so the next call goes through findOrCreateSquad again.
        if (squad == null || squad.getMemberCount() < plugin.getConfigManager().getSquadMinSize()) {
            squadsByMember.remove(entity.getUniqueId());
            ctx.removeMemory("squad_id");
            ctx.removeMemory("squad_role");
            ctx.removeMemory("squad_threat_level");
            return;
        }

        // Order matters: assignRoles sets the leader that chooseSquadTarget reads first, and
        // syncSquadTarget works from the target just chosen.
        assignRoles(squad);
        chooseSquadTarget(squad);
        syncSquadTarget(squad, ctx);

        // RESERVE covers an entity that has not been given an entry in the member map.
        SquadRole role = squad.getMembers().getOrDefault(entity.getUniqueId(), SquadRole.RESERVE);
        ctx.setMemory("squad_id", squad.getId().toString());
        ctx.setMemory("squad_role", role.name());
        ctx.setMemory("squad_threat_level", squad.getThreatLevel());
    }

    /**
     * Returns RESERVE for null or unsquadded entities instead of null, so callers can always
     * switch on the result.
     */
    public SquadRole getRole(LivingEntity entity) {
        if (entity == null) {
            return SquadRole.RESERVE;
        }
        Squad squad = squadsByMember.get(entity.getUniqueId());
        if (squad == null) {
            return SquadRole.RESERVE;
        }
        return squad.getMembers().getOrDefault(entity.getUniqueId(), SquadRole.RESERVE);
    }

    public Squad getSquad(LivingEntity entity) {
        if (entity == null) {
            return null;
        }
        return squadsByMember.get(entity.getUniqueId());
    }

    public void clear() {
        squadsByMember.clear();
        squadsById.clear();
    }

    /**
     * Clears squad targets that belong to the given ids and removes those ids as members. It then
     * drops squads left empty and any lookup entries that point at them. The world argument is
     * only checked for null.
     */
    public void clearWorld(World world, Collection<UUID> worldEntityIds) {
        if (world == null || worldEntityIds == null || worldEntityIds.isEmpty()) {
            return;
        }

        for (Squad squad : squadsById.values()) {
            LivingEntity target = squad.getTarget();
            if (target != null && worldEntityIds.contains(target.getUniqueId())) {
                squad.clearTarget();
            }

            // Iterates a snapshot of the keys so members can be removed during the loop.
            for (UUID memberId : new ArrayList<>(squad.getMembers().keySet())) {
                if (!worldEntityIds.contains(memberId)) {
                    continue;
                }
                squad.removeMember(memberId);
                squadsByMember.remove(memberId);
            }
        }

        for (Squad squad : new ArrayList<>(squadsById.values())) {
            if (squad.getMemberCount() == 0) {
                squadsById.remove(squad.getId());
            }
        }

        // Removes lookup entries for members of squads deleted just above.
        squadsByMember.entrySet().removeIf(entry -> !squadsById.containsKey(entry.getValue().getId()));
    }

    /**
     * A member counts as dead if its entity is invalid or dead, or cannot be resolved at all. On
     * Folia, an unresolved UUID is skipped rather than counted as dead.
     */
    public void removeDeadMembers() {
        List<UUID> deadMembers = new ArrayList<>();

        for (Map.Entry<UUID, Squad> entry : squadsByMember.entrySet()) {
            UUID memberId = entry.getKey();
            Entity e = EntityCompat.getEntity(memberId);
            if (e == null) {
                if (FoliaScheduler.isFolia()) {
                    continue;
                }
                deadMembers.add(memberId);
                continue;
            }
            if (!e.isValid() || e.isDead()) {
                deadMembers.add(memberId);
            }
        }

        // Removal happens after the scan so the map is not changed while it is being iterated.
        for (UUID memberId : deadMembers) {
            Squad squad = squadsByMember.remove(memberId);
            if (squad != null) {
                squad.removeMember(memberId);
            }
        }

        // Besides dropping empty squads, this removes members that have no lookup entry, such as
        // those unmapped by the minimum-size branch of updateSquad. A squad emptied by that step
        // is dropped too.
        for (Squad squad : new ArrayList<>(squadsById.values())) {
            if (squad.getMemberCount() == 0) {
                squadsById.remove(squad.getId());
                continue;
            }

            for (UUID memberId : new ArrayList<>(squad.getMembers().keySet())) {
                if (!squadsByMember.containsKey(memberId)) {
                    squad.removeMember(memberId);
                }
            }

            if (squad.getMemberCount() == 0) {
                squadsById.remove(squad.getId());
            }
        }

        // Same final sweep as in clearWorld, so no lookup entry points at a removed squad.
        squadsByMember.entrySet().removeIf(entry -> !squadsById.containsKey(entry.getValue().getId()));

        // Dead or invalid targets are cleared on the squads that remain.
        for (Squad squad : squadsById.values()) {
            LivingEntity target = squad.getTarget();
            if (target != null && (!target.isValid() || target.isDead())) {
                squad.clearTarget();
            }
        }
    }

    /**
     * Besides unlinking the member, clears the squad target when the removed id is that target,
     * and drops the squad if it is now empty.
     */
    public void removeMember(UUID entityId) {
        if (entityId == null) {
            return;
        }
        Squad squad = squadsByMember.remove(entityId);
        if (squad == null) {
            return;
        }
        squad.removeMember(entityId);
        LivingEntity target = squad.getTarget();
        if (target != null && target.getUniqueId().equals(entityId)) {
            squad.clearTarget();
        }
        if (squad.getMemberCount() == 0) {
            squadsById.remove(squad.getId());
        }
    }

    /**
     * Runs a full dead-member cleanup first. It then joins the first ally with a valid squad;
     * allies arrive in UUID byte order, so the choice is repeatable. If no ally has one, it
     * registers a new squad in both maps.
     */
    private Squad findOrCreateSquad(LivingEntity entity, List<LivingEntity> nearbyAllies) {
        removeDeadMembers();

        for (LivingEntity ally : nearbyAllies) {
            Squad existing = squadsByMember.get(ally.getUniqueId());
            if (existing != null && isValidSquad(existing)) {
                existing.addMember(entity.getUniqueId(), chooseRole(entity));
                squadsByMember.put(entity.getUniqueId(), existing);
                return existing;
            }
        }

        Squad squad = new Squad(entity.getUniqueId());
        squad.addMember(entity.getUniqueId(), chooseRole(entity));
        squadsById.put(squad.getId(), squad);
        squadsByMember.put(entity.getUniqueId(), squad);
        return squad;
    }

    /**
     * Pulls in nearby allies that are unsquadded or already in this squad, recomputing their role.
     * Members that moved out of range are not removed here.
     */
    private void refreshMembers(Squad squad, List<LivingEntity> nearbyAllies) {
        if (squad == null) {
            return;
        }
        for (LivingEntity ally : nearbyAllies) {
            // An ally in another squad stays there.
            Squad current = squadsByMember.get(ally.getUniqueId());
            if (current != null && current != squad) {
                continue;
            }
            squad.addMember(ally.getUniqueId(), chooseRole(ally));
            squadsByMember.put(ally.getUniqueId(), squad);
        }
    }

    /**
     * Uses the same dead and unresolved rules as removeDeadMembers, but only for one squad. It
     * mutates the squad and the lookup map as a side effect.
     */
    private boolean isValidSquad(Squad squad) {
        if (squad == null) {
            return false;
        }
        for (UUID memberId : new ArrayList<>(squad.getMembers().keySet())) {
            Entity e = EntityCompat.getEntity(memberId);
            if (e == null) {
                if (FoliaScheduler.isFolia()) {
                    continue;
                }
                squad.removeMember(memberId);
                squadsByMember.remove(memberId);
                continue;
            }
            if (!e.isValid() || e.isDead()) {
                squad.removeMember(memberId);
                squadsByMember.remove(memberId);
            }
        }
        return squad.getMemberCount() > 0;
    }

    private List<LivingEntity> findNearbyAllies(LivingEntity entity) {
        List<LivingEntity> allies = new ArrayList<>();
        // getNearbyEntities takes half-extents, so this is a box of plus or minus range
        // horizontally and plus or minus 8 vertically.
        double range = plugin.getConfigManager().getSquadFormationRange();
        Faction faction = factionOf(entity.getType());
        // An entity with no faction has no allies.
        if (faction == null) {
            return allies;
        }

        try {
            for (Entity nearby : entity.getNearbyEntities(range, 8, range)) {
                if (!(nearby instanceof LivingEntity living)) {
                    continue;
                }
                if (living.equals(entity) || !living.isValid() || living.isDead()) {
                    continue;
                }
                if (faction != factionOf(living.getType())) {
                    continue;
                }
                allies.add(living);
            }
        } catch (Throwable ignored) {
        }

        // Sorts by unsigned UUID bytes so the squad-joining order in findOrCreateSquad does not
        // depend on scan order.
        allies.sort((a, b) -> compareUuidByText(a.getUniqueId(), b.getUniqueId()));
        return allies;
    }

    /**
     * Ranks the members that resolve as live entities by leadershipScore, highest first, with ties
     * broken by UUID string. The top member becomes LEADER and every other ranked member gets
     * chooseRole. Members that do not resolve keep their previous role.
     */
    private void assignRoles(Squad squad) {
        List<LivingEntity> members = resolveMembers(squad);
        if (members.isEmpty()) {
            return;
        }

        members.sort(Comparator.comparingDouble(this::leadershipScore).reversed()
                .thenComparing(member -> member.getUniqueId().toString()));

        LivingEntity leader = members.get(0);
        squad.setLeaderId(leader.getUniqueId());

        for (LivingEntity member : members) {
            SquadRole role = member.equals(leader) ? SquadRole.LEADER : chooseRole(member);
            squad.addMember(member.getUniqueId(), role);
        }
    }

    private List<LivingEntity> resolveMembers(Squad squad) {
        List<LivingEntity> members = new ArrayList<>();
        for (UUID memberId : squad.getMembers().keySet()) {
            Entity entity = EntityCompat.getEntity(memberId);
            if (entity instanceof LivingEntity living && living.isValid() && !living.isDead()) {
                members.add(living);
            }
        }
        return members;
    }

    private double leadershipScore(LivingEntity entity) {
        PersonalityProfile profile = plugin.getPersonalityManager().getOrCreateProfile(entity);
        // Weights sum to 1.0. With aggression 80, bravery 60, intelligence 50 and cooperation 40,
        // the score is 28 + 15 + 12.5 + 6 = 61.5, and a Monster gets +8 for 69.5.
        double score = profile.getAggression() * 0.35 + profile.getBravery() * 0.25 + profile.getIntelligence() * 0.25 + profile.getCooperation() * 0.15;
        if (entity instanceof Villager) {
            score += 12;
        }
        if (entity instanceof Monster) {
            score += 8;
        }
        return score;
    }

    /**
     * The first matching rule wins, so order decides. Ranged types are always RANGED whatever
     * their personality. A cowardly spider is RESERVE because the bravery check comes before the
     * spider check. An iron golem with bravery 30 is RESERVE, not BRUISER.
     */
    private SquadRole chooseRole(LivingEntity entity) {
        PersonalityProfile profile = plugin.getPersonalityManager().getOrCreateProfile(entity);
        EntityType type = entity.getType();

        if (type == EntityType.SKELETON || type == EntityType.STRAY || type == EntityType.WITHER_SKELETON || type == EntityType.PILLAGER || type == EntityType.EVOKER || type == EntityType.WITCH) {
            return SquadRole.RANGED;
        }

        if (type == EntityType.VILLAGER || type == EntityType.COW || type == EntityType.SHEEP || type == EntityType.HORSE) {
            // Villagers, cows, sheep and horses never fight: social ones support, the rest stay in
            // reserve.
            return profile.isSocial() ? SquadRole.SUPPORT : SquadRole.RESERVE;
        }

        if (profile.isCoward() || profile.getBravery() < 35) {
            return SquadRole.RESERVE;
        }

        if (profile.isAmbusher() || type == EntityType.SPIDER || type == EntityType.CAVE_SPIDER) {
            return SquadRole.FLANKER;
        }

        if (profile.getAggression() >= 75 || type == EntityType.VINDICATOR || type == EntityType.RAVAGER || type == EntityType.IRON_GOLEM) {
            return SquadRole.BRUISER;
        }

        // High cooperation is the last route to FLANKER before the RESERVE default.
        if (profile.getCooperation() >= 70) {
            return SquadRole.FLANKER;
        }

        return SquadRole.RESERVE;
    }

    /**
     * Tries sources in priority order: the leader's village_leadership_target memory, the leader's
     * own target, then the first member with a valid target, then the nearest non-allied entity.
     * If none is found, the existing squad target is left unchanged.
     */
    private void chooseSquadTarget(Squad squad) {
        LivingEntity leaderEntity = squad.getLeaderId() == null ? null : resolveEntity(squad.getLeaderId());

        if (leaderEntity != null) {
            BehaviorContext leaderContext = getBehaviorContext(leaderEntity);
            LivingEntity villageIntentTarget = leaderContext == null ? null : leaderContext.getMemory("village_leadership_target", LivingEntity.class);
            if (isValidTarget(villageIntentTarget)) {
                squad.setTarget(villageIntentTarget);
                return;
            }
            if (leaderContext != null && isValidTarget(leaderContext.getTarget())) {
                squad.setTarget(leaderContext.getTarget());
                return;
            }
        }

        for (LivingEntity member : resolveMembers(squad)) {
            BehaviorContext ctx = getBehaviorContext(member);
            if (ctx != null && isValidTarget(ctx.getTarget())) {
                squad.setTarget(ctx.getTarget());
                return;
            }
        }

        // Records the first member's remembered player location (window 1200) as the last known
        // target location, but does not end the search.
        for (LivingEntity member : resolveMembers(squad)) {
            Location remembered = plugin.getMemoryManager().getRecentPlayerLocation(member.getUniqueId(), 1200);
            if (remembered != null) {
                squad.setLastKnownTargetLocation(remembered);
                break;
            }
        }

        LivingEntity nearest = findNearestSquadTarget(squad);
        if (nearest != null) {
            squad.setTarget(nearest);
        }
    }

    /**
     * Takes both the search centre and the squad faction from the first member that resolves. The
     * search range is 1.5 times the formation range, so a range of 16 searches 24 blocks
     * horizontally.
     */
    private LivingEntity findNearestSquadTarget(Squad squad) {
        Location center = null;
        for (LivingEntity member : resolveMembers(squad)) {
            center = member.getLocation();
            break;
        }

        if (center == null || center.getWorld() == null) {
            return null;
        }

        LivingEntity best = null;
        double bestDistanceSq = Double.MAX_VALUE;
        double range = plugin.getConfigManager().getSquadFormationRange() * 1.5;

        Faction squadFaction = null;
        for (LivingEntity member : resolveMembers(squad)) {
            squadFaction = factionOf(member.getType());
            break;
        }

        try {
            for (Entity nearby : center.getWorld().getNearbyEntities(center, range, 8, range)) {
                if (!(nearby instanceof LivingEntity living)) {
                    continue;
                }
                if (living.isDead() || !living.isValid()) {
                    continue;
                }
                // isAlly is false for entities with no faction, so players and unlisted types are
                // candidates.
                if (isAlly(squadFaction, living)) {
                    continue;
                }
                // A villager is skipped when another villager stands within 8 horizontally and 4
                // vertically, so only lone villagers are chosen.
                if (living instanceof Villager && center.getWorld().getNearbyEntities(living.getLocation(), 8, 4, 8).stream().anyMatch(entity -> entity instanceof Villager && !entity.equals(living))) {
                    continue;
                }
                double distanceSq = center.distanceSquared(living.getLocation());
                if (distanceSq < bestDistanceSq) {
                    bestDistanceSq = distanceSq;
                    best = living;
                }
            }
        } catch (Throwable ignored) {
        }

        return best;
    }

    /**
     * A valid squad target fills an empty or invalid entity target but never overrides a valid
     * one. Otherwise the entity's valid target becomes the squad's.
     */
    private void syncSquadTarget(Squad squad, BehaviorContext ctx) {
        LivingEntity squadTarget = squad.getTarget();
        if (squadTarget != null && squadTarget.isValid() && !squadTarget.isDead()) {
            if (ctx.getTarget() == null || ctx.getTarget().isDead() || !ctx.getTarget().isValid()) {
                ctx.setTarget(squadTarget);
            }
        } else if (ctx.getTarget() != null && ctx.getTarget().isValid() && !ctx.getTarget().isDead()) {
            squad.setTarget(ctx.getTarget());
        }

        // Threat is recomputed on every sync, even when neither target changed.
        squad.setThreatLevel(calculateThreatLevel(squad));
    }

    /**
     * Each resolved member adds up to 35 for missing health, plus 10 if it is a Mob targeting a
     * live entity. The sum is divided by the full member count, so unresolved members lower the
     * average. Example: one member at 10/20 HP with a target gives round(17.5) = 18 + 10 = 28. A
     * second member at full health with no target adds 0, so the level is 28 / 2 = 14.
     */
    private int calculateThreatLevel(Squad squad) {
        int threat = 0;
        for (LivingEntity member : resolveMembers(squad)) {
            // Math.max guards the division against a max health below 1.
            double hpPercent = member.getHealth() / Math.max(1.0, member.getMaxHealth());
            threat += (int) Math.round((1.0 - hpPercent) * 35.0);
            if (member instanceof Mob mob && mob.getTarget() != null && !mob.getTarget().isDead()) {
                threat += 10;
            }
        }
        return Math.min(100, threat / Math.max(1, squad.getMemberCount()));
    }

    private BehaviorContext getBehaviorContext(LivingEntity entity) {
        if (entity == null) {
            return null;
        }
        StateMachine sm = plugin.getAiManager().getStateMachine(entity.getUniqueId());
        return sm == null ? null : sm.getContext();
    }

    private LivingEntity resolveEntity(UUID entityId) {
        Entity entity = EntityCompat.getEntity(entityId);
        return entity instanceof LivingEntity living ? living : null;
    }

    private boolean isValidTarget(LivingEntity target) {
        return target != null && target.isValid() && !target.isDead();
    }

    /**
     * Types not listed return null, which isSquadCapable and findNearbyAllies treat as unable to
     * squad.
     */
    private static Faction factionOf(EntityType type) {
        return switch (type) {
            case ZOMBIE, HUSK, ZOMBIE_VILLAGER, DROWNED, SKELETON, STRAY, WITHER_SKELETON, CREEPER, SPIDER, CAVE_SPIDER, ENDERMAN, WITCH, RAVAGER, PILLAGER, VINDICATOR, EVOKER -> Faction.HOSTILE;
            case VILLAGER, IRON_GOLEM -> Faction.DEFENDER;
            case COW, SHEEP, HORSE -> Faction.PASSIVE;
            default -> null;
        };
    }

    private static boolean isSquadCapable(EntityType type) {
        return factionOf(type) != null;
    }

    /**
     * With no squad faction, nothing counts as an ally.
     */
    private static boolean isAlly(Faction squadFaction, LivingEntity entity) {
        if (squadFaction == null) {
            return false;
        }
        Faction other = factionOf(entity.getType());
        return squadFaction == other;
    }

    /**
     * Compares the most significant half first, then the least, byte by byte as unsigned values.
     * This matches the lexicographic order of UUID.toString(), unlike UUID.compareTo, which
     * compares signed longs. For example, a high byte of 0x7F sorts before 0x80, just as "7f"
     * sorts before "80".
     */
    private static int compareUuidByText(UUID left, UUID right) {
        int difference = compareUnsignedBytes(left.getMostSignificantBits(), right.getMostSignificantBits());
        if (difference != 0) {
            return difference;
        }
        return compareUnsignedBytes(left.getLeastSignificantBits(), right.getLeastSignificantBits());
    }

    private static int compareUnsignedBytes(long left, long right) {
        // Walks from the top byte (shift 56) down to the lowest (shift 0); the first differing
        // byte decides.
        for (int shift = 56; shift >= 0; shift -= 8) {
            int leftByte = (int) ((left >>> shift) & 0xFF);
            int rightByte = (int) ((right >>> shift) & 0xFF);
            if (leftByte != rightByte) {
                return Integer.compare(leftByte, rightByte);
            }
        }
        return 0;
    }

    private enum Faction {
        HOSTILE,
        DEFENDER,
        PASSIVE
    }
}
