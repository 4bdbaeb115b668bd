/*
 * Holds one village's record: its identity, name, biome, key locations, leader, a villager-number
 * counter and its non-neutral relationships with other villages by id. Every Location is cloned on
 * the way in and on the way out, so callers never share a mutable instance with the village. The
 * leader setters report whether anything actually changed, and the numbering methods are
 * synchronized against each other.
 */
package dev.brivitec.sentientmobs.village;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;

public final class Village {

    private final UUID id;
    private String name;
    private String biome;
    /**
     * The center, chest, sign and leader locations may be null, and copy passes null through
     * unchanged.
     */
    private Location center;
    private Location chestLocation;
    private Location signLocation;
    private UUID leaderId;
    private Location leaderLastKnownLocation;
    private final long discoveredAt;
    /**
     * This is the next number takeNextVillagerNumber hands out; it starts at 1 and the setter
     * keeps it at 1 or above.
     */
    private int nextVillagerNumber = 1;
    /**
     * Holds only non-NEUTRAL values, because setRelationship removes the entry instead of storing
     * NEUTRAL; getRelationship maps a missing key back to NEUTRAL.
     */
    private final Map<UUID, VillageRelationship> relationships = new HashMap<>();

    public Village(
        UUID id,
        String name,
        String biome,
        Location center,
        Location chestLocation,
        long discoveredAt
    ) {
        this.id = id;
        this.name = name;
        this.biome = biome;
        this.center = copy(center);
        this.chestLocation = copy(chestLocation);
        this.discoveredAt = discoveredAt;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBiome() {
        return biome;
    }

    public void setBiome(String biome) {
        this.biome = biome;
    }

    public Location getCenter() {
        return copy(center);
    }

    public void setCenter(Location center) {
        this.center = copy(center);
    }

    public Location getChestLocation() {
        return copy(chestLocation);
    }

    public void setChestLocation(Location chestLocation) {
        this.chestLocation = copy(chestLocation);
    }

    public Location getSignLocation() {
        return copy(signLocation);
    }

    public void setSignLocation(Location signLocation) {
        this.signLocation = copy(signLocation);
    }

    public UUID getLeaderId() {
        return leaderId;
    }

    public Location getLeaderLastKnownLocation() {
        return copy(leaderLastKnownLocation);
    }

    /**
     * Always stores both values, but returns true only if the id or the location differs from
     * before, so a caller can skip saving when nothing changed. Locations are compared with
     * sameLocation, so a change of yaw alone also counts.
     */
    public boolean setLeader(UUID leaderId, Location lastKnownLocation) {
        boolean changed = !Objects.equals(this.leaderId, leaderId)
            || !sameLocation(leaderLastKnownLocation, lastKnownLocation);
        this.leaderId = leaderId;
        this.leaderLastKnownLocation = copy(lastKnownLocation);
        return changed;
    }

    /**
     * Unlike setLeader, this leaves the stored location untouched and returns false when the new
     * one matches exactly.
     */
    public boolean updateLeaderLastKnownLocation(Location lastKnownLocation) {
        if (sameLocation(leaderLastKnownLocation, lastKnownLocation)) {
            return false;
        }
        leaderLastKnownLocation = copy(lastKnownLocation);
        return true;
    }

    public long getDiscoveredAt() {
        return discoveredAt;
    }

    /**
     * Post-increment: with the counter at 1, this returns 1 and leaves 2 for the next call.
     */
    public synchronized int takeNextVillagerNumber() {
        return nextVillagerNumber++;
    }

    public synchronized int getNextVillagerNumberValue() {
        return nextVillagerNumber;
    }

    /**
     * Clamps to at least 1, so passing 0 or -5 stores 1.
     */
    public synchronized void setNextVillagerNumber(int nextVillagerNumber) {
        this.nextVillagerNumber = Math.max(1, nextVillagerNumber);
    }

    public VillageRelationship getRelationship(UUID targetId) {
        return relationships.getOrDefault(targetId, VillageRelationship.NEUTRAL);
    }

    /**
     * A null or own id, a null relationship, or NEUTRAL all remove the entry instead of storing
     * it, so the map never holds a self-relation or an explicit NEUTRAL.
     */
    public void setRelationship(UUID targetId, VillageRelationship relationship) {
        if (targetId == null || targetId.equals(id) || relationship == null || relationship == VillageRelationship.NEUTRAL) {
            relationships.remove(targetId);
            return;
        }
        relationships.put(targetId, relationship);
    }

    public Map<UUID, VillageRelationship> getRelationships() {
        // This is a read-only view of the live map: it reflects later changes but cannot be
        // written through.
        return Collections.unmodifiableMap(relationships);
    }

    public void removeRelationship(UUID targetId) {
        relationships.remove(targetId);
    }

    private static Location copy(Location location) {
        return location == null ? null : location.clone();
    }

    /**
     * Compares world, coordinates, yaw and pitch exactly; two nulls or the same instance match,
     * and one null does not. Double.compare treats 0.0 and -0.0 as different and NaN as equal to
     * itself.
     */
    private static boolean sameLocation(Location first, Location second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        return Objects.equals(first.getWorld(), second.getWorld())
            && Double.compare(first.getX(), second.getX()) == 0
            && Double.compare(first.getY(), second.getY()) == 0
            && Double.compare(first.getZ(), second.getZ()) == 0
            && Float.compare(first.getYaw(), second.getYaw()) == 0
            && Float.compare(first.getPitch(), second.getPitch()) == 0;
    }
}
