package dev.brivitec.sentientmobs.ai.manager;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.core.BehaviorContext;
import dev.brivitec.sentientmobs.util.EntityCompat;
import dev.brivitec.sentientmobs.util.FoliaScheduler;
import dev.brivitec.sentientmobs.util.LocationUtil;
import dev.brivitec.sentientmobs.util.ParticleCompat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;

/**
 * Tracks village bells and community chests, summons iron golems near chests, and moves items in
 * and out of chest inventories. The timed maps are pruned by cleanup(), which a repeating global
 * timer runs once a minute.
 */
public class CommunityChestManager {

    private final SentientMobs plugin;
    private FoliaScheduler.Handle cleanupTask;

    // Data Storage
    private final Set<Location> knownBells = ConcurrentHashMap.newKeySet();
    private final Set<Location> knownCommunityChests = ConcurrentHashMap.newKeySet();
    
    private final Map<UUID, Boolean> chestOpenedByPlayer = new ConcurrentHashMap<>();

    // Player -> chest key -> open snapshot
    private final Map<UUID, Map<String, ChestOpen>> chestOpenSnapshot = new ConcurrentHashMap<>();

    // Villager -> time they became hungry
    private final Map<UUID, Long> hungryVillagers = new ConcurrentHashMap<>();

    private final Map<String, Long> golemSummonCooldowns = new ConcurrentHashMap<>();

    private final Map<UUID, Long> supplyManagerAssignmentTimes = new ConcurrentHashMap<>();

    private final Map<String, Long> supplyManagerCleanupCooldowns = new ConcurrentHashMap<>();

    private final Map<String, Integer> supplyCountCache = new ConcurrentHashMap<>();
    private final Map<String, Long> supplyCountTimestamps = new ConcurrentHashMap<>();

    private int maxSupplyManagers = 2;

    // Chest key -> last miss time
    private final Map<String, Long> chestMissCache = new ConcurrentHashMap<>();

    private final Map<UUID, UUID> foodClaims = new ConcurrentHashMap<>();
    private final Map<UUID, Long> foodClaimTimes = new ConcurrentHashMap<>();

    private final Map<String, Long> supplyManagerRotationTimes = new ConcurrentHashMap<>();

    /**
     * Tops up the village golems to the configured raid-defense count.
     */
    public void maintainRaidDefenseGolems(org.bukkit.block.Chest chest) {
        if (chest == null || chest.getWorld() == null) return;
        if (!plugin.getConfigManager().isRaidDefenseEnabled()) return;
        if (!plugin.getConfigManager().isVillagerGolemAutoSpawnEnabled()) return;

        int radius = plugin.getConfigManager().getRaidDefenseVillageRadius();
        int desired = Math.max(1, plugin.getConfigManager().getRaidDefenseRequiredGolems());
        int existing = countVillageGolems(chest.getLocation(), radius);
        if (existing >= desired) return;

        // The ":raid" suffix keeps this cooldown apart from the normal summon key, while the world
        // prefix still lets clearWorld remove it.
        String key = villageKey(chest.getLocation(), radius) + ":raid";
        long now = System.currentTimeMillis();
        Long lastSummon = golemSummonCooldowns.get(key);
        // Fixed 10 s cooldown, independent of the configured summon cooldown.
        if (lastSummon != null && now - lastSummon < 10_000L) return;

        int spawned = 0;
        while (existing + spawned < desired) {
            Location spawnLocation = findGolemSpawnLocation(chest.getLocation(), 10);
            // Stops the loop when no spot is found, so a crowded area cannot spin forever.
            if (spawnLocation == null) break;

            IronGolem golem = (IronGolem) chest.getWorld().spawnEntity(spawnLocation, EntityType.IRON_GOLEM);
            // A golem that is not player-created may turn on players, as a village golem does.
            golem.setPlayerCreated(false);
            plugin.getAiManager().registerEntity(golem);
            spawned++;

            chest.getWorld().spawnParticle(
                    ParticleCompat.byName("HAPPY_VILLAGER", "VILLAGER_HAPPY"),
                    spawnLocation.clone().add(0, 1.8, 0),
                    10,
                    0.4,
                    0.4,
                    0.4,
                    0.0);
            chest.getWorld().playSound(spawnLocation, Sound.ENTITY_IRON_GOLEM_REPAIR, 1.0F, 0.9F);
        }

        // Cooldown is stamped only if something spawned, so a failed search retries on the next
        // call.
        if (spawned > 0) {
            golemSummonCooldowns.put(key, now);
            plugin.getDebugLogger().mobAI("Village", key, "Summoned " + spawned + " raid defense golem(s)");
        }
    }

    public boolean returnSupplyItem(org.bukkit.block.Chest chest, Material material) {
        if (chest == null || material == null || material == Material.AIR) return false;
        boolean success = depositItem(chest, new ItemStack(material, 1));
        if (!success) {
            plugin.getDebugLogger().mobAI("SupplyManager", "return", "Failed to return " + material + " to chest - inventory full");
        }
        return success;
    }

    public boolean depositItem(org.bukkit.block.Chest chest, org.bukkit.inventory.ItemStack stack) {
        // Nothing to deposit counts as success.
        if (chest == null || stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0) return true;
        // Checked before adding, so a stack that won't fully fit is never partly inserted.
        if (!canAcceptItems(chest, List.of(stack))) return false;
        java.util.Map<Integer, org.bukkit.inventory.ItemStack> leftover = chest.getInventory().addItem(stack);
        return leftover.isEmpty();
    }

    public boolean depositItems(org.bukkit.block.Chest chest, java.util.Collection<org.bukkit.inventory.ItemStack> stacks) {
        if (chest == null || stacks == null || stacks.isEmpty()) return true;
        // All stacks are checked together before any is added.
        if (!canAcceptItems(chest, stacks)) return false;

        for (org.bukkit.inventory.ItemStack stack : stacks) {
            if (stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0) continue;
            // Adds a copy so the caller's stacks stay unchanged.
            if (!chest.getInventory().addItem(stack.clone()).isEmpty()) return false;
        }
        return true;
    }

    /**
     * Dry run on copies: each stack first tops up similar partial stacks, then fills empty slots.
     * For example, 70 bread with max 64 against a slot holding 60 puts 4 there, then 64 and 2 into
     * empty slots. All stacks share one simulated copy, so two stacks competing for the same space
     * are caught.
     */
    public boolean canAcceptItems(org.bukkit.block.Chest chest, java.util.Collection<org.bukkit.inventory.ItemStack> stacks) {
        if (chest == null || stacks == null || stacks.isEmpty()) return true;
        org.bukkit.inventory.Inventory inventory = chest.getInventory();
        org.bukkit.inventory.ItemStack[] simulated = inventory.getContents();
        for (int i = 0; i < simulated.length; i++) {
            // Each slot is cloned so the setAmount calls below only touch the copy.
            simulated[i] = simulated[i] != null ? simulated[i].clone() : null;
        }

        for (org.bukkit.inventory.ItemStack incoming : stacks) {
            if (incoming == null || incoming.getType() == Material.AIR || incoming.getAmount() <= 0) continue;
            int remaining = incoming.getAmount();
            int maxStack = incoming.getMaxStackSize();

            for (int i = 0; i < simulated.length && remaining > 0; i++) {
                org.bukkit.inventory.ItemStack slot = simulated[i];
                if (slot == null || slot.getType() != incoming.getType() || !slot.isSimilar(incoming)) continue;
                // Room is capped by the smaller max stack size of the two stacks.
                int room = Math.max(0, Math.min(maxStack, slot.getMaxStackSize()) - slot.getAmount());
                int put = Math.min(room, remaining);
                slot.setAmount(slot.getAmount() + put);
                remaining -= put;
            }

            for (int i = 0; i < simulated.length && remaining > 0; i++) {
                if (simulated[i] != null) continue;
                int put = Math.min(maxStack, remaining);
                org.bukkit.inventory.ItemStack placed = incoming.clone();
                placed.setAmount(put);
                simulated[i] = placed;
                remaining -= put;
            }

            if (remaining > 0) return false;
        }

        return true;
    }

    public boolean removeItems(org.bukkit.inventory.Inventory inventory, Material material, int amount) {
        if (inventory == null || material == null || amount <= 0) return false;
        // Counts first, so nothing is removed unless the full amount is present. Matching is by
        // type only, ignoring item meta.
        if (countItems(inventory, material) < amount) return false;

        int remaining = amount;
        for (int i = 0; i < inventory.getSize() && remaining > 0; i++) {
            org.bukkit.inventory.ItemStack item = inventory.getItem(i);
            if (item == null || item.getType() != material) continue;
            int take = Math.min(item.getAmount(), remaining);
            item.setAmount(item.getAmount() - take);
            remaining -= take;
            // Writes the reduced stack back and empties the slot at zero.
            inventory.setItem(i, item.getAmount() <= 0 ? null : item);
        }
        return true;
    }

    public int countItems(org.bukkit.inventory.Inventory inventory, Material material) {
        if (inventory == null || material == null) return 0;
        int count = 0;
        for (org.bukkit.inventory.ItemStack item : inventory.getContents()) {
            if (item != null && item.getType() == material) {
                count += item.getAmount();
            }
        }
        return count;
    }

    public boolean isPreparedVillagerFood(Material mat) {
        return mat == Material.BREAD
                || mat == Material.POTATO
                || mat == Material.CARROT
                || mat == Material.BEETROOT
                || mat == Material.APPLE;
    }

    public void maintainVillageGolems(Villager villager, BehaviorContext context) {
        if (villager == null || context == null || villager.getWorld() == null) return;
        if (!plugin.getConfigManager().isVillagerGolemAutoSpawnEnabled()) return;

        // Per-villager throttle: the nearest-chest search runs at most once every 20 s per
        // villager.
        Long lastCheck = context.getMemory("village_golem_check_ms", Long.class);
        long now = System.currentTimeMillis();
        if (lastCheck != null && now - lastCheck < 20_000L) return;
        context.setMemory("village_golem_check_ms", now);

        int radius = plugin.getConfigManager().getVillagerGolemVillageRadius();
        org.bukkit.block.Chest chest = findNearestCommunityChest(villager.getLocation(), radius);
        if (chest == null) return;

        maintainVillageGolems(chest);
    }

    public void maintainVillageGolems(org.bukkit.block.Chest chest) {
        if (chest == null || chest.getWorld() == null) return;
        if (!plugin.getConfigManager().isVillagerGolemAutoSpawnEnabled()) return;

        int radius = plugin.getConfigManager().getVillagerGolemVillageRadius();
        int maxGolems = Math.max(1, plugin.getConfigManager().getVillagerGolemMaxPerVillage());
        int existing = countVillageGolems(chest.getLocation(), radius);
        if (existing >= maxGolems) return;

        String key = villageKey(chest.getLocation(), radius);
        long now = System.currentTimeMillis();
        Long lastSummon = golemSummonCooldowns.get(key);
        // Ticks to milliseconds at 50 ms per tick, so 600 ticks is 30 000 ms.
        long cooldownMs = plugin.getConfigManager().getVillagerGolemSummonCooldownTicks() * 50L;
        if (lastSummon != null && now - lastSummon < cooldownMs) return;

        Location spawnLocation = findGolemSpawnLocation(chest.getLocation(), 8);
        if (spawnLocation == null) return;

        IronGolem golem = (IronGolem) chest.getWorld().spawnEntity(spawnLocation, EntityType.IRON_GOLEM);
        golem.setPlayerCreated(false);
        plugin.getAiManager().registerEntity(golem);
        golemSummonCooldowns.put(key, now);

        chest.getWorld().spawnParticle(
                ParticleCompat.byName("HAPPY_VILLAGER", "VILLAGER_HAPPY"),
                spawnLocation.clone().add(0, 1.8, 0),
                12,
                0.4,
                0.4,
                0.4,
                0.0);
        chest.getWorld().playSound(spawnLocation, Sound.ENTITY_IRON_GOLEM_REPAIR, 1.0F, 0.9F);
        plugin.getDebugLogger().mobAI("Village", key, "Summoned an iron golem for village defense");
    }

    private int countVillageGolems(Location center, int radius) {
        int count = 0;
        // getNearbyEntities takes half-extents, so this counts golems in a cube 2*radius wide,
        // player-built golems included.
        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, radius, radius)) {
            if (entity instanceof IronGolem golem && !golem.isDead() && golem.isValid()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Scans square rings from 3 out to radius. The continue skips interior cells, so each ring
     * only tests its border; r = 3 gives 24 columns. Starting at 3 keeps golems off the chest
     * itself.
     */
    private Location findGolemSpawnLocation(Location center, int radius) {
        for (int r = 3; r <= radius; r++) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    if (Math.abs(x) != r && Math.abs(z) != r) continue;
                    Location safe = LocationUtil.findSafeY(center.clone().add(x, 0, z));
                    if (safe == null || !LocationUtil.isSafeLocation(safe)) continue;
                    Block feet = safe.getBlock();
                    // Requires the block two above the feet to be passable, as head room for the
                    // tall golem.
                    if (!LocationUtil.isPassable(feet.getRelative(BlockFace.UP, 2))) continue;
                    if (feet.getType() == Material.CHEST || feet.getRelative(BlockFace.DOWN).getType() == Material.CHEST) continue;
                    return safe;
                }
            }
        }
        return null;
    }

    /**
     * Groups chests into square cells at least 16 blocks wide, so nearby chests share one golem
     * cooldown. With radius 40, block x -1 gives floorDiv -1 and not 0, so negative coordinates
     * never share cell 0. Keys start with "world:" because clearWorld matches on that prefix.
     */
    private String villageKey(Location location, int radius) {
        int grid = Math.max(16, radius);
        return location.getWorld().getName() + ":"
                + Math.floorDiv(location.getBlockX(), grid) + ":"
                + Math.floorDiv(location.getBlockZ(), grid);
    }

    /**
     * Any material not listed, including non-food, gets 24.
     */
    private double nutritionValue(Material mat) {
        if (mat == Material.BREAD) return 42.0D;
        if (mat == Material.APPLE) return 32.0D;
        if (mat == Material.CARROT || mat == Material.POTATO) return 26.0D;
        if (mat == Material.BEETROOT) return 18.0D;
        return 24.0D;
    }

    /**
     * Takes from the first matching slot only, up to maxAmount. Returns null when no slot matches.
     */
    private ItemStack takeRaidLoot(org.bukkit.inventory.Inventory inventory, Material material, int maxAmount) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType() != material || item.getAmount() <= 0) continue;
            return takeFromSlot(inventory, slot, Math.min(maxAmount, item.getAmount()));
        }
        return null;
    }

    private ItemStack takeFromSlot(org.bukkit.inventory.Inventory inventory, int slot, int amount) {
        ItemStack item = inventory.getItem(slot);
        if (item == null || item.getType() == Material.AIR || item.getAmount() <= 0) return null;
        // Always takes at least one item, even when amount is zero or negative.
        int taken = Math.max(1, Math.min(amount, item.getAmount()));
        ItemStack stolen = item.clone();
        stolen.setAmount(taken);
        item.setAmount(item.getAmount() - taken);
        inventory.setItem(slot, item.getAmount() <= 0 ? null : item);
        return stolen;
    }

    private int raidLootAmount(Material material) {
        if (material == Material.EMERALD_BLOCK || material == Material.IRON_BLOCK || material == Material.DIAMOND) return 1;
        if (material == Material.EMERALD || material == Material.IRON_INGOT || material == Material.GOLD_INGOT) return 2;
        if (material == Material.WHEAT_SEEDS || material == Material.BEETROOT_SEEDS) return 8;
        return 4;
    }

    // --- Maintenance ---

    public void cleanup() {
        long now = System.currentTimeMillis();
        
        // Cleanup hungry villager registry (Remove if hungry for > 90 seconds)
        hungryVillagers.entrySet().removeIf(entry -> now - entry.getValue() > 90000); 

        // Cleanup supply manager assignments for dead villagers
        supplyManagerAssignmentTimes.keySet().removeIf(id -> {
            org.bukkit.entity.Entity entity = EntityCompat.getEntity(id);
            if (entity == null) {
                // On Folia an unresolved entity keeps its entry
                return !FoliaScheduler.isFolia();
            }
            if (!(entity instanceof Villager v) || !v.isValid() || v.isDead() || !isSupplyManager(v)) {
                return true;
            }
            return false;
        });

        // Expire stale food claims and villager->claim mappings
        foodClaimTimes.entrySet().removeIf(entry -> now - entry.getValue() > 15000L);
        foodClaims.keySet().removeIf(id -> !foodClaimTimes.containsKey(id));

        // Clean chest miss cache
        chestMissCache.entrySet().removeIf(entry -> now - entry.getValue() > 5000);
        // Uses the same order as the food claims: the timestamps expire first, then the counts
        // that have lost their timestamp.
        supplyCountTimestamps.entrySet().removeIf(entry -> now - entry.getValue() > 2000L);
        supplyCountCache.keySet().removeIf(key -> !supplyCountTimestamps.containsKey(key));
        supplyManagerRotationTimes.entrySet().removeIf(entry -> now - entry.getValue() > 60_000L);
        supplyManagerCleanupCooldowns.entrySet().removeIf(entry -> now - entry.getValue() > 30_000L);

        // Clean chest open snapshots
        pruneChestOpenSnapshots();
        golemSummonCooldowns.entrySet().removeIf(entry -> {
            // Uses the larger of the fixed 10 s raid cooldown and the configured cooldown, so
            // neither a raid key nor a normal key is dropped while it is still blocking a summon.
            long cooldownMs = Math.max(10_000L, plugin.getConfigManager().getVillagerGolemSummonCooldownTicks() * 50L);
            return now - entry.getValue() > cooldownMs;
        });
    }

    private void startCleanupTask() {
        if (plugin == null) return;
        // Stops any running timer first, so a restart never leaves two timers.
        stopCleanupTask();
        // 1200 ticks is 60 s at 20 ticks per second, for both the first delay and the period.
        // Errors are logged as warnings instead of escaping the timer.
        cleanupTask = FoliaScheduler.globalTimer(() -> {
            try {
                cleanup();
            } catch (Throwable t) {
                plugin.getLogger().warning("Community chest cleanup failed: " + t.getMessage());
            }
        }, 1200L, 1200L);
    }

    private void stopCleanupTask() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
    }

    public void shutdown() {
        stopCleanupTask();
        clear();
    }

    public void clear() {
        knownBells.clear();
        knownCommunityChests.clear();
        chestOpenedByPlayer.clear();
        chestOpenSnapshot.clear();
        hungryVillagers.clear();
        golemSummonCooldowns.clear();
        supplyManagerAssignmentTimes.clear();
        supplyManagerCleanupCooldowns.clear();
        supplyCountCache.clear();
        supplyCountTimestamps.clear();
        chestMissCache.clear();
        foodClaims.clear();
        foodClaimTimes.clear();
        supplyManagerRotationTimes.clear();
        // Also reloads the supply-manager limit from config, so shutdown reads config too.
        maxSupplyManagers = plugin.getConfigManager().getVillagerSupplyMaxPerVillage();
    }

    public void clearWorld(World world) {
        if (world == null) return;
        String name = world.getName();
        // The trailing colon keeps a world named "world" from matching keys of "world_nether".
        // UUID-keyed maps are left alone because their keys carry no world.
        String prefix = name + ":";

        knownBells.removeIf(loc -> isInWorld(loc, name));
        knownCommunityChests.removeIf(loc -> isInWorld(loc, name));

        chestMissCache.keySet().removeIf(key -> key != null && key.startsWith(prefix));

        supplyCountCache.keySet().removeIf(key -> key != null && key.startsWith(prefix));
        supplyCountTimestamps.keySet().removeIf(key -> key != null && key.startsWith(prefix));
        supplyManagerRotationTimes.keySet().removeIf(key -> key != null && key.startsWith(prefix));
        golemSummonCooldowns.keySet().removeIf(key -> key != null && key.startsWith(prefix));
        supplyManagerCleanupCooldowns.keySet().removeIf(key -> key != null && key.startsWith(prefix));
    }

    private static boolean isInWorld(Location location, String worldName) {
        // A location with no world never matches.
        return location != null && location.getWorld() != null
                && worldName.equals(location.getWorld().getName());
    }
}
