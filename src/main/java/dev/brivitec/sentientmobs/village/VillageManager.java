/*
 * Keeps a registry of villages keyed by UUID, each anchored to a community chest. A chest index
 * maps the "world:x:y:z" key of the chest's canonical half (the one with the lowest coordinates)
 * to the village id. Registration, lookups near a location and entity tagging all read and write
 * these two maps under the manager's lock, and chests and entities carry the village id in
 * persistent data so they can be matched again later. save() rewrites villages.yml from memory.
 * load() runs once from the constructor, and if any entry cannot be read it sets
 * persistenceUnsafe, after which save() writes nothing.
 */
package dev.brivitec.sentientmobs.village;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.manager.CommunityChestManager;
import dev.brivitec.sentientmobs.event.VillageLeaderChangeReason;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.persistence.PersistentDataType;

public final class VillageManager {
    /**
     * Written into the file as data-version; load() refuses a file with a higher version and flags
     * a migration for a lower one.
     */
    private static final int DATA_VERSION = 2;
    private final SentientMobs plugin;
    private CommunityChestManager chestManager;
    private final Map<UUID, Village> villages = new HashMap<>();
    /**
     * Keys come from locationKey() of the canonical chest half, for example "world:10:64:-3", so
     * both halves of a double chest share one entry.
     */
    private final Map<String, UUID> chestIndex = new HashMap<>();
    private final VillageNameGenerator nameGenerator = new VillageNameGenerator();
    private final VillageSignManager signManager;
    private final NamespacedKey villageIdKey;
    private final NamespacedKey villageNameKey;
    private final File dataFile;
    /**
     * Set only by load() when the file cannot be read in full; from then on save() returns early,
     * so the file on disk is kept as it was.
     */
    private boolean persistenceUnsafe;
    /**
     * Limits the unsafe-persistence warning in save() to a single log line.
     */
    private boolean persistenceWarningLogged;
    /**
     * True when the loaded file had a lower data version; cleared only after a successful write.
     */
    private boolean migrationPending;
    private boolean dirty;

    public VillageManager(SentientMobs plugin, CommunityChestManager chestManager) {
        this.plugin = plugin;
        this.chestManager = chestManager;
        this.signManager = new VillageSignManager(plugin);
        this.villageIdKey = new NamespacedKey(plugin, "village_id");
        this.villageNameKey = new NamespacedKey(plugin, "village_name");
        this.dataFile = new File(plugin.getDataFolder(), "villages.yml");
        // Runs last, after dataFile and both keys are assigned, because load() reads through
        // dataFile and plugin.
        load();
    }

    public void refreshChestManager(CommunityChestManager chestManager) {
        this.chestManager = chestManager;
    }

    /**
     * Resolves the location to the canonical chest half first, so a click on either half reaches
     * the same village. There are three paths: the chest is already indexed, in which case the
     * chest is retagged and the sign checked; the chest block carries the id of a known village,
     * which is then moved to this chest; otherwise a new village is created. Returns null when
     * there is no world or no chest location.
     */
    public synchronized Village registerCommunityChest(Location location) {
        Location canonical = canonicalChestLocation(location);
        if (canonical == null || canonical.getWorld() == null) {
            return null;
        }

        String key = locationKey(canonical);
        UUID existingId = chestIndex.get(key);
        // An index entry whose id is missing from the map falls through to full registration,
        // which replaces that entry.
        if (existingId != null) {
            Village existing = villages.get(existingId);
            if (existing != null) {
                tagChest(existing);
                // On this path the file is saved only when the sign changed; the new-registration
                // path below always saves.
                if (ensureSign(existing)) {
                    save();
                }
                notifyVillageRegistered(existing);
                return existing;
            }
        }

        // A chest tagged by an earlier registration keeps its village id, so entities already
        // tagged with that id still match.
        UUID persistentId = readVillageId(canonical);
        Village village = persistentId == null ? null : villages.get(persistentId);
        if (village == null) {
            String biome = biomeAt(canonical);
            // With naming disabled, every village is named "Village"; otherwise the name is unique
            // among villages of the same biome.
            String name = plugin.getConfigManager().isVillageNamingEnabled() ? nameGenerator.generateName(biome, villages.values()) : "Village";
            village = new Village(persistentId == null ? UUID.randomUUID() : persistentId, name, biome, canonical, canonical, System.currentTimeMillis());
            villages.put(village.getId(), village);
            plugin.getDebugLogger().debug("Generated village name: " + village.getName());
            plugin.getDebugLogger().debug("Village " + village.getName() + " biome: " + village.getBiome());
        } else {
            village.setChestLocation(canonical);
            if (village.getCenter() == null) {
                village.setCenter(canonical);
            }
        }
        // Index, chest tag and sign are updated before save(), and the politics manager is
        // notified only after the save.
        chestIndex.put(key, village.getId());
        tagChest(village);
        ensureSign(village);
        save();
        plugin.getDebugLogger().debug("Village Chest registered for " + village.getName());
        notifyVillageRegistered(village);
        return village;
    }

    public synchronized Village getVillage(UUID id) {
        return id == null ? null : villages.get(id);
    }

    /**
     * Prefers an already registered village whose chest is within the radius. Otherwise it asks
     * the plugin's current chest manager for the nearest community chest and registers it, so a
     * plain lookup can create and save a new village.
     */
    public synchronized Village getVillageNear(Location location, double radius) {
        if (location == null || location.getWorld() == null) {
            return null;
        }
        Village nearest = findRegisteredVillageNear(location, radius);
        if (nearest != null) {
            if (ensureSign(nearest)) {
                save();
            }
            return nearest;
        }
        CommunityChestManager currentChestManager = plugin.getCommunityChestManager();
        Chest chest = currentChestManager == null ? null : currentChestManager.findNearestCommunityChest(location, radius);
        return chest == null ? null : registerCommunityChest(chest.getLocation());
    }

    /**
     * Compares squared distances to avoid square roots. With radius 10 the limit starts at 100; a
     * chest 6 blocks away gives 36, is taken, and tightens the limit to 36. Because the test is
     * <=, a later village at an equal distance wins. Only chest locations are measured, and
     * villages in other worlds are skipped.
     */
    public synchronized Village findRegisteredVillageNear(Location location, double radius) {
        if (location == null || location.getWorld() == null) {
            return null;
        }
        Village nearest = null;
        double nearestDistance = radius * radius;
        for (Village village : villages.values()) {
            Location chest = village.getChestLocation();
            if (chest == null || chest.getWorld() == null || !chest.getWorld().equals(location.getWorld())) {
                continue;
            }
            double distance = chest.distanceSquared(location);
            if (distance <= nearestDistance) {
                nearestDistance = distance;
                nearest = village;
            }
        }
        return nearest;
    }

    /**
     * The entity's stored village id wins when it parses and names a known village; a malformed or
     * unknown id is ignored. Otherwise the territory radius search is used and the result is
     * written back onto the entity, so the next call takes the fast path.
     */
    public Village getVillageForEntity(Entity entity) {
        if (entity == null) return null;
        if (entity instanceof PersistentDataHolder holder) {
            String vid = holder.getPersistentDataContainer().get(villageIdKey, PersistentDataType.STRING);
            if (vid != null) {
                try {
                    Village v = getVillage(UUID.fromString(vid));
                    if (v != null) return v;
                } catch (Exception ignored) {}
            }
        }
        Village nearby = getVillageNear(entity.getLocation(), plugin.getConfigManager().getVillageTerritoryRadius());
        if (nearby != null && entity instanceof PersistentDataHolder nearbyHolder) {
            tagEntityVillage(nearbyHolder, nearby);
        }
        return nearby;
    }

    /**
     * The name key is written only when the name is non-null; an earlier name value on the holder
     * is then left as it was.
     */
    public void tagEntityVillage(PersistentDataHolder holder, Village village) {
        if (holder == null || village == null) return;
        holder.getPersistentDataContainer().set(villageIdKey, PersistentDataType.STRING, village.getId().toString());
        if (village.getName() != null) {
            holder.getPersistentDataContainer().set(villageNameKey, PersistentDataType.STRING, village.getName());
        }
    }

    public NamespacedKey getVillageIdKey() { return villageIdKey; }
    public NamespacedKey getVillageNameKey() { return villageNameKey; }

    /**
     * Returns an immutable snapshot, so callers can iterate it without holding the lock.
     */
    public synchronized Collection<Village> getVillages() {
        return List.copyOf(villages.values());
    }

    public VillageSignManager getSignManager() {
        return signManager;
    }

    /**
     * Checks every village's sign but writes the file at most once.
     */
    public synchronized void ensureAllSigns() {
        boolean changed = false;
        for (Village village : villages.values()) {
            changed |= ensureSign(village);
        }
        if (changed) {
            save();
        }
    }

    /**
     * Rebuilds the whole file from memory, so villages that were removed disappear from it.
     * Leaders and locations that are null are left out, and relationships are stored by enum
     * constant name. If the write fails, the failure is only logged and the migration flag stays
     * set, so a later saveIfMigrationPending() tries again.
     */
    public synchronized void save() {
        if (persistenceUnsafe) {
            if (!persistenceWarningLogged) {
                plugin.getLogger().warning("Village persistence is marked unsafe; refusing to overwrite " + dataFile.getName() + " until all village entries can be loaded safely.");
                persistenceWarningLogged = true;
            }
            return;
        }
        YamlConfiguration config = new YamlConfiguration();
        config.set("data-version", DATA_VERSION);
        config.createSection("villages");
        for (Village village : villages.values()) {
            String path = "villages." + village.getId();
            config.set(path + ".name", village.getName());
            config.set(path + ".biome", village.getBiome());
            config.set(path + ".discovered-at", village.getDiscoveredAt());
            config.set(path + ".next-villager-number", village.getNextVillagerNumberValue());
            if (village.getLeaderId() != null) {
                config.set(path + ".leader-uuid", village.getLeaderId().toString());
            } else {
                config.set(path + ".leader-uuid", null);
            }
            writeLocation(config, path + ".centre", village.getCenter());
            writeLocation(config, path + ".chest", village.getChestLocation());
            writeLocation(config, path + ".sign", village.getSignLocation());
            writeLocation(config, path + ".leader-last-seen", village.getLeaderLastKnownLocation());
            for (Map.Entry<UUID, VillageRelationship> relationship : village.getRelationships().entrySet()) {
                config.set(path + ".relationships." + relationship.getKey(), relationship.getValue().name());
            }
        }
        try {
            // A folder that cannot be created is only logged; config.save then throws, and that
            // exception is caught below.
            if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
                plugin.getLogger().warning("Could not create plugin data folder for village persistence.");
            }
            config.save(dataFile);
            migrationPending = false;
            dirty = false;
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not save villages.yml: " + exception.getMessage());
        }
    }

    public synchronized void markDirty() {
        dirty = true;
    }

    /**
     * Writes an older-format file back once in the current format; does nothing while persistence
     * is unsafe.
     */
    public synchronized void saveIfMigrationPending() {
        if (migrationPending && !persistenceUnsafe) {
            save();
        }
    }

    public synchronized void clear() {
        // Saves before emptying the maps, so the file keeps every village that was in memory.
        save();
        villages.clear();
        chestIndex.clear();
    }

    /**
     * Selects villages by the world name of their chest location and returns without saving when
     * none match. Villager names are cleared while the Village objects are still in the map. After
     * that, index entries are dropped either by their "name:" key prefix or by a removed id, and
     * relationships from the remaining villages to the removed ones are dropped.
     */
    public synchronized List<UUID> removeWorld(World world) {
        if (world == null) {
            return List.of();
        }
        String name = world.getName();
        List<UUID> removed = new ArrayList<>();
        for (Village village : villages.values()) {
            if (isInWorld(village.getChestLocation(), name)) {
                removed.add(village.getId());
            }
        }
        if (removed.isEmpty()) {
            return removed;
        }
        if (plugin.getVillagerNameGenerator() != null) {
            for (Village village : villages.values()) {
                if (isInWorld(village.getChestLocation(), name)) {
                    plugin.getVillagerNameGenerator().clearVillageNames(village);
                }
            }
        }
        for (UUID id : removed) {
            villages.remove(id);
        }
        // The colon in the prefix keeps world "world" from matching a key such as
        // "world_nether:1:2:3".
        chestIndex.entrySet().removeIf(entry -> (entry.getKey() != null && entry.getKey().startsWith(name + ":"))
                || (entry.getValue() != null && removed.contains(entry.getValue())));
        for (Village village : villages.values()) {
            for (UUID id : removed) {
                village.removeRelationship(id);
            }
        }
        save();
        return removed;
    }

    /**
     * Returns false for a null or unknown id. Villager names are cleared only when the village has
     * a chest location. Index entries and other villages' relationships that point at this id are
     * removed before the save.
     */
    public synchronized boolean removeVillage(UUID villageId) {
        if (villageId == null) {
            return false;
        }
        Village village = villages.remove(villageId);
        if (village == null) {
            return false;
        }
        Location chestLocation = village.getChestLocation();
        if (plugin.getVillagerNameGenerator() != null && chestLocation != null) {
            plugin.getVillagerNameGenerator().clearVillageNames(village);
        }
        chestIndex.entrySet().removeIf(entry -> villageId.equals(entry.getValue()));
        for (Village other : villages.values()) {
            other.removeRelationship(villageId);
        }
        save();
        return true;
    }

    /**
     * tagChest() writes the id to both halves, so breaking either half finds the village. Nothing
     * happens for a block without a tile state, without the tag, or with a tag that is not a valid
     * UUID.
     */
    public synchronized void removeVillageByChest(Block block) {
        if (block == null) return;
        if (block.getState() instanceof org.bukkit.block.TileState tileState) {
            String id = tileState.getPersistentDataContainer().get(villageIdKey, PersistentDataType.STRING);
            if (id == null) return;
            try {
                removeVillage(UUID.fromString(id));
            } catch (IllegalArgumentException ignored) {}
        }
    }

    private static boolean isInWorld(Location location, String worldName) {
        return location != null && location.getWorld() != null && worldName.equals(location.getWorld().getName());
    }

    /**
     * Reports a change when the sign manager does, or when the sign location appears, moves to
     * another block, or goes away. sameBlock() returns false for a null current location, so
     * losing the sign also counts as a change.
     */
    private boolean ensureSign(Village village) {
        Location previous = village.getSignLocation();
        boolean changed = signManager.ensureSign(village);
        Location current = village.getSignLocation();
        if (previous == null ? current != null : !sameBlock(previous, current)) {
            changed = true;
        }
        return changed;
    }

    /**
     * A missing file leaves the registry empty, and saving stays allowed. Any unreadable entry
     * aborts the whole load: both maps are emptied and persistenceUnsafe is set, so a partial
     * state never overwrites the file. A file without data-version is treated as version 1 and
     * marked for migration.
     */
    private void load() {
        if (!dataFile.isFile()) {
            return;
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile);
        int dataVersion = config.getInt("data-version", 1);
        if (dataVersion > DATA_VERSION) {
            persistenceUnsafe = true;
            villages.clear();
            chestIndex.clear();
            plugin.getLogger().warning("villages.yml uses unsupported data version " + dataVersion + "; preserving the original file and loading no mutable persistence state.");
            return;
        }
        migrationPending = dataVersion < DATA_VERSION;
        ConfigurationSection section = config.getConfigurationSection("villages");
        if (section == null) {
            persistenceUnsafe = true;
            villages.clear();
            chestIndex.clear();
            plugin.getLogger().warning("villages.yml has no valid villages section; preserving the original file.");
            return;
        }
        for (String idString : section.getKeys(false)) {
            try {
                UUID id = UUID.fromString(idString);
                String path = "villages." + idString;
                Location chest = readLocation(config, path + ".chest");
                // readLocation() returns null when the world is not loaded, so a village in an
                // unloaded world also marks the whole file unsafe.
                if (chest == null) {
                    persistenceUnsafe = true;
                    villages.clear();
                    chestIndex.clear();
                    plugin.getLogger().warning("Could not resolve chest location for village " + idString + "; preserving the original villages.yml.");
                    return;
                }
                Location centre = readLocation(config, path + ".centre");
                // Defaults used when a key is absent: name "Village", biome taken from the chest's
                // block, centre equal to the chest, and discovered-at set to now.
                Village village = new Village(id, config.getString(path + ".name", "Village"), VillageNameGenerator.normalizeBiome(config.getString(path + ".biome", biomeAt(chest))), centre == null ? chest : centre, chest, config.getLong(path + ".discovered-at", System.currentTimeMillis()));
                village.setNextVillagerNumber(config.getInt(path + ".next-villager-number", 1));
                village.setSignLocation(readLocation(config, path + ".sign"));
                String leaderString = config.getString(path + ".leader-uuid");
                if (leaderString != null && !leaderString.isBlank()) {
                    try {
                        village.setLeader(UUID.fromString(leaderString), readLocation(config, path + ".leader-last-seen"));
                    } catch (IllegalArgumentException ignored) {
                        persistenceUnsafe = true;
                        villages.clear();
                        chestIndex.clear();
                        plugin.getLogger().warning("Invalid leader UUID for village " + idString + "; preserving the original villages.yml.");
                        return;
                    }
                }
                ConfigurationSection relationships = config.getConfigurationSection(path + ".relationships");
                if (relationships != null) {
                    for (String targetString : relationships.getKeys(false)) {
                        try {
                            // Both a bad target id and a value that parse rejects with
                            // IllegalArgumentException abort the load.
                            village.setRelationship(UUID.fromString(targetString), VillageRelationship.parse(relationships.getString(targetString)));
                        } catch (IllegalArgumentException ignored) {
                            persistenceUnsafe = true;
                            villages.clear();
                            chestIndex.clear();
                            plugin.getLogger().warning("Invalid village relationship for village " + idString + ": " + targetString + "; preserving the original villages.yml.");
                            return;
                        }
                    }
                }
                villages.put(id, village);
                // The key is built from the canonical half of the chest as it stands in the world
                // now, not from the stored coordinates alone.
                chestIndex.put(locationKey(canonicalChestLocation(chest)), id);
            } catch (IllegalArgumentException ignored) {
                persistenceUnsafe = true;
                villages.clear();
                chestIndex.clear();
                plugin.getLogger().warning("Invalid village id in villages.yml: " + idString + "; preserving the original villages.yml.");
                return;
            }
        }
        // Relationships pointing at ids that were not loaded are dropped, and the file is
        // rewritten once.
        boolean pruned = false;
        for (Village village : villages.values()) {
            // Iterates over a copy of the keys, because removeRelationship changes the map being
            // walked.
            for (UUID targetId : new ArrayList<>(village.getRelationships().keySet())) {
                if (!villages.containsKey(targetId)) {
                    village.removeRelationship(targetId);
                    pruned = true;
                }
            }
        }
        if (pruned) {
            save();
        }
    }

    /**
     * Writes the id and name into each half's tile state. update(true, false) forces the write
     * without triggering block physics.
     */
    private void tagChest(Village village) {
        Location chestLocation = village.getChestLocation();
        if (chestLocation == null || chestLocation.getWorld() == null) {
            return;
        }
        for (Block block : chestHalves(chestLocation.getBlock())) {
            if (block.getState() instanceof org.bukkit.block.TileState tileState) {
                tileState.getPersistentDataContainer().set(villageIdKey, PersistentDataType.STRING, village.getId().toString());
                if (village.getName() != null) {
                    tileState.getPersistentDataContainer().set(villageNameKey, PersistentDataType.STRING, village.getName());
                }
                tileState.update(true, false);
            }
        }
    }

    /**
     * Reads only the given block, which callers pass as the canonical half.
     */
    private UUID readVillageId(Location location) {
        if (location == null || location.getWorld() == null) {
            return null;
        }
        Block block = location.getBlock();
        if (block.getState() instanceof org.bukkit.block.TileState tileState) {
            String id = tileState.getPersistentDataContainer().get(villageIdKey, PersistentDataType.STRING);
            if (id == null) return null;
            try { return UUID.fromString(id); } catch (IllegalArgumentException ignored) { return null; }
        }
        return null;
    }

    /**
     * Takes the half with the smallest x, then y, then z. Halves at x=4 and x=5 with the same y
     * and z both give the block location at x=4.
     */
    private Location canonicalChestLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            return null;
        }
        Block block = location.getBlock();
        List<Block> halves = chestHalves(block);
        return halves.stream()
                .min(Comparator.comparing(Block::getX).thenComparing(Block::getY).thenComparing(Block::getZ))
                .map(Block::getLocation)
                .orElse(null);
    }

    /**
     * The chest and the half joined to it, if any, as the server's DoubleChest holder has them.
     * Any other chest beside it is not a half.
     */
    private List<Block> chestHalves(Block block) {
        // A block that is not a chest still comes back as a one-element list, so callers handle it
        // on its own.
        List<Block> result = new ArrayList<>();
        if (block == null) {
            return result;
        }
        result.add(block);
        if (block.getState() instanceof Chest chest && joinedHalf(chest) instanceof Chest half) {
            result.add(half.getBlock());
        }
        return result;
    }

    /**
     * The other half of a double chest, as the server's DoubleChest holder has it, or null if
     * single. Any other chest beside it is not a half.
     */
    public static Chest joinedHalf(Chest chest) {
        // The holder is a DoubleChest only for joined chests; of the two sides, the one whose
        // block differs from this chest is returned.
        if (chest.getInventory().getHolder() instanceof DoubleChest doubleChest) {
            for (InventoryHolder side : new InventoryHolder[]{doubleChest.getLeftSide(), doubleChest.getRightSide()}) {
                if (side instanceof Chest half && !half.getBlock().equals(chest.getBlock())) return half;
            }
        }
        return null;
    }

    /**
     * Any failure, including a location without a world, gives "UNKNOWN"; other names are trimmed
     * and uppercased.
     */
    private String biomeAt(Location location) {
        try {
            return VillageNameGenerator.normalizeBiome(location.getBlock().getBiome().name());
        } catch (Throwable ignored) {
            return "UNKNOWN";
        }
    }

    /**
     * Uses block coordinates, so any point inside the block gives the same key; "invalid" when
     * there is no world.
     */
    private String locationKey(Location location) {
        return location == null || location.getWorld() == null ? "invalid" : location.getWorld().getName() + ":" + location.getBlockX() + ":" + location.getBlockY() + ":" + location.getBlockZ();
    }

    /**
     * A missing location or world leaves the path empty in the new file.
     */
    private void writeLocation(YamlConfiguration config, String path, Location location) {
        if (location == null || location.getWorld() == null) {
            config.set(path, null);
            return;
        }
        config.set(path + ".world", location.getWorld().getName());
        config.set(path + ".x", location.getX());
        config.set(path + ".y", location.getY());
        config.set(path + ".z", location.getZ());
        config.set(path + ".yaw", location.getYaw());
        config.set(path + ".pitch", location.getPitch());
    }

    /**
     * Missing coordinate keys read as 0; returns null when the world name is absent or that world
     * is not loaded.
     */
    private Location readLocation(YamlConfiguration config, String path) {
        String worldName = config.getString(path + ".world");
        if (worldName == null) {
            return null;
        }
        World world = plugin.getServer().getWorld(worldName);
        if (world == null) {
            return null;
        }
        return new Location(world, config.getDouble(path + ".x"), config.getDouble(path + ".y"), config.getDouble(path + ".z"), (float) config.getDouble(path + ".yaw"), (float) config.getDouble(path + ".pitch"));
    }

    private boolean sameBlock(Location first, Location second) {
        return first != null && second != null && first.getWorld() != null && first.getWorld().equals(second.getWorld())
                && first.getBlockX() == second.getBlockX() && first.getBlockY() == second.getBlockY() && first.getBlockZ() == second.getBlockZ();
    }

    /**
     * Asks the politics manager to make sure a leader exists, with reason INITIAL_ASSIGNMENT; this
     * is skipped when no politics manager is present.
     */
    private void notifyVillageRegistered(Village village) {
        if (village == null || plugin.getVillagePoliticsManager() == null) {
            return;
        }
        plugin.getVillagePoliticsManager().ensureVillageLeader(village, VillageLeaderChangeReason.INITIAL_ASSIGNMENT);
    }
}
