package dev.brivitec.sentientmobs.ai.system.squad;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;

/**
 * A group of nearby allied mobs with a role per member, a shared target and a threat level.
 * SquadManager builds and updates squads; the id is the UUID of the member that founded it.
 */
public class Squad {

    private final UUID id;
    private final Map<UUID, SquadRole> members = new ConcurrentHashMap<>();
    private volatile UUID leaderId;
    private volatile LivingEntity target;
    private volatile Location lastKnownTargetLocation;
    private volatile int threatLevel;

    public Squad(UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }

    /** Read-only view of member UUID to role. */
    public Map<UUID, SquadRole> getMembers() {
        return Collections.unmodifiableMap(members);
    }

    public int getMemberCount() {
        return members.size();
    }

    /** Adds the member, or replaces the role of one already in the squad. */
    public void addMember(UUID memberId, SquadRole role) {
        if (memberId == null) return;
        members.put(memberId, role == null ? SquadRole.RESERVE : role);
    }

    /** A removed leader leaves the squad without one until roles are assigned again. */
    public void removeMember(UUID memberId) {
        if (memberId == null) return;
        members.remove(memberId);
        if (memberId.equals(leaderId)) {
            leaderId = null;
        }
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public void clearTarget() {
        target = null;
    }

    public UUID getLeaderId() {
        return leaderId;
    }

    public void setLeaderId(UUID leaderId) {
        this.leaderId = leaderId;
    }

    public void setLastKnownTargetLocation(Location location) {
        this.lastKnownTargetLocation = location == null ? null : location.clone();
    }

    public int getThreatLevel() {
        return threatLevel;
    }

    /** Clamped to 0..100. */
    public void setThreatLevel(int threatLevel) {
        this.threatLevel = Math.max(0, Math.min(100, threatLevel));
    }
}
