package dev.brivitec.sentientmobs.listener;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.animal.HerdDefenseBehavior;
import dev.brivitec.sentientmobs.ai.core.StateMachine;
import dev.brivitec.sentientmobs.config.ConfigManager;
import dev.brivitec.sentientmobs.util.FoliaScheduler;
import dev.brivitec.sentientmobs.village.Village;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Chest;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.MerchantRecipe;

/**
 * Listens for entity-related events to handle AI registration and community
 * chest interactions.
 */
public class EntityListener implements Listener {

    private final SentientMobs plugin;

    /**
     * Register the given entity with the AI manager when it's supported.
     *
     * @param entity the living entity to consider for AI registration
     */
    public void registerIfSupported(LivingEntity entity) {
        // Ignored entities are dropped from the AI manager, and a villager is also reported as an
        // invalid leader. Returning here means they get no chest, name or supply role.
        if (plugin.getAiManager().shouldIgnoreEntity(entity)) {
            plugin.getAiManager().unregisterEntity(entity.getUniqueId());
            if (entity instanceof org.bukkit.entity.Villager && plugin.getVillagePoliticsManager() != null) {
                plugin.getVillagePoliticsManager().handleLeaderInvalid(entity,
                        dev.brivitec.sentientmobs.event.VillageLeaderChangeReason.LEADER_INVALID);
            }
            return;
        }
        if (plugin.getAiManager().supportsEntityType(entity.getType())) {
            plugin.getAiManager().registerEntity(entity);
        }
        if (entity instanceof Villager) {
            try {
                Villager villager = (Villager) entity;
                Chest nearestChest = plugin.getCommunityChestManager().findNearestCommunityChest(
                        villager.getLocation(), plugin.getConfigManager().getVillageTerritoryRadius());
                if (nearestChest != null && plugin.getVillageManager() != null) {
                    plugin.getVillageManager().registerCommunityChest(nearestChest.getLocation());
                }
                if (plugin.getVillagerNameGenerator() != null) {
                    plugin.getVillagerNameGenerator().sanitizeAndHeal(villager);
                    String existingName = villager.getCustomName();
                    // A missing name, or one containing "null", gets a fresh name. An existing
                    // name is registered only when a chest gives it a location.
                    if (existingName == null || existingName.contains("null")) {
                        Location nameLoc = nearestChest != null ? nearestChest.getLocation() : villager.getLocation();
                        plugin.getVillagerNameGenerator().assignNameToVillager(villager, nameLoc);
                    } else if (nearestChest != null) {
                        plugin.getVillagerNameGenerator().registerExistingName(existingName, nearestChest.getLocation());
                    }
                }
                if (nearestChest != null) {
                    plugin.getCommunityChestManager().ensureSupplyManager(villager, nearestChest);
                }
                if (plugin.getVillagePoliticsManager() != null) {
                    plugin.getVillagePoliticsManager().handleEntityAvailable(villager);
                }
            } catch (RuntimeException regError) {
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

    private boolean isHerdAnimal(LivingEntity entity) {
        EntityType type = entity.getType();
        // Cows, sheep and horses count as herd animals.
        return type == EntityType.COW || type == EntityType.SHEEP || type == EntityType.HORSE;
    }

    private void handleHerdAnimalAttacked(LivingEntity animal, Player attacker, StateMachine stateMachine) {
        ConfigManager config = plugin.getConfigManager();
        // Herd defense needs a config and both herd flags enabled.
        if (config == null || !config.isHerdAnimalEnabled() || !config.isHerdDefenseEnabled()) {
            return;
        }

        HerdDefenseBehavior.onAnimalAttacked(animal, attacker);

        // The attacker becomes the animal's own target only when it has a state machine with a
        // context.
        if (stateMachine != null && stateMachine.getContext() != null) {
            stateMachine.getContext().setTarget(attacker);
        }

        if (plugin.getConfigManager().isDebugEnabled()) {
            plugin.getDebugLogger().debug(String.format("%s attacked by player %s at %s - herd defense triggered",
                    animal.getType(), attacker.getName(), formatLocation(animal.getLocation())));
        }
    }

    private String formatLocation(Location loc) {
        return String.format("(%d, %d, %d)", loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    @EventHandler
    public void onVillagerPickup(org.bukkit.event.entity.EntityPickupItemEvent event) {
        if (event.getEntity() instanceof org.bukkit.entity.Villager) {
            org.bukkit.entity.Villager villager = (org.bukkit.entity.Villager) event.getEntity();

            if (plugin.getAiManager().shouldIgnoreEntity(villager))
                return;

            org.bukkit.Material type = event.getItem().getItemStack().getType();

            // Only these crops are diverted into the community chest.
            if (type == org.bukkit.Material.WHEAT || type == org.bukkit.Material.WHEAT_SEEDS ||
                    type == org.bukkit.Material.POTATO || type == org.bukkit.Material.CARROT ||
                    type == org.bukkit.Material.BEETROOT) {

                // Crop pickups use a fixed 30-block search, not the village territory radius.
                org.bukkit.block.Chest chest = plugin.getCommunityChestManager()
                        .findNearestCommunityChest(villager.getLocation(), 30.0);

                if (chest != null) {
                    org.bukkit.inventory.Inventory inv = chest.getInventory();
                    java.util.HashMap<Integer, org.bukkit.inventory.ItemStack> leftover = inv
                            .addItem(event.getItem().getItemStack());

                    // When the whole stack fits, the ground item is removed and the pickup
                    // cancelled, so the crop ends up only in the chest.
                    if (leftover.isEmpty()) {
                        event.getItem().remove();
                        event.setCancelled(true);
                    } else {
                        // addItem keys leftovers by argument index, so the single stack's
                        // remainder is at 0. The event is not cancelled, so the villager still
                        // picks up that remainder.
                        event.getItem().setItemStack(leftover.get(0));
                    }
                }
            }
        }
    }

    @EventHandler
    public void onPlayerInteract(org.bukkit.event.player.PlayerInteractEvent event) {
        if (event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK)
            return;
        org.bukkit.block.Block block = event.getClickedBlock();
        if (block == null || block.getType() != org.bukkit.Material.CHEST)
            return;

        if (plugin.getCommunityChestManager().isCommunityChest(block)) {
            boolean villagerFound = false;
            // The box spans 10 blocks each way from the chest. Only a villager not ignored by the
            // AI counts, and the player is only warned; the open is not cancelled.
            for (org.bukkit.entity.Entity e : block.getWorld().getNearbyEntities(block.getLocation(), 10, 10, 10)) {
                if (e instanceof Villager) {
                    Villager v = (Villager) e;
                    if (!plugin.getAiManager().shouldIgnoreEntity(v)) {
                        villagerFound = true;
                        break;
                    }
                }
            }

            if (villagerFound) {
                Player player = event.getPlayer();
                player.sendMessage("§cVillager: §fHmm, don't open the chest!");
                player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            }
        }
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!(event.getInventory().getHolder() instanceof org.bukkit.block.Chest))
            return;
        org.bukkit.block.Chest chest = (org.bukkit.block.Chest) event.getInventory().getHolder();
        if (!(event.getPlayer() instanceof Player))
            return;
        Player player = (Player) event.getPlayer();

        if (plugin.getCommunityChestManager().isCommunityChest(chest.getBlock())) {
            // The open is recorded so the close handler can tell whether this player emptied a
            // chest that held items.
            plugin.getCommunityChestManager().recordChestOpen(player.getUniqueId(), chest.getBlock());
        }
    }

    @EventHandler
    public void onInventoryClose(org.bukkit.event.inventory.InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof org.bukkit.block.Chest))
            return;
        org.bukkit.block.Chest chest = (org.bukkit.block.Chest) event.getInventory().getHolder();

        if (!plugin.getCommunityChestManager().isCommunityChest(chest.getBlock()))
            return;

        Player player;
        if (event.getPlayer() instanceof Player) {
            player = (Player) event.getPlayer();
            try {
                // Tribute is scored from everything in the chest at close, with integer division.
                // For example, 2 diamond blocks and 3 gold ingots give 8 + 1 = 9, while 5 iron
                // blocks give 0.
                int tributeValue = 0;
                for (ItemStack item : event.getInventory().getContents()) {
                    if (item == null) continue;
                    switch (item.getType()) {
                        case DIAMOND_BLOCK:
                            tributeValue += item.getAmount() * 4; // 4 points each
                            break;
                        case GOLD_BLOCK:
                            tributeValue += item.getAmount() * 2; // 2 points each
                            break;
                        case IRON_BLOCK:
                        case EMERALD_BLOCK:
                        case COAL_BLOCK:
                        case LAPIS_BLOCK:
                        case RAW_IRON_BLOCK:
                            tributeValue += item.getAmount() / 6; // 1 point per 6
                            break;
                        case DIAMOND:
                            tributeValue += item.getAmount() / 4; // 1 point per 4
                            break;
                        case GOLD_INGOT:
                            tributeValue += item.getAmount() / 2; // 1 point per 2
                            break;
                        default:
                            break;
                    }
                }
                if (tributeValue > 0) {
                    plugin.getVillagePoliticsManager().adjustReputation(player, chest.getLocation(), tributeValue);
                    player.sendMessage(
                            "§a[Village Politics] §fTribute accepted by Village! §e(+" + tributeValue + " Reputation)");
                }
            } catch (Throwable ignored) {
            }
        }

        // Null and air slots both count as empty.
        boolean isEmpty = true;
        for (ItemStack item : event.getInventory().getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                isEmpty = false;
                break;
            }
        }

        // Theft means three things together: the chest is empty at close, this viewer had it open,
        // and it held items when they opened it.
        if (isEmpty && plugin.getCommunityChestManager().wasChestOpenedBy(event.getPlayer().getUniqueId()) &&
                plugin.getCommunityChestManager().wasOpenedWithItems(event.getPlayer().getUniqueId(),
                        chest.getLocation())) {

            if (event.getPlayer() instanceof Player) {
                Player playerThief = (Player) event.getPlayer();
                try {
                    int penalty = plugin.getConfigManager().getReputationTheftPenalty();
                    plugin.getVillagePoliticsManager().adjustReputation(playerThief, chest.getLocation(), -penalty);
                } catch (Throwable ignored) {}
            }

            // Only golems that have a state machine are dispatched. Each one gets the player as
            // target, three strikes and the chest as origin.
            for (org.bukkit.entity.Entity e : chest.getWorld().getNearbyEntities(chest.getLocation(), 30, 30, 30)) {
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

        // The open record is cleared only at the end, because the theft check above still reads it
        // through wasChestOpenedBy and wasOpenedWithItems.
        if (!(event.getPlayer() instanceof Player))
            return;
        player = (Player) event.getPlayer();
        plugin.getCommunityChestManager().clearChestOpen(player.getUniqueId());
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getInventory() instanceof MerchantInventory))
            return;

        MerchantInventory merchantInv = (MerchantInventory) event.getInventory();
        // Raw slot 2 is the merchant result slot, so only clicks that take a trade result go on.
        if (event.getRawSlot() != 2)
            return;

        Merchant merchant = merchantInv.getMerchant();
        if (!(merchant instanceof Villager))
            return;

        Villager villager = (Villager) merchant;
        if (plugin.getAiManager().shouldIgnoreEntity(villager)) return;

        MerchantRecipe recipe = merchantInv.getSelectedRecipe();
        if (recipe == null)
            return;

        ItemStack result = event.getCurrentItem();
        if (result == null || result.getType() == Material.AIR)
            return;

        java.util.List<ItemStack> ingredients = recipe.getIngredients();
        if (ingredients.isEmpty())
            return;
        // Only the first ingredient is used for chest accounting. A second ingredient is not
        // counted.
        ItemStack ingredient = ingredients.get(0);
        if (ingredient == null)
            return;

        // Supply-manager trades move stock and emeralds through the nearest community chest within
        // 48. With no chest, the trade is cancelled.
        if (plugin.getCommunityChestManager().isSupplyManager(villager)) {
            org.bukkit.block.Chest chest = plugin.getCommunityChestManager().findNearestCommunityChest(
                    villager.getLocation(), 48);
            if (chest == null) {
                event.setCancelled(true);
                event.getWhoClicked().sendMessage("§c[Error] Community Chest not found!");
                return;
            }

            if (ingredient.getType() == Material.EMERALD) {

                // The trade is cancelled when the chest holds fewer of the sold item than the
                // result amount.
                int stock = plugin.getCommunityChestManager().countItems(chest.getInventory(), result.getType());
                if (stock < result.getAmount()) {
                    event.setCancelled(true);
                    ((Player) event.getWhoClicked()).sendMessage("§c[Supply] Chest inventory is empty!");
                    return;
                }

                final Material soldType = result.getType();
                final int soldAmount = result.getAmount();
                final int emeraldCost = ingredient.getAmount();

                // The chest is changed later on the scheduler for its location, so the trade
                // values are copied into finals first. The block is checked again because the
                // chest may be gone by the time the task runs.
                FoliaScheduler.locationNow(chest.getLocation(), () -> {
                    if (chest.getBlock().getType() == Material.CHEST) {
                        plugin.getCommunityChestManager().removeItems(chest.getInventory(), soldType, soldAmount);

                        chest.getInventory().addItem(new ItemStack(Material.EMERALD, emeraldCost));

                        villager.getWorld().playSound(villager.getLocation(),
                                org.bukkit.Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
                        plugin.getDebugLogger().debug("Supply sell: " + soldAmount + " " + soldType + " for " +
                                emeraldCost + " emeralds -> chest.");
                    }
                });

            } else if (result.getType() == Material.EMERALD && ingredient.getType() != Material.EMERALD) {

                // The player sells a non-emerald item here. The village pays the emeralds out of
                // the chest, so its stock must cover the reward.
                int emeraldStock = plugin.getCommunityChestManager().countItems(chest.getInventory(),
                        Material.EMERALD);
                if (emeraldStock < result.getAmount()) {
                    event.setCancelled(true);
                    ((Player) event.getWhoClicked())
                            .sendMessage("§c[Supply] Village doesn't have enough Emerald to buy this!");
                    return;
                }

                final Material boughtType = ingredient.getType();
                final int boughtAmount = ingredient.getAmount();
                final int emeraldReward = result.getAmount();

                FoliaScheduler.locationNow(chest.getLocation(), () -> {
                    if (chest.getBlock().getType() == Material.CHEST) {

                        chest.getInventory().addItem(new ItemStack(boughtType, boughtAmount));

                        plugin.getCommunityChestManager().removeItems(chest.getInventory(), Material.EMERALD,
                                emeraldReward);

                        villager.getWorld().playSound(villager.getLocation(),
                                org.bukkit.Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
                        plugin.getDebugLogger().debug("Supply buy: " + boughtAmount + " " + boughtType +
                                " added to chest, paid " + emeraldReward + " emeralds.");
                    }
                });
            }
            // Supply managers never fall through to the labor-trader handling below.
            return;
        }

        // Labor trades are only logged. Nothing in any inventory changes here.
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
