package dev.brivitec.sentientmobs.util;

import java.lang.reflect.Method;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;

public final class MessageUtil {
    private MessageUtil() {}

    /**
     * Send a Component to the CommandSender. If CommandSender supports Component-based sends,
     * it will be used. Otherwise we fall back to legacy string serialization.
     */
    public static void send(CommandSender sender, Component component) {
        // A null sender or component sends nothing.
        if (sender == null || component == null) return;
        // Try preferred API: sendMessage(Component)
        try {
            // Use reflection to call Component-based method if present (compatible across API versions)
            Method m = sender.getClass().getMethod("sendMessage", Component.class);
            if (m != null) {
                m.invoke(sender, component);
                return;
            }
        } catch (NoSuchMethodException ignored) {
            // Not supported on this Bukkit version; continue to fallback
        } catch (Throwable ignored) {
            // Reflection call failed for some other reason; continue to fallback
        }

        // Fallback: legacy serialization to ChatColor-style text (§ codes)
        try {
            // Each fallback runs only if the previous one threw. All failures are swallowed, so
            // this never throws and a message may silently not arrive.
            String legacy = LegacyComponentSerializer.legacySection().serialize(component);
            sender.sendMessage(legacy);
        } catch (Throwable ignored) {
            try {
                // Last resort: plain text
                String plain = PlainTextComponentSerializer.plainText().serialize(component);
                sender.sendMessage(plain);
            } catch (Throwable ignored2) {
                // Super last resort: toString
                try { sender.sendMessage(component.toString()); } catch (Throwable ignored3) {}
            }
        }
    }
}
