/*
 * Reports a living entity's max health and its current health as a 0–1 fraction, with the
 * max-health attribute looked up by name once when the class loads.
 */
package dev.brivitec.sentientmobs.util;

import java.lang.reflect.Field;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;

/**
 * Resolves max health across API changes while keeping runtime safe.
 */
public final class EntityHealthUtil {

    private static final Attribute MAX_HEALTH_ATTRIBUTE = resolveMaxHealthAttribute();

    private EntityHealthUtil() {}

    /**
     * Without a resolved attribute, max health falls back to current health; every path is floored
     * at 1.0, so the division below never hits zero.
     */
    public static double getMaxHealth(LivingEntity entity) {
        if (MAX_HEALTH_ATTRIBUTE == null) {
            return Math.max(1.0D, entity.getHealth());
        }

        AttributeInstance maxHealth = entity.getAttribute(MAX_HEALTH_ATTRIBUTE);
        if (maxHealth == null) {
            return Math.max(1.0D, entity.getHealth());
        }
        return Math.max(1.0D, maxHealth.getValue());
    }

    public static double getHealthPercent(LivingEntity entity) {
        return getHealthPercent(entity, entity.getHealth());
    }

    /**
     * E.g. 15 of max 20 gives 0.75, and 25 of 20 clamps to 1.0.
     */
    public static double getHealthPercent(LivingEntity entity, double health) {
        double percent = health / getMaxHealth(entity);
        return Math.max(0.0D, Math.min(1.0D, percent));
    }

    /**
     * Returns the first name that is a public static field holding an Attribute, skipping names
     * that fail; null if none match.
     */
    public static Attribute resolveAttribute(String... names) {
        for (String name : names) {
            try {
                Field f = Attribute.class.getField(name);
                Object value = f.get(null);
                if (value instanceof Attribute attribute) {
                    return attribute;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static Attribute resolveMaxHealthAttribute() {
        return resolveAttribute("MAX_HEALTH", "GENERIC_MAX_HEALTH");
    }
}
