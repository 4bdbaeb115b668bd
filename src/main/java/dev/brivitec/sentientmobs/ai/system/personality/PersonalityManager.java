/*
 * Assigns each living mob a personality of seven numeric traits and keeps it both in memory and on
 * the entity's persistent data, so a mob keeps the same personality across restarts.
 * getOrCreateProfile is the entry point: it checks the in-memory map, then tries to parse a stored
 * string, and only if both fail generates a new profile and writes it back. Generation picks an
 * archetype from the entity type, gives each trait that archetype's base value plus a seeded
 * random offset, then adds a fixed per-type bias. serialize and loadProfile share one
 * colon-separated layout and must stay in step.
 */
package dev.brivitec.sentientmobs.ai.system.personality;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.config.ConfigManager;

import java.util.Map;
import java.util.SplittableRandom;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class PersonalityManager {

    /**
     * Used only to reach the config when generating profiles.
     */
    private final SentientMobs plugin;
    /**
     * Key for the single string entry on the entity's persistent data container that holds the
     * serialized profile.
     */
    private final NamespacedKey personalityKey;
    /**
     * In-memory cache keyed by entity UUID; a miss here falls through to persistent data, so
     * entries can be dropped without losing a personality.
     */
    private final Map<UUID, PersonalityProfile> profiles = new ConcurrentHashMap<>();

    public PersonalityManager(SentientMobs plugin) {
        this.plugin = plugin;
        this.personalityKey = new NamespacedKey(plugin, "personality_profile");
    }

    /**
     * Lookup order matters: cache, then stored data, then generation. Only the generated case
     * writes to persistent data, so a loaded profile is never rewritten. A null entity yields null
     * instead of throwing.
     */
    public PersonalityProfile getOrCreateProfile(LivingEntity entity) {
        if (entity == null) return null;
        UUID id = entity.getUniqueId();
        PersonalityProfile existing = profiles.get(id);
        if (existing != null) return existing;

        PersonalityProfile loaded = loadProfile(entity);
        if (loaded != null) {
            profiles.put(id, loaded);
            return loaded;
        }

        PersonalityProfile generated = generateProfile(entity);
        profiles.put(id, generated);
        saveProfile(entity, generated);
        return generated;
    }

    /**
     * Reads the cache only and never loads or generates, so it returns null for a mob that has not
     * yet gone through getOrCreateProfile.
     */
    public PersonalityProfile getProfile(UUID entityId) {
        return profiles.get(entityId);
    }

    /**
     * Removes only the cached copy; the stored string on the entity stays, so a later
     * getOrCreateProfile reloads the same traits.
     */
    public void removeProfile(UUID entityId) {
        if (entityId == null) return;
        profiles.remove(entityId);
    }

    /**
     * Like removeProfile for every entry: persistent data is untouched.
     */
    public void clear() {
        profiles.clear();
    }

    private PersonalityProfile generateProfile(LivingEntity entity) {
        ConfigManager config = plugin.getConfigManager();
        EntityType type = entity.getType();
        // With default archetypes disabled every mob starts as BALANCED, but the per-type biases
        // below are still added.
        PersonalityArchetype archetype = chooseArchetype(entity, config.isPersonalityDefaultArchetypesEnabled());

        // Seeded by the entity UUID so the same entity always rolls the same traits
        int seed = Math.abs(entity.getUniqueId().hashCode());
        SplittableRandom random = new SplittableRandom(seed);

        // The config value is treated as a fraction of 100 points, e.g. 0.15 rounds to a spread of
        // 15, so each trait lands anywhere from base minus 15 to base plus 15.
        int randomness = (int) Math.round(config.getPersonalityTraitRandomness() * 100.0);

        // All seven rolls draw from one shared random stream in this order, so reordering these
        // calls changes which offset each trait gets for the same seed.
        int aggression = randomize(baseAggression(archetype), randomness, random);
        int bravery = randomize(baseBravery(archetype), randomness, random);
        int cooperation = randomize(baseCooperation(archetype), randomness, random);
        int intelligence = randomize(baseIntelligence(archetype), randomness, random);
        int patience = randomize(basePatience(archetype), randomness, random);
        int curiosity = randomize(baseCuriosity(archetype), randomness, random);
        int selfPreservation = randomize(baseSelfPreservation(archetype), randomness, random);

        // The bias is added after the random offset and the result is not bounded here: with a
        // spread of 15, a Vindicator rolled as BRUISER gets aggression 86 plus or minus 15 plus 8,
        // i.e. anywhere from 79 to 109.
        aggression += typeBias(type, Trait.AGGRESSION);
        bravery += typeBias(type, Trait.BRAVERY);
        cooperation += typeBias(type, Trait.COOPERATION);
        intelligence += typeBias(type, Trait.INTELLIGENCE);
        patience += typeBias(type, Trait.PATIENCE);
        curiosity += typeBias(type, Trait.CURIOSITY);
        selfPreservation += typeBias(type, Trait.SELF_PRESERVATION);

        return new PersonalityProfile(
                entity.getUniqueId(),
                type,
                archetype,
                seed,
                aggression,
                bravery,
                cooperation,
                intelligence,
                patience,
                curiosity,
                selfPreservation
        );
    }

    /**
     * Types with a single archetype always get it; zombie variants, iron golems and villagers roll
     * between four via weightedArchetype. The raw hash is passed on and made non-negative inside
     * weightedArchetype.
     */
    private PersonalityArchetype chooseArchetype(LivingEntity entity, boolean defaultArchetypes) {
        if (!defaultArchetypes) return PersonalityArchetype.BALANCED;
        EntityType type = entity.getType();
        int seed = entity.getUniqueId().hashCode();

        return switch (type) {
            case ZOMBIE, HUSK, ZOMBIE_VILLAGER, DROWNED -> weightedArchetype(seed,
                    PersonalityArchetype.AGGRESSIVE,
                    PersonalityArchetype.BRUISER,
                    PersonalityArchetype.AMBUSHER,
                    PersonalityArchetype.COWARD
            );
            case SKELETON, STRAY, WITHER_SKELETON -> PersonalityArchetype.HUNTER;
            case CREEPER -> PersonalityArchetype.CAUTIOUS;
            case SPIDER, CAVE_SPIDER, ENDERMAN -> PersonalityArchetype.AMBUSHER;
            case VINDICATOR, RAVAGER -> PersonalityArchetype.BRUISER;
            case WITCH, EVOKER, PILLAGER -> PersonalityArchetype.HUNTER;
            case IRON_GOLEM -> weightedArchetype(seed,
                    PersonalityArchetype.BRUISER,
                    PersonalityArchetype.SOCIAL,
                    PersonalityArchetype.AGGRESSIVE,
                    PersonalityArchetype.BALANCED
            );
            case VILLAGER -> weightedArchetype(seed,
                    PersonalityArchetype.COWARD,
                    PersonalityArchetype.SOCIAL,
                    PersonalityArchetype.CAUTIOUS,
                    PersonalityArchetype.BALANCED
            );
            case COW, SHEEP, HORSE -> PersonalityArchetype.CAUTIOUS;
            default -> PersonalityArchetype.BALANCED;
        };
    }

    // Picks one of four archetypes with 45% / 25% / 20% / 10% odds
    private PersonalityArchetype weightedArchetype(int seed, PersonalityArchetype primary,
                                                   PersonalityArchetype secondary,
                                                   PersonalityArchetype tertiary,
                                                   PersonalityArchetype fallback) {
        // Uses the same absolute-hash seed as generateProfile, so a given UUID always lands on the
        // same archetype.
        SplittableRandom random = new SplittableRandom(Math.abs(seed));
        // The roll is 0 to 99; for example a zombie rolling 72 fails the first two checks and
        // passes roll < 90, becoming AMBUSHER.
        int roll = random.nextInt(100);
        if (roll < 45) return primary;
        if (roll < 70) return secondary;
        if (roll < 90) return tertiary;
        return fallback;
    }

    /**
     * A negative randomness is raised to 0 so the range below stays valid;
     * SplittableRandom.nextInt needs origin below bound.
     */
    private int randomize(int base, int randomness, SplittableRandom random) {
        int spread = Math.max(0, randomness);
        // The upper bound is exclusive, hence spread + 1: with spread 2 the offset is one of
        // -2..2, and with spread 0 the range is just 0, leaving base unchanged.
        return base + random.nextInt(-spread, spread + 1);
    }

    /**
     * Each base-value switch here lists archetypes with no default, so the compiler requires every
     * constant of the enum to appear; adding an archetype means adding a value to all seven
     * tables.
     */
    private int baseAggression(PersonalityArchetype archetype) {
        return switch (archetype) {
            case AGGRESSIVE -> 78;
            case BRUISER -> 86;
            case HUNTER -> 62;
            case AMBUSHER -> 55;
            case BALANCED -> 50;
            case CAUTIOUS -> 34;
            case COWARD -> 20;
            case SOCIAL -> 40;
        };
    }

    private int baseBravery(PersonalityArchetype archetype) {
        return switch (archetype) {
            case AGGRESSIVE -> 68;
            case BRUISER -> 82;
            case HUNTER -> 56;
            case AMBUSHER -> 52;
            case BALANCED -> 50;
            case CAUTIOUS -> 48;
            case COWARD -> 18;
            case SOCIAL -> 45;
        };
    }

    private int baseCooperation(PersonalityArchetype archetype) {
        return switch (archetype) {
            case SOCIAL -> 86;
            case COWARD -> 48;
            case BALANCED -> 50;
            case CAUTIOUS -> 55;
            case AMBUSHER -> 42;
            case HUNTER -> 34;
            case AGGRESSIVE -> 44;
            case BRUISER -> 52;
        };
    }

    private int baseIntelligence(PersonalityArchetype archetype) {
        return switch (archetype) {
            case HUNTER -> 72;
            case AMBUSHER -> 72;
            case CAUTIOUS -> 66;
            case SOCIAL -> 55;
            case COWARD -> 44;
            case BALANCED -> 50;
            case AGGRESSIVE -> 45;
            case BRUISER -> 36;
        };
    }

    private int basePatience(PersonalityArchetype archetype) {
        return switch (archetype) {
            case HUNTER -> 72;
            case AMBUSHER -> 86;
            case CAUTIOUS -> 66;
            case SOCIAL -> 50;
            case COWARD -> 28;
            case BALANCED -> 50;
            case AGGRESSIVE -> 24;
            case BRUISER -> 20;
        };
    }

    private int baseCuriosity(PersonalityArchetype archetype) {
        return switch (archetype) {
            case AMBUSHER -> 58;
            case HUNTER -> 45;
            case SOCIAL -> 45;
            case AGGRESSIVE -> 48;
            case BALANCED -> 50;
            case CAUTIOUS -> 34;
            case COWARD -> 24;
            case BRUISER -> 34;
        };
    }

    private int baseSelfPreservation(PersonalityArchetype archetype) {
        return switch (archetype) {
            case COWARD -> 90;
            case CAUTIOUS -> 76;
            case AMBUSHER -> 66;
            case HUNTER -> 56;
            case SOCIAL -> 60;
            case BALANCED -> 50;
            case AGGRESSIVE -> 34;
            case BRUISER -> 30;
        };
    }

    /**
     * The outer switch covers all Trait constants; each inner switch defaults to 0, so unlisted
     * entity types get no bias. A villager, for instance, gets -12 aggression, -16 bravery, +8
     * cooperation, +8 intelligence, -6 curiosity and +18 self-preservation.
     */
    private int typeBias(EntityType type, Trait trait) {
        return switch (trait) {
            case AGGRESSION -> switch (type) {
                case ZOMBIE, HUSK, ZOMBIE_VILLAGER, DROWNED -> 8;
                case VINDICATOR, RAVAGER -> 8;
                case CREEPER -> -6;
                case IRON_GOLEM -> 10;
                case VILLAGER, COW, SHEEP, HORSE -> -12;
                default -> 0;
            };
            case BRAVERY -> switch (type) {
                case VINDICATOR, RAVAGER, IRON_GOLEM -> 14;
                case ZOMBIE, HUSK, ZOMBIE_VILLAGER, DROWNED -> 4;
                case CREEPER -> -8;
                case VILLAGER, COW, SHEEP, HORSE -> -16;
                default -> 0;
            };
            case COOPERATION -> switch (type) {
                case ZOMBIE, HUSK, ZOMBIE_VILLAGER, DROWNED -> 8;
                case VINDICATOR, RAVAGER -> 8;
                case IRON_GOLEM, VILLAGER -> 8;
                case PILLAGER -> 8;
                case SKELETON, STRAY, WITHER_SKELETON -> -6;
                case ENDERMAN -> -6;
                case COW, SHEEP, HORSE -> 12;
                default -> 0;
            };
            case INTELLIGENCE -> switch (type) {
                case WITCH, EVOKER, PILLAGER -> 12;
                case SKELETON, STRAY, WITHER_SKELETON -> 12;
                case ENDERMAN -> 12;
                case IRON_GOLEM, VILLAGER -> 8;
                case ZOMBIE, HUSK, ZOMBIE_VILLAGER, DROWNED, CREEPER -> -6;
                default -> 0;
            };
            case PATIENCE -> switch (type) {
                case SKELETON, STRAY, WITHER_SKELETON -> 10;
                case SPIDER, CAVE_SPIDER -> 10;
                case WITCH, EVOKER, PILLAGER -> 10;
                case ZOMBIE, HUSK, ZOMBIE_VILLAGER, DROWNED -> -8;
                case VINDICATOR, RAVAGER -> -8;
                default -> 0;
            };
            case CURIOSITY -> switch (type) {
                case CREEPER, SPIDER, CAVE_SPIDER, ENDERMAN -> 8;
                case COW, SHEEP, HORSE, VILLAGER -> -6;
                default -> 0;
            };
            case SELF_PRESERVATION -> switch (type) {
                case ZOMBIE, HUSK, ZOMBIE_VILLAGER, DROWNED -> -4;
                case VINDICATOR, RAVAGER, IRON_GOLEM -> -14;
                case COW, SHEEP, HORSE, VILLAGER -> 18;
                case CREEPER, SPIDER, CAVE_SPIDER, ENDERMAN -> 10;
                default -> 0;
            };
        };
    }

    /**
     * Exists only to select a row of typeBias.
     */
    private enum Trait {
        AGGRESSION,
        BRAVERY,
        COOPERATION,
        INTELLIGENCE,
        PATIENCE,
        CURIOSITY,
        SELF_PRESERVATION
    }

    /**
     * Any failure, such as an unknown archetype name in valueOf or a non-numeric seed, is caught
     * and returns null, which makes getOrCreateProfile regenerate and overwrite the stored value.
     * Stored traits already include the type bias, so none is applied here.
     */
    private PersonalityProfile loadProfile(LivingEntity entity) {
        try {
            PersistentDataContainer pdc = entity.getPersistentDataContainer();
            if (!pdc.has(personalityKey, PersistentDataType.STRING)) return null;
            String stored = pdc.get(personalityKey, PersistentDataType.STRING);
            String[] parts = stored.split(":");
            // Only archetype and seed are required; fewer than two fields counts as no profile.
            if (parts.length < 2) return null;
            PersonalityArchetype archetype = PersonalityArchetype.valueOf(parts[0]);
            int seed = Integer.parseInt(parts[1]);
            // The entity type comes from the live entity, not from the stored string, which does
            // not record it.
            return new PersonalityProfile(
                    entity.getUniqueId(),
                    entity.getType(),
                    archetype,
                    seed,
                    traitFromParts(parts, 2),
                    traitFromParts(parts, 3),
                    traitFromParts(parts, 4),
                    traitFromParts(parts, 5),
                    traitFromParts(parts, 6),
                    traitFromParts(parts, 7),
                    traitFromParts(parts, 8)
            );
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A field that is missing or not an integer becomes the neutral 50, so a stored value such as
     * HUNTER followed by a seed and one trait loads that one trait and 50 for the other six.
     * String.split also drops trailing empty fields, which then count as missing.
     */
    private int traitFromParts(String[] parts, int index) {
        if (index >= parts.length) return 50;
        try {
            return Integer.parseInt(parts[index]);
        } catch (Throwable ignored) {
            return 50;
        }
    }

    /**
     * Write errors are swallowed; the profile then exists only in the cache, and after a restart
     * the mob rolls the same traits again from its UUID seed.
     */
    private void saveProfile(LivingEntity entity, PersonalityProfile profile) {
        try {
            PersistentDataContainer pdc = entity.getPersistentDataContainer();
            pdc.set(personalityKey, PersistentDataType.STRING, serialize(profile));
        } catch (Throwable ignored) {
        }
    }

    // Format: ARCHETYPE:seed:aggression:bravery:cooperation:intelligence:patience:curiosity:selfPreservation
    private String serialize(PersonalityProfile profile) {
        // The field order here must match the indexes loadProfile reads, archetype at 0, seed at 1
        // and traits at 2 to 8. Negative trait values contain a minus sign but no colon, so they
        // round-trip intact.
        return profile.getArchetype().name() + ":" + profile.getSeed() + ":" +
                profile.getAggression() + ":" +
                profile.getBravery() + ":" +
                profile.getCooperation() + ":" +
                profile.getIntelligence() + ":" +
                profile.getPatience() + ":" +
                profile.getCuriosity() + ":" +
                profile.getSelfPreservation();
    }
}
