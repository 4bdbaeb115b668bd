// Stand-in for the Paper server: an attribute of a living entity (max health, movement speed).
package standin.server.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;

/** The value is base + ADD_NUMBER modifiers, times (1 + the ADD_SCALAR ones), times each (1 + MULTIPLY_SCALAR_1). */
public final class SAttributeInstance implements AttributeInstance {

    private final double base;
    private final List<AttributeModifier> modifiers = new CopyOnWriteArrayList<>();

    SAttributeInstance(double base) {
        this.base = base;
    }

    @Override
    public Collection<AttributeModifier> getModifiers() {
        return new ArrayList<>(modifiers);
    }

    @Override
    public void addModifier(AttributeModifier modifier) {
        if (modifiers.contains(modifier)) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        modifiers.add(modifier);
    }

    @Override
    public void removeModifier(AttributeModifier modifier) {
        modifiers.remove(modifier);
    }

    @Override
    public double getValue() {
        // The result is not clamped here, unlike the server, which keeps it within the attribute's
        // allowed range.
        double value = base;
        for (AttributeModifier modifier : modifiers) {
            if (modifier.getOperation() == AttributeModifier.Operation.ADD_NUMBER) value += modifier.getAmount();
        }
        double scalar = 1;
        for (AttributeModifier modifier : modifiers) {
            if (modifier.getOperation() == AttributeModifier.Operation.ADD_SCALAR) scalar += modifier.getAmount();
        }
        value *= scalar;
        for (AttributeModifier modifier : modifiers) {
            if (modifier.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) value *= 1 + modifier.getAmount();
        }
        return value;
    }
}
