package dev.brivitec.sentientmobs.villager;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

import dev.brivitec.sentientmobs.StandIn;

/** Test helper for the villager ITs: entities placed on the flat world (y 64) and what they show. */
final class Scene {

    private static final Pattern BUBBLE = Pattern.compile("ARMOR_STAND .* name=\"([^\"]*)\"");

    private Scene() {
    }

    static Entity spawn(StandIn s, EntityType type, double x, double z) {
        return s.server().spawn(type, new Location(s.server().world(), x, 64, z));
    }

    /** Horizontal distance from the entity to x, z. */
    static double distance(Entity entity, double x, double z) {
        return Math.hypot(entity.getLocation().getX() - x, entity.getLocation().getZ() - z);
    }

    /** The chat bubbles (armor stand names) seen while ticking, looked at every 10 ticks. */
    static Set<String> bubbles(StandIn s, int ticks) {
        Set<String> seen = new LinkedHashSet<>();
        for (int t = 0; t < ticks; t += 10) {
            Matcher m = BUBBLE.matcher(s.run("tick 10", "list"));
            while (m.find()) seen.add(m.group(1));
        }
        return seen;
    }

    /**
     * Runs the server at 20 ticks a second (the plug-in times some work, and its navigation, by the
     * clock) until done holds, looked at every second, or the seconds are over; returns done.
     */
    static boolean within(StandIn s, int seconds, BooleanSupplier done) throws InterruptedException {
        for (int tick = 0; tick < seconds * 20; tick++) {
            if (tick % 20 == 0 && done.getAsBoolean()) return true;
            s.run("tick 1");
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }
}
