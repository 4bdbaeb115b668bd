package dev.brivitec.sentientmobs.listener;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.animal.HerdDefenseBehavior;
import dev.brivitec.sentientmobs.ai.behavior.villager.VillagerDefenseBehavior;
import dev.brivitec.sentientmobs.ai.core.Behavior;
import dev.brivitec.sentientmobs.ai.core.StateMachine;
import dev.brivitec.sentientmobs.ai.system.memory.MemoryCategory;
import dev.brivitec.sentientmobs.util.EntityHealthUtil;
import dev.brivitec.sentientmobs.util.FoliaScheduler;

import java.util.HashSet;
import java.util.Set;
import org.bukkit.Chunk;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.world.ChunkLoadEvent;

/**
 * Bridges Bukkit entity, chunk and world events into the AI, memory, village and squad managers.
 * Handlers may run on region threads under Folia, so shared collections here are concurrent.
 */
public class EntityListener implements Listener {

    private final SentientMobs plugin;
    /**
     * Bell tasks add and remove their own handles from different threads, so this needs a
     * concurrent set.
     */
    private final Set<FoliaScheduler.Handle> delayedChunkTasks = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Keyed by world name; a world's entry is dropped when that world unloads.
     */
    private final java.util.Map<String, java.util.ArrayDeque<Long>> pendingChestSweeps = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Only chests the community chest manager recognises are touched. A village id is removed when
     * it names no existing village; an id that is not a valid UUID is left as is. Reputation
     * entries holding zero are removed.
     */
    private void sweepChunkForStaleChestData(org.bukkit.Chunk chunk) {
        for (org.bukkit.block.BlockState state : chunk.getTileEntities()) {
            if (!(state instanceof org.bukkit.block.TileState))
                continue;
            if (!(state instanceof org.bukkit.block.Chest chest))
                continue;

            if (plugin.getCommunityChestManager() == null
                    || !plugin.getCommunityChestManager().isCommunityChest(chest.getBlock()))
                continue;

            org.bukkit.block.TileState tile = (org.bukkit.block.TileState) state;
            org.bukkit.persistence.PersistentDataContainer pdc = tile.getPersistentDataContainer();

            org.bukkit.NamespacedKey villageIdKey = plugin.getVillageManager().getVillageIdKey();
            if (pdc.has(villageIdKey, org.bukkit.persistence.PersistentDataType.STRING)) {
                String id = pdc.get(villageIdKey, org.bukkit.persistence.PersistentDataType.STRING);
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

            // Iterates over a copy because keys are removed from the container inside the loop.
            for (org.bukkit.NamespacedKey k : new java.util.ArrayList<>(pdc.getKeys())) {
                if (k == null)
                    continue;
                if (k.getKey().startsWith("rep_")) {
                    Integer v = pdc.get(k, org.bukkit.persistence.PersistentDataType.INTEGER);
                    if (v == null || v == 0)
                        pdc.remove(k);
                }
            }

            // The block state is a snapshot, so the edits are lost unless written back here.
            tile.update();
        }
    }

    @EventHandler
    public void onWorldUnload(org.bukkit.event.world.WorldUnloadEvent event) {
        pendingChestSweeps.remove(event.getWorld().getName());
        // Ids are collected before unregistering so the squad manager still receives the full set
        // at the end.
        java.util.Set<java.util.UUID> worldEntityIds = new java.util.HashSet<>();
        for (org.bukkit.entity.LivingEntity entity : event.getWorld().getLivingEntities()) {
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
            // Villages must be removed first because their ids are passed on to the politics
            // manager.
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

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        Chunk loadedChunk = event.getChunk();
        try {
            // Under Folia, touching entities outside the owning region throws
            // IllegalStateException. Only the entity registration is skipped then; bells are still
            // handled below.
            for (Entity entity : loadedChunk.getEntities()) {
                if (entity instanceof LivingEntity living) {
                    registerIfSupported(living);
                }
            }
        } catch (IllegalStateException foliaRegionViolation) {
            plugin.getDebugLogger().debug("Folia region violation in chunk load entities: " + foliaRegionViolation.getMessage());
        }

        for (org.bukkit.block.BlockState state : loadedChunk.getTileEntities()) {
            if (state.getType() == org.bukkit.Material.BELL) {
                final org.bukkit.World world = state.getWorld();
                final org.bukkit.Location bellLocation = state.getLocation();
                plugin.getCommunityChestManager().checkAndGenerateChest(bellLocation);
                // Arithmetic shift gives the chunk coordinate, rounding down for negatives: block
                // x 37 gives chunk 2, block x -1 gives chunk -1.
                final int bellChunkX = bellLocation.getBlockX() >> 4;
                final int bellChunkZ = bellLocation.getBlockZ() >> 4;
                // The handle exists only after scheduling returns, so the task reads it through
                // this array to remove itself from the tracked set.
                final FoliaScheduler.Handle[] ref = new FoliaScheduler.Handle[1];
                FoliaScheduler.Handle handle = FoliaScheduler.locationLater(
                        bellLocation,
                        () -> {
                            // Self-removal keeps the tracked set holding only tasks that have not
                            // run yet.
                            if (ref[0] != null)
                                delayedChunkTasks.remove(ref[0]);
                            if (!plugin.isEnabled())
                                return;
                            if (plugin.getCommunityChestManager() == null
                                    || plugin.getVillageManager() == null)
                                return;
                            // The task runs 20 ticks later. By then the chunk may be unloaded or
                            // the bell broken, and both cases are skipped.
                            if (world == null || !world.isChunkLoaded(bellChunkX, bellChunkZ))
                                return;
                            if (world.getBlockAt(bellLocation).getType() != org.bukkit.Material.BELL) {
                                return;
                            }
                            try {
                                // Villagers within 32 blocks horizontally and 8 vertically of the
                                // bell are registered.
                                for (org.bukkit.entity.Entity e : world.getNearbyEntities(bellLocation, 32, 8, 32)) {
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
                if (handle != null)
                    delayedChunkTasks.add(handle);
            }
        }
    }

    public void cancelDelayedTasks() {
        // Iterates over a copy because running tasks remove their handles at the same time. A
        // failing cancel is ignored so the remaining handles are still cancelled.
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
        Entity entity;
        if (!((entity = event.getEntity()) instanceof LivingEntity)) {
            return;
        }
        LivingEntity livingEntity = (LivingEntity) entity;

        LivingEntity target = event.getTarget();
        if (target == null) {
            return;
        }

        // Allies never target each other. A diplomacy error is ignored and handling continues as
        // if they were not allies.
        try {
            if (plugin.getVillageDiplomacyManager() != null
                    && plugin.getVillageDiplomacyManager().areAllies(livingEntity, target)) {
                event.setCancelled(true);
                return;
            }
        } catch (Throwable ignored) {
        }

        // Cows, sheep and horses never take their target from this event, but an allied target is
        // still cancelled above.
        if (livingEntity instanceof org.bukkit.entity.Cow || livingEntity instanceof org.bukkit.entity.Sheep
                || livingEntity instanceof org.bukkit.entity.Horse) {
            return;
        }

        StateMachine stateMachine = plugin.getAiManager().getStateMachine(livingEntity.getUniqueId());
        if (stateMachine != null) {
            stateMachine.getContext().setTarget(target);
            plugin.getMemoryManager().recordObservation(
                    livingEntity, target, target.getLocation(), MemoryCategory.TARGET, 10.0
            );

            plugin.getDebugLogger().debug(livingEntity.getType() + " targeting " + target.getType());
        }
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        Entity entity;
        if (!((entity = event.getEntity()) instanceof LivingEntity)) {
            return;
        }
        LivingEntity livingEntity = (LivingEntity) entity;

        // Herd defense runs for any player hit on a herd animal, even one without a state machine
        // and even if the hit is cancelled below.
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
            // Health is clamped at zero: 6 health and 8 final damage give 0, not -2. The
            // percentage is used only for the debug log.
            double projectedHealth = Math.max(0, livingEntity.getHealth() - event.getFinalDamage());
            double healthPercent = EntityHealthUtil.getHealthPercent(livingEntity, projectedHealth);

            if (event instanceof EntityDamageByEntityEvent damageEvent) {
                Entity damagerEntity = damageEvent.getDamager();
                // Skeleton friendly fire, by arrow or melee, is cancelled before anything is
                // recorded about the damage.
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
                    // 100 is 10 squared. The attacker replaces the current target only when there
                    // is none, the target is in another world, or it is more than 10 blocks away.
                    if (currentTarget == null ||
                            !livingEntity.getWorld().equals(currentTarget.getWorld()) ||
                            livingEntity.getLocation().distanceSquared(currentTarget.getLocation()) > 100) {
                        stateMachine.getContext().setTarget(attacker);
                    }
                }

                if (livingEntity instanceof Villager villager && damagerEntity instanceof Player player) {
                    handleVillagerAttackedByPlayer(villager, player, stateMachine);

                    // Any error here is ignored, including a missing politics manager, so the
                    // threat and reputation steps still run.
                    try {
                        plugin.getVillagePoliticsManager().handleAttackOnCouncil(villager, player);
                    } catch (Throwable ignored) {
                    }

                    if (plugin.getVillagePoliticsManager() != null) {
                        plugin.getVillagePoliticsManager().handleVillageThreat(villager, player);
                    }

                    try {
                        int penalty = plugin.getConfigManager().getReputationAttackPenalty();
                        // The configured penalty is negated, so a value of 5 lowers reputation by
                        // 5.
                        plugin.getVillagePoliticsManager().adjustReputation(player, villager.getLocation(), -penalty);
                    } catch (Throwable ignored) {
                    }
                }

                if (livingEntity instanceof Villager guardVillager && damagerEntity instanceof org.bukkit.entity.Monster monster) {
                    VillagerDefenseBehavior.requestGolemSupport(guardVillager, monster);

                    if (plugin.getVillagePoliticsManager() != null) {
                        plugin.getVillagePoliticsManager().handleVillageThreat(guardVillager, monster);
                    }
                }

                if (plugin.getConfigManager().isDebugEnabled()) {
                    plugin.getDebugLogger().debug(String.format("%s damaged by %s (%.1f%% HP)",
                            livingEntity.getType(), damagerEntity.getType(), healthPercent * 100));
                }

                // Sword-wielding skeletons: cap melee damage and enforce a cooldown between hits
                try {
                    // This runs only when the victim has a state machine. The cooldown is stored
                    // on the attacker's state machine. An attacker without one has its damage
                    // capped but gets no cooldown.
                    if ((damagerEntity instanceof org.bukkit.entity.Skeleton || damagerEntity instanceof org.bukkit.entity.Stray)
                            && damagerEntity instanceof org.bukkit.entity.LivingEntity mobAttacker) {
                        org.bukkit.inventory.ItemStack main = mobAttacker.getEquipment() != null ? mobAttacker.getEquipment().getItemInMainHand() : null;
                        if (main != null && main.getType().name().endsWith("_SWORD")) {
                            StateMachine attackerSm = plugin.getAiManager().getStateMachine(mobAttacker.getUniqueId());
                            long now = System.currentTimeMillis();
                            Long nextAllowed = attackerSm != null ? attackerSm.getContext().getMemory("skeleton_next_melee_attack_ms", Long.class) : null;
                            if (nextAllowed != null && now < nextAllowed) {
                                damageEvent.setCancelled(true);
                            } else {
                                // The cap applies to base damage: a hit of 7 becomes 2.0. A hit at
                                // 1000 ms blocks further hits until 1800 ms.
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
    }

    private void handleVillagerAttackedByPlayer(Villager villager, Player player,
                                                StateMachine stateMachine) {
        VillagerDefenseBehavior defense = null;
        // Only the first active defense behavior is notified.
        for (Behavior behavior : stateMachine.getActiveBehaviors()) {
            if (behavior instanceof VillagerDefenseBehavior vdb) {
                defense = vdb;
                break;
            }
        }

        if (defense != null) {
            defense.onPlayerAttack(player, villager);
        } else {
            // Without an active defense behavior, the attacker and time are kept in memory for
            // later pickup.
            stateMachine.getContext().setMemory("defense_pending_attacker", player.getUniqueId());
            stateMachine.getContext().setMemory("defense_pending_time", System.currentTimeMillis());
        }

        if (plugin.getConfigManager().isDebugEnabled()) {
            plugin.getDebugLogger().debug(String.format("Villager attacked by player %s at %s",
                    player.getName(), formatLocation(villager.getLocation())));
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();

        // A player's death clears grudges held by village and herd defense. The place of death is
        // recorded as dangerous.
        VillagerDefenseBehavior.checkForgivePlayer(player);
        HerdDefenseBehavior.checkForgivePlayer(player);
        plugin.getMemoryManager().recordWorldDanger(
                player.getLocation(), 32, 1200, 85.0
        );

        if (plugin.getConfigManager().isDebugEnabled()) {
            plugin.getDebugLogger().debug("Player " + player.getName() + " died - forgiven by village defense and herd defense");
        }
    }

}
