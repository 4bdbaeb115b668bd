/*
 * Connects Bukkit events to the plugin's AI, village, community chest, naming and politics
 * managers. Spawns, chunk loads and delayed bell checks all go through registerIfSupported, which
 * registers AI state machines and, for villagers, links them to the nearest community chest, names
 * them and assigns supply managers; deaths, transforms and world unloads tear that state down
 * again. Damage, targeting and player deaths update state-machine targets, memories and
 * reputation. Right-clicks and chest inventory events drive custom labor and supply trade menus,
 * tribute rewards and theft penalties. World loads queue a time-budgeted sweep that strips stale
 * data from community chests, and bell tasks keep their handles so cancelDelayedTasks can stop
 * them.
 */
package dev.brivitec.sentientmobs.listener;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.villager.VillagerDefenseBehavior;
import dev.brivitec.sentientmobs.ai.behavior.villager.dialogue.VillagerDialogueAI;
import dev.brivitec.sentientmobs.ai.core.StateMachine;
import dev.brivitec.sentientmobs.event.VillageLeaderChangeReason;
import dev.brivitec.sentientmobs.util.FoliaScheduler;
import dev.brivitec.sentientmobs.village.Village;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.VillagerCareerChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;
import dev.brivitec.sentientmobs.ai.behavior.animal.HerdDefenseBehavior;
import dev.brivitec.sentientmobs.ai.core.Behavior;
import dev.brivitec.sentientmobs.ai.system.memory.MemoryCategory;
import dev.brivitec.sentientmobs.util.EntityHealthUtil;
import java.util.HashSet;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import dev.brivitec.sentientmobs.config.ConfigManager;
import org.bukkit.block.Chest;
import org.bukkit.entity.EntityType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.MerchantInventory;

public class EntityListener implements Listener {
    
    /**
     * Owning plugin; every manager used here is fetched from it on each call rather than cached.
     */
    private final SentientMobs plugin;

    /**
     * Handles of the pending 20-tick bell tasks from onChunkLoad. It is a concurrent set because
     * each task removes its own handle when it runs, while cancelDelayedTasks iterates a snapshot
     * and then clears it.
     */
    private final Set<FoliaScheduler.Handle> delayedChunkTasks = ConcurrentHashMap.newKeySet();

    // Per-world queue of chunk keys still waiting for the chest sweep.
    private final Map<String, ArrayDeque<Long>> pendingChestSweeps = new ConcurrentHashMap<>();
    // Time/chunk budget keeps one sweep pass from stalling a tick.
    private static final long CHEST_SWEEP_BUDGET_NANOS = 25_000_000L;
    /**
     * A pass ends at whichever limit is hit first. For example, 1000 quickly swept chunks take
     * four passes of 256, 256, 256 and 232, one tick apart.
     */
    private static final int CHEST_SWEEP_MAX_CHUNKS = 256;

    /**
     * Only stores the plugin; as with any Bukkit listener, the handlers receive events only once
     * this instance is registered with the plugin manager.
     */
    public EntityListener(SentientMobs plugin) {
        this.plugin = plugin;
    }

    /**
     * Offers every living entity that spawns to {@link #registerIfSupported}.
     */
    @EventHandler
    public void onEntitySpawn(EntitySpawnEvent event) {
        // Non-living entities such as items and projectiles are never considered for AI
        // registration.
        if (event.getEntity() instanceof LivingEntity) {
            LivingEntity entity = (LivingEntity) event.getEntity();
            registerIfSupported(entity);
        }
    }

    /**
     * Keeps a villager's generated name in step with its new profession. Villagers the AI manager
     * ignores are skipped, and so is everything when no name generator exists.
     */
    @EventHandler
    public void onVillagerCareerChange(VillagerCareerChangeEvent event) {
        if (!(event.getEntity() instanceof Villager)) return;
        Villager villager = event.getEntity();
        if (plugin.getAiManager().shouldIgnoreEntity(villager)) return;
        if (plugin.getVillagerNameGenerator() != null) {
            plugin.getVillagerNameGenerator().updateProfession(villager, event.getProfession());
        }
    }

    /**
     * Drops carried raid loot, cleans up per-entity state when a villager dies, and credits the
     * killer of a monster with village reputation.
     */
    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        // 1. Drops logic
        StateMachine stateMachine = plugin.getAiManager().getStateMachine(event.getEntity().getUniqueId());
        // The state machine is read before unregisterEntity in step 3, so loot stored in its
        // memory is still reachable here; only registered entities can drop raid loot.
        if (stateMachine != null && event.getEntity() instanceof LivingEntity) {
            dropRaidLoot(event.getEntity(), stateMachine);
        }

        // 2. Name generator cleanup
        if (event.getEntity() instanceof Villager) {
            // The leader check runs even for villagers the AI manager ignores, so a dead leader is
            // always replaced.
            Villager villager = (Villager) event.getEntity();
            // A dead leader starts the election before the chest lookup below, whose leader check
            // would otherwise replace it at once.
            if (plugin.getVillagePoliticsManager() != null) {
                plugin.getVillagePoliticsManager().handleLeaderInvalid(villager, VillageLeaderChangeReason.LEADER_DIED);
            }
            if (!plugin.getAiManager().shouldIgnoreEntity(villager)) {
                // Unregister the name from the pool of the nearest community chest's village.
                // Guarded so a lookup failure doesn't skip the cleanup below.
                try {
                    // Uses the configured territory radius. The name is unregistered only when
                    // both a nearby chest and a custom name exist, because the name pool is keyed
                    // by the chest's location.
                    Chest nearest = plugin.getCommunityChestManager().findNearestCommunityChest(villager.getLocation(), plugin.getConfigManager().getVillageTerritoryRadius());
                    String villagerName = villager.getCustomName();
                    if (nearest != null && villagerName != null) {
                        plugin.getVillagerNameGenerator().unregisterName(villager, nearest.getLocation());
                    }
                } catch (Throwable t) { /* best-effort: never let name-pool lookup abort death cleanup */ }
            }
        }

        // 3. Global AI and Squad cleanup
        plugin.getAiManager().unregisterEntity(event.getEntity().getUniqueId());
        // Runs after the entity is unregistered so that the squad sweep treats it as gone.
        plugin.getSquadManager().removeDeadMembers();

        // 4. Villager forget / home cleanup.
        if (event.getEntity() instanceof Villager) {
            Villager villager = (Villager) event.getEntity();
            // These static caches are keyed by UUID, and a dead villager's UUID never comes back,
            // so leaving them would only keep stale entries.
            VillagerDialogueAI.forgetVillager(villager.getUniqueId());
            VillagerDefenseBehavior.forgetVillager(villager.getUniqueId());
            if (plugin.getCommunityChestManager() != null) {
                plugin.getCommunityChestManager().forgetVillager(villager.getUniqueId());
            }

            // Housing failures are swallowed so that the monster reward below still runs for the
            // same event.
            try {
                plugin.getVillagerHousingManager().removeHome(villager.getUniqueId());
            } catch (Throwable ignored) {}
        }

        // 5. monster reward for player
        if (event.getEntity() instanceof Monster) {
            Monster monster = (Monster) event.getEntity();
            // getKiller is null unless a player dealt the killing blow, so only players earn the
            // bonus.
            Player killer = event.getEntity().getKiller();
            if (killer != null) {
                try {
                    int bonus = plugin.getConfigManager().getReputationMonsterKillBonus();
                    // A configured bonus of zero skips the village lookup entirely.
                    if (bonus != 0) {
                        double territory = plugin.getConfigManager().getVillageTerritoryRadius();
                        Chest community = null;
                        if (plugin.getVillageManager() != null) {
                            Village v = plugin.getVillageManager().getVillageNear(monster.getLocation(), territory);
                            if (v != null && v.getChestLocation() != null) {
                                // The stored chest location is checked again as a block state,
                                // since the chest may have been broken; reputation is then
                                // credited at the chest, otherwise at the monster's location.
                                org.bukkit.block.BlockState state = v.getChestLocation().getBlock().getState();
                                if (state instanceof Chest) {
                                    community = (Chest) state;
                                }
                            }
                        }
                        Location repLocation = community != null ? community.getLocation() : monster.getLocation();
                        plugin.getVillagePoliticsManager().adjustReputation(killer, repLocation, bonus);
                    }
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Keeps per-village leadership consistent when a Villager is transformed into a
     * different entity type.
     */
    @EventHandler
    public void onEntityTransform(EntityTransformEvent event) {
        if (!(event.getEntity() instanceof Villager)) return;
        Villager villager = (Villager) event.getEntity();
        // Uses LEADER_INVALID rather than the LEADER_DIED reason used on death, because the entity
        // leaves the villager type without dying.
        if (plugin.getVillagePoliticsManager() != null) {
            plugin.getVillagePoliticsManager().handleLeaderInvalid(villager, VillageLeaderChangeReason.LEADER_INVALID);
        }
    }

    /**
     * Drops the items stored under the "raid_loot" memory key at the entity's location.
     */
    private void dropRaidLoot(LivingEntity entity, StateMachine stateMachine) {
        // The memory value is fetched as a raw List, so its elements are type-checked one by one
        // in the loop below.
        java.util.List<ItemStack> loot = stateMachine.getContext().getMemory("raid_loot", java.util.List.class);
        if (loot == null || loot.isEmpty()) return;

        for (ItemStack item : loot) {
            // Null, air and empty or negative-count stacks are skipped, since dropping them would
            // spawn nothing useful.
            if (item == null || item.getType() == Material.AIR || item.getAmount() <= 0) continue;
            // A clone is dropped so that the world gets its own stack, separate from the one held
            // in the state machine's memory.
            entity.getWorld().dropItemNaturally(entity.getLocation(), item.clone());
        }
    }

    /**
     * Handles right-clicks on Villagers. Hostile players are refused, the supply manager opens
     * its supply trades, and adult labor villagers (NONE / NITWIT) either take food when tired
     * or open a custom seed trade menu.
     */
    @EventHandler
    public void onPlayerInteractVillager(PlayerInteractEntityEvent event) {
        // Only handle the main-hand interaction; the event also fires for the off hand.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        if (!(event.getRightClicked() instanceof Villager)) return;
        Villager villager = (Villager) event.getRightClicked();
        // Ignored villagers keep the full vanilla interaction: no stance check and no custom
        // menus.
        if (plugin.getAiManager().shouldIgnoreEntity(villager)) {
            return;
        }

        Player player = event.getPlayer();

        // Hostile players cannot interact with Villagers
        try {
            // Any failure in the stance lookup is swallowed, and the interaction continues as if
            // the player were not hostile.
            dev.brivitec.sentientmobs.ai.core.VillageStance stance = plugin.getVillagePoliticsManager().getStance(player, villager.getLocation());
            if (stance == dev.brivitec.sentientmobs.ai.core.VillageStance.HOSTILE) {
                event.setCancelled(true);
                player.sendMessage("§c[Village Politics] §fThis Villager refuses to deal with you!");
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                
                // Ask nearby Iron Golems for support
                try {
                    // Golem support is best-effort; the refusal and the return below happen even
                    // if it fails.
                    VillagerDefenseBehavior.requestGolemSupport(villager, player);
                } catch (Throwable t) {}
                return;
            }
        } catch (Throwable ignored) {}

        // The supply manager shows community-chest supply trades instead of labor trades.
        if (plugin.getCommunityChestManager().isSupplyManager(villager)) {
            event.setCancelled(true);
            plugin.getCommunityChestManager().openSupplyManagerTrades(player, villager);
            return;
        }

        // Other villagers keep their vanilla interaction.
        if (!isLaborTrader(villager)) {
            return;
        }

        // event.getHand() is always HAND at this point, so this reads the main-hand item.
        ItemStack heldItem = player.getInventory().getItem(event.getHand());

        // Tired labor villagers accept food to restore stamina.
        if (heldItem != null && isVillagerFood(heldItem.getType())) {
            StateMachine stateMachine = plugin.getAiManager().getStateMachine(villager.getUniqueId());
            // Food is taken only from a tired villager. A labor villager that is not tired falls
            // through to the trade menu, so holding bread never blocks trading.
            if (stateMachine != null && SentientMobs.getInstance().getVillagerStaminaManager().isTired(stateMachine.getContext())) {
                // Restores 30.0 stamina, then tells the chest manager about the villager's hunger
                // using the same context.
                SentientMobs.getInstance().getVillagerStaminaManager().feed(villager, stateMachine.getContext(), 30.0);
                plugin.getCommunityChestManager().noteVillagerHunger(villager, stateMachine.getContext());
                // Creative players keep their food; everyone else loses exactly one item per
                // feeding.
                if (player.getGameMode() != org.bukkit.GameMode.CREATIVE) {
                    heldItem.setAmount(heldItem.getAmount() - 1);
                }
                event.setCancelled(true);
                return;
            }
        }

        // The vanilla trade window is cancelled so that only the custom seed menu opens.
        event.setCancelled(true);
        openLaborTrades(player, villager);
    }

    /**
     * Only these five raw foods count; wheat itself is not food here, although it is picked up for
     * the chest in onVillagerPickup.
     */
    private boolean isVillagerFood(Material mat) {
        return mat == Material.BREAD || mat == Material.POTATO || mat == Material.CARROT || 
               mat == Material.BEETROOT || mat == Material.APPLE;
    }

    /** Whether this villager offers the custom labor seed trades. */
    private boolean isLaborTrader(Villager villager) {
        // A villager is a labor trader only if it is adult, jobless or a nitwit, not the supply
        // manager, and the config flag (default true) is on. The order keeps the config read last.
        if (!villager.isAdult()) return false;
        Villager.Profession profession = villager.getProfession();
        if (profession != Villager.Profession.NONE && profession != Villager.Profession.NITWIT) {
            return false;
        }
        // The supply manager uses its own supply trades.
        if (plugin.getCommunityChestManager().isSupplyManager(villager)) {
            return false;
        }
        // When the key is missing, labor trading counts as enabled.
        return plugin.getConfig().getBoolean("villager.labor-trade.enabled", true);
    }

    /**
     * Opens a temporary custom merchant menu with the configured seed trades.
     * Trades are sourced from config 'villager.labor-trade.trades' mapping seed material -> amounts.
     */
    private void openLaborTrades(Player player, Villager villager) {
        // Ensure the villager has a formatted name before showing UI
        if (plugin.getVillagerNameGenerator() != null) {
            // Names are fixed before the menu opens because the merchant title below is taken from
            // the custom name.
            plugin.getVillagerNameGenerator().sanitizeAndHeal(villager);
        }
        // If still missing, assign one using nearest chest as village location
        if (villager.getCustomName() == null || villager.getCustomName().contains("null")) {
            try {
                Chest nearest = plugin.getCommunityChestManager().findNearestCommunityChest(villager.getLocation(), plugin.getConfigManager().getVillageTerritoryRadius());
                Location village = nearest != null ? nearest.getLocation() : villager.getLocation();
                if (plugin.getVillagerNameGenerator() != null) {
                    plugin.getVillagerNameGenerator().assignNameToVillager(villager, village);
                }
            } catch (Throwable ignored) {}
        }

        // Re-apply name tag visibility
        if (plugin.getVillagerNameGenerator() != null) {
            plugin.getVillagerNameGenerator().applyNameTagVisibility(villager);
        }

        java.util.List<MerchantRecipe> recipes = new java.util.ArrayList<>();
        
        ConfigurationSection tradeSec = plugin.getConfig().getConfigurationSection("villager.labor-trade.trades");
        if (tradeSec != null) {
            // getKeys(false) returns only the direct children, so each key names one seed entry.
            for (String key : tradeSec.getKeys(false)) {
                try {
                    String path = "villager.labor-trade.trades." + key;
                    // The ".cost" value becomes the seed count the player receives and ".reward"
                    // the emerald price, with defaults of 16, 1 and 24 uses when a field is
                    // absent.
                    int seedAmount = plugin.getConfig().getInt(path + ".cost", 16);
                    int emeralds = plugin.getConfig().getInt(path + ".reward", 1);
                    int maxUses = plugin.getConfig().getInt(path + ".max-uses", 24);
                    // Keys are normalised before lookup. For example, "wheat-seeds" becomes
                    // "WHEAT_SEEDS" and matches Material.WHEAT_SEEDS, while an unknown key gives
                    // null and is skipped.
                    Material seedMat = Material.matchMaterial(key.toUpperCase().replace("-", "_"));
                    if (seedMat != null) {
                        recipes.add(laborRecipe(seedMat, seedAmount, emeralds, maxUses));
                    }
                } catch (Exception ignored) {}
            }
        }

        // Fallback to defaults if config is empty
        if (recipes.isEmpty()) {
            recipes.add(laborRecipe(Material.WHEAT_SEEDS, 16, 1, 24));
            recipes.add(laborRecipe(Material.BEETROOT_SEEDS, 12, 1, 24));
            recipes.add(laborRecipe(Material.PUMPKIN_SEEDS, 8, 1, 18));
            recipes.add(laborRecipe(Material.MELON_SEEDS, 8, 1, 18));
        }

        // The title falls back to "Labor Merchant" only if naming above still left the villager
        // unnamed.
        String displayName = villager.getCustomName() != null ? villager.getCustomName() : "Labor Merchant";
        // The merchant is a standalone menu object, not the villager entity, so it holds only the
        // recipes set here.
        Merchant tempMerchant = Bukkit.createMerchant(displayName);
        tempMerchant.setRecipes(recipes);

        // Open one tick later on the player's scheduler.
        FoliaScheduler.entityLater(player, () -> {
            // The player may leave or die during the one-tick delay, so the menu opens only for a
            // player who is still online and valid.
            if (player.isOnline() && player.isValid()) {
                player.openMerchant(tempMerchant, true);
            }
        }, 1L);
    }

    /**
     * Builds a recipe whose result is the seed stack and whose single ingredient is emeralds. For
     * example, laborRecipe(WHEAT_SEEDS, 16, 1, 24) sells 16 seeds for 1 emerald up to 24 times,
     * with no experience for either side and a flat 1.0 price multiplier.
     */
    private MerchantRecipe laborRecipe(Material seedMat, int seedAmount, int emeralds, int maxUses) {
        MerchantRecipe recipe = new MerchantRecipe(new ItemStack(seedMat, seedAmount), maxUses);
        recipe.setExperienceReward(false);
        recipe.setVillagerExperience(0);
        recipe.setPriceMultiplier(1.0f);
        recipe.addIngredient(new ItemStack(Material.EMERALD, emeralds));
        return recipe;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  WORLD LOAD — bounded chest-data sweep
    // ══════════════════════════════════════════════════════════════════════════
    //
    // On world load, queue the already-loaded chunks and sweep them for stale chest data in
    // time/chunk-budgeted passes. On Folia each chunk is handled on its owning region via
    // FoliaScheduler.locationNow.

    /** Queue a bounded stale-data sweep for a newly loaded world. */
    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        World world = event.getWorld();
        // Without the village and chest managers, the sweep could not tell community chests or
        // valid villages apart, so nothing is queued.
        if (world == null || plugin.getVillageManager() == null) {
            return;
        }
        if (plugin.getCommunityChestManager() == null) {
            return;
        }

        // The queue is a snapshot of chunks loaded right now; chunks that load later are not swept
        // by this pass.
        ArrayDeque<Long> queue = new ArrayDeque<>();
        for (Chunk chunk : world.getLoadedChunks()) {
            queue.add(chunkKey(chunk.getX(), chunk.getZ()));
        }
        // Keyed by world name, so a second load of the same name replaces any queue still pending.
        pendingChestSweeps.put(world.getName(), queue);

        // The first pass starts 20 ticks after the load, and later passes follow one tick apart.
        FoliaScheduler.globalLater(() -> runChestSweep(world.getName()), 20L);
    }

    /**
     * Packs X into the high 32 bits and Z into the low 32, masking Z so its sign does not spill
     * over. For example, chunkKey(3, -2) is 0x00000003FFFFFFFE.
     */
    private static long chunkKey(int chunkX, int chunkZ) {
        return (((long) chunkX) << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    /**
     * One bounded pass of the chest sweep. Time- and count-budgeted so a loaded world never
     * monopolizes the thread; reschedules itself until the queue drains.
     */
    private void runChestSweep(String worldName) {
        ArrayDeque<Long> queue = pendingChestSweeps.get(worldName);
        // No queue means the sweep finished or the world was unloaded, which removes the queue.
        if (queue == null) return;
        World world = Bukkit.getWorld(worldName);
        // The world can disappear between passes, which ends the sweep and drops its queue.
        if (world == null) {
            pendingChestSweeps.remove(worldName);
            return;
        }

        long deadline = System.nanoTime() + CHEST_SWEEP_BUDGET_NANOS;
        int processed = 0;
        // Every pass takes at least one chunk, because the deadline is only checked after a chunk
        // is processed.
        while (!queue.isEmpty() && processed < CHEST_SWEEP_MAX_CHUNKS) {
            Long key = queue.poll();
            if (key == null) break;
            // Reverses chunkKey: the arithmetic shift restores a negative X, and the int cast
            // restores a negative Z, so 0x00000003FFFFFFFE decodes to 3 and -2.
            int chunkX = (int) (key >> 32);
            int chunkZ = (int) (key & 0xFFFFFFFFL);
            // Chunks that unloaded since queuing are skipped but still count toward the 256-chunk
            // cap.
            if (world.isChunkLoaded(chunkX, chunkZ)) {
                try {
                    if (FoliaScheduler.isFolia()) {
                        // On Folia the sweep is handed to the region that owns the chunk,
                        // addressed by its corner block; chunk 3 maps to block X 48, just above
                        // the world's minimum height.
                        FoliaScheduler.locationNow(
                                new Location(world, chunkX * 16, world.getMinHeight() + 1, chunkZ * 16),
                                () -> sweepChunkForStaleChestData(world.getChunkAt(chunkX, chunkZ)));
                    } else {
                        sweepChunkForStaleChestData(world.getChunkAt(chunkX, chunkZ));
                    }
                } catch (Throwable ignored) {
                }
            }
            // Failures in one chunk are swallowed so the rest of the queue still drains.
            processed++;
            if (System.nanoTime() >= deadline) {
                break;
            }
        }

        if (queue.isEmpty()) {
            pendingChestSweeps.remove(worldName);
            return;
        }
        // Any leftover chunks wait one tick, which spreads a large world over several ticks.
        FoliaScheduler.globalLater(() -> runChestSweep(worldName), 1L);
    }


    /**
     * Removes a village ID that points at no registered village, and reputation entries that are
     * zero or unreadable, from every community chest in the chunk.
     */
    private void sweepChunkForStaleChestData(Chunk chunk) {
        for (org.bukkit.block.BlockState state : chunk.getTileEntities()) {
            // Only tile states carry a persistent data container, which is where village ID and
            // reputation live.
            if (!(state instanceof org.bukkit.block.TileState))
                continue;
            if (!(state instanceof Chest chest))
                continue;

            if (plugin.getCommunityChestManager() == null
                    || !plugin.getCommunityChestManager().isCommunityChest(chest.getBlock()))
                continue;

            org.bukkit.block.TileState tile = (org.bukkit.block.TileState) state;
            org.bukkit.persistence.PersistentDataContainer pdc = tile.getPersistentDataContainer();

            org.bukkit.NamespacedKey villageIdKey = plugin.getVillageManager().getVillageIdKey();
            if (pdc.has(villageIdKey, org.bukkit.persistence.PersistentDataType.STRING)) {
                String id = pdc.get(villageIdKey, org.bukkit.persistence.PersistentDataType.STRING);
                // An ID that is not a valid UUID throws IllegalArgumentException and is left in
                // place; only well-formed IDs of unknown villages are removed.
                try {
                    if (id != null) {
                        java.util.UUID vid = java.util.UUID.fromString(id);
                        if (plugin.getVillageManager().getVillage(vid) == null) {
                            pdc.remove(villageIdKey);
                        }
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }

            // The key set is copied because entries are removed while looping over it.
            for (org.bukkit.NamespacedKey k : new java.util.ArrayList<>(pdc.getKeys())) {
                if (k == null)
                    continue;
                // Reputation entries use the "rep_" key prefix; an entry is removed if it reads as
                // null, such as one stored as another type, or as 0.
                if (k.getKey().startsWith("rep_")) {
                    Integer v = pdc.get(k, org.bukkit.persistence.PersistentDataType.INTEGER);
                    if (v == null || v == 0)
                        pdc.remove(k);
                }
            }

            // Writes the changed container back to the block; this happens for every community
            // chest in the chunk, changed or not.
            tile.update();
        }
    }

    /**
     * Clears every per-world structure for the unloading world, starting with any sweep still
     * queued for it.
     */
    @EventHandler
    public void onWorldUnload(org.bukkit.event.world.WorldUnloadEvent event) {
        pendingChestSweeps.remove(event.getWorld().getName());
        // The world's entity IDs are collected while unregistering from AI, because the squad
        // manager needs them after the entities are gone.
        Set<java.util.UUID> worldEntityIds = new HashSet<>();
        for (LivingEntity entity : event.getWorld().getLivingEntities()) {
            worldEntityIds.add(entity.getUniqueId());
            plugin.getAiManager().unregisterEntity(entity.getUniqueId());
        }

        if (plugin.getMemoryManager() != null) {
            plugin.getMemoryManager().clearWorld(event.getWorld().getName());
        }
        if (plugin.getCommunityChestManager() != null) {
            plugin.getCommunityChestManager().clearWorld(event.getWorld());
        }
        if (plugin.getVillagerHousingManager() != null) {
            plugin.getVillagerHousingManager().clearWorld(event.getWorld());
        }
        if (plugin.getVillageManager() != null) {
            // The village IDs removed here are passed on so politics can drop per-village state
            // before clearing its own world state.
            java.util.List<java.util.UUID> removedVillages = plugin.getVillageManager().removeWorld(event.getWorld());
            if (plugin.getVillagePoliticsManager() != null) {
                plugin.getVillagePoliticsManager().clearVillages(removedVillages);
                plugin.getVillagePoliticsManager().clearWorld(event.getWorld());
            }
        }
        if (plugin.getSquadManager() != null) {
            plugin.getSquadManager().clearWorld(event.getWorld(), worldEntityIds);
        }
    }

    /**
     * Registers the living entities in a newly loaded chunk, then handles every bell in it: a
     * community chest check right away, and a delayed villager scan around the bell.
     */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        Chunk loadedChunk = event.getChunk();
        try {
            for (Entity entity : loadedChunk.getEntities()) {
                if (entity instanceof LivingEntity living) {
                    registerIfSupported(living);
                }
            }
        } catch (IllegalStateException foliaRegionViolation) {
            plugin.getDebugLogger().debug("Folia region violation in chunk load entities: " + foliaRegionViolation.getMessage());
        }

        for (org.bukkit.block.BlockState state : loadedChunk.getTileEntities()) {
            if (state.getType() == Material.BELL) {
                final World world = state.getWorld();
                final Location bellLocation = state.getLocation();
                // The chest check runs at once, so the delayed scan 20 ticks later finds the
                // generated chest when villagers look up their nearest one.
                plugin.getCommunityChestManager().checkAndGenerateChest(bellLocation);
                // Shifting block coordinates right by 4 gives the chunk index, including for
                // negatives: block -17 gives chunk -2.
                final int bellChunkX = bellLocation.getBlockX() >> 4;
                final int bellChunkZ = bellLocation.getBlockZ() >> 4;
                // The handle is only known after locationLater returns, so this one-element array
                // lets the task see its own handle and remove it from the set.
                final FoliaScheduler.Handle[] ref = new FoliaScheduler.Handle[1];
                FoliaScheduler.Handle handle = FoliaScheduler.locationLater(
                        bellLocation,
                        () -> {
                            if (ref[0] != null)
                                delayedChunkTasks.remove(ref[0]);
                            // The task rechecks everything after the delay: plugin enabled,
                            // managers present, chunk still loaded and bell still there. If any
                            // check fails, the task ends without scanning.
                            if (!plugin.isEnabled())
                                return;
                            if (plugin.getCommunityChestManager() == null
                                    || plugin.getVillageManager() == null)
                                return;
                            if (world == null || !world.isChunkLoaded(bellChunkX, bellChunkZ))
                                return;
                            if (world.getBlockAt(bellLocation).getType() != Material.BELL) {
                                return;
                            }
                            try {
                                // Scans a box 32 blocks out horizontally and 8 vertically around
                                // the bell, and registers only villagers.
                                for (Entity e : world.getNearbyEntities(bellLocation, 32, 8, 32)) {
                                    if (e instanceof Villager v) {
                                        registerIfSupported(v);
                                    }
                                }
                            } catch (IllegalStateException bellViolation) {
                                plugin.getDebugLogger().debug("Folia region violation in bell chunk load: " + bellViolation.getMessage());
                            }
                        },
                        20L
                );
                ref[0] = handle;
                // A null handle is not tracked and so cannot be cancelled by cancelDelayedTasks.
                if (handle != null)
                    delayedChunkTasks.add(handle);
            }
        }
    }

    /**
     * Cancels every bell task still pending, for example when the plugin shuts down. Cancel
     * failures are ignored, so one bad handle does not stop the rest.
     */
    public void cancelDelayedTasks() {
        // Iterates a copy because running tasks may remove their own handles from the live set at
        // the same time.
        for (FoliaScheduler.Handle handle : new HashSet<>(delayedChunkTasks)) {
            if (handle != null) {
                try {
                    handle.cancel();
                } catch (Throwable ignored) {
                }
            }
        }
        delayedChunkTasks.clear();
    }

    @EventHandler
    public void onEntityTargetLivingEntity(EntityTargetLivingEntityEvent event) {
        if (!(event.getEntity() instanceof LivingEntity livingEntity)) {
            return;
        }

        LivingEntity target = event.getTarget();
        if (target == null) {
            return;
        }

        try {
            // Allied entities never target each other; diplomacy failures are swallowed and
            // targeting goes on.
            if (plugin.getVillageDiplomacyManager() != null
                    && plugin.getVillageDiplomacyManager().areAllies(livingEntity, target)) {
                event.setCancelled(true);
                return;
            }
        } catch (Throwable ignored) {
        }

        // Cows, sheep and horses keep their vanilla targeting, and their state machine is never
        // updated here.
        if (livingEntity instanceof org.bukkit.entity.Cow || livingEntity instanceof org.bukkit.entity.Sheep
                || livingEntity instanceof org.bukkit.entity.Horse) {
            return;
        }

        StateMachine stateMachine = plugin.getAiManager().getStateMachine(livingEntity.getUniqueId());
        if (stateMachine != null) {
            // The AI context is told about the new target, and the target's position is stored as
            // a TARGET observation with weight 10.0.
            stateMachine.getContext().setTarget(target);
            plugin.getMemoryManager().recordObservation(
                    livingEntity, target, target.getLocation(), MemoryCategory.TARGET, 10.0
            );

            plugin.getDebugLogger().debug(livingEntity.getType() + " targeting " + target.getType());
        }
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof LivingEntity livingEntity)) {
            return;
        }

        // Herd defense fires whenever a player hits a cow, sheep or horse, whether or not the
        // animal has a state machine; passing null means no target is set by the helper.
        if (event instanceof EntityDamageByEntityEvent damageByEvent) {
            Entity damager = damageByEvent.getDamager();
            if (damager instanceof Player player) {
                if (isHerdAnimal(livingEntity)) {
                    handleHerdAnimalAttacked(livingEntity, player, null);
                }
            }
        }

        StateMachine stateMachine = plugin.getAiManager().getStateMachine(livingEntity.getUniqueId());

        if (stateMachine != null) {
            // Health is projected after this hit and clamped at zero; for example, 8 health and 10
            // final damage give 0 before the percentage is computed.
            double projectedHealth = Math.max(0, livingEntity.getHealth() - event.getFinalDamage());
            double healthPercent = EntityHealthUtil.getHealthPercent(livingEntity, projectedHealth);

            if (event instanceof EntityDamageByEntityEvent damageEvent) {
                Entity damagerEntity = damageEvent.getDamager();
                // Skeletons never hurt each other, by arrow or melee, and the whole handler
                // returns so the sword cap below is also skipped.
                if (livingEntity instanceof org.bukkit.entity.AbstractSkeleton) {
                    if (damagerEntity instanceof org.bukkit.entity.Projectile proj
                            && proj.getShooter() instanceof org.bukkit.entity.AbstractSkeleton) {
                        damageEvent.setCancelled(true);
                        return;
                    }
                    if (damagerEntity instanceof org.bukkit.entity.AbstractSkeleton) {
                        damageEvent.setCancelled(true);
                        return;
                    }
                }
                if (damagerEntity instanceof LivingEntity attacker) {
                    plugin.getMemoryManager().recordDamage(livingEntity, attacker, event.getFinalDamage());

                    LivingEntity currentTarget = stateMachine.getContext().getTarget();
                    // The attacker replaces the current target when there is none, when it is in
                    // another world, or when it is more than 10 blocks away (squared distance
                    // above 100). A target 12 blocks away gives 144 and is replaced.
                    if (currentTarget == null ||
                            !livingEntity.getWorld().equals(currentTarget.getWorld()) ||
                            livingEntity.getLocation().distanceSquared(currentTarget.getLocation()) > 100) {
                        stateMachine.getContext().setTarget(attacker);
                    }
                }

                // A player hitting a villager sets off defense, a council check, the village
                // threat response and a reputation loss.
                if (livingEntity instanceof Villager villager && damagerEntity instanceof Player player) {
                    handleVillagerAttackedByPlayer(villager, player, stateMachine);

                    try {
                        plugin.getVillagePoliticsManager().handleAttackOnCouncil(villager, player);
                    } catch (Throwable ignored) {
                    }

                    if (plugin.getVillagePoliticsManager() != null) {
                        plugin.getVillagePoliticsManager().handleVillageThreat(villager, player);
                    }

                    try {
                        int penalty = plugin.getConfigManager().getReputationAttackPenalty();
                        // The configured penalty is negated, so a penalty of 5 lowers reputation
                        // by 5 at the villager's location.
                        plugin.getVillagePoliticsManager().adjustReputation(player, villager.getLocation(), -penalty);
                    } catch (Throwable ignored) {
                    }
                }

                // A monster hitting a villager calls golems and also counts as a village threat.
                if (livingEntity instanceof Villager guardVillager && damagerEntity instanceof Monster monster) {
                    VillagerDefenseBehavior.requestGolemSupport(guardVillager, monster);

                    if (plugin.getVillagePoliticsManager() != null) {
                        plugin.getVillagePoliticsManager().handleVillageThreat(guardVillager, monster);
                    }
                }

                // The debug check avoids building the formatted string when debugging is off.
                if (plugin.getDebugLogger().isDebugEnabled()) {
                    plugin.getDebugLogger().debug(String.format("%s damaged by %s (%.1f%% HP)",
                            livingEntity.getType(), damagerEntity.getType(), healthPercent * 100));
                }
            }
        }

        // Sword-wielding skeletons: cap melee damage and enforce a cooldown between hits
        if (event instanceof EntityDamageByEntityEvent damageEvent) {
            Entity damagerEntity = damageEvent.getDamager();
            try {
                // This runs whatever the victim, players too. The cooldown is stored on the
                // attacker's state machine. An attacker without one has its damage capped but
                // gets no cooldown.
                if ((damagerEntity instanceof org.bukkit.entity.Skeleton || damagerEntity instanceof org.bukkit.entity.Stray)
                        && damagerEntity instanceof LivingEntity mobAttacker) {
                    // Only plain skeletons and strays holding an item whose material name ends in
                    // _SWORD are limited.
                    ItemStack main = mobAttacker.getEquipment() != null ? mobAttacker.getEquipment().getItemInMainHand() : null;
                    if (main != null && main.getType().name().endsWith("_SWORD")) {
                        StateMachine attackerSm = plugin.getAiManager().getStateMachine(mobAttacker.getUniqueId());
                        long now = System.currentTimeMillis();
                        // The timestamp is kept in the attacker's AI memory, so unregistered
                        // attackers have no cooldown.
                        Long nextAllowed = attackerSm != null ? attackerSm.getContext().getMemory("skeleton_next_melee_attack_ms", Long.class) : null;
                        if (nextAllowed != null && now < nextAllowed) {
                            damageEvent.setCancelled(true);
                        } else {
                            // An allowed hit is capped at 2.0 damage and the next one is blocked
                            // for 800 ms. A hit at 1000 ms allows the next at 1800, so one at 1500
                            // is cancelled and one at 1900 goes through.
                            damageEvent.setDamage(Math.min(damageEvent.getDamage(), 2.0));
                            if (attackerSm != null) {
                                attackerSm.getContext().setMemory("skeleton_next_melee_attack_ms", now + 800L);
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Hands the attack to the villager's active defense behavior, or stores it for later when none
     * is active.
     */
    private void handleVillagerAttackedByPlayer(Villager villager, Player player,
                                                StateMachine stateMachine) {
        VillagerDefenseBehavior defense = null;
        // Only the first active VillagerDefenseBehavior receives the attack.
        for (Behavior behavior : stateMachine.getActiveBehaviors()) {
            if (behavior instanceof VillagerDefenseBehavior vdb) {
                defense = vdb;
                break;
            }
        }

        if (defense != null) {
            defense.onPlayerAttack(player, villager);
        } else {
            // With no defense behavior running, the attacker's UUID and the time are stored in
            // memory under the defense_pending keys.
            stateMachine.getContext().setMemory("defense_pending_attacker", player.getUniqueId());
            stateMachine.getContext().setMemory("defense_pending_time", System.currentTimeMillis());
        }

        if (plugin.getDebugLogger().isDebugEnabled()) {
            plugin.getDebugLogger().debug(String.format("Villager attacked by player %s at %s",
                    player.getName(), formatLocation(villager.getLocation())));
        }
    }

    /**
     * A player's death clears villager and herd grudges against them and marks the death spot as
     * dangerous.
     */
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();

        VillagerDefenseBehavior.checkForgivePlayer(player);
        HerdDefenseBehavior.checkForgivePlayer(player);
        // Records world danger at the death location with a radius argument of 32, a 1200 value
        // and an 85.0 value.
        plugin.getMemoryManager().recordWorldDanger(
                player.getLocation(), 32, 1200, 85.0
        );

        if (plugin.getDebugLogger().isDebugEnabled()) {
            plugin.getDebugLogger().debug("Player " + player.getName() + " died - forgiven by village defense and herd defense");
        }
    }


    /**
     * Register the given entity with the AI manager when it's supported.
     *
     * @param entity the living entity to consider for AI registration
     */
    public void registerIfSupported(LivingEntity entity) {
        // An ignored entity loses any AI registration it had, and an ignored villager also loses
        // leadership, so re-offering an entity is how it leaves the system.
        if (plugin.getAiManager().shouldIgnoreEntity(entity)) {
            plugin.getAiManager().unregisterEntity(entity.getUniqueId());
            if (entity instanceof Villager && plugin.getVillagePoliticsManager() != null) {
                plugin.getVillagePoliticsManager().handleLeaderInvalid(entity,
                        VillageLeaderChangeReason.LEADER_INVALID);
            }
            return;
        }
        // Registration depends on the entity type, but the villager steps below run for every
        // non-ignored villager.
        if (plugin.getAiManager().supportsEntityType(entity.getType())) {
            plugin.getAiManager().registerEntity(entity);
        }
        if (entity instanceof Villager) {
            try {
                Villager villager = (Villager) entity;
                // The nearest chest within the territory radius anchors the village, the name pool
                // and the supply manager.
                Chest nearestChest = plugin.getCommunityChestManager().findNearestCommunityChest(
                        villager.getLocation(), plugin.getConfigManager().getVillageTerritoryRadius());
                if (nearestChest != null && plugin.getVillageManager() != null) {
                    plugin.getVillageManager().registerCommunityChest(nearestChest.getLocation());
                }
                if (plugin.getVillagerNameGenerator() != null) {
                    plugin.getVillagerNameGenerator().sanitizeAndHeal(villager);
                    String existingName = villager.getCustomName();
                    // Missing or "null"-containing names get a new one keyed to the chest, or to
                    // the villager's own spot with no chest; a valid existing name is only
                    // recorded in the chest's pool.
                    if (existingName == null || existingName.contains("null")) {
                        Location nameLoc = nearestChest != null ? nearestChest.getLocation() : villager.getLocation();
                        plugin.getVillagerNameGenerator().assignNameToVillager(villager, nameLoc);
                    } else if (nearestChest != null) {
                        plugin.getVillagerNameGenerator().registerExistingName(villager, nearestChest.getLocation());
                    }
                }
                // The supply manager is only chosen when a community chest is near.
                if (nearestChest != null) {
                    plugin.getCommunityChestManager().ensureSupplyManager(villager, nearestChest);
                }
                if (plugin.getVillagePoliticsManager() != null) {
                    plugin.getVillagePoliticsManager().handleEntityAvailable(villager);
                }
            } catch (RuntimeException regError) {
                // On failure, the warning names the nearby registered village when one is found,
                // to help place the problem.
                Village nearbyVillage = plugin.getVillageManager() == null
                        ? null
                        : plugin.getVillageManager().findRegisteredVillageNear(
                                entity.getLocation(), plugin.getConfigManager().getVillageTerritoryRadius());
                plugin.getLogger().warning("Villager registration failed for " + entity.getType() + " "
                        + entity.getUniqueId() + (nearbyVillage != null ? " in village " + nearbyVillage.getId() : "")
                        + ": " + regError.getMessage());
                plugin.getDebugLogger().debug("Villager registration exception: " + regError);
            }
        }
    }

    /**
     * Uses the same three animal types that onEntityTargetLivingEntity leaves to vanilla
     * targeting.
     */
    private boolean isHerdAnimal(LivingEntity entity) {
        EntityType type = entity.getType();
        return type == EntityType.COW || type == EntityType.SHEEP || type == EntityType.HORSE;
    }

    private void handleHerdAnimalAttacked(LivingEntity animal, Player attacker, StateMachine stateMachine) {
        ConfigManager config = plugin.getConfigManager();
        // Herd defense runs only when the herd animal and herd defense config switches are both
        // on.
        if (config == null || !config.isHerdAnimalEnabled() || !config.isHerdDefenseEnabled()) {
            return;
        }

        HerdDefenseBehavior.onAnimalAttacked(animal, attacker);

        // Called from onEntityDamage with null, so in that path only HerdDefenseBehavior reacts
        // and no target is set.
        if (stateMachine != null && stateMachine.getContext() != null) {
            stateMachine.getContext().setTarget(attacker);
        }

        if (plugin.getDebugLogger().isDebugEnabled()) {
            plugin.getDebugLogger().debug(String.format("%s attacked by player %s at %s - herd defense triggered",
                    animal.getType(), attacker.getName(), formatLocation(animal.getLocation())));
        }
    }

    /**
     * Prints whole block coordinates, such as (12, 64, -30), for debug lines.
     */
    private String formatLocation(Location loc) {
        return String.format("(%d, %d, %d)", loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    @EventHandler
    public void onVillagerPickup(org.bukkit.event.entity.EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Villager) {
            Villager villager = (Villager) event.getEntity();

            if (plugin.getAiManager().shouldIgnoreEntity(villager))
                return;

            Material type = event.getItem().getItemStack().getType();

            // Only these crops are routed to a community chest; other pickups stay vanilla.
            if (type == Material.WHEAT || type == Material.WHEAT_SEEDS ||
                    type == Material.POTATO || type == Material.CARROT ||
                    type == Material.BEETROOT) {

                // Uses a fixed 30-block radius instead of the configured territory radius.
                Chest chest = plugin.getCommunityChestManager()
                        .findNearestCommunityChest(villager.getLocation(), 30.0);

                if (chest != null) {
                    org.bukkit.inventory.Inventory inv = chest.getInventory();
                    // addItem returns the stacks that did not fit, keyed by argument index, so a
                    // single stack's leftover is at key 0.
                    java.util.HashMap<Integer, ItemStack> leftover = inv
                            .addItem(event.getItem().getItemStack());

                    // When everything fit, the ground item is removed and the pickup cancelled so
                    // it is not duplicated. Otherwise the ground item shrinks to the leftover and
                    // the pickup goes on.
                    if (leftover.isEmpty()) {
                        event.getItem().remove();
                        event.setCancelled(true);
                    } else {
                        event.getItem().setItemStack(leftover.get(0));
                    }
                }
            }
        }
    }

    @EventHandler
    public void onPlayerInteract(org.bukkit.event.player.PlayerInteractEvent event) {
        // Only right-clicks on a single chest block are considered.
        if (event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK)
            return;
        org.bukkit.block.Block block = event.getClickedBlock();
        if (block == null || block.getType() != Material.CHEST)
            return;

        if (plugin.getCommunityChestManager().isCommunityChest(block)) {
            boolean villagerFound = false;
            // Looks for any non-ignored villager within 10 blocks on each axis of the chest.
            for (Entity e : block.getWorld().getNearbyEntities(block.getLocation(), 10, 10, 10)) {
                if (e instanceof Villager) {
                    Villager v = (Villager) e;
                    if (!plugin.getAiManager().shouldIgnoreEntity(v)) {
                        villagerFound = true;
                        break;
                    }
                }
            }

            // This only warns; the event is not cancelled and the chest still opens.
            if (villagerFound) {
                Player player = event.getPlayer();
                player.sendMessage("§cVillager: §fHmm, don't open the chest!");
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            }
        }
    }

    /** A double chest's inventory is held by a DoubleChest, not by the Chest state of a half. */
    private static Chest chestOf(org.bukkit.inventory.InventoryHolder holder) {
        // Reduces a double chest to its left half so both halves map to one Chest state.
        if (holder instanceof org.bukkit.block.DoubleChest doubleChest)
            holder = doubleChest.getLeftSide();
        return holder instanceof Chest chest ? chest : null;
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        // Non-chest inventories give null and are ignored.
        Chest chest = chestOf(event.getInventory().getHolder());
        if (chest == null)
            return;
        if (!(event.getPlayer() instanceof Player))
            return;
        Player player = (Player) event.getPlayer();

        // The open is recorded per player and chest, and onInventoryClose uses it for tribute and
        // theft checks.
        if (plugin.getCommunityChestManager().isCommunityChest(chest.getBlock())) {
            plugin.getCommunityChestManager().recordChestOpen(player.getUniqueId(), chest.getBlock());
        }
    }

    @EventHandler
    public void onInventoryClose(org.bukkit.event.inventory.InventoryCloseEvent event) {
        // Runs tribute scoring and the theft check for community chests, then clears the player's
        // open record.
        Chest chest = chestOf(event.getInventory().getHolder());
        if (chest == null)
            return;

        if (!plugin.getCommunityChestManager().isCommunityChest(chest.getBlock()))
            return;

        Player player;
        // Tribute needs the player; its failures are logged as warnings and never stop the theft
        // check.
        if (event.getPlayer() instanceof Player) {
            player = (Player) event.getPlayer();
            try {
                // Tribute is scored from what the player added since the open, per material, with
                // integer division. For example, 2 diamond blocks and 3 gold ingots give 8 + 1 = 9,
                // while 5 iron blocks give 0.
                int tributeValue = 0;
                // addedSinceOpen compares against the open record, so only items this player added
                // in this session count.
                for (Map.Entry<Material, Integer> added : plugin.getCommunityChestManager()
                        .addedSinceOpen(player.getUniqueId(), chest.getBlock()).entrySet()) {
                    switch (added.getKey()) {
                        case DIAMOND_BLOCK:
                            tributeValue += added.getValue() * 4; // 4 points each
                            break;
                        case GOLD_BLOCK:
                            tributeValue += added.getValue() * 2; // 2 points each
                            break;
                        case IRON_BLOCK:
                        case EMERALD_BLOCK:
                        case COAL_BLOCK:
                        case LAPIS_BLOCK:
                        case RAW_IRON_BLOCK:
                            tributeValue += added.getValue() / 6; // 1 point per 6
                            break;
                        case DIAMOND:
                            tributeValue += added.getValue() / 4; // 1 point per 4
                            break;
                        case GOLD_INGOT:
                            tributeValue += added.getValue() / 2; // 1 point per 2
                            break;
                        default:
                            break;
                    }
                }
                // Zero tribute gives no reputation change and no message.
                if (tributeValue > 0) {
                    plugin.getVillagePoliticsManager().adjustReputation(player, chest.getLocation(), tributeValue);
                    player.sendMessage(
                            "§a[Village Politics] §fTribute accepted by Village! §e(+" + tributeValue + " Reputation)");
                }
            } catch (Throwable t) {
                plugin.getLogger().warning("Tribute for " + player.getName() + " failed: " + t.getMessage());
            }
        }

        // Treats a chest as empty when every slot is null or air.
        boolean isEmpty = true;
        for (ItemStack item : event.getInventory().getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                isEmpty = false;
                break;
            }
        }

        // Theft needs all three: the chest is empty now, this player has an open record, and the
        // chest held items when opened.
        if (isEmpty && plugin.getCommunityChestManager().wasChestOpenedBy(event.getPlayer().getUniqueId()) &&
                plugin.getCommunityChestManager().wasOpenedWithItems(event.getPlayer().getUniqueId(),
                        chest.getLocation())) {

            // Only players pay the penalty, which is negated so a configured 10 lowers reputation
            // by 10 at the chest.
            if (event.getPlayer() instanceof Player) {
                Player playerThief = (Player) event.getPlayer();
                try {
                    int penalty = plugin.getConfigManager().getReputationTheftPenalty();
                    plugin.getVillagePoliticsManager().adjustReputation(playerThief, chest.getLocation(), -penalty);
                } catch (Throwable t) {
                    plugin.getLogger().warning("Theft penalty for " + playerThief.getName() + " failed: " + t.getMessage());
                }
            }

            // Every iron golem within 30 blocks with a state machine targets the thief; the
            // punishment memory records the thief, 3 strikes and the chest location.
            for (Entity e : chest.getWorld().getNearbyEntities(chest.getLocation(), 30, 30, 30)) {
                if (e instanceof org.bukkit.entity.IronGolem) {
                    org.bukkit.entity.IronGolem golem = (org.bukkit.entity.IronGolem) e;

                    StateMachine smGolem = plugin.getAiManager().getStateMachine(golem.getUniqueId());
                    if (smGolem != null) {
                        smGolem.getContext().setTarget(event.getPlayer());
                        smGolem.getContext().setMemory("golem_punish_target", event.getPlayer().getUniqueId());
                        smGolem.getContext().setMemory("golem_punish_strikes", 3);
                        smGolem.getContext().setMemory("golem_punish_origin", chest.getLocation());
                        plugin.getDebugLogger()
                                .debug("Golem dispatched to punish " + event.getPlayer().getName() + " for stealing!");
                    }
                }
            }
        }

        // The open record is cleared only now, after tribute and theft checks have read it.
        if (!(event.getPlayer() instanceof Player))
            return;
        player = (Player) event.getPlayer();
        plugin.getCommunityChestManager().clearChestOpen(player.getUniqueId());
    }

    /**
     * Keeps supply-manager trades backed by the community chest's stock, and logs labor trades.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getInventory() instanceof MerchantInventory))
            return;

        MerchantInventory merchantInv = (MerchantInventory) event.getInventory();
        // Raw slot 2 is the merchant's result slot, so only clicks that take a trade result are
        // handled.
        if (event.getRawSlot() != 2)
            return;

        Merchant merchant = merchantInv.getMerchant();
        // Only merchants that are villager entities go on.
        if (!(merchant instanceof Villager))
            return;

        Villager villager = (Villager) merchant;
        if (plugin.getAiManager().shouldIgnoreEntity(villager)) return;

        // Without a selected recipe or a real result item, there is no trade to check.
        MerchantRecipe recipe = merchantInv.getSelectedRecipe();
        if (recipe == null)
            return;

        ItemStack result = event.getCurrentItem();
        if (result == null || result.getType() == Material.AIR)
            return;

        // Only the first ingredient is used as the price; a second ingredient is not checked.
        java.util.List<ItemStack> ingredients = recipe.getIngredients();
        if (ingredients.isEmpty())
            return;
        ItemStack ingredient = ingredients.get(0);
        if (ingredient == null)
            return;

        // Supply trades look for the chest within 48 blocks, and the trade is refused when none is
        // found.
        if (plugin.getCommunityChestManager().isSupplyManager(villager)) {
            Chest chest = plugin.getCommunityChestManager().findNearestCommunityChest(
                    villager.getLocation(), 48);
            if (chest == null) {
                event.setCancelled(true);
                event.getWhoClicked().sendMessage("§c[Error] Community Chest not found!");
                return;
            }
            // A shift-click repeats the trade while the payment in the window covers it, so the
            // chest must cover that many trades; it is changed by the trades the recipe counted.
            int trades = event.isShiftClick() ? Math.max(1, plugin.getCommunityChestManager()
                    .countItems(merchantInv, ingredient.getType()) / ingredient.getAmount()) : 1;
            // Uses are read before the trade finishes, so the deferred task can count trades from
            // the difference. For example, a shift-click with 20 emeralds in the window and a
            // 3-emerald price checks stock for 20 / 3 = 6 trades, while 2 emeralds still check for
            // 1.
            final int usesBefore = recipe.getUses();

            // An emerald price means the player buys from the village: the chest gives the sold
            // items and gets the emeralds.
            if (ingredient.getType() == Material.EMERALD) {

                // The trade is cancelled when the chest holds fewer of the sold item than the
                // result amount of the trades.
                int stock = plugin.getCommunityChestManager().countItems(chest.getInventory(), result.getType());
                if (stock < result.getAmount() * trades) {
                    event.setCancelled(true);
                    ((Player) event.getWhoClicked()).sendMessage("§c[Supply] Chest inventory is empty!");
                    return;
                }

                // Values are copied into finals so the deferred task uses this click's amounts.
                final Material soldType = result.getType();
                final int soldAmount = result.getAmount();
                final int emeraldCost = ingredient.getAmount();

                FoliaScheduler.locationNow(chest.getLocation(), () -> {
                    // made is the number of trades completed since the click; 0 leaves the chest
                    // alone, as does a chest block that has since been replaced.
                    int made = recipe.getUses() - usesBefore;
                    if (made > 0 && chest.getBlock().getType() == Material.CHEST) {
                        // Removes soldAmount × made items and adds emeraldCost × made emeralds.
                        // For example, 2 trades of 4 bread at 3 emeralds move 8 bread out and 6
                        // emeralds in.
                        plugin.getCommunityChestManager().removeItems(chest.getInventory(), soldType, soldAmount * made);

                        chest.getInventory().addItem(new ItemStack(Material.EMERALD, emeraldCost * made));

                        villager.getWorld().playSound(villager.getLocation(),
                                Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
                        plugin.getDebugLogger().debug("Supply sell: " + soldAmount + " " + soldType + " for " +
                                emeraldCost + " emeralds -> chest.");
                    }
                });

            } else if (result.getType() == Material.EMERALD && ingredient.getType() != Material.EMERALD) {

                int emeraldStock = plugin.getCommunityChestManager().countItems(chest.getInventory(),
                        Material.EMERALD);
                if (emeraldStock < result.getAmount() * trades) {
                    event.setCancelled(true);
                    ((Player) event.getWhoClicked())
                            .sendMessage("§c[Supply] Village doesn't have enough Emerald to buy this!");
                    return;
                }

                // The chest receives the player's goods and pays out the emeralds once the trades
                // are counted.
                final Material boughtType = ingredient.getType();
                final int boughtAmount = ingredient.getAmount();
                final int emeraldReward = result.getAmount();

                FoliaScheduler.locationNow(chest.getLocation(), () -> {
                    int made = recipe.getUses() - usesBefore;
                    if (made > 0 && chest.getBlock().getType() == Material.CHEST) {

                        // The goods are added before the emeralds are removed, both scaled by
                        // made; with 3 trades of 10 wheat for 1 emerald, 30 wheat go in and 3
                        // emeralds come out.
                        chest.getInventory().addItem(new ItemStack(boughtType, boughtAmount * made));

                        plugin.getCommunityChestManager().removeItems(chest.getInventory(), Material.EMERALD,
                                emeraldReward * made);

                        villager.getWorld().playSound(villager.getLocation(),
                                Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
                        plugin.getDebugLogger().debug("Supply buy: " + boughtAmount + " " + boughtType +
                                " added to chest, paid " + emeraldReward + " emeralds.");
                    }
                });
            }
            // Supply-manager clicks always end here, so the labor branch never sees them.
            return;
        }

        // Labor trades only log purchases paid in emeralds; nothing else in the trade is changed.
        if (isLaborTrader(villager)) {
            if (ingredient.getType() == Material.EMERALD && result.getType() != Material.EMERALD) {
                Player player = (Player) event.getWhoClicked();
                plugin.getDebugLogger().debug("Labor trade executed: " + player.getName() + 
                    " bought " + result.getAmount() + " " + result.getType() + 
                    " for " + ingredient.getAmount() + " emeralds");
            }
        }
    }
}
