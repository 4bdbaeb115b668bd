/*
 * Holds one immutable memory record: who remembers it, about whom, where, its category and type,
 * its creation and expiry times, and non-negative confidence and threat scores. Times are plain
 * longs compared against the now passed to isExpired. The location is copied on the way in and on
 * the way out, except through locationRef. The id is created lazily on first request.
 */
package dev.brivitec.sentientmobs.ai.system.memory;

import java.util.UUID;

import org.bukkit.Location;

public class MemoryEntry {

    private final UUID entityId;
    private final UUID subjectId;
    private final Location location;
    private final MemoryCategory category;
    private final MemoryType type;
    private final long createdAt;
    private final long expiresAt;
    private final double confidence;
    private final double threat;
    private final String description;

    /**
     * Created on the first getId call rather than in the constructor; volatile so the
     * double-checked read in getId sees a fully published value.
     */
    private volatile UUID id;

    public MemoryEntry(UUID entityId, UUID subjectId, Location location, MemoryCategory category,
            MemoryType type, long createdAt, long expiresAt, double confidence, double threat,
            String description) {
        this.entityId = entityId;
        this.subjectId = subjectId;
        this.location = location == null ? null : location.clone();
        this.category = category;
        this.type = type;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        // Negative inputs clamp to zero, but there is no upper bound here, so callers cap values
        // themselves, as recordDamage does at 100.
        this.confidence = Math.max(0.0, confidence);
        this.threat = Math.max(0.0, threat);
        this.description = description;
    }

    public UUID getId() {
        UUID local = this.id;
        if (local == null) {
            synchronized (this) {
                local = this.id;
                if (local == null) {
                    local = UUID.randomUUID();
                    this.id = local;
                }
            }
        }
        return local;
    }

    /**
     * Returns the stored instance without copying, for cheap reads inside scans; callers must not
     * mutate it, since that would move the remembered spot.
     */
    public Location locationRef() {
        return location;
    }

    public UUID getEntityId() {
        return entityId;
    }

    public UUID getSubjectId() {
        return subjectId;
    }

    public Location getLocation() {
        return location == null ? null : location.clone();
    }

    public MemoryCategory getCategory() {
        return category;
    }

    public MemoryType getType() {
        return type;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public double getConfidence() {
        return confidence;
    }

    public double getThreat() {
        return threat;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Expiry is inclusive: an entry with expiresAt 1000 counts as expired when now is 1000.
     */
    public boolean isExpired(long now) {
        return now >= expiresAt;
    }
}
