/*
 * Finds standable positions and ranks candidate waypoints for mob movement in a Bukkit world, all
 * as static helpers. Most searches sample candidate columns around a point, snap each to a floor
 * with findSafeY, confirm it with isSafeLocation, then rank the survivors. The scores combine
 * distance, height change and hasLineOfSight with either shelter from scoreIndoorStand or village
 * path blocks from getVillagePathPreferenceScore. findVillagerUnstuckWaypoint chains the village
 * path search, the intermediate waypoint search and a ring search, and returns the first that
 * yields a point. Blocks are read through World.getBlockAt, and only getLoadedChunk checks whether
 * a chunk is loaded first.
 */
package dev.brivitec.sentientmobs.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class LocationUtil {
    /**
     * Shared by every call; only getRandomSafeLocation draws from it.
     */
    private static final Random random = new Random();
    
    /**
     * Get a loaded chunk (returns null if not loaded)
     */
    public static Chunk getLoadedChunk(World world, int chunkX, int chunkZ) {
        if (world == null) return null;
        // Checking first keeps getChunkAt from loading the chunk. A null result therefore means
        // either no world or an unloaded chunk.
        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            return null;
        }
        return world.getChunkAt(chunkX, chunkZ);
    }
    
    /**
     * Get chunk X coordinate from location
     */
    public static int chunkX(Location location) {
        // An arithmetic shift floors, so block -1 maps to chunk -1, block -16 to -1 and block -17
        // to -2. A null location gives 0, which cannot be told apart from chunk 0.
        return location == null ? 0 : location.getBlockX() >> 4;
    }
    
    /**
     * Get chunk Z coordinate from location
     */
    public static int chunkZ(Location location) {
        // Same flooring as chunkX: block -17 gives chunk -2, and null gives 0.
        return location == null ? 0 : location.getBlockZ() >> 4;
    }

    /**
     * Picks a random location within radius and finds a valid floor Y (assumes 2-tall space and solid floor)
     */
    public static Location getRandomSafeLocation(Location center, int radius) {
        World world = center.getWorld();
        if (world == null) {
            return null;
        }

        // At most ten random columns are tried. A null result means these ten failed, not that no
        // safe spot exists.
        int attempts = 10;
        for (int i = 0; i < attempts; i++) {
            // Pick random offset
            int x = center.getBlockX() + (random.nextInt(radius * 2) - radius);
            // nextInt(radius * 2) needs radius of at least 1 or it throws. The offset spans
            // -radius to radius - 1, so radius 4 gives -4..3 on each axis.
            int z = center.getBlockZ() + (random.nextInt(radius * 2) - radius);

            // Search around the center Y for a solid floor with 2 passable blocks above
            int y = center.getBlockY();
            // Only the column is chosen here. findSafeY moves Y at most five blocks from center's
            // block Y, so a column whose floor lies further away is skipped.
            Location loc = new Location(world, x + 0.5, y, z + 0.5);
            
            Location safe = findSafeY(loc);
            if (safe != null && isSafeLocation(safe)) {
                return safe;
            }
        }
        return null;
    }

    /**
     * Finds a safe walkable position near target within radius
     * If target itself is unsafe, searches in expanding rings for nearest safe block
     */
    public static Location findNearestSafeLocation(Location target, int radius) {
        World world = target.getWorld();
        if (world == null) {
            return null;
        }

        // First try target itself
        Location direct = findSafeY(target);
        // With radius 0 the ring loop never runs, so this is the only check.
        if (direct != null && isSafeLocation(direct)) {
            return direct;
        }

        // Search in expanding rings
        Location best = null;
        double bestDistance = Double.MAX_VALUE;

        // Ring r covers the 8r cells on the edge of the square at Chebyshev distance r. Within a
        // ring, squared 3D distance picks the winner, so height differences count too.
        for (int r = 1; r <= radius; r++) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    // Check perimeter of ring
                    if (Math.abs(x) == r || Math.abs(z) == r) {
                        Location check = target.clone().add(x, 0, z);
                        Location safe = findSafeY(check);
                        
                        if (safe != null && isSafeLocation(safe)) {
                            double distance = safe.distanceSquared(target);
                            if (distance < bestDistance) {
                                bestDistance = distance;
                                best = safe;
                            }
                        }
                    }
                }
            }
            
            // Found safe location in this ring, return closest
            if (best != null) {
                // The first ring with any hit ends the search. A ring-3 corner about 4.24 away
                // therefore beats a ring-4 edge cell exactly 4 away.
                return best;
            }
        }

        return null;
    }

    /**
     * Searches nearby for the best indoor standing point (inside houses, behind walls, under shelter).
     * Returns null when no stand point is sufficiently sheltered.
     */
    public static Location findBestIndoorStandNear(Location center, int radius) {
        World world = center.getWorld();
        if (world == null) {
            return null;
        }

        Location best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (int x = -radius; x <= radius; x++) {
            for (int y = -3; y <= 3; y++) {
                for (int z = -radius; z <= radius; z++) {
                    // Each of the (2r+1)² columns is tested at seven heights, from 3 below to 3
                    // above. isSafeLocation judges the cell itself, without findSafeY adjusting Y.
                    Location check = center.clone().add(x, y, z);
                    if (!isSafeLocation(check)) {
                        continue;
                    }

                    Location stand = new Location(
                        check.getWorld(),
                        check.getBlockX() + 0.5,
                        check.getBlockY(),
                        check.getBlockZ() + 0.5,
                        center.getYaw(),
                        center.getPitch()
                    );

                    double score = scoreIndoorStand(stand);
                    // Each squared block of distance costs 0.2, so a stand 5 blocks away loses
                    // 5.0.
                    score -= stand.distanceSquared(center) * 0.2;
                    if (score > bestScore) {
                        bestScore = score;
                        best = stand;
                    }
                }
            }
        }

        // Example: two walls alone (18) at 3 blocks away give 18 - 1.8 = 16.2, which passes. One
        // wall (9) never passes.
        return bestScore > 15.0 ? best : null;
    }

    private static boolean hasVillagePathNear(Location location) {
        World world = location.getWorld();
        if (world == null) return false;

        int x = location.getBlockX();
        int z = location.getBlockZ();
        int baseY = location.getBlockY();

        // Only the location's own column is checked, from two blocks below to one above.
        for (int dy = -2; dy <= 1; dy++) {
            if (isVillagePathBlock(world.getBlockAt(x, baseY + dy, z))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lightweight indoor-likeness check.
     */
    public static boolean isIndoorLike(Location location) {
        // A roof alone (32) passes. So do three walls (27), or two walls plus light (23). Two
        // walls alone (18) do not.
        return scoreIndoorStand(location) >= 20.0;
    }

    private static double scoreIndoorStand(Location location) {
        if (location == null || location.getWorld() == null) {
            return 0.0;
        }

        Block feet = location.getBlock();
        double score = 0.0;

        // The search starts two blocks above the feet, just over the head. The first solid block
        // adds 32 at dy 2–3 or 22 at dy 4–5; nothing higher counts.
        for (int dy = 2; dy <= 5; dy++) {
            Block check = feet.getRelative(BlockFace.UP, dy);
            if (isSolid(check)) {
                score += dy <= 3 ? 32.0 : 22.0;
                break;
            }
        }

        int walls = 0;
        // Each side counts once if a solid, door or glass block lies within two blocks, so walls
        // add 0 to 36 and the whole score tops out at 73.
        for (BlockFace face : new BlockFace[] { BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST }) {
            for (int distance = 1; distance <= 2; distance++) {
                Block wallCheck = feet.getRelative(face, distance);
                if (isSolid(wallCheck) || DOOR_OR_GLASS.contains(wallCheck.getType())) {
                    walls++;
                    break;
                }
            }
        }

        score += walls * 9.0;

        if (feet.getLightLevel() >= 8) {
            score += 5.0;
        }

        return score;
    }
    
    /**
     * Find an intermediate waypoint that moves toward goal but respects walls
     * Searches in a narrow band toward the target to find walkable positions
     */
    public static Location findIntermediateWaypoint(Location from, Location goal, int searchRadius) {
        World world = from.getWorld();
        if (world == null || !world.equals(goal.getWorld())) return null;
        
        Location best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        
        // Calculate direction to goal
        double dx = goal.getX() - from.getX();
        double dz = goal.getZ() - from.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        
        // From and goal share a column here, so there is no direction to follow; the search falls
        // back to the ring search around goal.
        if (distance < 0.001) return findNearestSafeLocation(goal, searchRadius);
        
        // Normalize direction
        dx /= distance;
        dz /= distance;
        
        // Search in a narrow band toward the goal
        // Check positions at various distances along the path
        for (int step = 3; step <= Math.min(searchRadius, Math.max(3, (int)distance)); step += 2) {
            // Check multiple lateral offsets to find gaps/doorways
            for (int side = -2; side <= 2; side++) {
                // Calculate perpendicular offset
                double px = from.getX() + dx * step + (-dz * side);
                double pz = from.getZ() + dz * step + (dx * side);
                
                // Candidates sit at forward steps 3, 5, … up to min(searchRadius, max(3,
                // distance)), each shifted -2..2 along the perpendicular (-dz, dx). For example,
                // searchRadius 8 and distance 20 give steps 3, 5, 7 and 15 candidates. A
                // searchRadius below 3 gives no candidates and a null result.
                Location check = new Location(world, px, from.getY(), pz);
                Location safe = findSafeY(check);
                
                if (safe != null && isSafeLocation(safe)) {
                    // Closeness to the goal dominates, but the bonuses can flip close calls.
                    // Points 10 and 11 blocks from the goal differ by 21 in squared distance, so
                    // the farther one wins if it alone earns both bonuses (26).
                    double score = -safe.distanceSquared(goal);
                    // Both ends are raised one block so the ray runs at head height rather than
                    // along the floor.
                    if (hasLineOfSight(from.clone().add(0, 1, 0), safe.clone().add(0, 1, 0))) {
                        score += 18.0;
                    }
                    if (Math.abs(safe.getY() - from.getY()) <= 1.5) {
                        score += 8.0;
                    }
                    if (score > bestScore) {
                        bestScore = score;
                        best = safe;
                    }
                }
            }
        }
        
        return best;
    }

    /**
     * Find the next sensible village waypoint by preferring path blocks and progressing to the goal.
     */
    public static Location findPreferredVillageWaypoint(Location from, Location goal, int searchRadius) {
        World world = from.getWorld();
        if (world == null || !world.equals(goal.getWorld())) return null;

        double dx = goal.getX() - from.getX();
        double dz = goal.getZ() - from.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Under 4 blocks this returns null, and findVillagerUnstuckWaypoint falls through to its
        // other searches.
        if (distance < 4.0) return null;

        dx /= distance;
        dz /= distance;
        double sideX = -dz;
        double sideZ = dx;

        Location best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        // Example: searchRadius 12 and goal distance 30 give forward steps 3, 5, 7, 9, 11.
        int maxForward = Math.min(searchRadius, Math.max(4, (int) distance));
        for (int step = 3; step <= maxForward; step += 2) {
            // searchRadius 3 gives ±2, 10 gives ±5, and 20 or more caps at ±6.
            int sideLimit = Math.min(6, Math.max(2, searchRadius / 2));
            for (int side = -sideLimit; side <= sideLimit; side++) {
                Location check = new Location(
                    world,
                    from.getX() + dx * step + sideX * side,
                    from.getY(),
                    from.getZ() + dz * step + sideZ * side
                );

                // This cheap column check runs before findSafeY. The path block must lie within
                // two below to one above from's block height.
                if (!hasVillagePathNear(check)) {
                    continue;
                }

                Location safe = findSafeY(check);
                // Candidates that PathfindingUtil reports as a dangerous drop or dangerous
                // location are also rejected.
                if (safe == null || !isSafeLocation(safe) || PathfindingUtil.hasDangerousDrop(safe) || PathfindingUtil.isDangerousLocation(safe)) {
                    continue;
                }

                double pathScore = getVillagePathPreferenceScore(safe);
                if (pathScore <= 0.0) {
                    continue;
                }

                // Progress is the horizontal distance gained toward the goal, and at least 0.5 is
                // required.
                double progress = distance - horizontalDistance(safe, goal);
                if (progress < 0.5) {
                    continue;
                }

                // Example: pathScore 66 (path underfoot plus one adjacent), progress 5, side 2,
                // same Y and clear sight give 66 + 20 - 2.8 + 6 = 89.2.
                double score = pathScore + progress * 4.0;
                score -= Math.abs(side) * 1.4;
                score -= Math.abs(safe.getY() - from.getY()) * 2.0;

                if (hasLineOfSight(from.clone().add(0, 1, 0), safe.clone().add(0, 1, 0))) {
                    score += 6.0;
                }

                if (score > bestScore) {
                    bestScore = score;
                    best = safe;
                }
            }
        }

        return best;
    }

    /**
     * Villagers use a stricter replan path and prefer real village paths when available.
     */
    public static Location findVillagerUnstuckWaypoint(Location from, Location goal, int searchRadius) {
        // The search order is village paths first, then the plain intermediate waypoint, then the
        // ring search below.
        Location pathWaypoint = findPreferredVillageWaypoint(from, goal, searchRadius);
        if (pathWaypoint != null) {
            return pathWaypoint;
        }

        Location intermediate = findIntermediateWaypoint(from, goal, searchRadius);
        // A waypoint inside from's own block would not move the villager, so it is skipped.
        if (intermediate != null && !sameBlock(from, intermediate)) {
            return intermediate;
        }

        World world = from.getWorld();
        if (world == null || !world.equals(goal.getWorld())) {
            return null;
        }

        Location best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        // Squared distances are compared, so a positive score means the candidate is closer to the
        // goal than from, before bonuses.
        double currentGoalDistance = from.distanceSquared(goal);

        // Rings are tried at even radii 2, 4, … up to searchRadius, and a searchRadius below 2
        // yields no rings.
        for (int radius = 2; radius <= searchRadius; radius += 2) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (Math.abs(x) != radius && Math.abs(z) != radius) {
                        continue;
                    }

                    Location check = from.clone().add(x, 0, z);
                    Location safe = findSafeY(check);
                    if (safe == null || !isSafeLocation(safe) || sameBlock(from, safe)) {
                        continue;
                    }

                    if (PathfindingUtil.hasDangerousDrop(safe) || PathfindingUtil.isDangerousLocation(safe)) {
                        continue;
                    }

                    double goalDistance = safe.distanceSquared(goal);
                    double score = currentGoalDistance - goalDistance;
                    score += getVillagePathPreferenceScore(safe) * 0.75;
                    score -= Math.abs(safe.getY() - from.getY()) * 3.0;

                    if (hasLineOfSight(from.clone().add(0, 1, 0), safe.clone().add(0, 1, 0))) {
                        score += 8.0;
                    }

                    if (score > bestScore) {
                        bestScore = score;
                        best = safe;
                    }
                }
            }

            // best carries over between rings. The search stops at the first ring where the best
            // so far scores above zero.
            if (best != null && bestScore > 0.0) {
                return best;
            }
        }

        // If no ring reached a positive score, the best non-positive candidate is returned, or
        // null if none was safe.
        return best;
    }

    public static boolean isVillagePathBlock(Block block) {
        if (block == null) return false;
        Material type = block.getType();
        // If GRASS_PATH is absent the constant is null, and only DIRT_PATH matches.
        return type == Material.DIRT_PATH || type == LEGACY_GRASS_PATH;
    }

    /**
     * Static initialisers run in text order, so this is set before any caller outside the class
     * can reach isVillagePathBlock.
     */
    private static final Material LEGACY_GRASS_PATH = resolveLegacyGrassPath();

    private static Material resolveLegacyGrassPath() {
        try {
            // Resolving by name keeps the code compiling where the enum constant no longer exists.
            // getMaterial returns null for an unknown name.
            return Material.getMaterial("GRASS_PATH");
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static double getVillagePathPreferenceScore(Location location) {
        World world = location.getWorld();
        if (world == null) return 0.0;

        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        // The path must be the block under the feet, not the feet block itself.
        int groundY = y - 1;

        double score = 0.0;

        if (isVillagePathGround(world, x, groundY, z)) {
            score += 48.0;
        }

        // Four cells at Manhattan distance 1 score 18 each, and sixteen at distance 2–3 score 8
        // each; the corners are skipped. The maximum is 48 + 72 + 128 = 248.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                int manhattan = Math.abs(dx) + Math.abs(dz);
                if (manhattan > 3) {
                    continue;
                }
                if (isVillagePathGround(world, x + dx, groundY, z + dz)) {
                    score += manhattan <= 1 ? 18.0 : 8.0;
                }
            }
        }

        return score;
    }

    private static boolean isVillagePathGround(World world, int x, int groundY, int z) {
        return isVillagePathBlock(world.getBlockAt(x, groundY, z));
    }

    private static double horizontalDistance(Location first, Location second) {
        double dx = first.getX() - second.getX();
        double dz = first.getZ() - second.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static boolean sameBlock(Location first, Location second) {
        // A null world on first gives false, even if second also has none.
        return first.getWorld() != null
            && first.getWorld().equals(second.getWorld())
            && first.getBlockX() == second.getBlockX()
            && first.getBlockY() == second.getBlockY()
            && first.getBlockZ() == second.getBlockZ();
    }

    /**
     * Compute a simple side-stepped waypoint.
     */
    public static Location getHorizontalOffset(Location origin, double forwardX, double forwardZ, double forwardDistance, double sideDistance) {
        World world = origin.getWorld();
        if (world == null) return null;

        double length = Math.sqrt(forwardX * forwardX + forwardZ * forwardZ);
        // A zero-length forward vector falls back to +X.
        if (length < 0.001) {
            forwardX = 1.0;
            forwardZ = 0.0;
        } else {
            forwardX /= length;
            forwardZ /= length;
        }

        // Example: forward (3, 4), forwardDistance 5 and sideDistance 2 from (0, 0) give unit
        // (0.6, 0.8) and side (-0.8, 0.6), ending at x 1.4, z 5.2.
        double sideX = -forwardZ;
        double sideZ = forwardX;

        return new Location(
            world,
            origin.getX() + forwardX * forwardDistance + sideX * sideDistance,
            origin.getY(),
            origin.getZ() + forwardZ * forwardDistance + sideZ * sideDistance,
            origin.getYaw(),
            origin.getPitch()
        );
    }
    
    /**
     * Find a safe Y coordinate in a column (passable feet -> passable head -> solid floor)
     * Searches from -5 up to +5 and returns the lowest valid floor Y level
     */
    public static Location findSafeY(Location location) {
        World world = location.getWorld();
        if (world == null) return null;

        int x = location.getBlockX();
        int z = location.getBlockZ();
        int y = location.getBlockY();

        // Search vertically around the initial Y
        for (int dy = -5; dy <= 5; dy++) {
            // Near the world limits the clamp makes several dy values test the same Y.
            int checkY = Math.max(world.getMinHeight(), Math.min(world.getMaxHeight(), y + dy));
            
            Block feet = world.getBlockAt(x, checkY, z);
            Block head = world.getBlockAt(x, checkY + 1, z);
            Block ground = world.getBlockAt(x, checkY - 1, z);

            // The scan rises from -5, so the lowest match wins. A room floor below a standable
            // roof is chosen over the roof.
            if (isPassable(feet) && isPassable(head) && isSolid(ground)) {
                return new Location(world, x + 0.5, checkY, z + 0.5, location.getYaw(), location.getPitch());
            }
        }
        return null;
    }

    /**
     * Checks if a location is safe to stand on (feet and head passable, floor solid)
     */
    public static boolean isSafeLocation(Location location) {
        Block feet = location.getBlock();
        Block head = feet.getRelative(BlockFace.UP);
        Block ground = feet.getRelative(BlockFace.DOWN);

        return isPassable(feet) && isPassable(head) && isSolid(ground);
    }

    /**
     * Returns true if block is passable or liquid (entities can occupy it)
     */
    public static boolean isPassable(Block block) {
        // Liquids count, so water at the feet or head still passes as standing space.
        return block.isPassable() || block.isLiquid();
    }

    /**
     * Returns true if block is a solid block entities can stand on
     */
    public static boolean isSolid(Block block) {
        return block.getType().isSolid();
    }
    
    /**
     * Get flanking positions around a target
     */
    public static List<Location> getFlankingPositions(Location target, Location attacker, int distance) {
        List<Location> positions = new ArrayList<>();
        World world = target.getWorld();
        if (world == null) return positions;
        
        // Calculate direction from attacker to target
        double dx = target.getX() - attacker.getX();
        double dz = target.getZ() - attacker.getZ();
        double distance2d = Math.sqrt(dx * dx + dz * dz);
        
        if (distance2d == 0) return positions;
        
        // Normalize direction
        dx /= distance2d;
        // With unit direction (dx, dz) from attacker to target, the points are target + d·(dz,
        // -dx), target + d·(-dz, dx) and target - d·(dx, dz). For example, an attacker at z 0, a
        // target at z 10 and d 3 give x+3, x-3 and z 7. No point is checked for floor or
        // passability, and all keep the target's Y.
        dz /= distance2d;
        
        // Find perpendicular directions (flanking positions)
        // One flank
        positions.add(new Location(world, 
            target.getX() + (dz * distance), 
            target.getY(), 
            target.getZ() - (dx * distance)));
        
        // Opposite flank
        positions.add(new Location(world, 
            target.getX() - (dz * distance), 
            target.getY(), 
            target.getZ() + (dx * distance)));
        
        // On the attacker's side of the target
        positions.add(new Location(world, 
            target.getX() - (dx * distance), 
            target.getY(), 
            target.getZ() - (dz * distance)));
        
        return positions;
    }
    
    /**
     * Find high ground positions above the center
     */
    public static List<Location> findHighGroundPositions(Location center, int range, int count) {
        List<Location> positions = new ArrayList<>();
        World world = center.getWorld();
        if (world == null) return positions;
        
        // The scan runs x, then z, then y, and stops at count. The list follows scan order, not
        // height, one column can add several heights, and a count of zero or less gives an empty
        // list.
        int cx = center.getBlockX();
        int cy = center.getBlockY();
        int cz = center.getBlockZ();
        
        // Scan area for high ground
        for (int x = -range; x <= range && positions.size() < count; x++) {
            for (int z = -range; z <= range && positions.size() < count; z++) {
                if (x == 0 && z == 0) continue;
                
                // Look for positions 1-5 blocks higher than center
                for (int y = 1; y <= 5 && positions.size() < count; y++) {
                    // The exact heights cy+1 to cy+5 are tested directly, without findSafeY.
                    Location loc = new Location(world, cx + x + 0.5, cy + y, cz + z + 0.5);
                    
                    if (isSafeLocation(loc) && loc.getY() > center.getY()) {
                        positions.add(loc);
                    }
                }
            }
        }
        
        return positions;
    }
    
    /**
     * Find a cover position behind obstacles relative to a threat
     */
    public static Location findCoverPosition(Location entity, Location threat, int searchRange) {
        World world = entity.getWorld();
        if (world == null) return null;
        
        // Direction from threat to entity
        double dx = entity.getX() - threat.getX();
        double dz = entity.getZ() - threat.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        
        // When entity and threat share a column, +X is used as the escape direction.
        if (dist == 0) {
            dx = 1;
            dz = 0;
        } else {
            dx /= dist;
            dz /= dist;
        }
        
        // Search behind entity (away from threat)
        for (int d = 2; d <= searchRange; d++) {
            // Check multiple angles around the "behind" direction
            for (int angle = -45; angle <= 45; angle += 15) {
                // Seven angles from -45 to 45 in steps of 15 are tried at each distance, nearest
                // distance first. The first covered spot is returned, not the best.
                double rad = Math.toRadians(angle);
                double cos = Math.cos(rad);
                double sin = Math.sin(rad);
                
                // Rotate the direction vector
                double nx = dx * cos - dz * sin;
                double nz = dx * sin + dz * cos;
                
                // The (int) cast truncates toward zero, so an offset of -1.5 becomes -1.
                int x = entity.getBlockX() + (int)(nx * d);
                int z = entity.getBlockZ() + (int)(nz * d);
                int y = entity.getBlockY();
                
                Location check = new Location(world, x + 0.5, y, z + 0.5);
                Location safe = findSafeY(check);
                
                // Sight is tested from the threat's exact position to the candidate's feet height,
                // with no eye offset.
                if (safe != null && isSafeLocation(safe)) {
                    // Check if there's something between threat and this position
                    if (!hasLineOfSight(threat, safe)) {
                        return safe;
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Simple line-of-sight check (raycast)
     */
    public static boolean hasLineOfSight(Location from, Location to) {
        World world = from.getWorld();
        // Locations in different worlds always count as blocked. Identical points count as
        // visible.
        if (world == null || !world.equals(to.getWorld())) return false;
        
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        
        if (dist == 0) return true;
        
        // Normalize direction
        dx /= dist;
        dy /= dist;
        dz /= dist;
        
        // Raycast step by step
        for (double d = 0; d < dist; d += 1.0) {
            // Samples every block length starting at from and stopping before to, so the starting
            // block is tested but the destination block never is.
            // Floored, as block coordinates are; a cast would take x -0.5 to block 0, not -1.
            int x = (int) Math.floor(from.getX() + dx * d);
            int y = (int) Math.floor(from.getY() + dy * d);
            int z = (int) Math.floor(from.getZ() + dz * d);
            
            Block block = world.getBlockAt(x, y, z);
            if (isSolid(block)) {
                return false; // Blocked by solid block
            }
        }
        
        return true;
    }
    
    /**
     * Calculate distance squared (faster than sqrt for comparisons)
     */
    public static double distanceSquared(Location loc1, Location loc2) {
        // There is no world check, so locations from different worlds are compared by coordinates
        // alone.
        double dx = loc1.getX() - loc2.getX();
        double dy = loc1.getY() - loc2.getY();
        double dz = loc1.getZ() - loc2.getZ();
        return dx * dx + dy * dy + dz * dz;
    }
    
    /**
     * Get horizontal distance squared (ignoring Y)
     */
    public static double distanceSquaredHorizontal(Location loc1, Location loc2) {
        double dx = loc1.getX() - loc2.getX();
        double dz = loc1.getZ() - loc2.getZ();
        return dx * dx + dz * dz;
    }

    private static final Set<Material> DOOR_OR_GLASS = buildDoorOrGlassSet();

    private static Set<Material> buildDoorOrGlassSet() {
        // Names are matched by substring, so this also covers names such as trapdoors and glass
        // panes. The set is built once when the class loads.
        Set<Material> materials = new HashSet<>();
        for (Material material : Material.values()) {
            if (!material.isBlock()) {
                continue;
            }
            String name = material.name();
            if (name.contains("DOOR") || name.contains("GLASS")) {
                materials.add(material);
            }
        }
        return Collections.unmodifiableSet(materials);
    }
    
    /**
     * Check if a block is climbable terrain (fences, walls, stairs, etc)
     */
    public static boolean isClimbable(Block block) {
        // Names are matched by substring. The final isSolid fallback makes every solid block
        // climbable, plus the listed non-solid kinds.
        String typeName = block.getType().toString();
        
        // Fences and walls
        if (typeName.contains("WALL") || typeName.contains("FENCE")) {
            return true;
        }
        
        // Leaves, vines, ladders and webs
        if (typeName.contains("LEAVES") || typeName.contains("VINE") ||
            typeName.contains("LADDER") || typeName.contains("WEB")) {
            return true;
        }
        
        // Scaffolding, chains, doors and gates
        if (typeName.equals("SCAFFOLDING") || typeName.equals("CHAIN") ||
            typeName.contains("DOOR") || typeName.contains("GATE")) {
            return true;
        }
        
        // Stairs and slabs (entities can walk on these)
        if (typeName.contains("STAIRS") || typeName.contains("SLAB")) {
            return true;
        }
        
        // Any solid block
        return block.getType().isSolid();
    }
}
