/*
 * Runs a repeating festival cycle for each village and answers whether a village is celebrating. A
 * global timer calls tick every 200 ticks. tick reads the festival config, turns each village
 * centre's world time into a day index and keeps one FestivalState per village id in a concurrent
 * map. It starts a festival once the interval since the last end day has passed, and shows
 * particles while the festival runs. isFestivalActive and getFestivalDiscount read the same map,
 * so they report only festivals that tick has already started.
 */
package dev.brivitec.sentientmobs.ai.manager;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.util.FoliaScheduler;
import dev.brivitec.sentientmobs.village.Village;
import dev.brivitec.sentientmobs.village.VillageManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;

public class VillageFestivalManager {

    private final SentientMobs plugin;

    private final Map<UUID, FestivalState> festivals = new ConcurrentHashMap<>();

    /**
     * Handle of the repeating timer; shutdown cancels it through this field.
     */
    private FoliaScheduler.Handle task;

    /**
     * A village's festival window as inclusive day indexes, where a day index is the world's full
     * time divided by 24000.
     */
    private static final class FestivalState {

        long startDay;
        long endDay;
        /**
         * Set only when a festival really starts. A state created on first sight has start and end
         * both equal to that day, and without this flag it would count as active on that day.
         */
        boolean announced;
    }

    public VillageFestivalManager(SentientMobs plugin) {
        this.plugin = plugin;
        startTask();
    }

    private void startTask() {
        task = FoliaScheduler.globalTimer(() -> {
            try {
                tick();
            } catch (Throwable t) {
                // Any failure is logged and ends this run, but the exception is caught here, so
                // the timer keeps firing and the next run starts again with the first village.
                plugin.getLogger().warning("Festival tick failed: " + t.getMessage());
            }
        }, 200L, 200L);
    }

    private void tick() {

        if (!this.plugin.getConfig().getBoolean("festivals.enabled", true)) return;

        VillageManager vm = this.plugin.getVillageManager();
        if (vm == null) return;

        long intervalDays = this.plugin.getConfig().getLong("festivals.interval-days", 7L);
        long durationDays = this.plugin.getConfig().getLong("festivals.duration-days", 1L);

        for (Village village : vm.getVillages()) {
            Location center = village.getCenter();
            if (center == null || center.getWorld() == null) continue;

            World world = center.getWorld();
            long currentDay = world.getFullTime() / 24000L;

            FestivalState state = this.festivals.get(village.getId());
            // The first sighting only sets a baseline. A village first seen on day 3 with interval
            // 7 stays inactive until day 10.
            if (state == null) {
                state = new FestivalState();
                state.startDay = currentDay;
                state.endDay = currentDay;
                this.festivals.put(village.getId(), state);
            }

            // The interval counts from the last end day. With end day 7, interval 7 and duration
            // 1, the next festival starts on day 14 and covers day 14 only.
            if (currentDay >= state.endDay + intervalDays && !isActive(state, currentDay)) {
                state.startDay = currentDay;
                // The end is inclusive: duration 3 starting on day 14 covers days 14, 15 and 16. A
                // duration of 0 puts the end before the start, so isActive never holds for that
                // run.
                state.endDay = currentDay + durationDays - 1;
                state.announced = true;

                // A burst marks the start. Particle errors are ignored so the state change above
                // still stands.
                try {
                    world.spawnParticle(Particle.FIREWORKS_SPARK, center.clone().add(0, 1, 0), 30, 2, 1, 2, 0.05);
                } catch (Throwable ignored) {
                }
            }

            if (isActive(state, currentDay)) {
                try {
                    world.spawnParticle(Particle.VILLAGER_HAPPY, center.clone().add(0, 1, 0), 5, 3, 1, 3, 0);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private boolean isActive(FestivalState state, long currentDay) {
        return currentDay >= state.startDay && currentDay <= state.endDay && state.announced;
    }

    /**
     * Repeats the isActive test for outside callers; a village that tick has never visited has no
     * state and reports false.
     */
    public boolean isFestivalActive(UUID villageId, World world) {
        if (villageId == null || world == null) return false;
        FestivalState state = this.festivals.get(villageId);
        if (state == null || !state.announced) return false;
        long currentDay = world.getFullTime() / 24000L;
        return currentDay >= state.startDay && currentDay <= state.endDay;
    }

    public double getFestivalDiscount(UUID villageId, World world) {
        // A flat 0.25 while a festival is active, otherwise 0.0.
        return isFestivalActive(villageId, world) ? 0.25 : 0.0;
    }

    public void clear() {
        this.festivals.clear();
    }

    /**
     * Cancels the timer and then drops all states. clear alone keeps the timer, so tick rebuilds
     * states from scratch on its next run.
     */
    public void shutdown() {
        if (this.task != null) {
            this.task.cancel();
            this.task = null;
        }
        this.festivals.clear();
    }
}
