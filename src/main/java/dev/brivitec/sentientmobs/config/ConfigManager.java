/*
 * Loads the plugin's YAML configuration into typed fields, checks them, and exposes them through
 * getters; it can re-read them on demand. The constructor and reload() run the same three steps in
 * a fixed order. First migrateConfig stamps the schema version and copies in defaults. Then
 * loadConfig copies each key, with a fallback value, into its field. Last, validateConfig clamps
 * or warns about values out of range. Only reload() then notifies registered ConfigChangeListener
 * instances, so consumers can refresh anything they derived from earlier values.
 */
package dev.brivitec.sentientmobs.config;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.util.PlatformMode;
import dev.brivitec.sentientmobs.util.PlatformUtil;
import dev.brivitec.sentientmobs.util.ServerPlatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;

/**
 * Configuration manager with hot-reload support and config validation.
 */
public class ConfigManager
{
    /**
     * Current config schema version.
     */
    public static final String CURRENT_CONFIG_VERSION = "2.5.0";

    /**
     * Owning plugin. It supplies the configuration object, the logger, saveConfig and the
     * LangManager used by the dialogue fallbacks.
     */
    private final SentientMobs plugin;
    /**
     * Reassigned at the start of every reload. migrateConfig and loadConfig both read from
     * whichever object this holds at that moment.
     */
    private FileConfiguration config;

    private boolean debugEnabled;
    private String logLevel;
    private boolean showPathfindingDebug;

    private int aiUpdateInterval;

    private int maxMobsPerTick;
    private boolean asyncPathfinding;

    private int activationRange;

    /**
     * The three tier ranges are expected to increase from tier1 to tier3. validateConfig forces
     * only tier1 to be positive and merely warns when tier2 or tier3 is not strictly larger than
     * the one below it.
     */
    private int tier1Range;
    private int tier2Range;
    private int tier3Range;

    private boolean improvedPathfindingEnabled;
    /**
     * Starts empty but is replaced by loadConfig before the constructor returns. After any load it
     * holds either the parsed types or the built-in fallback set, so it is not left empty.
     */
    private Set<EntityType> improvedMobTypes = EnumSet.noneOf(EntityType.class);
    /**
     * Together with the two fields below, this is checked by validateConfig: the interval and the
     * attempt count are raised to at least 1, and the stuck timeout is tied to the interval.
     */
    private int pathfindingRecalculationInterval;
    private int pathfindingStuckTimeout;
    private int pathfindingMaxAttempts;

    private boolean diplomacyEnabled;
    private boolean diplomacyAutonomousEnabled;
    private int diplomacyAutonomousUpdateInterval;
    private boolean warEnabled;
    private boolean villageNamingEnabled;
    private boolean villagerNametagEnabled;
    private boolean villageSignEnabled;
    private int villageSignSearchRadius;
    private int villageTerritoryRadius;
    private boolean villageLeadershipEnabled;
    private int villageLeadershipDecisionInterval;
    /**
     * The three reputation values are read as plain integers, and validateConfig applies no range
     * to them.
     */
    private int reputationMonsterKillBonus;
    private int reputationAttackPenalty;
    private int reputationTheftPenalty;

    private boolean zombieEnabled;

    private boolean zombieFlankingEnabled;
    private double zombieFlankingChance;
    private int zombieMinGroupSize;
    private int zombieCoordinationRange;

    private boolean zombieRetreatEnabled;
    private double zombieRetreatHealthThreshold;
    private int zombieRetreatDistance;
    private int zombieRetreatDuration;
    private double zombieCallForHelpChance;

    private boolean zombieGroupAttackEnabled;
    private int zombieAttackDelay;
    private double zombieGroupDamageMultiplier;

    private boolean smartZombieEnabled;
    private double zombieDetectionRange;
    private double zombieAttackRange;
    private double zombieSmartSpeed;

    private boolean skeletonEnabled;

    private boolean skeletonDistanceEnabled;
    private int skeletonOptimalDistance;
    private int skeletonDistanceTolerance;
    private double skeletonRepositionSpeed;

    private boolean skeletonStrafingEnabled;
    private int skeletonStrafeInterval;
    private double skeletonStrafeChance;
    private double skeletonStrafeSpeed;

    private boolean skeletonPositioningEnabled;
    private boolean skeletonPreferHighGround;
    private int skeletonAvoidMeleeRange;

    private boolean skeletonSeekCoverOnLowHealth;
    private double skeletonCoverHealthThreshold;
    private int skeletonRetreatDuration;
    private double skeletonRetreatDistance;
    private double skeletonRetreatSpeed;
    private int skeletonRetreatCooldown;
    private boolean skeletonRetreatLookAtThreat;
    private boolean skeletonRetreatSeekCover;

    private boolean smartSkeletonEnabled;

    private boolean pillagerEnabled;

    private boolean pillagerFormationEnabled;
    private int pillagerMinGroupSize;
    private int pillagerCoordinationRange;
    private int pillagerPreferredRange;
    private double pillagerFormationSpeed;

    private boolean raidBlitzEnabled;
    private double raidDetectionRange;
    private double raidAttackRange;
    private double raidBlitzSpeed;

    private boolean raidDefenseEnabled;
    private boolean raidDefenseGatherVillagers;
    private int raidDefenseVillageRadius;
    private int raidDefenseRequiredGolems;
    private boolean raidDefenseRaiderChestTheft;
    private int raidDefenseTheftCooldownTicks;

    private boolean creeperEnabled;

    private boolean spiderEnabled;

    private boolean ironGolemEnabled;
    private boolean endermanEnabled;
    private boolean endermanDodgeArrows;
    private double endermanDodgeChance;
    private double endermanMeleeFlankChance;
    private int endermanTeleportCooldown;
    private boolean endermanSeekShelter;
    private int endermanShelterRange;
    private boolean endermanRequireEyeContact;
    private double endermanEyeContactThreshold;

    private boolean golemPatrolEnabled;
    private double golemPatrolRadius;
    private double golemSpeed;
    private double golemDetectionRange;

    private boolean herdAnimalEnabled;
    private boolean herdDefenseEnabled;
    private int herdAlertRange;
    private int herdChaseDuration;
    private double herdChaseSpeed;
    private double herdAttackRange;
    private int herdAttackCooldown;
    private boolean villagerEnabled;
    private boolean villagerDangerEnabled;
    private int villagerDetectionRange;
    private int villagerPanicDuration;
    private int villagerSafeSearchRange;
    private boolean villagerShelterEnabled;
    /**
     * Stored exactly as getStringList returned it. The entries are not parsed or checked here.
     */
    private List<String> villagerPreferredShelters;
    private int villagerShelterCooldown;
    private boolean villagerGroupEnabled;
    private boolean villagerAlertOthers;
    private int villagerAlertRange;
    private double villagerFollowOthersChance;
    private boolean villagerDefenseEnabled;
    private int villagerDefenseWarningDuration;
    private int villagerDefenseGolemRange;
    private int villagerDefenseChaseRange;
    private int villagerDefenseChaseDuration;
    private double villagerSupplySpeed;
    private boolean villagerHomeEnabled;
    private int villagerMaxBedsPerVillage;
    private int villagerHomeSearchRadius;

    private boolean villagerSupplyEnabled;
    private int villagerSupplySearchRange;
    private int villagerSupplyChestRange;
    /**
     * This initializer matches the default in loadConfig. The value is overwritten during
     * construction, so it is only seen if a getter ran before loading.
     */
    private int villagerSupplyMaxPerVillage = 2;
    private boolean villagerFarmerWorkEnabled;
    private int villagerFarmerFarmRange;
    private boolean villagerProfessionWorkEnabled;
    private int villagerProfessionWorkstationRange;
    private int villagerProfessionProductionInterval;
    private boolean villagerGolemAutoSpawnEnabled;
    private int villagerGolemVillageRadius;
    private int villagerGolemMaxPerVillage;
    private int villagerGolemSummonCooldownTicks;
    private boolean villagerCommunityChestsEnabled;
    private boolean villagerDialogueEnabled;
    /**
     * Holds only the entries from the configuration. When it is empty, getVillagerDialogues
     * answers from the LangManager instead. The greetings list below works the same way.
     */
    private List<String> villagerDialogues;
    private List<String> villagerGreetings;
    /**
     * Each inner list holds at least two trimmed, non-blank lines. loadConfig drops anything
     * shorter.
     */
    private List<List<String>> villagerConversationSequences;
    private double villagerDialogueChatChance;
    private double villagerDialogueGreetingChance;
    private int villagerDialogueMaxPhrases;
    private int villagerDialoguePairCooldownMinutes;
    private int villagerDialogueGreetingCooldownMinutes;
    private int villagerDialogueBubbleDurationSeconds;
    private int villagerDialogueConversationTimeoutSeconds;
    private int villagerDialogueTalkRange;
    private int villagerDialogueTalkResponseDelayTicks;

    private boolean useBehaviorTrees;
    private int stateUpdateInterval;
    private int memoryDuration;

    private boolean personalityEnabled;
    private double personalityTraitRandomness;
    private boolean personalityDefaultArchetypesEnabled;

    private boolean squadEnabled;
    private double squadFormationRange;
    private int squadMinSize;

    private boolean memoryEnabled;
    private int memoryShortTermDuration;
    private int memoryLongTermDuration;
    private int memoryMaxEntries;
    private boolean memoryPlayerReputationEnabled;

    /**
     * Never left null by loadConfig, because blank or unknown values become AUTO.
     * getEffectivePlatform still guards against null for calls made before loading.
     */
    private PlatformMode platformMode;

    private boolean adaptiveLearning;

    private boolean shopkeepersIgnoreEnabled;
    private boolean updateChecksEnabled;
    private boolean updateNotifyOpsOnJoin;
    private String updateModrinthUrl;
    private String updateSpigotUrl;

    /**
     * A plain list in registration order. The same listener may be added twice, and it is then
     * called twice per reload.
     */
    private final List<ConfigChangeListener> listeners = new ArrayList<>();

    /**
     * Callback for components that must react after a successful reload() completes. It is not
     * invoked for the initial load in the constructor.
     */
    public interface ConfigChangeListener
    {
        void onConfigReloaded();
    }

    /**
     * Runs migrate, load and validate in this order. Loading depends on the version stamp and
     * defaults that migration adds, and validation clamps the fields that loading has just filled.
     */
    public ConfigManager(SentientMobs plugin)
    {
        this.plugin = plugin;
        this.config = plugin.getConfig();
        migrateConfig();
        loadConfig();
        validateConfig();
    }

    /**
     * Repeats the constructor's three steps and then notifies listeners. Any Throwable is logged
     * and swallowed, so a failed reload never propagates to the caller.
     */
    public void reload()
    {
        try
        {
            // Re-fetches the plugin's current configuration object. Whether that object reflects
            // fresh file contents depends on what the plugin returns here.
            config = plugin.getConfig();
            migrateConfig();
            // loadConfig assigns fields one at a time. If it throws partway, the earlier fields
            // already hold new values and the later ones keep their old values.
            loadConfig();
            validateConfig();
            // Reached only when all three steps succeeded, so listeners never see a reload that
            // failed.
            fireConfigReloaded();
        }
        catch (Throwable t)
        {
            // The message is logged at severe level and the stack trace is printed. The
            // configuration stays in whatever state the failed step left it.
            plugin.getLogger().severe("Failed to reload configuration: " + t.getMessage());
            t.printStackTrace();
        }
    }

    /**
     * Compares the config's version stamp against CURRENT_CONFIG_VERSION,
     * warns on a downgrade and copies missing defaults into the config.
     */
    private void migrateConfig()
    {
        // A missing config-version key is reported as "legacy". That marker skips the downgrade
        // comparison and always counts as a version change.
        String previousVersion = config.getString("config-version", "legacy");
        // True for "legacy" and for any stored version that is not exactly equal. For example,
        // both "2.4.0" and "2.5" differ from "2.5.0" here, even though "2.5" compares as equal in
        // isVersionNewer.
        boolean versionChanged = !CURRENT_CONFIG_VERSION.equals(previousVersion);

        // Warns only; the older plugin still proceeds. Example: a stored "2.6.0" beats "2.5.0" at
        // the second component, so the warning is logged.
        if (!"legacy".equals(previousVersion) && isVersionNewer(previousVersion, CURRENT_CONFIG_VERSION))
        {
            plugin.getLogger().warning(
                "CONFIG DOWNGRADE DETECTED: previous version " + previousVersion +
                " is newer than current plugin version " + CURRENT_CONFIG_VERSION +
                ". Please regenerate your config to avoid issues.");
        }

        // Registers the current version as the default for the stamp key, so the key is present
        // even in a file that never had one.
        config.addDefault("config-version", CURRENT_CONFIG_VERSION);
        // Makes defaults count as real values when the configuration is read or saved, which is
        // how missing keys get written to the file.
        config.options().copyDefaults(true);

        // Saving happens only when the stamp changed. An up-to-date file is not rewritten on every
        // start or reload.
        if (versionChanged)
        {
            // Overwrites the stamp with the current version in every changed case, including after
            // a downgrade warning, so the next start sees it as up to date.
            config.set("config-version", CURRENT_CONFIG_VERSION);
            // Writes the updated stamp and the copied defaults back to the plugin's configuration
            // file.
            plugin.saveConfig();
            plugin.getLogger().info("Config migrated from " + previousVersion +
                " to " + CURRENT_CONFIG_VERSION + " and missing defaults were added.");
        }
    }

    /**
     * Copies every key into its field. The second argument of each getter is the value used when
     * the key is absent. Range checks are left to validateConfig, which must run afterwards.
     */
    private void loadConfig()
    {
        debugEnabled = config.getBoolean("debug.enabled", false);
        logLevel = config.getString("debug.log-level", "INFO");
        showPathfindingDebug = config.getBoolean("debug.show-pathfinding-debug", false);

        aiUpdateInterval = config.getInt("performance.ai-update-interval", 2);
        maxMobsPerTick = config.getInt("performance.max-mobs-per-tick", 50);
        asyncPathfinding = config.getBoolean("performance.async-pathfinding", false);
        activationRange = config.getInt("performance.activation-range", 48);

        tier1Range = config.getInt("performance.ai-tiers.tier1-range", 12);
        tier2Range = config.getInt("performance.ai-tiers.tier2-range", 24);
        tier3Range = config.getInt("performance.ai-tiers.tier3-range", 48);

        improvedPathfindingEnabled = config.getBoolean("pathfinding.enabled", true);
        // Unknown names are logged and skipped by parseEntityTypes, so this set holds only
        // recognised entity types.
        improvedMobTypes = parseEntityTypes(config.getStringList("pathfinding.improved-mobs"));
        // An empty result means either no list was given or every entry was blank or unknown.
        // Example: ["zombie", "foo"] yields only ZOMBIE, while ["foo"] alone falls through to the
        // nine-type set below.
        if (improvedMobTypes.isEmpty())
        {
            improvedMobTypes = EnumSet.of(EntityType.ZOMBIE, EntityType.SKELETON, EntityType.VILLAGER,
                EntityType.IRON_GOLEM, EntityType.PILLAGER, EntityType.HUSK, EntityType.DROWNED,
                EntityType.ZOMBIE_VILLAGER, EntityType.STRAY);
        }
        pathfindingRecalculationInterval = config.getInt("pathfinding.recalculation-interval", 20);
        pathfindingStuckTimeout = config.getInt("pathfinding.stuck-timeout", 60);
        pathfindingMaxAttempts = config.getInt("pathfinding.max-attempts", 3);

        diplomacyEnabled = config.getBoolean("diplomacy.enabled", true);
        diplomacyAutonomousEnabled = config.getBoolean("diplomacy.autonomous.enabled", false);
        diplomacyAutonomousUpdateInterval = config.getInt("diplomacy.autonomous.update-interval", 1200);
        warEnabled = config.getBoolean("diplomacy.war.enabled", false);
        villageNamingEnabled = config.getBoolean("village.naming.enabled", true);
        villagerNametagEnabled = config.getBoolean("villager.nametag.enabled", true);
        villageSignEnabled = config.getBoolean("village.sign.enabled", true);
        villageSignSearchRadius = config.getInt("village.sign.search-radius", 4);
        // Read from the politics section, not the village section, even though the field is named
        // for villages.
        villageTerritoryRadius = config.getInt("politics.territory-radius", 48);
        villageLeadershipEnabled = config.getBoolean("village.leadership.enabled", true);
        villageLeadershipDecisionInterval = config.getInt("village.leadership.decision-interval", 100);
        reputationMonsterKillBonus = config.getInt("politics.reputation-monster-kill-bonus", 2);
        reputationAttackPenalty = config.getInt("politics.reputation-attack-penalty", 5);
        reputationTheftPenalty = config.getInt("politics.reputation-theft-penalty", 25);

        zombieEnabled = config.getBoolean("zombie.enabled", true);

        zombieFlankingEnabled = config.getBoolean("zombie.flanking.enabled", true);
        zombieFlankingChance = config.getDouble("zombie.flanking.chance", 0.4);
        zombieMinGroupSize = config.getInt("zombie.flanking.min-group-size", 3);
        zombieCoordinationRange = config.getInt("zombie.flanking.coordination-range", 15);

        zombieRetreatEnabled = config.getBoolean("zombie.retreat.enabled", true);
        zombieRetreatHealthThreshold = config.getDouble("zombie.retreat.health-threshold", 0.30);
        zombieRetreatDistance = config.getInt("zombie.retreat.retreat-distance", 8);
        zombieRetreatDuration = config.getInt("zombie.retreat.retreat-duration", 60);
        zombieCallForHelpChance = config.getDouble("zombie.retreat.call-for-help-chance", 0.60);

        zombieGroupAttackEnabled = config.getBoolean("zombie.group-attack.enabled", true);
        zombieAttackDelay = config.getInt("zombie.group-attack.attack-delay", 5);
        zombieGroupDamageMultiplier = config.getDouble("zombie.group-attack.group-damage-multiplier", 1.0);

        smartZombieEnabled = config.getBoolean("zombie.smart.enabled", true);
        zombieDetectionRange = config.getDouble("zombie.smart.detection-range", 32.0);
        zombieAttackRange = config.getDouble("zombie.smart.attack-range", 2.0);
        zombieSmartSpeed = config.getDouble("zombie.smart.speed", 1.05);

        skeletonEnabled = config.getBoolean("skeleton.enabled", true);

        skeletonDistanceEnabled = config.getBoolean("skeleton.distance.enabled", true);
        skeletonOptimalDistance = config.getInt("skeleton.distance.optimal-distance", 12);
        skeletonDistanceTolerance = config.getInt("skeleton.distance.tolerance", 3);
        skeletonRepositionSpeed = config.getDouble("skeleton.distance.reposition-speed", 1.2);

        skeletonStrafingEnabled = config.getBoolean("skeleton.strafing.enabled", true);
        skeletonStrafeInterval = config.getInt("skeleton.strafing.interval", 15);
        skeletonStrafeChance = config.getDouble("skeleton.strafing.chance", 0.7);
        skeletonStrafeSpeed = config.getDouble("skeleton.strafing.speed", 1.0);

        skeletonPositioningEnabled = config.getBoolean("skeleton.positioning.enabled", true);
        skeletonPreferHighGround = config.getBoolean("skeleton.positioning.prefer-high-ground", true);
        skeletonAvoidMeleeRange = config.getInt("skeleton.positioning.avoid-melee-range", 5);

        skeletonSeekCoverOnLowHealth = config.getBoolean("skeleton.positioning.seek-cover-on-low-health", true);
        skeletonCoverHealthThreshold = config.getDouble("skeleton.positioning.cover-health-threshold", 0.4);
        skeletonRetreatDuration = config.getInt("skeleton.positioning.retreat-duration", 60);
        skeletonRetreatDistance = config.getDouble("skeleton.positioning.retreat-distance", 8.0);
        skeletonRetreatSpeed = config.getDouble("skeleton.positioning.retreat-speed", 1.4);
        skeletonRetreatCooldown = config.getInt("skeleton.positioning.retreat-cooldown", 60);
        skeletonRetreatLookAtThreat = config.getBoolean("skeleton.positioning.retreat-look-at-threat", true);
        skeletonRetreatSeekCover = config.getBoolean("skeleton.positioning.retreat-seek-cover", true);

        smartSkeletonEnabled = config.getBoolean("skeleton.smart.enabled", true);

        pillagerEnabled = config.getBoolean("pillager.enabled", true);

        pillagerFormationEnabled = config.getBoolean("pillager.formation.enabled", true);
        pillagerMinGroupSize = config.getInt("pillager.formation.min-group-size", 3);
        pillagerCoordinationRange = config.getInt("pillager.formation.coordination-range", 24);
        pillagerPreferredRange = config.getInt("pillager.formation.preferred-range", 14);
        pillagerFormationSpeed = config.getDouble("pillager.formation.speed", 1.0);

        raidBlitzEnabled = config.getBoolean("raid.blitz.enabled", true);
        raidDetectionRange = config.getDouble("raid.blitz.detection-range", 48.0);
        raidAttackRange = config.getDouble("raid.blitz.attack-range", 16.0);
        raidBlitzSpeed = config.getDouble("raid.blitz.speed", 1.15);

        raidDefenseEnabled = config.getBoolean("raid.defense.enabled", true);
        raidDefenseGatherVillagers = config.getBoolean("raid.defense.gather-villagers", true);
        raidDefenseVillageRadius = config.getInt("raid.defense.village-radius", 48);
        raidDefenseRequiredGolems = config.getInt("raid.defense.required-golems", 2);
        raidDefenseRaiderChestTheft = config.getBoolean("raid.defense.raider-chest-theft", true);
        raidDefenseTheftCooldownTicks = config.getInt("raid.defense.theft-cooldown-ticks", 60);

        creeperEnabled = config.getBoolean("creeper.enabled", true);

        spiderEnabled = config.getBoolean("spider.enabled", true);

        ironGolemEnabled = config.getBoolean("iron-golem.enabled", true);
        endermanEnabled = config.getBoolean("enderman.enabled", true);
        endermanDodgeArrows = config.getBoolean("enderman.teleport.dodge-arrows", true);
        endermanDodgeChance = config.getDouble("enderman.teleport.dodge-chance", 0.75);
        endermanMeleeFlankChance = config.getDouble("enderman.teleport.melee-flank-chance", 0.25);
        endermanTeleportCooldown = config.getInt("enderman.teleport.cooldown", 60);
        endermanSeekShelter = config.getBoolean("enderman.rain.seek-shelter", true);
        endermanShelterRange = config.getInt("enderman.rain.shelter-range", 16);
        endermanRequireEyeContact = config.getBoolean("enderman.eye-contact.required", true);
        endermanEyeContactThreshold = config.getDouble("enderman.eye-contact.threshold", 0.95);
        golemPatrolEnabled = config.getBoolean("iron-golem.patrol.enabled", true);
        golemPatrolRadius = config.getDouble("iron-golem.patrol.radius", 32.0);
        golemSpeed = config.getDouble("iron-golem.patrol.speed", 1.0);
        golemDetectionRange = config.getDouble("iron-golem.patrol.detection-range", 24.0);

        herdAnimalEnabled = config.getBoolean("herd-animal.enabled", true);
        herdDefenseEnabled = config.getBoolean("herd-animal.defense.enabled", true);
        herdAlertRange = config.getInt("herd-animal.defense.alert-range", 20);
        herdChaseDuration = config.getInt("herd-animal.defense.chase-duration", 200);
        herdChaseSpeed = config.getDouble("herd-animal.defense.chase-speed", 1.3);
        herdAttackRange = config.getDouble("herd-animal.defense.attack-range", 2.0);
        herdAttackCooldown = config.getInt("herd-animal.defense.attack-cooldown", 20);
        villagerEnabled = config.getBoolean("villager.enabled", true);
        villagerDangerEnabled = config.getBoolean("villager.danger.enabled", true);
        villagerDetectionRange = config.getInt("villager.danger.detection-range", 16);
        villagerPanicDuration = config.getInt("villager.danger.panic-duration", 100);
        villagerSafeSearchRange = config.getInt("villager.danger.safe-search-range", 20);
        villagerShelterEnabled = config.getBoolean("villager.shelter.enabled", true);
        villagerPreferredShelters = config.getStringList("villager.shelter.preferred-shelters");
        villagerShelterCooldown = config.getInt("villager.shelter.shelter-cooldown", 200);
        villagerGroupEnabled = config.getBoolean("villager.group.enabled", true);
        villagerAlertOthers = config.getBoolean("villager.group.alert-others", true);
        villagerAlertRange = config.getInt("villager.group.alert-range", 12);
        villagerFollowOthersChance = config.getDouble("villager.group.follow-others-chance", 0.5);
        villagerDefenseEnabled = config.getBoolean("villager.defense.enabled", true);
        villagerDefenseWarningDuration = config.getInt("villager.defense.warning-duration", 30000);
        villagerDefenseGolemRange = config.getInt("villager.defense.golem-range", 32);
        villagerDefenseChaseRange = config.getInt("villager.defense.chase-range", 15);
        villagerDefenseChaseDuration = config.getInt("villager.defense.chase-duration", 300);
        villagerHomeEnabled = config.getBoolean("villager.housing.enabled", true);
        villagerMaxBedsPerVillage = config.getInt("villager.housing.max-beds", 100);
        villagerHomeSearchRadius = config.getInt("villager.housing.search-radius", 50);
        villagerSupplyEnabled = config.getBoolean("villager.supply.enabled", true);
        villagerSupplySearchRange = config.getInt("villager.supply.search-range", 32);
        villagerSupplyChestRange = config.getInt("villager.supply.chest-range", 40);
        // The configuration key is max-supply-managers, while the field and getter speak of a
        // maximum per village.
        villagerSupplyMaxPerVillage = config.getInt("villager.supply.max-supply-managers", 2);
        villagerSupplySpeed = config.getDouble("villager.supply.speed", 0.72);
        villagerFarmerWorkEnabled = config.getBoolean("villager.farmer-work.enabled", true);
        villagerFarmerFarmRange = config.getInt("villager.farmer-work.farm-range", 18);
        villagerProfessionWorkEnabled = config.getBoolean("villager.profession-work.enabled", true);
        villagerProfessionWorkstationRange = config.getInt("villager.profession-work.workstation-range", 24);
        villagerProfessionProductionInterval = config.getInt("villager.profession-work.production-interval", 1200);
        villagerGolemAutoSpawnEnabled = config.getBoolean("villager.golem-auto-spawn.enabled", true);
        villagerGolemVillageRadius = config.getInt("villager.golem-auto-spawn.village-radius", 48);
        villagerGolemMaxPerVillage = config.getInt("villager.golem-auto-spawn.max-golems-per-village", 2);
        villagerGolemSummonCooldownTicks = config.getInt("villager.golem-auto-spawn.summon-cooldown", 6000);
        villagerCommunityChestsEnabled = config.getBoolean("villager.community-chests.enabled", true);
        villagerDialogueEnabled = config.getBoolean("villager.dialogue.enabled", true);
        // The null check keeps the field non-null whatever getStringList returns. An empty list
        // here later triggers the LangManager fallback.
        List<String> cfgDialogues = config.getStringList("villager.dialogue.dialogues");
        villagerDialogues = cfgDialogues != null ? cfgDialogues : new ArrayList<>();
        List<String> cfgGreetings = config.getStringList("villager.dialogue.greetings");
        villagerGreetings = cfgGreetings != null ? cfgGreetings : new ArrayList<>();
        // getList yields null when the key is missing. The instanceof pattern below rejects null,
        // and an empty list also falls to the else branch.
        Object cfgSequencesRaw = config.getList("villager.dialogue.conversations");
        if (cfgSequencesRaw instanceof List<?> cfgSequences && !cfgSequences.isEmpty())
        {
            List<List<String>> sequences = new ArrayList<>();
            for (Object obj : cfgSequences)
            {
                // Top-level entries that are not lists are silently ignored.
                if (obj instanceof List<?> list)
                {
                    List<String> sequence = new ArrayList<>();
                    for (Object line : list)
                    {
                        // Non-string and blank lines are dropped, and the kept ones are trimmed.
                        // Example: ["Hi", " ", 5, "Hello "] becomes ["Hi", "Hello"].
                        if (line instanceof String s && !s.trim().isEmpty())
                            sequence.add(s.trim());
                    }
                    // A sequence needs at least two lines to survive. ["Only"], or a list left
                    // with one line after filtering, is discarded.
                    if (sequence.size() >= 2)
                        sequences.add(sequence);
                }
            }
            villagerConversationSequences = sequences;
        }
        else
        {
            // An empty list, not null, so the getter falls back to the LangManager.
            villagerConversationSequences = new ArrayList<>();
        }
        villagerDialogueChatChance = config.getDouble("villager.dialogue.chat-chance", 0.60D);
        villagerDialogueGreetingChance = config.getDouble("villager.dialogue.greeting-chance", 0.35D);
        villagerDialogueMaxPhrases = config.getInt("villager.dialogue.max-phrases", 0);
        villagerDialoguePairCooldownMinutes = config.getInt("villager.dialogue.pair-cooldown-minutes", 3);
        villagerDialogueGreetingCooldownMinutes = config.getInt("villager.dialogue.greeting-cooldown-minutes", 3);
        villagerDialogueBubbleDurationSeconds = config.getInt("villager.dialogue.bubble-duration-seconds", 4);
        villagerDialogueConversationTimeoutSeconds = config.getInt("villager.dialogue.conversation-timeout-seconds", 30);
        villagerDialogueTalkRange = config.getInt("villager.dialogue.talk-range", 6);
        villagerDialogueTalkResponseDelayTicks = config.getInt("villager.dialogue.talk-response-delay-ticks", 20);

        useBehaviorTrees = config.getBoolean("ai.use-behavior-trees", true);
        stateUpdateInterval = config.getInt("ai.state-update-interval", 5);
        memoryDuration = config.getInt("ai.memory-duration", 600);

        personalityEnabled = config.getBoolean("ai.personality.enabled", true);
        personalityTraitRandomness = config.getDouble("ai.personality.trait-randomness", 0.35);
        personalityDefaultArchetypesEnabled = config.getBoolean("ai.personality.default-archetypes", true);

        squadEnabled = config.getBoolean("ai.squad.enabled", true);
        squadFormationRange = config.getDouble("ai.squad.formation-range", 24.0);
        squadMinSize = config.getInt("ai.squad.min-size", 2);

        memoryEnabled = config.getBoolean("ai.memory.enabled", true);
        // The fallback is the value just read for ai.memory-duration. That line must stay above
        // this one.
        memoryShortTermDuration = config.getInt("ai.memory.short-term-duration", memoryDuration);
        memoryLongTermDuration = config.getInt("ai.memory.long-term-duration", 24000);
        memoryMaxEntries = config.getInt("ai.memory.max-entries", 80);
        memoryPlayerReputationEnabled = config.getBoolean("ai.memory.player-reputation-enabled", true);

        adaptiveLearning = config.getBoolean("ai.adaptive-learning", false);
        shopkeepersIgnoreEnabled = config.getBoolean("compatibility.shopkeepers.ignore-shopkeepers", true);

        String mode = config.getString("server.platform.mode", "AUTO");
        // Missing or whitespace-only values are treated the same as an explicit AUTO.
        if (mode == null || mode.isBlank())
        {
            mode = "AUTO";
        }
        try
        {
            // Trimming and uppercasing with Locale.ROOT makes the match ignore case and
            // surrounding spaces, independent of the server's locale. Example: " auto " becomes
            // AUTO.
            platformMode = PlatformMode.valueOf(mode.trim().toUpperCase(Locale.ROOT));
        }
        catch (Throwable ignored)
        {
            // Any name with no matching constant, such as "xyz", throws inside valueOf and is
            // replaced by AUTO without a log message.
            platformMode = PlatformMode.AUTO;
        }

        // The two endpoint strings below are read as given, with built-in fallbacks when absent.
        // They are not validated here.
        updateChecksEnabled = config.getBoolean("update-checks.enabled", true);
        updateNotifyOpsOnJoin = config.getBoolean("update-checks.notify-ops-on-join", true);
        updateModrinthUrl = config.getString("update-checks.modrinth-url", "https://api.modrinth.com/v3/project/sentientmobs/version");
        updateSpigotUrl = config.getString("update-checks.spigot-url", "https://api.spigotmc.org/legacy/update.php?resource=135227");
    }

    public boolean isDebugEnabled() { return debugEnabled; }
    public String getLogLevel() { return logLevel; }
    public boolean isShowPathfindingDebug() { return showPathfindingDebug; }

    public int getAiUpdateInterval() { return aiUpdateInterval; }
    public int getMaxMobsPerTick() { return maxMobsPerTick; }
    public boolean isAsyncPathfinding() { return asyncPathfinding; }
    public int getActivationRange() { return activationRange; }

    public int getTier1Range() { return tier1Range; }
    public int getTier2Range() { return tier2Range; }
    public int getTier3Range() { return tier3Range; }
    public boolean isImprovedPathfindingEnabled() { return improvedPathfindingEnabled; }
    /**
     * Wraps the current set in a read-only view. A view obtained before a reload keeps showing the
     * old set, because loadConfig assigns a new set rather than changing the old one.
     */
    public Set<EntityType> getImprovedMobTypes() { return Collections.unmodifiableSet(improvedMobTypes); }
    public int getPathfindingRecalculationInterval() { return pathfindingRecalculationInterval; }
    public int getPathfindingStuckTimeout() { return pathfindingStuckTimeout; }
    public int getPathfindingMaxAttempts() { return pathfindingMaxAttempts; }
    public boolean isDiplomacyEnabled() { return diplomacyEnabled; }
    public boolean isDiplomacyAutonomousEnabled() { return diplomacyAutonomousEnabled; }
    public int getDiplomacyAutonomousUpdateInterval() { return diplomacyAutonomousUpdateInterval; }
    public boolean isWarEnabled() { return warEnabled; }
    public boolean isVillageNamingEnabled() { return villageNamingEnabled; }
    public boolean isVillagerNametagEnabled() { return villagerNametagEnabled; }
    public boolean isVillageSignEnabled() { return villageSignEnabled; }
    public int getVillageSignSearchRadius() { return villageSignSearchRadius; }
    public int getVillageTerritoryRadius() { return villageTerritoryRadius; }
    public boolean isVillageLeadershipEnabled() { return villageLeadershipEnabled; }
    public int getVillageLeadershipDecisionInterval() { return villageLeadershipDecisionInterval; }
    public int getReputationMonsterKillBonus() { return reputationMonsterKillBonus; }
    public int getReputationAttackPenalty() { return reputationAttackPenalty; }
    public int getReputationTheftPenalty() { return reputationTheftPenalty; }
    public boolean isZombieEnabled() { return zombieEnabled; }
    public boolean isZombieFlankingEnabled() { return zombieFlankingEnabled; }
    public double getZombieFlankingChance() { return zombieFlankingChance; }
    public int getZombieMinGroupSize() { return zombieMinGroupSize; }
    public int getZombieCoordinationRange() { return zombieCoordinationRange; }
    public boolean isZombieRetreatEnabled() { return zombieRetreatEnabled; }
    public double getZombieRetreatHealthThreshold() { return zombieRetreatHealthThreshold; }
    public int getZombieRetreatDistance() { return zombieRetreatDistance; }
    public int getZombieRetreatDuration() { return zombieRetreatDuration; }
    public double getZombieCallForHelpChance() { return zombieCallForHelpChance; }
    public boolean isZombieGroupAttackEnabled() { return zombieGroupAttackEnabled; }
    public int getZombieAttackDelay() { return zombieAttackDelay; }
    public double getZombieGroupDamageMultiplier() { return zombieGroupDamageMultiplier; }
    public boolean isSmartZombieEnabled() { return smartZombieEnabled; }
    public double getZombieDetectionRange() { return zombieDetectionRange; }
    public double getZombieAttackRange() { return zombieAttackRange; }
    public double getZombieSmartSpeed() { return zombieSmartSpeed; }
    public boolean isSkeletonEnabled() { return skeletonEnabled; }
    public boolean isSkeletonDistanceEnabled() { return skeletonDistanceEnabled; }
    public int getSkeletonOptimalDistance() { return skeletonOptimalDistance; }
    public int getSkeletonDistanceTolerance() { return skeletonDistanceTolerance; }
    public double getSkeletonRepositionSpeed() { return skeletonRepositionSpeed; }
    public boolean isSkeletonStrafingEnabled() { return skeletonStrafingEnabled; }
    public int getSkeletonStrafeInterval() { return skeletonStrafeInterval; }
    public double getSkeletonStrafeChance() { return skeletonStrafeChance; }
    public double getSkeletonStrafeSpeed() { return skeletonStrafeSpeed; }
    public boolean isSkeletonPositioningEnabled() { return skeletonPositioningEnabled; }
    public boolean isSkeletonPreferHighGround() { return skeletonPreferHighGround; }
    public int getSkeletonAvoidMeleeRange() { return skeletonAvoidMeleeRange; }

    public boolean isSkeletonSeekCoverOnLowHealth() { return skeletonSeekCoverOnLowHealth; }
    public double getSkeletonCoverHealthThreshold() { return skeletonCoverHealthThreshold; }
    public int getSkeletonRetreatDuration() { return skeletonRetreatDuration; }
    public double getSkeletonRetreatDistance() { return skeletonRetreatDistance; }
    public double getSkeletonRetreatSpeed() { return skeletonRetreatSpeed; }
    public int getSkeletonRetreatCooldown() { return skeletonRetreatCooldown; }
    public boolean isSkeletonRetreatLookAtThreat() { return skeletonRetreatLookAtThreat; }
    public boolean isSkeletonRetreatSeekCover() { return skeletonRetreatSeekCover; }
    public boolean isSmartSkeletonEnabled() { return smartSkeletonEnabled; }
    public boolean isPillagerEnabled() { return pillagerEnabled; }
    public boolean isPillagerFormationEnabled() { return pillagerFormationEnabled; }
    public int getPillagerMinGroupSize() { return pillagerMinGroupSize; }
    public int getPillagerCoordinationRange() { return pillagerCoordinationRange; }
    public int getPillagerPreferredRange() { return pillagerPreferredRange; }
    public double getPillagerFormationSpeed() { return pillagerFormationSpeed; }
    public boolean isRaidBlitzEnabled() { return raidBlitzEnabled; }
    public double getRaidDetectionRange() { return raidDetectionRange; }
    public double getRaidAttackRange() { return raidAttackRange; }
    public double getRaidBlitzSpeed() { return raidBlitzSpeed; }

    public boolean isRaidDefenseEnabled() { return raidDefenseEnabled; }
    public boolean isRaidDefenseGatherVillagers() { return raidDefenseGatherVillagers; }
    public int getRaidDefenseVillageRadius() { return raidDefenseVillageRadius; }
    public int getRaidDefenseRequiredGolems() { return raidDefenseRequiredGolems; }
    public boolean isRaidDefenseRaiderChestTheft() { return raidDefenseRaiderChestTheft; }
    public int getRaidDefenseTheftCooldownTicks() { return raidDefenseTheftCooldownTicks; }

    public boolean isCreeperEnabled() { return creeperEnabled; }
    public boolean isSpiderEnabled() { return spiderEnabled; }
    public boolean isIronGolemEnabled() { return ironGolemEnabled; }
    public boolean isGolemPatrolEnabled() { return golemPatrolEnabled; }
    public double getGolemPatrolRadius() { return golemPatrolRadius; }
    public double getGolemSpeed() { return golemSpeed; }
    public double getGolemDetectionRange() { return golemDetectionRange; }
    public boolean isVillagerEnabled() { return villagerEnabled; }
    public boolean isVillagerDangerEnabled() { return villagerDangerEnabled; }
    public int getVillagerDetectionRange() { return villagerDetectionRange; }
    public int getVillagerPanicDuration() { return villagerPanicDuration; }
    public int getVillagerSafeSearchRange() { return villagerSafeSearchRange; }
    public boolean isVillagerShelterEnabled() { return villagerShelterEnabled; }
    /**
     * Returns the stored list itself, with no fallback, unlike the dialogue getters.
     */
    public List<String> getVillagerPreferredShelters() { return villagerPreferredShelters; }
    public int getVillagerShelterCooldown() { return villagerShelterCooldown; }
    public boolean isVillagerGroupEnabled() { return villagerGroupEnabled; }
    public boolean isVillagerAlertOthers() { return villagerAlertOthers; }
    public int getVillagerAlertRange() { return villagerAlertRange; }
    public double getVillagerFollowOthersChance() { return villagerFollowOthersChance; }

    public boolean isVillagerDefenseEnabled() { return villagerDefenseEnabled; }
    public int getVillagerDefenseWarningDuration() { return villagerDefenseWarningDuration; }
    public int getVillagerDefenseGolemRange() { return villagerDefenseGolemRange; }
    public int getVillagerDefenseChaseRange() { return villagerDefenseChaseRange; }
    public int getVillagerDefenseChaseDuration() { return villagerDefenseChaseDuration; }
    public boolean isVillagerHomeEnabled() { return villagerHomeEnabled; }
    public int getVillagerMaxBedsPerVillage() { return villagerMaxBedsPerVillage; }
    public int getVillagerHomeSearchRadius() { return villagerHomeSearchRadius; }
    public boolean isVillagerSupplyEnabled() { return villagerSupplyEnabled; }
    public int getVillagerSupplySearchRange() { return villagerSupplySearchRange; }
    public int getVillagerSupplyChestRange() { return villagerSupplyChestRange; }
    public int getVillagerSupplyMaxPerVillage() { return villagerSupplyMaxPerVillage; }
    public double getVillagerSupplySpeed() { return villagerSupplySpeed; }
    public boolean isVillagerFarmerWorkEnabled() { return villagerFarmerWorkEnabled; }
    public int getVillagerFarmerFarmRange() { return villagerFarmerFarmRange; }
    public boolean isVillagerProfessionWorkEnabled() { return villagerProfessionWorkEnabled; }
    public int getVillagerProfessionWorkstationRange() { return villagerProfessionWorkstationRange; }
    public int getVillagerProfessionProductionInterval() { return villagerProfessionProductionInterval; }
    public boolean isVillagerGolemAutoSpawnEnabled() { return villagerGolemAutoSpawnEnabled; }
    public int getVillagerGolemVillageRadius() { return villagerGolemVillageRadius; }
    public int getVillagerGolemMaxPerVillage() { return villagerGolemMaxPerVillage; }
    public int getVillagerGolemSummonCooldownTicks() { return villagerGolemSummonCooldownTicks; }
    /**
     * The getter name drops the villager prefix that the field has.
     */
    public boolean isCommunityChestsEnabled() { return villagerCommunityChestsEnabled; }

    public boolean isVillagerDialogueEnabled() { return villagerDialogueEnabled; }

    /**
     * Returns config-level custom dialogues, falling back to the LangManager
     * translations when the config list is empty. This allows the language file
     * to serve as the default while config.yml can provide overrides.
     */
    public List<String> getVillagerDialogues()
    {
        // Non-empty configuration entries always win. Only when the list is empty or null is the
        // language manager asked.
        if (villagerDialogues != null && !villagerDialogues.isEmpty())
            return villagerDialogues;
        LangManager lang = plugin.getLangManager();
        // A plugin with no LangManager yet gets a new empty list on each call.
        return lang != null ? lang.getDialogues() : new ArrayList<>();
    }

    /**
     * Returns config-level custom greetings, falling back to LangManager.
     */
    public List<String> getVillagerGreetings()
    {
        // Uses the same override-then-fallback order as getVillagerDialogues.
        if (villagerGreetings != null && !villagerGreetings.isEmpty())
            return villagerGreetings;
        LangManager lang = plugin.getLangManager();
        return lang != null ? lang.getGreetings() : new ArrayList<>();
    }

    /**
     * Returns config-level custom conversation sequences, falling back to LangManager.
     */
    public List<List<String>> getVillagerConversationSequences()
    {
        // Entries here were already filtered in loadConfig to sequences of two or more lines.
        // Fallback sequences come from the LangManager as it supplies them.
        if (villagerConversationSequences != null && !villagerConversationSequences.isEmpty())
            return villagerConversationSequences;
        LangManager lang = plugin.getLangManager();
        return lang != null ? lang.getConversationSequences() : new ArrayList<>();
    }

    public double getVillagerDialogueChatChance() { return villagerDialogueChatChance; }
    public double getVillagerDialogueGreetingChance() { return villagerDialogueGreetingChance; }
    public int getVillagerDialogueMaxPhrases() { return villagerDialogueMaxPhrases; }
    public int getVillagerDialoguePairCooldownMinutes() { return villagerDialoguePairCooldownMinutes; }
    public int getVillagerDialogueGreetingCooldownMinutes() { return villagerDialogueGreetingCooldownMinutes; }
    public int getVillagerDialogueBubbleDurationSeconds() { return villagerDialogueBubbleDurationSeconds; }
    public int getVillagerDialogueConversationTimeoutSeconds() { return villagerDialogueConversationTimeoutSeconds; }
    public int getVillagerDialogueTalkRange() { return villagerDialogueTalkRange; }
    public int getVillagerDialogueTalkResponseDelayTicks() { return villagerDialogueTalkResponseDelayTicks; }
    public boolean isHerdAnimalEnabled() { return herdAnimalEnabled; }
    public boolean isHerdDefenseEnabled() { return herdDefenseEnabled; }
    public int getHerdAlertRange() { return herdAlertRange; }
    public int getHerdChaseDuration() { return herdChaseDuration; }
    public double getHerdChaseSpeed() { return herdChaseSpeed; }
    public double getHerdAttackRange() { return herdAttackRange; }
    public int getHerdAttackCooldown() { return herdAttackCooldown; }
    public boolean isUseBehaviorTrees() { return useBehaviorTrees; }
    public int getStateUpdateInterval() { return stateUpdateInterval; }
    public int getMemoryDuration() { return memoryDuration; }
    public boolean isPersonalityEnabled() { return personalityEnabled; }
    public double getPersonalityTraitRandomness() { return personalityTraitRandomness; }
    public boolean isPersonalityDefaultArchetypesEnabled() { return personalityDefaultArchetypesEnabled; }
    public boolean isSquadEnabled() { return squadEnabled; }
    public double getSquadFormationRange() { return squadFormationRange; }
    public int getSquadMinSize() { return squadMinSize; }
    public boolean isMemoryEnabled() { return memoryEnabled; }
    public int getMemoryShortTermDuration() { return memoryShortTermDuration; }
    public int getMemoryLongTermDuration() { return memoryLongTermDuration; }
    public int getMemoryMaxEntries() { return memoryMaxEntries; }
    public boolean isMemoryPlayerReputationEnabled() { return memoryPlayerReputationEnabled; }
    public PlatformMode getPlatformMode() { return platformMode; }

    /**
     * Resolves the configured mode to a concrete platform. Null or AUTO defers to detection by
     * PlatformUtil.
     */
    public ServerPlatform getEffectivePlatform()
    {
        if (platformMode == null || platformMode == PlatformMode.AUTO)
        {
            return PlatformUtil.getPlatform();
        }
        // Each of the five explicit modes maps to the ServerPlatform constant of the same name,
        // regardless of what the server actually runs.
        return switch (platformMode)
        {
            case PAPER -> ServerPlatform.PAPER;
            case PURPUR -> ServerPlatform.PURPUR;
            case SPIGOT -> ServerPlatform.SPIGOT;
            case CRAFTBUKKIT -> ServerPlatform.CRAFTBUKKIT;
            case FOLIA -> ServerPlatform.FOLIA;
            // Any other PlatformMode constant that has no case above also falls back to detection.
            default -> PlatformUtil.getPlatform();
        };
    }
    public boolean isAdaptiveLearning() { return adaptiveLearning; }
    public boolean isShopkeepersIgnoreEnabled() { return shopkeepersIgnoreEnabled; }
    public boolean isEndermanEnabled() { return endermanEnabled; }
    public boolean isEndermanDodgeArrows() { return endermanDodgeArrows; }
    public double getEndermanDodgeChance() { return endermanDodgeChance; }
    public double getEndermanMeleeFlankChance() { return endermanMeleeFlankChance; }
    public int getEndermanTeleportCooldown() { return endermanTeleportCooldown; }
    public boolean isEndermanSeekShelter() { return endermanSeekShelter; }
    public int getEndermanShelterRange() { return endermanShelterRange; }
    public boolean isEndermanRequireEyeContact() { return endermanRequireEyeContact; }
    public double getEndermanEyeContactThreshold() { return endermanEyeContactThreshold; }
    public boolean isUpdateChecksEnabled() { return updateChecksEnabled; }
    public boolean isUpdateNotifyOpsOnJoin() { return updateNotifyOpsOnJoin; }
    public String getUpdateModrinthUrl() { return updateModrinthUrl; }
    public String getUpdateSpigotUrl() { return updateSpigotUrl; }

    /**
     * Returns true when version {@code v1} is strictly newer than {@code v2}.
     * Uses simple numeric comparison on dot-separated components (e.g. 2.5.0 > 2.4.0).
     * Non-numeric characters in components are stripped before comparison.
     */
    private boolean isVersionNewer(String v1, String v2)
    {
        // Splits on literal dots, hence the escaped pattern. A string with no dot gives a single
        // component.
        String[] p1 = v1.split("\\.");
        String[] p2 = v2.split("\\.");
        // The shorter version is padded with zeros, so "2.5" and "2.5.0" compare equal and the
        // method returns false.
        int max = Math.max(p1.length, p2.length);
        for (int i = 0; i < max; i++)
        {
            int n1 = i < p1.length ? parseIntSafe(p1[i]) : 0;
            int n2 = i < p2.length ? parseIntSafe(p2[i]) : 0;
            // The first differing component decides. Example: "2.10.0" against "2.5.0" compares 2
            // with 2, then 10 with 5, and returns true.
            if (n1 != n2) return n1 > n2;
        }
        // Equal versions are not strictly newer.
        return false;
    }

    /**
     * Keeps only the digits before parsing, so "0-beta" counts as 0.
     */
    private int parseIntSafe(String s)
    {
        // A component with no digits becomes an empty string, which makes parseInt throw; it is
        // then read as 0. A digit run too long for an int is also read as 0.
        try { return Integer.parseInt(s.replaceAll("[^0-9]", "")); }
        catch (NumberFormatException e) { return 0; }
    }

    /**
     * Listeners are notified only by reload(), in the order they were added.
     */
    public void addListener(ConfigChangeListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Removes only the first matching entry. A listener added twice stays registered once.
     */
    public void removeListener(ConfigChangeListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Each call is wrapped in its own try, so a throwing listener is logged and the remaining
     * listeners are still notified.
     */
    private void fireConfigReloaded()
    {
        for (ConfigChangeListener listener : listeners)
        {
            try { listener.onConfigReloaded(); }
            catch (Throwable t) { plugin.getLogger().warning("Config listener threw exception: " + t.getMessage()); }
        }
    }

    /**
     * Runs after loadConfig and fixes values in place. Some checks clamp and log, some clamp
     * silently, and the tier and high-load checks only warn.
     */
    private void validateConfig()
    {
        if (aiUpdateInterval < 1)
        {
            plugin.getLogger().warning("performance.ai-update-interval is " + aiUpdateInterval + ", minimum is 1. Clamping to 1.");
            aiUpdateInterval = 1;
        }
        if (maxMobsPerTick < 1)
        {
            plugin.getLogger().warning("performance.max-mobs-per-tick is " + maxMobsPerTick + ", minimum is 1. Clamping to 1.");
            maxMobsPerTick = 1;
        }
        // Values above 500 are kept as they are; only a warning is logged.
        if (maxMobsPerTick > 500)
        {
            plugin.getLogger().warning("performance.max-mobs-per-tick is " + maxMobsPerTick + ", which is very high. Consider lowering it.");
        }
        if (zombieDetectionRange <= 0)
        {
            plugin.getLogger().warning("zombie.smart.detection-range is " + zombieDetectionRange + ", must be positive. Using default 32.");
            zombieDetectionRange = 32.0;
        }
        // tier1 is corrected before the tier2 comparison below. Example: tier1 0 and tier2 24
        // becomes tier1 12, and no warning is logged for tier2.
        if (tier1Range <= 0)
        {
            plugin.getLogger().warning("performance.ai-tiers.tier1-range is " + tier1Range + ", must be positive. Using default 12.");
            tier1Range = 12;
        }
        if (tier2Range <= tier1Range)
        {
            plugin.getLogger().warning("performance.ai-tiers.tier2-range (" + tier2Range + ") should be greater than tier1-range (" + tier1Range + ").");
        }
        if (tier3Range <= tier2Range)
        {
            plugin.getLogger().warning("performance.ai-tiers.tier3-range (" + tier3Range + ") should be greater than tier2-range (" + tier2Range + ").");
        }
        // The interval must be clamped first, because the stuck-timeout check below compares
        // against the corrected value.
        if (pathfindingRecalculationInterval < 1)
            pathfindingRecalculationInterval = 1;
        // A timeout below the interval is replaced with three intervals. Example: interval 20 and
        // timeout 10 gives a timeout of 60. With interval 0 and timeout 0, the interval becomes 1,
        // and 0 < 1 sets the timeout to 3.
        if (pathfindingStuckTimeout < pathfindingRecalculationInterval)
            pathfindingStuckTimeout = pathfindingRecalculationInterval * 3;
        if (pathfindingMaxAttempts < 1)
            pathfindingMaxAttempts = 1;
        // This check and the two below silently raise the value to 1 without logging.
        if (villageSignSearchRadius < 1)
            villageSignSearchRadius = 1;
        if (villageTerritoryRadius < 1)
            villageTerritoryRadius = 1;
        if (villageLeadershipDecisionInterval < 1)
            villageLeadershipDecisionInterval = 1;

        // The accepted range excludes 0 and includes 1. Example: 1.0 is kept, while 0.0 or 1.5 is
        // replaced by 0.4.
        if (skeletonCoverHealthThreshold <= 0.0 || skeletonCoverHealthThreshold > 1.0)
        {
            plugin.getLogger().warning("skeleton.positioning.cover-health-threshold is " + skeletonCoverHealthThreshold +
                ", must be in (0.0, 1.0]. Using 0.4.");
            skeletonCoverHealthThreshold = 0.4;
        }
        if (skeletonRetreatDuration < 1)
        {
            plugin.getLogger().warning("skeleton.positioning.retreat-duration is " + skeletonRetreatDuration +
                ", minimum is 1 tick. Using 60.");
            skeletonRetreatDuration = 60;
        }
        // Distances under one block are replaced by the default of 8, not by 1.
        if (skeletonRetreatDistance < 1.0)
        {
            plugin.getLogger().warning("skeleton.positioning.retreat-distance is " + skeletonRetreatDistance +
                ", minimum is 1 block. Using 8.");
            skeletonRetreatDistance = 8.0;
        }
        if (skeletonRetreatSpeed < 0.1)
        {
            plugin.getLogger().warning("skeleton.positioning.retreat-speed is " + skeletonRetreatSpeed +
                ", minimum is 0.1. Using 1.4.");
            skeletonRetreatSpeed = 1.4;
        }
        // A negative cooldown is raised to 0 silently. Zero itself is allowed.
        if (skeletonRetreatCooldown < 0)
            skeletonRetreatCooldown = 0;
    }

    /**
     * Turns a list of names into a set of entity types. The name matching is the same as for the
     * platform mode: trimmed, uppercased with Locale.ROOT.
     */
    private Set<EntityType> parseEntityTypes(List<String> values)
    {
        Set<EntityType> result = EnumSet.noneOf(EntityType.class);
        // A null list yields an empty set, which loadConfig then replaces with its fallback set.
        if (values == null)
        {
            return result;
        }
        for (String value : values)
        {
            // Null and whitespace-only entries are skipped without a warning.
            if (value == null || value.isBlank())
            {
                continue;
            }
            try
            {
                // Adding to an EnumSet collapses duplicates. " Zombie " and "ZOMBIE" both produce
                // one entry.
                result.add(EntityType.valueOf(value.trim().toUpperCase(Locale.ROOT)));
            }
            catch (IllegalArgumentException exception)
            {
                // Only unknown names are reported. The loop continues, so one bad entry does not
                // discard the valid ones.
                plugin.getLogger().warning("Ignoring unknown pathfinding mob type: " + value);
            }
        }
        return result;
    }
}
