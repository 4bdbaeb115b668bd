package dev.brivitec.sentientmobs.util;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.util.Vector;

/**
 * Utility for checking pathfinding safety and calculating safe routes.
 * Helps entities avoid falling into voids or dangerous drops.
 */
public class PathfindingUtil {
    
    private static final int MAX_FALL_DISTANCE = 4; // Max safe drop
    private static final int VOID_CHECK_DEPTH = 10; // How deep to check for void
    private static final double MAX_SLOPE_STEEPNESS = 0.8; // Max safe slope

    /**
     * Check if a path from start to end is safe (no voids, no lava, etc.)
     */
    public static boolean isPathSafe(Location from, Location to) {
        // Locations in different worlds are never treated as a safe path.
        if (!from.getWorld().equals(to.getWorld())) return false;
        
        Vector direction = to.toVector().subtract(from.toVector());
        double distance = direction.length();
        
        // A zero-length path counts as safe, and returning here also avoids normalizing a zero
        // vector.
        if (distance == 0) return true;
        
        direction.normalize();
        double step = 1.0;
        
        Location current = from.clone();
        // Samples once per block starting at from, so `to` itself is never tested. For example,
        // distance 3.0 samples d = 0, 1, 2, and distance 3.5 samples d = 0, 1, 2, 3.
        for (double d = 0; d < distance; d += step) {
            current = from.clone().add(direction.clone().multiply(d));
            
            if (isDangerousLocation(current)) {
                return false;
            }
            
            // Check for drops
            if (d > 0 && d < distance - 1) {
                // Looks two blocks ahead, clamped to the end point, but skips the first sample and
                // the last block. For example, with distance 5 the checks at d = 1, 2, 3 probe
                // points 3, 4 and 5.
                Location ahead = from.clone().add(direction.clone().multiply(Math.min(d + 2, distance)));
                if (hasDangerousDrop(ahead)) {
                    return false;
                }
            }
        }
        
        return true;
    }

    /**
     * Check if there's a dangerous drop at this location
     */
    public static boolean hasDangerousDrop(Location location) {
        World world = location.getWorld();
        // A location without a world reports no drop.
        if (world == null) return false;
        
        int x = location.getBlockX();
        int z = location.getBlockZ();
        int y = location.getBlockY();
        
        // Check 3x3 area around location
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Only the 8 surrounding columns are tested; the column the location stands in is
                // not.
                if (dx == 0 && dz == 0) continue;
                
                Block ground = world.getBlockAt(x + dx, y - 1, z + dz);
                Block feet = world.getBlockAt(x + dx, y, z + dz);
                
                // If any nearby block is air, might be a drop
                if (!LocationUtil.isSolid(ground) && !LocationUtil.isSolid(feet)) {
                    // Count how far down we need to go
                    int dropDistance = 0;
                    // Counts consecutive non-solid blocks below the ground level, starting at y -
                    // 2 and capped at 6. If MAX_FALL_DISTANCE were raised above 6, the distance
                    // test could never fire.
                    for (int dy = 1; dy <= 6; dy++) {
                        Block below = world.getBlockAt(x + dx, y - 1 - dy, z + dz);
                        if (LocationUtil.isSolid(below)) {
                            break;
                        }
                        dropDistance++;
                    }
                    
                    // Example: at y = 70 with 69 to 65 open and 64 solid, dropDistance is 4, so
                    // the drop counts as dangerous. The second clause also flags a scan that
                    // reaches the world's minimum height.
                    if (dropDistance >= MAX_FALL_DISTANCE || y - dropDistance <= world.getMinHeight()) {
                        return true; // Dangerous drop or void
                    }
                }
            }
        }
        
        return false;
    }

    /**
     * Check if location is dangerous (lava, fire, void, etc.)
     */
    public static boolean isDangerousLocation(Location location) {
        World world = location.getWorld();
        // A location without a world is reported as not dangerous.
        if (world == null) return false;
        
        Block feet = location.getBlock();
        Block head = feet.getRelative(BlockFace.UP);
        
        // Types are matched by substring of the enum name, so any material whose name contains one
        // of these words also counts.
        String feetType = feet.getType().name();
        String headType = head.getType().name();
        
        // Check for lava and fire
        if (feetType.contains("LAVA") || headType.contains("LAVA")) return true;
        if (feetType.contains("FIRE") || headType.contains("FIRE")) return true;
        if (feetType.contains("SOUL_FIRE") || headType.contains("SOUL_FIRE")) return true;
        
        // Cactus is dangerous
        if (feetType.contains("CACTUS")) return true;
        
        // Sweet berry bush
        if (feetType.contains("SWEET_BERRY_BUSH")) return true;
        
        // Wither rose
        if (feetType.contains("WITHER_ROSE")) return true;

        // Powder Snow
        if (feetType.contains("POWDER_SNOW")) return true;
        
        // Void (too low)
        if (location.getY() < world.getMinHeight() + 5) return true;
        
        return false;
    }

    /**
     * Calculate a safe intermediate waypoint if direct path is blocked
     */
    public static Location calculateSafeWaypoint(Location from, Location to, int maxSearchRadius) {
        // First check if we can go directly
        if (isPathSafe(from, to)) {
            // Returns the caller's own `to` object rather than a copy.
            return to; // Direct path is safe
        }
        
        // Try to find safe waypoints around the hazard
        List<Location> waypoints = findSafeWaypointsAroundHazard(from, to, maxSearchRadius);
        
        // Picks the candidate nearest the goal by squared distance. On a tie the first one found
        // wins, which means the side -1 at the nearer offset.
        if (!waypoints.isEmpty()) {
            // Return the waypoint closest to the goal
            Location best = null;
            double bestDist = Double.MAX_VALUE;
            
            for (Location wp : waypoints) {
                double dist = to.distanceSquared(wp);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = wp;
                }
            }
            
            return best;
        }
        
        // Fallback: try a safe position up to 5 blocks toward the goal
        Vector direction = to.toVector().subtract(from.toVector());
        // A zero direction is skipped so that normalize is never applied to it.
        if (direction.lengthSquared() > 0) {
            // Moves at most 5 blocks; for example, a goal 3 blocks away gives a 3-block step.
            direction.normalize().multiply(Math.min(5, from.distance(to)));
            Location intermediate = from.clone().add(direction);
            
            intermediate = LocationUtil.findSafeY(intermediate);
            
            if (intermediate != null && LocationUtil.isSafeLocation(intermediate) && !hasDangerousDrop(intermediate)) {
                return intermediate;
            }
        }
        
        // Null means no safe waypoint was found, and callers must handle it.
        return null;
    }

    /**
     * Check if location is on the edge of a drop
     */
    public static boolean isOnEdge(Location location) {
        World world = location.getWorld();
        if (world == null) return false;
        
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        
        // An edge means at least 2 neighbours have 3 or more open blocks below foot level and
        // fewer than 5 of the 8 neighbours have solid ground.
        int solidCount = 0;
        int dangerousCount = 0;
        
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                
                Block ground = world.getBlockAt(x + dx, y - 1, z + dz);
                if (LocationUtil.isSolid(ground)) {
                    solidCount++;
                } else {
                    Block twoBelow = world.getBlockAt(x + dx, y - 2, z + dz);
                    Block threeBelow = world.getBlockAt(x + dx, y - 3, z + dz);
                    
                    if (!LocationUtil.isSolid(twoBelow) && !LocationUtil.isSolid(threeBelow)) {
                        dangerousCount++;
                    }
                }
            }
        }
        
        // If two or more adjacent spots are dangerous, we're on an edge
        return dangerousCount >= 2 && solidCount < 5;
    }

    /**
     * Find the safest retreat direction when on edge
     */
    public static Location getRetreatFromEdge(Location location) {
        World world = location.getWorld();
        if (world == null) return null;
        
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        
        // Starting at -1 makes sure the first direction is taken even if it has no solid ground.
        // Ties keep the earliest direction, which is dx = -1, dz = -1.
        int bestSolidCount = -1;
        Vector bestDirection = null;
        
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                
                int solidCount = 0;
                
                // Count solid blocks in this direction
                for (int checkX = -1; checkX <= 1; checkX++) {
                    for (int checkZ = -1; checkZ <= 1; checkZ++) {
                        // Scores a 3x3 ground patch centred one block out; for example, dx = 1, dz
                        // = 0 covers x to x+2.
                        Block ground = world.getBlockAt(x + dx + checkX, y - 1, z + dz + checkZ);
                        if (LocationUtil.isSolid(ground)) {
                            solidCount++;
                        }
                    }
                }
                
                if (solidCount > bestSolidCount) {
                    bestSolidCount = solidCount;
                    bestDirection = new Vector(dx, 0, dz);
                }
            }
        }
        
        if (bestDirection != null) {
            // Normalizing keeps a diagonal retreat at 3 blocks too; (1,0,1) becomes about 2.12 on
            // each axis.
            Location retreat = location.clone().add(bestDirection.normalize().multiply(3));
            return LocationUtil.findSafeY(retreat);
        }
        
        return null;
    }

    /**
     * Calculate path cost (higher = more dangerous/expensive)
     */
    public static double calculatePathCost(Location from, Location to) {
        // Cost is distance, plus 0.5 per block of height change, plus 10 on an edge, plus 50 if
        // dangerous. Example: 3 blocks across and 4 up gives 5 + 2 = 7.
        double baseCost = from.distance(to);
        
        // Add penalty for height changes
        double heightDiff = Math.abs(to.getY() - from.getY());
        baseCost += heightDiff * 0.5;
        
        // Add penalty for edges
        if (isOnEdge(to)) {
            baseCost += 10.0;
        }
        
        // Add penalty for dangerous blocks
        if (isDangerousLocation(to)) {
            baseCost += 50.0;
        }
        
        return baseCost;
    }

    /**
     * Find safe waypoints around a dangerous path
     * When direct path is blocked, find intermediate safe points
     */
    public static List<Location> findSafeWaypointsAroundHazard(Location entityLoc, Location goal, int searchRadius) {
        List<Location> waypoints = new ArrayList<>();
        World world = entityLoc.getWorld();
        if (world == null) return waypoints;
        
        Vector toGoal = goal.toVector().subtract(entityLoc.toVector());
        double distToGoal = toGoal.length();
        
        // A goal at the entity's own position yields no waypoints.
        if (distToGoal == 0) return waypoints;
        toGoal.normalize();
        
        // Check paths to the left and right of the direct line
        Vector perpendicular = new Vector(-toGoal.getZ(), 0, toGoal.getX());
        
        for (int side = -1; side <= 1; side += 2) {
            // Try waypoints at increasing distances
            for (int distance = 3; distance <= searchRadius; distance += 2) {
                // Offsets are measured sideways from the entity's position, not from the hazard.
                Vector offset = perpendicular.clone().multiply(side * distance);
                Location candidate = entityLoc.clone().add(offset);
                
                // Find ground level
                candidate = LocationUtil.findSafeY(candidate);
                
                if (candidate != null && LocationUtil.isSafeLocation(candidate) && !hasDangerousDrop(candidate)
                        && isPathSafe(entityLoc, candidate)) {
                    // Waypoint is good if it's closer to goal or has a safe path on to the goal
                    boolean makesProgress = goal.distanceSquared(candidate) < goal.distanceSquared(entityLoc);
                    // Each accepted candidate costs up to two full isPathSafe scans.
                    boolean canReachGoal = isPathSafe(candidate, goal);
                    
                    if (makesProgress || canReachGoal) {
                        waypoints.add(candidate);
                    }
                }
            }
        }
        
        return waypoints;
    }
}
