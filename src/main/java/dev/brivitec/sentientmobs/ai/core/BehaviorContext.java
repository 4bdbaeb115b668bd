/*
 * Holds one entity's AI bookkeeping: the current state with a tick count and a wall-clock change
 * time, a target entity and location, group data, combo and strafe counters, and a string-keyed
 * memory map. Both updateState and tick advance stateTicks, so a caller that does both in one
 * cycle for an unchanged state counts two ticks. Only the memory map is a concurrent structure;
 * the other fields are plain and unsynchronized.
 */
package dev.brivitec.sentientmobs.ai.core;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;

/** Holds per-entity AI state and context. */
public class BehaviorContext {

    private final UUID entityId;
    private AIState currentState;
    /**
     * Counts updateState and tick calls since the last real state change.
     */
    private int stateTicks;
    /**
     * Milliseconds from System.currentTimeMillis, set at construction and on each actual state
     * change.
     */
    private long lastStateChange;

    private LivingEntity target;
    private Location targetLocation;

    private UUID groupLeader;
    private int groupSize;
    private long lastGroupCall;

    private int lastAttackTick;
    private int attacksInCombo;

    private boolean isStrafingLeft;
    /**
     * Counts down by one per tick call and stops at zero.
     */
    private int strafeCooldown;

    /**
     * Backed by ConcurrentHashMap, so null keys throw NullPointerException; setMemory with a null
     * value clears the key.
     */
    private final Map<String, Object> memory;

    public BehaviorContext(UUID entityId) {
        this.entityId = entityId;
        this.memory = new ConcurrentHashMap<>();
        this.currentState = AIState.IDLE;
        this.stateTicks = 0;
        this.lastStateChange = System.currentTimeMillis();
        this.lastAttackTick = 0;
        this.attacksInCombo = 0;
        this.isStrafingLeft = false;
        this.strafeCooldown = 0;
        this.lastGroupCall = 0L;
    }

    /**
     * A different state resets stateTicks to 0 and stamps the time. Reporting the same state again
     * counts as one more tick, so IDLE reported twice in a row moves stateTicks from 0 to 1.
     */
    public void updateState(AIState newState) {
        if (currentState != newState) {
            currentState = newState;
            stateTicks = 0;
            lastStateChange = System.currentTimeMillis();
        } else {
            stateTicks++;
        }
    }

    /**
     * The cooldown only decrements while positive, so a negative value stored through
     * setStrafeCooldown is left unchanged.
     */
    public void tick() {
        stateTicks++;
        if (strafeCooldown > 0) {
            strafeCooldown--;
        }
    }

    /**
     * ConcurrentHashMap rejects null values, so removing the key takes the place of storing null,
     * and later reads return null either way.
     */
    public void setMemory(String key, Object value) {
        if (value == null) {
            memory.remove(key);
        } else {
            memory.put(key, value);
        }
    }

    public Object getMemory(String key) {
        return memory.get(key);
    }

    /**
     * Returns null both when the key is absent and when the stored value has another type. For
     * example, a Boolean read with Integer.class yields null instead of throwing
     * ClassCastException.
     */
    public <T> T getMemory(String key, Class<T> type) {
        Object value = memory.get(key);
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        return null;
    }

    public void removeMemory(String key) {
        memory.remove(key);
    }

    public void clearMemory() {
        memory.clear();
    }

    public UUID getEntityId() {
        return entityId;
    }

    public AIState getCurrentState() {
        return currentState;
    }

    public int getStateTicks() {
        return stateTicks;
    }

    /**
     * Measures wall-clock time since the last actual state change, independent of stateTicks.
     */
    public long getStateDuration() {
        return System.currentTimeMillis() - lastStateChange;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public Location getTargetLocation() {
        return targetLocation;
    }

    public void setTargetLocation(Location targetLocation) {
        this.targetLocation = targetLocation;
    }

    public UUID getGroupLeader() {
        return groupLeader;
    }

    public void setGroupLeader(UUID groupLeader) {
        this.groupLeader = groupLeader;
    }

    public int getGroupSize() {
        return groupSize;
    }

    public void setGroupSize(int groupSize) {
        this.groupSize = groupSize;
    }

    public long getLastGroupCall() {
        return lastGroupCall;
    }

    public void setLastGroupCall(long lastGroupCall) {
        this.lastGroupCall = lastGroupCall;
    }

    public int getLastAttackTick() {
        return lastAttackTick;
    }

    public void setLastAttackTick(int lastAttackTick) {
        this.lastAttackTick = lastAttackTick;
    }

    public int getAttacksInCombo() {
        return attacksInCombo;
    }

    public void setAttacksInCombo(int attacksInCombo) {
        this.attacksInCombo = attacksInCombo;
    }

    public void incrementAttacksInCombo() {
        this.attacksInCombo++;
    }

    public boolean isStrafingLeft() {
        return isStrafingLeft;
    }

    public void setStrafingLeft(boolean strafingLeft) {
        this.isStrafingLeft = strafingLeft;
    }

    public int getStrafeCooldown() {
        return strafeCooldown;
    }

    public void setStrafeCooldown(int strafeCooldown) {
        this.strafeCooldown = strafeCooldown;
    }
}
