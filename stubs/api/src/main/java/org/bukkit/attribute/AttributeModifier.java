// Stand-in for the Bukkit/Paper server API type org.bukkit.attribute.AttributeModifier: only the members SentientMobs and bStats call.
package org.bukkit.attribute;

import java.util.UUID;

public class AttributeModifier {

    private final UUID uuid;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID uuid, String name, double amount, Operation operation) {
        this.uuid = uuid;
        this.amount = amount;
        this.operation = operation;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public double getAmount() {
        return amount;
    }

    public Operation getOperation() {
        return operation;
    }

    @Override
    public boolean equals(Object o) {
        // Equal by UUID alone here, unlike Bukkit, which also compares name, amount and operation.
        return o instanceof AttributeModifier other && uuid.equals(other.uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    public enum Operation {
        ADD_NUMBER,
        ADD_SCALAR,
        MULTIPLY_SCALAR_1
    }
}
