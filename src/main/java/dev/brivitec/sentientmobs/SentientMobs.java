/*
 * Bootstraps the plugin. onEnable builds configuration, language and debug logging first, then the
 * compatibility hooks and the AI, village and villager managers, wires commands and event
 * listeners, registers already-loaded living entities, and starts the AI loop and update checker.
 * Managers live as fields on the single static instance and are reached by other code through
 * getInstance and the getters. reload re-reads configuration and clears or recreates each manager
 * in isolated steps so one failure does not stop the rest. onDisable tears the same objects down
 * and tolerates any field that was never set.
 */
package dev.brivitec.sentientmobs;

import dev.brivitec.sentientmobs.ai.behavior.animal.HerdDefenseBehavior;
import dev.brivitec.sentientmobs.ai.behavior.villager.VillagerDefenseBehavior;
import dev.brivitec.sentientmobs.ai.behavior.villager.dialogue.VillagerDialogueAI;
import dev.brivitec.sentientmobs.ai.manager.AIManager;
import dev.brivitec.sentientmobs.ai.manager.CommunityChestManager;
import dev.brivitec.sentientmobs.ai.manager.VillageFestivalManager;
import dev.brivitec.sentientmobs.ai.manager.VillagePoliticsManager;
import dev.brivitec.sentientmobs.ai.manager.VillagerHousingManager;
import dev.brivitec.sentientmobs.ai.manager.VillagerStaminaManager;
import dev.brivitec.sentientmobs.ai.navigation.MobNavigationManager;
import dev.brivitec.sentientmobs.ai.system.memory.MemoryManager;
import dev.brivitec.sentientmobs.ai.system.personality.PersonalityManager;
import dev.brivitec.sentientmobs.ai.system.squad.SquadManager;
import dev.brivitec.sentientmobs.command.SMCommand;
import dev.brivitec.sentientmobs.command.SMCommandTabCompleter;
import dev.brivitec.sentientmobs.compat.ShopkeepersHook;
import dev.brivitec.sentientmobs.compat.WorldGuardHook;
import dev.brivitec.sentientmobs.config.ConfigManager;
import dev.brivitec.sentientmobs.config.LangManager;
import org.bstats.bukkit.Metrics;
import dev.brivitec.sentientmobs.listener.BlockListener;
import dev.brivitec.sentientmobs.listener.DiscordJoinListener;
import dev.brivitec.sentientmobs.listener.EntityListener;
import dev.brivitec.sentientmobs.listener.PlayerListener;
import dev.brivitec.sentientmobs.listener.UpdateListener;
import dev.brivitec.sentientmobs.update.UpdateChecker;
import dev.brivitec.sentientmobs.util.ChatBubbleManager;
import dev.brivitec.sentientmobs.util.DebugLogger;
import dev.brivitec.sentientmobs.util.PathfinderCompat;
import dev.brivitec.sentientmobs.util.PlatformUtil;
import dev.brivitec.sentientmobs.util.ServerPlatform;
import dev.brivitec.sentientmobs.util.VillagerNameGenerator;
import dev.brivitec.sentientmobs.village.VillageDiplomacyManager;
import dev.brivitec.sentientmobs.village.VillageManager;

import java.util.List;

import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.LivingEntity;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class SentientMobs extends JavaPlugin {

    /**
     * Set at the start of onEnable and nulled at the end of onDisable, so getInstance returns null
     * before enable and after disable.
     */
    private static SentientMobs instance;

    private ConfigManager configManager;
    private LangManager langManager;
    private DebugLogger debugLogger;
    private AIManager aiManager;
    private VillagerHousingManager villagerHousingManager;
    private CommunityChestManager communityChestManager;
    private VillagePoliticsManager villagePoliticsManager;
    private VillagerStaminaManager villagerStaminaManager;
    private MobNavigationManager mobNavigationManager;
    private VillageManager villageManager;
    private VillageDiplomacyManager villageDiplomacyManager;
    private PersonalityManager personalityManager;
    private SquadManager squadManager;
    private MemoryManager memoryManager;
    private VillagerNameGenerator villagerNameGenerator;
    private UpdateChecker updateChecker;
    private ShopkeepersHook shopkeepersHook;
    private WorldGuardHook worldGuardHook;
    private VillageFestivalManager villageFestivalManager;
    
    /**
     * Kept as a field, unlike the other listeners, because onEnable reuses it to register
     * pre-loaded entities and both onDisable and reloadConfiguration cancel its delayed tasks.
     */
    private EntityListener entityListener;

    @Override
    public void onEnable() {
        // Assigned first, so getInstance already returns this plugin while the managers below are
        // being constructed.
        instance = this;

        // Bukkit writes the bundled config only when no config file exists yet, so an edited file
        // is never overwritten.
        saveDefaultConfig();
        configManager = new ConfigManager(this);
        langManager = new LangManager(this);
        debugLogger = new DebugLogger(this);
        
        // The detected platform and the config's effective platform are both logged only when they
        // differ, in the form "Server detected: A -> effective: B (overridden by config)";
        // otherwise a single platform is logged.
        ServerPlatform serverPlatform = PlatformUtil.getPlatform();
        ServerPlatform effectivePlatform = configManager.getEffectivePlatform();
        if (serverPlatform == effectivePlatform) debugLogger.info("Server platform: " + serverPlatform);
        else debugLogger.info("Server detected: " + serverPlatform + " -> effective: " + effectivePlatform + " (overridden by config)");
        shopkeepersHook = new ShopkeepersHook(this);
        worldGuardHook = new WorldGuardHook(this);
        villageFestivalManager = new VillageFestivalManager(this);
        aiManager = new AIManager(this);
        personalityManager = new PersonalityManager(this);
        squadManager = new SquadManager(this);
        memoryManager = new MemoryManager(this);
        villagerHousingManager = new VillagerHousingManager(this);
        communityChestManager = new CommunityChestManager(this);
        // Construction order carries dependencies: the community chest manager must exist before
        // VillageManager, and VillageManager before VillageDiplomacyManager, since each is passed
        // into the next.
        villageManager = new VillageManager(this, communityChestManager);
        villageDiplomacyManager = new VillageDiplomacyManager(this, villageManager);
        mobNavigationManager = new MobNavigationManager(this);
        villagePoliticsManager = new VillagePoliticsManager(this);
        villagerStaminaManager = new VillagerStaminaManager(this);
        villagerNameGenerator = new VillagerNameGenerator(this);
        // Leader setup runs only after every manager exists, and the village manager is then asked
        // to save if a migration is pending; resetManagers repeats this same pair on reload.
        villagePoliticsManager.initializeVillageLeaders();
        villageManager.saveIfMigrationPending();

        // getCommand returns null when the command is not declared in plugin.yml; then only a
        // warning is logged and enabling continues without that command.
        PluginCommand command = getCommand("sentientmobs");
        if (command != null) {
            command.setExecutor(new SMCommand(this));
            command.setTabCompleter(new SMCommandTabCompleter(this));
        } else {
            debugLogger.warn("Command 'sentientmobs' missing in plugin.yml");
        }
        PluginCommand talkCommand = getCommand("talk");
        if (talkCommand != null) {
            // The talk command gets its own SMCommand instance and no tab completer.
            talkCommand.setExecutor(new SMCommand(this));
        } else {
            debugLogger.warn("Command 'talk' missing in plugin.yml");
        }

        entityListener = new EntityListener(this);
        getServer().getPluginManager().registerEvents(entityListener, this);
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        getServer().getPluginManager().registerEvents(new BlockListener(this), this);

        // Two passes over loaded entities: the AI manager's own registration returns the count
        // logged at the end, then each valid, living, non-ignored entity is also handed to the
        // entity listener, whose own check decides whether it is registered. Listener
        // registrations are not included in the logged count.
        int registeredEntities = aiManager.registerLoadedEntities();
        for (World world : getServer().getWorlds()) {
            for (LivingEntity entity : world.getLivingEntities()) {
                if (!entity.isValid() || entity.isDead()) continue;
                if (aiManager.shouldIgnoreEntity(entity)) continue;
                entityListener.registerIfSupported(entity);
            }
        }
        
        // Village signs are ensured only after entities are registered, so sign placement sees the
        // current world state.
        villageManager.ensureAllSigns();
        
        if (villagerNameGenerator != null) {
             // The nametag mode follows the config flag read at enable time; resetManagers
             // reapplies it after a reload.
             villagerNameGenerator.applyNametagMode(configManager.isVillagerNametagEnabled(), false);
        }
        
        // The AI loop starts only after all managers exist and loaded entities are registered.
        aiManager.start();

        // bStats plugin id
        int pluginId = 0;
        // The Metrics object is not stored; constructing it is enough for bStats to begin
        // reporting.
        new Metrics(this, pluginId);

        // The checker is kept in a field so reload and onDisable can stop it; its listener is
        // registered once here, and restartUpdateChecker registers another only when the field is
        // null.
        updateChecker = new UpdateChecker(this);
        getServer().getPluginManager().registerEvents(new UpdateListener(this, updateChecker), this);
        getServer().getPluginManager().registerEvents(new DiscordJoinListener(this), this);
        updateChecker.start();
        
        PluginDescriptionFile meta = getDescription();
        List<String> authors = meta.getAuthors();
        debugLogger.info("Enabling v" + meta.getVersion());
        debugLogger.info("AI Manager started");
        debugLogger.info("Registered loaded entities: " + registeredEntities);
        // Falls back to "Unknown" when plugin.yml lists no authors; otherwise only the first
        // author is shown.
        debugLogger.info("Author: " + (authors.isEmpty() ? "Unknown" : authors.get(0)));
    }

    @Override
    public void onDisable() {
        // Listener tasks, navigators and chat bubbles are stopped before the managers are cleared.
        // The navigator and bubble calls each sit in their own try, so a failure there cannot
        // block the manager cleanup. Null checks cover an enable that threw partway and left later
        // fields unset.
        if (entityListener != null) {
            entityListener.cancelDelayedTasks();
        }
        try { PathfinderCompat.stopAllNavigators(); } catch (Throwable ignored) {
        }
        try { ChatBubbleManager.clearAll(); } catch (Throwable ignored) {
        }
        if (updateChecker != null) {
            updateChecker.stop();
        }
        if (aiManager != null) {
            aiManager.stop();
        }
        if (mobNavigationManager != null) {
            mobNavigationManager.clear();
        }
        if (villageManager != null) {
            villageManager.clear();
        }
        if (villagerHousingManager != null) {
            villagerHousingManager.shutdown();
        }
        if (villageFestivalManager != null) {
            villageFestivalManager.shutdown();
        }
        if (communityChestManager != null) {
            communityChestManager.shutdown();
        }
        if (squadManager != null) {
            squadManager.clear();
        }
        if (memoryManager != null) {
            memoryManager.clear();
        }
        if (personalityManager != null) {
            personalityManager.clear();
        }
        if (villagerNameGenerator != null) {
            villagerNameGenerator.clear();
        }
        // These static behavior caches are cleared unconditionally, because they do not depend on
        // instance fields that may be null.
        VillagerDialogueAI.clear();
        VillagerDefenseBehavior.clear();
        HerdDefenseBehavior.clearAll();
        
        if (villagePoliticsManager != null) {
            villagePoliticsManager.clear();
        }
        if (debugLogger != null) {
            debugLogger.info("Plugin disabled");
        }
        // Dropping the static reference lets getInstance report that the plugin is disabled.
        instance = null;
    }

    /**
     * Public entry point; any Throwable escaping doReload is logged as severe instead of reaching
     * the caller, for example the command handler.
     */
    public void reload() {
        try {
            doReload();
        } catch (Throwable t) {
            getLogger().severe("Reload failed: " + t.getMessage());
            if (debugLogger != null) debugLogger.error("Reload failed", t);
        }
    }

    /**
     * Three phases, each guarded on its own: a failed configuration reload still lets managers
     * reset, and the update checker restart runs whatever happened before it.
     */
    private void doReload() {
        try {
            reloadConfiguration();
        } catch (Throwable t) {
            logReloadFailure("Configuration reload failed", t);
        }

        try {
            resetManagers();
        } catch (Throwable t) {
            logReloadFailure("Manager reset failed", t);
        }
        
        restartUpdateChecker();
    }
    
    private void reloadConfiguration() {
        // Delayed listener tasks are cancelled before anything is re-read, matching the first step
        // of onDisable.
        if (entityListener != null) {
            entityListener.cancelDelayedTasks();
        }
        // Bukkit's own config is re-read from disk first, ahead of the wrapper reloads that
        // follow.
        reloadConfig();
        configManager.reload();
        langManager.reload();
        debugLogger.reload();
        VillagerDialogueAI.clear();
        VillagerDefenseBehavior.clear();
        HerdDefenseBehavior.clearAll();
        // The hook is reloaded when present and built when null. The other hook created in
        // onEnable is not touched by reload.
        if (shopkeepersHook != null) shopkeepersHook.reload();
        else shopkeepersHook = new ShopkeepersHook(this);

        // The festival manager is only cleared here, while onDisable calls shutdown on it.
        if (villageFestivalManager != null) {
            villageFestivalManager.clear();
        }
    }

    /**
     * When no checker exists, a new one is built and its listener registered; otherwise the
     * existing one is stopped and reused. This prevents a second UpdateListener from being
     * registered on every reload.
     */
    private void restartUpdateChecker() {
        try {
            if (updateChecker == null) {
                updateChecker = new UpdateChecker(this);
                getServer().getPluginManager().registerEvents(new UpdateListener(this, updateChecker), this);
            } else {
                updateChecker.stop();
            }
            updateChecker.start();
        } catch (Throwable t) {
            logReloadFailure("Update checker restart failed", t);
        }
    }

    /**
     * A short message goes to the plugin logger at warning level, and the full throwable goes
     * through the debug logger when one exists.
     */
    private void logReloadFailure(String message, Throwable t) {
        getLogger().warning(message + ": " + t.getMessage());
        if (debugLogger != null) {
            debugLogger.error(message, t);
        }
    }

    /**
     * Runs one step and logs any Throwable under the given name, so the following steps in
     * resetManagers still run.
     */
    private void runReloadStep(String name, Runnable step) {
        try {
            step.run();
        } catch (Throwable t) {
            logReloadFailure(name, t);
        }
    }
    
    /**
     * Each manager is cleared in place when it exists and constructed only when null, so objects
     * already handed out by the getters usually stay current. Steps run in dependency order, with
     * the chest manager before the village manager and the village manager before politics.
     */
    private void resetManagers() {
        runReloadStep("Personality manager reset failed", () -> {
            if (personalityManager != null) personalityManager.clear();
            else personalityManager = new PersonalityManager(this);
        });
        
        runReloadStep("Squad manager reset failed", () -> {
            if (squadManager != null) squadManager.clear();
            else squadManager = new SquadManager(this);
        });
        
        runReloadStep("Memory manager reset failed", () -> {
            if (memoryManager != null) memoryManager.clear();
            else memoryManager = new MemoryManager(this);
        });
        
        runReloadStep("Villager housing manager reset failed", () -> {
            if (villagerHousingManager != null) villagerHousingManager.clear();
            else villagerHousingManager = new VillagerHousingManager(this);
        });

        runReloadStep("Community chest manager reset failed", () -> {
            if (communityChestManager != null) communityChestManager.clear();
            else communityChestManager = new CommunityChestManager(this);
        });

        // refreshChestManager passes in the current chest manager, which the previous step may
        // have just constructed, before signs are ensured again.
        runReloadStep("Village manager reload failed", () -> {
            if (villageManager == null) {
                villageManager = new VillageManager(this, communityChestManager);
            } else {
                villageManager.refreshChestManager(communityChestManager);
                villageManager.ensureAllSigns();
            }
            
            // Diplomacy and navigation managers are only created when missing and are never
            // cleared on reload.
            if (villageDiplomacyManager == null) {
                villageDiplomacyManager = new VillageDiplomacyManager(this, villageManager);
            }
            
            if (mobNavigationManager == null) {
                mobNavigationManager = new MobNavigationManager(this);
            }
        });

        runReloadStep("Village politics manager reload failed", () -> {
            // Politics is cleared and its leaders rebuilt. If the village step left villageManager
            // null, the save call throws, and runReloadStep logs it as a politics failure.
            if (villagePoliticsManager == null) villagePoliticsManager = new VillagePoliticsManager(this);
            else villagePoliticsManager.clear();
            villagePoliticsManager.initializeVillageLeaders();
            villageManager.saveIfMigrationPending();
        });

        runReloadStep("Villager stamina manager reload failed", () -> {
            // Stamina is not cleared; it only re-reads its config values.
            if (villagerStaminaManager != null) villagerStaminaManager.loadConfig();
            else villagerStaminaManager = new VillagerStaminaManager(this);
        });

        runReloadStep("Villager name generator reload failed", () -> {
            if (villagerNameGenerator == null) villagerNameGenerator = new VillagerNameGenerator(this);
            else villagerNameGenerator.clear();
            // After clearing, the nametag mode is reapplied from the freshly reloaded config flag.
            villagerNameGenerator.applyNametagMode(configManager.isVillagerNametagEnabled(), false);
        });

        try { ChatBubbleManager.clearAll(); } catch (Throwable t) { logReloadFailure("Chat bubble cleanup failed", t); }

        // The count stays 0 when AI registration throws, and that 0 is what the final log line
        // reports.
        int registeredEntities = 0;
        try {
            // An existing AI manager is neither stopped nor restarted; only registerLoadedEntities
            // runs again. A null one is built, filled and started. Unlike onEnable, entities are
            // not passed through the entity listener here.
            if (aiManager != null) {
                registeredEntities = aiManager.registerLoadedEntities();
                debugLogger.info("Hot-reloaded AI. Registered new entities: " + registeredEntities);
            } else {
                aiManager = new AIManager(this);
                registeredEntities = aiManager.registerLoadedEntities();
                aiManager.start();
            }
        } catch (Throwable t) {
            logReloadFailure("AI hot reload failed", t);
        }

        debugLogger.info("Configuration reloaded");
        debugLogger.info("Registered loaded entities: " + registeredEntities);
    }

    /**
     * Returns null outside the window between onEnable and onDisable.
     */
    public static SentientMobs getInstance() {
        return instance;
    }

    /**
     * Every getter returns the current field. resetManagers may replace a field that was null, so
     * a result cached across a reload can be stale.
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }

    public LangManager getLangManager() {
        return langManager;
    }

    public DebugLogger getDebugLogger() {
        return debugLogger;
    }

    public AIManager getAiManager() {
        return aiManager;
    }

    public VillagerHousingManager getVillagerHousingManager() {
        return villagerHousingManager;
    }

    public CommunityChestManager getCommunityChestManager() {
        return communityChestManager;
    }

    public VillagePoliticsManager getVillagePoliticsManager() {
        return villagePoliticsManager;
    }

    public VillagerStaminaManager getVillagerStaminaManager() {
        return villagerStaminaManager;
    }

    public MobNavigationManager getMobNavigationManager() {
        return mobNavigationManager;
    }

    public VillageManager getVillageManager() {
        return villageManager;
    }

    public VillageDiplomacyManager getVillageDiplomacyManager() {
        return villageDiplomacyManager;
    }

    public PersonalityManager getPersonalityManager() {
        return personalityManager;
    }

    public SquadManager getSquadManager() {
        return squadManager;
    }

    public MemoryManager getMemoryManager() {
        return memoryManager;
    }

    public VillagerNameGenerator getVillagerNameGenerator() {
        return villagerNameGenerator;
    }
    
    /**
     * May be replaced by reloadConfiguration when it was null.
     */
    public ShopkeepersHook getShopkeepersHook() {
        return shopkeepersHook;
    }

    /**
     * Built once in onEnable and never rebuilt by reload.
     */
    public WorldGuardHook getWorldGuardHook() {
        return worldGuardHook;
    }

    public VillageFestivalManager getVillageFestivalManager() {
        return villageFestivalManager;
    }
    
}
