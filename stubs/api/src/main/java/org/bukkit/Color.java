// Stand-in for the Bukkit/Paper server API type org.bukkit.Color: only the members SentientMobs calls.
package org.bukkit;

public final class Color {
    public static final Color GRAY = new Color(0x808080);

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }
}
