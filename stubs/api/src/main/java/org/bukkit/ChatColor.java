// Stand-in for the Bukkit/Paper server API type org.bukkit.ChatColor: only the members SentientMobs and bStats call.
package org.bukkit;

public enum ChatColor {
    DARK_GREEN('2'),
    BLUE('9'),
    RED('c'),
    GOLD('6'),
    GRAY('7');

    public static final char COLOR_CHAR = '\u00A7';

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** Removes every section-sign code (colours and formats) from the text. */
    public static String stripColor(String input) {
        return input == null ? null : input.replaceAll("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]", "");
    }


    @Override
    public String toString() {
        return new String(new char[] {COLOR_CHAR, code});
    }
}
