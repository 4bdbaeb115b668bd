// Stand-in for the Bukkit/Paper server API type org.bukkit.attribute.AttributeInstance: only the members SentientMobs and bStats call.
package org.bukkit.attribute;

import java.util.Collection;

public interface AttributeInstance {

    /** A copy of the modifiers. */
    Collection<AttributeModifier> getModifiers();

    void addModifier(AttributeModifier modifier);

    void removeModifier(AttributeModifier modifier);

    /** The base value with the modifiers applied. */
    double getValue();
}
