/*
 * Holds a mob's fixed personality: its entity id and type, an archetype, a seed, and seven trait
 * scores. The constructor forces each trait score into 0..100. Every field is final and set once.
 * Getters return the raw scores, and the ratio methods scale them to 0.0..1.0. The is-methods turn
 * a score threshold, or a matching archetype, into a yes/no tendency that callers can branch on.
 */
package dev.brivitec.sentientmobs.ai.system.personality;

import java.util.UUID;

import org.bukkit.entity.EntityType;

/**
 * PersonalityProfile
 *
 * Immutable personality profile assigned to a mob.
 * 
 * These profiles can influence aggression, bravery, cooperation, curiosity, and more.
 * All trait values are clamped to the range 0..100.
 */
public final class PersonalityProfile 
{
    private final UUID entityId;
    private final EntityType entityType;
    private final PersonalityArchetype archetype;
    /**
     * Stored as given, without clamping; nothing in this class reads it except getSeed.
     */
    private final int seed;

    private final int aggression;
    private final int bravery;
    private final int cooperation;
    private final int intelligence;
    private final int patience;
    private final int curiosity;
    private final int selfPreservation;

    /**
     * Id, type and archetype are stored unchecked, so null passes through; each trait goes through
     * clamp, e.g. aggression 120 becomes 100 and bravery -5 becomes 0.
     */
    public PersonalityProfile(UUID entityId, EntityType entityType, PersonalityArchetype archetype, int seed, 
                            int aggression, int bravery, int cooperation, int intelligence, int patience, 
                            int curiosity, int selfPreservation) 
    {
        this.entityId = entityId;
        this.entityType = entityType;
        this.archetype = archetype;
        this.seed = seed;
        this.aggression = clamp(aggression);
        this.bravery = clamp(bravery);
        this.cooperation = clamp(cooperation);
        this.intelligence = clamp(intelligence);
        this.patience = clamp(patience);
        this.curiosity = clamp(curiosity);
        this.selfPreservation = clamp(selfPreservation);
    }

    public UUID getEntityId() { return entityId; }
    public EntityType getEntityType() { return entityType; }
    public PersonalityArchetype getArchetype() { return archetype; }
    public int getSeed() { return seed; }

    public int getAggression() { return aggression; }
    public int getBravery() { return bravery; }
    public int getCooperation() { return cooperation; }
    public int getIntelligence() { return intelligence; }
    public int getPatience() { return patience; }
    public int getCuriosity() { return curiosity; }
    public int getSelfPreservation() { return selfPreservation; }

    /**
     * Each ratio divides the already clamped score by 100.0, so it lies in 0.0..1.0; aggression 65
     * gives 0.65.
     */
    public double getAggressionRatio() { return aggression / 100.0; }
    public double getBraveryRatio() { return bravery / 100.0; }
    public double getCooperationRatio() { return cooperation / 100.0; }
    public double getIntelligenceRatio() { return intelligence / 100.0; }
    public double getPatienceRatio() { return patience / 100.0; }
    public double getCuriosityRatio() { return curiosity / 100.0; }
    public double getSelfPreservationRatio() { return selfPreservation / 100.0; }

    public boolean isAggressive() 
    {
        // The threshold is inclusive: 65 counts as aggressive, 64 does not.
        return aggression >= 65;
    }

    // Cautious if self-preservation is high OR bravery is low
    public boolean isCautious() 
    {
        // Example: bravery 40 with self-preservation 10 is cautious through the bravery test
        // alone.
        return selfPreservation >= 65 || bravery <= 40;
    }

    public boolean isBrave() 
    {
        return bravery >= 70;
    }

    public boolean isHunter() 
    {
        // Either the archetype or the trait is enough, so a profile of another archetype with
        // intelligence 70 still counts as a hunter.
        return archetype == PersonalityArchetype.HUNTER || intelligence >= 70;
    }

    public boolean isAmbusher() 
    {
        return archetype == PersonalityArchetype.AMBUSHER || patience >= 75;
    }

    public boolean isCoward() 
    {
        // The predicates do not exclude each other: bravery 70 with self-preservation 85 makes a
        // profile brave, cautious and a coward at once.
        return archetype == PersonalityArchetype.COWARD || selfPreservation >= 85;
    }

    public boolean isSocial() 
    {
        return archetype == PersonalityArchetype.SOCIAL || cooperation >= 75;
    }

    private static int clamp(int value) 
    {
        return Math.max(0, Math.min(100, value));
    }
}
