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

public class EntityListener implements Listener {
    
    private final SentientMobs plugin;

    private final Set<FoliaScheduler.Handle> delayedChunkTasks = ConcurrentHashMap.newKeySet();

    // Per-world queue of chunk keys still waiting for the chest sweep.
    private final Map<String, ArrayDeque<Long>> pendingChestSweeps = new ConcurrentHashMap<>();
    // Time/chunk budget keeps one sweep pass from stalling a tick.
    private static final long CHEST_SWEEP_BUDGET_NANOS = 25_000_000L;
    private static final int CHEST_SWEEP_MAX_CHUNKS = 256;

    public EntityListener(SentientMobs plugin) {
        this.plugin = plugin;
    }

    /**
     * Offers every living entity that spawns to {@link #registerIfSupported}.
     */
    @EventHandler
    public void onEntitySpawn(EntitySpawnEvent event) {
        if (event.getEntity() instanceof LivingEntity) {
            LivingEntity entity = (LivingEntity) event.getEntity();
            registerIfSupported(entity);
        }
    }

    @EventHandler
    public void onVillagerCareerChange(VillagerCareerChangeEvent event) {
        if (!(event.getEntity() instanceof Villager)) return;
        Villager villager = (Villager) event.getEntity();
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
        if (stateMachine != null && event.getEntity() instanceof LivingEntity) {
            dropRaidLoot((LivingEntity) event.getEntity(), stateMachine);
        }

        // 2. Name generator cleanup
        if (event.getEntity() instanceof Villager) {
            Villager villager = (Villager) event.getEntity();
            if (!plugin.getAiManager().shouldIgnoreEntity(villager)) {
                // Unregister the name from the pool of the nearest community chest's village.
                // Guarded so a lookup failure doesn't skip the cleanup below.
                try {
                    org.bukkit.block.Chest nearest = plugin.getCommunityChestManager().findNearestCommunityChest(villager.getLocation(), plugin.getConfigManager().getVillageTerritoryRadius());
                    String villagerName = villager.getCustomName();
                    // A villager without a custom name has nothing to release from the name pool.
                    if (nearest != null && villagerName != null) {
                        plugin.getVillagerNameGenerator().unregisterName(villager, nearest.getLocation());
                    }
                } catch (Throwable t) { /* best-effort: never let name-pool lookup abort death cleanup */ }
            }
        }

        // 3. Global AI and Squad cleanup
        plugin.getAiManager().unregisterEntity(event.getEntity().getUniqueId());
        // Done for every death, not only villagers, so squads also drop dead non-villager members.
        plugin.getSquadManager().removeDeadMembers();

        // 4. Villager forget / leadership / home cleanup.
        if (event.getEntity() instanceof Villager) {
            Villager villager = (Villager) event.getEntity();
            // These per-villager forget calls run regardless of shouldIgnoreEntity.
            VillagerDialogueAI.forgetVillager(villager.getUniqueId());
            VillagerDefenseBehavior.forgetVillager(villager.getUniqueId());
            if (plugin.getCommunityChestManager() != null) {
                plugin.getCommunityChestManager().forgetVillager(villager.getUniqueId());
            }

            if (plugin.getVillagePoliticsManager() != null) {
                plugin.getVillagePoliticsManager().handleLeaderInvalid(villager, VillageLeaderChangeReason.LEADER_DIED);
            }
            try {
                plugin.getVillagerHousingManager().removeHome(villager.getUniqueId());
            } catch (Throwable ignored) {}
        }

        // 5. monster reward for player
        if (event.getEntity() instanceof Monster) {
            Monster monster = (Monster) event.getEntity();
            org.bukkit.entity.Player killer = event.getEntity().getKiller();
            if (killer != null) {
                try {
                    int bonus = plugin.getConfigManager().getReputationMonsterKillBonus();
                    // A bonus of 0 skips the village and chest lookups entirely.
                    if (bonus != 0) {
                        double territory = plugin.getConfigManager().getVillageTerritoryRadius();
                        org.bukkit.block.Chest community = null;
                        if (plugin.getVillageManager() != null) {
                            Village v = plugin.getVillageManager().getVillageNear(monster.getLocation(), territory);
                            if (v != null && v.getChestLocation() != null) {
                                org.bukkit.block.BlockState state = v.getChestLocation().getBlock().getState();
                                if (state instanceof org.bukkit.block.Chest) {
                                    community = (org.bukkit.block.Chest) state;
                                }
                            }
                        }
                        // Reputation is tied to the village chest when one is found, otherwise to
                        // where the monster died.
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
        if (plugin.getVillagePoliticsManager() != null) {
            // A transformed villager can no longer lead, so its leadership is invalidated the same
            // way as on death, but with a different reason.
            plugin.getVillagePoliticsManager().handleLeaderInvalid(villager, VillageLeaderChangeReason.LEADER_INVALID);
        }
    }

    /**
     * Drops the items stored under the "raid_loot" memory key at the entity's location.
     */
    private void dropRaidLoot(LivingEntity entity, StateMachine stateMachine) {
        java.util.List<ItemStack> loot = stateMachine.getContext().getMemory("raid_loot", java.util.List.class);
        if (loot == null || loot.isEmpty()) return;

        for (ItemStack item : loot) {
            // Null, AIR and non-positive stacks are skipped. Each drop is a clone, so the dropped
            // entity never shares the stack held in memory.
            if (item == null || item.getType() == Material.AIR || item.getAmount() <= 0) continue;
            entity.getWorld().dropItemNaturally(entity.getLocation(), item.clone());
        }
    }

    /**
     * Handles right-clicks on Villagers. Hostile players are refused, the supply manager opens
     * its supply trades, and adult labor villagers (NONE / NITWIT) either take food when tired
     * or open a custom seed trade menu.
     */
    @EventHandler
    public void onPlayerFeedVillager(PlayerInteractEntityEvent event) {
        // Only handle the main-hand interaction; the event also fires for the off hand.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        if (!(event.getRightClicked() instanceof Villager)) return;
        Villager villager = (Villager) event.getRightClicked();
        if (plugin.getAiManager().shouldIgnoreEntity(villager)) {
            return;
        }

        Player player = event.getPlayer();

        // Hostile players cannot interact with Villagers
        try {
            dev.brivitec.sentientmobs.ai.core.VillageStance stance = plugin.getVillagePoliticsManager().getStance(player, villager.getLocation());
            if (stance == dev.brivitec.sentientmobs.ai.core.VillageStance.HOSTILE) {
                event.setCancelled(true);
                player.sendMessage("§c[Village Politics] §fThis Villager refuses to deal with you!");
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                
                // Ask nearby Iron Golems for support
                try {
                    dev.brivitec.sentientmobs.ai.behavior.villager.VillagerDefenseBehavior.requestGolemSupport(villager, player);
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

        // Always the main hand here, because of the hand check above.
        ItemStack heldItem = player.getInventory().getItem(event.getHand());

        // Tired labor villagers accept food to restore stamina.
        if (heldItem != null && isVillagerFood(heldItem.getType())) {
            StateMachine stateMachine = plugin.getAiManager().getStateMachine(villager.getUniqueId());
            // Food is only taken when the villager is tired. Otherwise the click falls through to
            // the trade menu with the food still in hand.
            if (stateMachine != null && SentientMobs.getInstance().getVillagerStaminaManager().isTired(stateMachine.getContext())) {
                // Restores 30.0 stamina per item fed.
                SentientMobs.getInstance().getVillagerStaminaManager().feed(villager, stateMachine.getContext(), 30.0);
                plugin.getCommunityChestManager().noteVillagerHunger(villager, stateMachine.getContext());
                // Creative players keep the item.
                if (player.getGameMode() != org.bukkit.GameMode.CREATIVE) {
                    heldItem.setAmount(heldItem.getAmount() - 1);
                }
                event.setCancelled(true);
                return;
            }
        }

        // Cancelling suppresses the vanilla villager interaction so only the custom menu opens.
        event.setCancelled(true);
        openLaborTrades(player, villager);
    }

    private boolean isVillagerFood(Material mat) {
        return mat == Material.BREAD || mat == Material.POTATO || mat == Material.CARROT || 
               mat == Material.BEETROOT || mat == Material.APPLE;
    }

    /** Whether this villager offers the custom labor seed trades. */
    private boolean isLaborTrader(Villager villager) {
        // Only adult villagers with profession NONE or NITWIT that are not the supply manager
        // qualify, and only while villager.labor-trade.enabled is not false (default true).
        if (!villager.isAdult()) return false;
        Villager.Profession profession = villager.getProfession();
        if (profession != Villager.Profession.NONE && profession != Villager.Profession.NITWIT) {
            return false;
        }
        // The supply manager uses its own supply trades.
        if (plugin.getCommunityChestManager().isSupplyManager(villager)) {
            return false;
        }
        return plugin.getConfig().getBoolean("villager.labor-trade.enabled", true);
    }

    /**
     * Opens a temporary custom merchant menu with the configured seed trades.
     * Trades are sourced from config 'villager.labor-trade.trades' mapping seed material -> amounts.
     */
    private void openLaborTrades(Player player, Villager villager) {
        // Ensure the villager has a formatted name before showing UI
        if (plugin.getVillagerNameGenerator() != null) {
            plugin.getVillagerNameGenerator().sanitizeAndHeal(villager);
        }
        // If still missing, assign one using nearest chest as village location
        if (villager.getCustomName() == null || villager.getCustomName().contains("null")) {
            try {
                org.bukkit.block.Chest nearest = plugin.getCommunityChestManager().findNearestCommunityChest(villager.getLocation(), plugin.getConfigManager().getVillageTerritoryRadius());
                // With no community chest in range, the villager's own location stands in as the
                // village location.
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
            for (String key : tradeSec.getKeys(false)) {
                try {
                    String path = "villager.labor-trade.trades." + key;
                    // Per-trade defaults: cost 16, reward 1, max-uses 24.
                    int seedAmount = plugin.getConfig().getInt(path + ".cost", 16);
                    int emeralds = plugin.getConfig().getInt(path + ".reward", 1);
                    int maxUses = plugin.getConfig().getInt(path + ".max-uses", 24);
                    // Config keys are normalized before lookup, so "wheat-seeds" matches
                    // WHEAT_SEEDS. Keys naming no material are skipped.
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

        // Used as the menu title; "Labor Merchant" only if naming still left the villager without
        // a custom name.
        String displayName = villager.getCustomName() != null ? villager.getCustomName() : "Labor Merchant";
        Merchant tempMerchant = Bukkit.createMerchant(displayName);
        tempMerchant.setRecipes(recipes);

        // Open one tick later on the player's scheduler.
        FoliaScheduler.entityLater(player, () -> {
            // The player may have left or died during the one-tick delay.
            if (player.isOnline() && player.isValid()) {
                player.openMerchant(tempMerchant, true);
            }
        }, 1L);
    }

    /**
     * The result is seedAmount of the seed, and the single ingredient is emeralds. No XP goes to
     * the player or the merchant, and the price multiplier is fixed at 1.0.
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
        if (world == null || plugin.getVillageManager() == null) {
            return;
        }
        if (plugin.getCommunityChestManager() == null) {
            return;
        }

        // Only chunks already loaded at this moment are queued.
        ArrayDeque<Long> queue = new ArrayDeque<>();
        for (Chunk chunk : world.getLoadedChunks()) {
            queue.add(chunkKey(chunk.getX(), chunk.getZ()));
        }
        // Replaces any queue still pending under the same world name, so only the latest load's
        // chunks are swept.
        pendingChestSweeps.put(world.getName(), queue);

        // The first pass waits 20 ticks after the load event.
        FoliaScheduler.globalLater(() -> runChestSweep(world.getName()), 20L);
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        // Packs chunk X into the high 32 bits and Z into the low 32. The mask stops a negative Z
        // from sign-extending over X: X=-1, Z=2 gives 0xFFFFFFFF00000002.
        return (((long) chunkX) << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    /**
     * One bounded pass of the chest sweep. Time- and count-budgeted so a loaded world never
     * monopolizes the thread; reschedules itself until the queue drains.
     */
    private void runChestSweep(String worldName) {
        ArrayDeque<Long> queue = pendingChestSweeps.get(worldName);
        if (queue == null) return;
        World world = org.bukkit.Bukkit.getWorld(worldName);
        // The world was unloaded while the sweep was pending, so its queue is dropped instead of
        // retried.
        if (world == null) {
            pendingChestSweeps.remove(worldName);
            return;
        }

        // Each pass is capped at 25 ms or 256 chunks, whichever comes first. The deadline is
        // checked only after a chunk is handled, so every pass makes progress on at least one
        // chunk.
        long deadline = System.nanoTime() + CHEST_SWEEP_BUDGET_NANOS;
        int processed = 0;
        while (!queue.isEmpty() && processed < CHEST_SWEEP_MAX_CHUNKS) {
            Long key = queue.poll();
            if (key == null) break;
            // The arithmetic shift gives back a signed X, and the int cast of the low half gives
            // back a signed Z. This reverses chunkKey exactly, negative coordinates included.
            int chunkX = (int) (key >> 32);
            int chunkZ = (int) (key & 0xFFFFFFFFL);
            // Chunks unloaded since they were queued are skipped but still count toward the pass's
            // chunk cap.
            if (world.isChunkLoaded(chunkX, chunkZ)) {
                try {
                    if (FoliaScheduler.isFolia()) {
                        int cx = chunkX;
                        int cz = chunkZ;
                        // On Folia the sweep runs on the region owning the chunk's corner block,
                        // at block coordinates chunk*16.
                        FoliaScheduler.locationNow(
                                new Location(world, cx * 16, world.getMinHeight() + 1, cz * 16),
                                () -> sweepChunkForStaleChestData(world.getChunkAt(cx, cz)));
                    } else {
                        sweepChunkForStaleChestData(world.getChunkAt(chunkX, chunkZ));
                    }
                } catch (Throwable ignored) {
                }
            }
            processed++;
            if (System.nanoTime() >= deadline) {
                break;
            }
        }

        // The queue entry is removed only once the queue is drained. Otherwise the next pass runs
        // one tick later.
        if (queue.isEmpty()) {
            pendingChestSweeps.remove(worldName);
            return;
        }
        FoliaScheduler.globalLater(() -> runChestSweep(worldName), 1L);
    }

}
