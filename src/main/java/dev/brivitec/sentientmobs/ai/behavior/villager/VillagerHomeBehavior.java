/*
 * Sends a villager to its assigned home when world time is between 12500 and 23500 or a storm is
 * active, and tries to put it to sleep in the assigned bed. canStart only checks the weather or
 * time and that the housing manager already reports a home. onEnter resets the per-run state and
 * claims a home if none is assigned. onUpdate reads the home again on every call, paths to the
 * stand location (or the home location if there is none), and returns false to end the behavior
 * once conditions pass, no home can be found, or the path keeps failing past maxWaitTime.
 */
package dev.brivitec.sentientmobs.ai.behavior.villager;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.BaseBehavior;
import dev.brivitec.sentientmobs.ai.manager.VillagerHousingManager;
import dev.brivitec.sentientmobs.util.LocationUtil;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Villager;

/**
 * VillagerHomeBehavior - Villager returns to home at night or storm
 */
public class VillagerHomeBehavior extends BaseBehavior {
    
    private final double speed;
    private final int homeRadius;
    /**
     * Limit on waitTicks, which counts only the updates spent away from home; it is checked only
     * on updates where the path fails.
     */
    private final int maxWaitTime;
    
    /**
     * Treated as the bed: it is passed to villager.sleep and used for the sleeping-distance check.
     */
    private Location homeLocation;
    /**
     * Where the villager should stand; used both as the movement target and as the centre of the
     * at-home radius check.
     */
    private Location homeStandLocation;
    private int waitTicks;
    private boolean isHome;
    /**
     * Rises by one on each update where moveTo fails and falls by one on each update where it
     * succeeds, never below 0.
     */
    private int pathFailCount;
    /**
     * Counts at-home updates during sleep hours while the villager is awake; it decides which of
     * those updates attempt sleep.
     */
    private int sleepRetryTicks;

    private static final int MAX_PATH_FAILS = 5;
    /**
     * Has an effect only after pathFailCount reaches MAX_PATH_FAILS, and is measured against
     * waitTicks rather than against a separate counter.
     */
    private static final int PATH_RETRY_INTERVAL = 40;  // ticks between path retries
    
    public VillagerHomeBehavior(double speed, int homeRadius, int maxWaitTime) {
        super("VillagerHome", 25);
        this.speed = speed;
        this.homeRadius = homeRadius;
        this.maxWaitTime = maxWaitTime;
        this.waitTicks = 0;
        this.isHome = false;
        this.pathFailCount = 0;
    }
    
    @Override
    public boolean canStart(LivingEntity entity) {
        if (!(entity instanceof Villager villager)) {
            return false;
        }
        
        // Check if night or storm
        if (!shouldGoHome(entity.getWorld())) {
            return false;
        }
        
        // Find home
        VillagerHousingManager housing = SentientMobs.getInstance().getVillagerHousingManager();
        if (housing == null) return false;
        
        // Unlike onEnter and onUpdate, this never calls assignHome, so a villager without an
        // already assigned home does not start.
        Location home = housing.getHome(villager);
        return home != null;
    }
    
    @Override
    public boolean onUpdate(LivingEntity entity) {
        if (!(entity instanceof Villager villager)) return false;
        
        // Check if still night/storm
        if (!shouldGoHome(entity.getWorld())) {
            return false; // Allow behavior to exit
        }
        
        VillagerHousingManager housing = SentientMobs.getInstance().getVillagerHousingManager();
        if (housing == null) return false;
        
        // Look up the assigned home
        homeLocation = housing.getHome(villager);
        // A home that was removed or reassigned since the last update takes effect here; if none
        // exists, one claim is attempted.
        if (homeLocation == null) {
            // Try to claim new home
            housing.assignHome(villager);
            homeLocation = housing.getHome(villager);
        }
        
        if (homeLocation == null) {
            // No home
            return false;
        }
        
        // Get stand location
        homeStandLocation = housing.getHomeStandLocation(villager);

        Location moveTarget = homeStandLocation != null ? homeStandLocation : homeLocation;

        // A villager asleep more than 2 blocks from its assigned bed is woken so it can walk to
        // its own bed; errors from wakeup are swallowed.
        if (villager.isSleeping() && !isSleepingAtAssignedBed(villager, homeLocation)) {
            try {
                villager.wakeup();
            } catch (Throwable ignored) {
            }
        }
        
        // Check if at home
        if (isAtHome(villager, homeLocation)) {
            // isHome latches, so stopping and logging happen once per arrival rather than on every
            // update at home.
            if (!isHome) {
                isHome = true;
                stopMoving(entity);
                SentientMobs.getInstance().getDebugLogger().mobAI("Villager", entity.getUniqueId().toString(),
                    "Reached home at " + formatLocation(homeLocation));
            }

            // The sleep window 13000–23000 lies inside the home window 12500–23500, so at dusk, at
            // dawn and during daytime storms the villager waits at home awake.
            if (shouldSleep(entity.getWorld()) && !villager.isSleeping()) {
                sleepRetryTicks++;
                // Sleep is attempted on counts 1, 30, 60, and so on; a failed attempt nudges the
                // villager toward the target at 75% speed, and a success resets the count.
                if (sleepRetryTicks == 1 || sleepRetryTicks % 30 == 0) {
                    if (!trySleepInAssignedBed(villager, homeLocation)) {
                        moveTo(entity, moveTarget, speed * 0.75);
                    } else {
                        sleepRetryTicks = 0;
                    }
                }
            }

            return shouldGoHome(entity.getWorld());
        }
        
        // Navigate home
        boolean moving = moveTo(entity, moveTarget, speed);
        
        waitTicks++;
        
        if (!moving) {
            pathFailCount++;
            
            // Example: after five net failing updates, an unstuck waypoint up to 8 blocks away is
            // sought, but it is only walked to when waitTicks is a multiple of 40.
            if (pathFailCount >= MAX_PATH_FAILS) {
                // Try an unstuck waypoint towards the target
                Location waypoint = LocationUtil.findVillagerUnstuckWaypoint(entity.getLocation(), moveTarget, 8);
                if (waypoint != null && waitTicks % PATH_RETRY_INTERVAL == 0) {
                    moveTo(entity, waypoint, speed);
                }
            }
            
            // Give up after max wait
            if (waitTicks > maxWaitTime) {
                SentientMobs.getInstance().getDebugLogger().mobAI("Villager", entity.getUniqueId().toString(),
                    "Could not reach home, giving up");
                return false;
            }
        } else {
            // Decaying by one instead of resetting means that alternating success and failure
            // still builds up toward the unstuck threshold.
            pathFailCount = Math.max(0, pathFailCount - 1);
        }
        
        return true;
    }
    
    @Override
    public void onEnter(LivingEntity entity) {
        homeLocation = null;
        homeStandLocation = null;
        // waitTicks and pathFailCount are reset only here, not in onExit.
        waitTicks = 0;
        isHome = false;
        pathFailCount = 0;
        sleepRetryTicks = 0;

        if (entity instanceof Villager villager) {
            VillagerHousingManager housing = SentientMobs.getInstance().getVillagerHousingManager();
            if (housing != null) {
                Location home = housing.getHome(villager);
                if (home == null) {
                    housing.assignHome(villager);
                    home = housing.getHome(villager);
                }
                homeLocation = home;
                homeStandLocation = home != null ? housing.getHomeStandLocation(villager) : null;
            }
        }
        
        SentientMobs.getInstance().getDebugLogger().mobAI("Villager", entity.getUniqueId().toString(),
            "Starting journey home");
    }
    
    @Override
    public void onExit(LivingEntity entity) {
        super.onExit(entity);
        homeLocation = null;
        homeStandLocation = null;
        isHome = false;
        sleepRetryTicks = 0;
    }

    private boolean shouldGoHome(World world) {
        if (world == null) return false;

        long time = world.getTime();
        boolean isNight = time >= 12500 && time <= 23500;
        boolean isStorm = world.hasStorm() || world.isThundering();

        return isNight || isStorm;
    }

    private boolean shouldSleep(World world) {
        if (world == null) return false;
        long time = world.getTime();
        return time >= 13000 && time <= 23000;
    }
    
    /**
     * While asleep, the villager counts as home only if it is near the bed. While awake, it needs
     * a stand location within the allowed radius, and it must be either indoors or have line of
     * sight to the centre of the home block. Example: a homeRadius of 1 gives max(2.25, 1) = 2.25,
     * which is 1.5 blocks; a homeRadius of 3 gives 9.
     */
    private boolean isAtHome(LivingEntity entity, Location home) {
        if (home == null) return false;
        Location stand = homeStandLocation;
        if (stand == null && entity instanceof Villager villager) {
            VillagerHousingManager housing = SentientMobs.getInstance().getVillagerHousingManager();
            if (housing != null) {
                stand = housing.getHomeStandLocation(villager);
            }
        }

        if (entity.isSleeping()) {
            return isSleepingAtAssignedBed((Villager) entity, home);
        }

        if (stand == null) return false;

        double allowed = Math.max(2.25D, homeRadius * homeRadius);
        if (entity.getLocation().distanceSquared(stand) > allowed) {
            return false;
        }

        return LocationUtil.isIndoorLike(entity.getLocation()) ||
            LocationUtil.hasLineOfSight(entity.getEyeLocation(), home.clone().add(0.5, 0.5, 0.5));
    }

    private boolean trySleepInAssignedBed(Villager villager, Location bed) {
        // Fails without calling sleep when the bed is in another world; any exception from sleep
        // counts as a failure.
        if (bed == null || !bed.getWorld().equals(villager.getWorld())) return false;
        try {
            return villager.sleep(bed);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isSleepingAtAssignedBed(Villager villager, Location bed) {
        if (villager == null || bed == null || !villager.isSleeping()) return false;
        if (villager.getLocation().getWorld() == null || !villager.getLocation().getWorld().equals(bed.getWorld())) return false;
        // Squared distance 4.0 means within 2 blocks of the bed location.
        return villager.getLocation().distanceSquared(bed) <= 4.0D;
    }
    
    private String formatLocation(Location loc) {
        return String.format("(%d, %d, %d)", loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }
}
