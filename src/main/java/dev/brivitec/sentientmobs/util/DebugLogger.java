/*
 * Filters plugin log messages by a threshold and flags loaded from the config manager, then writes
 * them to the plugin's Logger. Each public logging method tags its text and passes it to log,
 * which asks shouldLog and then maps the level to a Logger call; the error overload with a
 * throwable checks the same threshold but logs directly. reload copies the config values into
 * fields that the setters can later override. broadcastToAdmins skips this filtering and sends
 * chat to permitted players.
 */
package dev.brivitec.sentientmobs.util;

import dev.brivitec.sentientmobs.SentientMobs;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class DebugLogger {

    private final SentientMobs plugin;
    private final Logger logger;
    private final String prefix;
    private static final Component DEBUG_PREFIX = Component.text("[SentientMobs Debug] ", NamedTextColor.DARK_GRAY);

    private boolean debugEnabled;
    private LogLevel currentLogLevel;
    private boolean showPathfindingDebug;

    public static enum LogLevel {
        DEBUG(0),
        INFO(1),
        WARN(2),
        ERROR(3);

        private final int level;

        LogLevel(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }
    }

    public DebugLogger(SentientMobs plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.prefix = "";
        this.reload();
    }

    public void reload() {
        this.debugEnabled = plugin.getConfigManager().isDebugEnabled();
        this.currentLogLevel = parseLogLevel(plugin.getConfigManager().getLogLevel());
        this.showPathfindingDebug = plugin.getConfigManager().isShowPathfindingDebug();
    }

    /**
     * Matches constant names case-insensitively, so "warn" gives WARN; null or an unknown name
     * such as "warning" falls back to INFO.
     */
    private LogLevel parseLogLevel(String levelName) {
        if (levelName == null) return LogLevel.INFO;
        try {
            return LogLevel.valueOf(levelName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return LogLevel.INFO;
        }
    }

    /**
     * A DEBUG message needs both the debug flag and a DEBUG threshold: with the flag on but
     * threshold INFO, 0 < 1 drops it. Under WARN an info call (1 < 2) is discarded too.
     */
    private boolean shouldLog(LogLevel messageLevel) {
        if (messageLevel == LogLevel.DEBUG && !debugEnabled) {
            return false;
        }
        return messageLevel.getLevel() >= currentLogLevel.getLevel();
    }

    private void log(LogLevel level, String message) {
        if (!shouldLog(level)) return;

        switch (level) {
            // DEBUG has no Logger method of its own here; it is written at INFO and set apart only
            // by the [DEBUG] tag that debug adds.
            case DEBUG -> logger.info(message);
            case INFO -> logger.info(message);
            case WARN -> logger.warning(message);
            case ERROR -> logger.severe(message);
        }
    }

    public void debug(String message) {
        log(LogLevel.DEBUG, "[DEBUG] " + message);
    }

    public void info(String message) {
        log(LogLevel.INFO, message);
    }

    public void warn(String message) {
        log(LogLevel.WARN, message);
    }

    public void error(String message) {
        log(LogLevel.ERROR, message);
    }

    public void error(String message, Throwable throwable) {
        if (!shouldLog(LogLevel.ERROR)) return;
        logger.log(Level.SEVERE, prefix + message, throwable);
    }

    public void pathfinding(String message) {
        // Pathfinding output is DEBUG-level, so it needs this flag on top of the rules in
        // shouldLog.
        if (showPathfindingDebug && shouldLog(LogLevel.DEBUG)) {
            log(LogLevel.DEBUG, "[Pathfinding] " + message);
        }
    }

    /**
     * Ignores the level and debug flag; every online player with the permission gets the message.
     */
    public void broadcastToAdmins(String message) {
        Component component = DEBUG_PREFIX.append(Component.text(message, NamedTextColor.WHITE));
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("sentientmobs.debug")) {
                MessageUtil.send(player, component);
            }
        }
    }

    public void mobAI(String mobType, String mobId, String action) {
        if (!shouldLog(LogLevel.DEBUG)) return;

        // Keeps at most the first 8 characters of the id; a null id prints as unknown.
        String shortId = mobId != null ? mobId.substring(0, Math.min(8, mobId.length())) : "unknown";
        debug("[" + mobType + "#" + shortId + "] " + action);
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public void setDebugEnabled(boolean enabled) {
        this.debugEnabled = enabled;
    }

    public LogLevel getCurrentLogLevel() {
        return currentLogLevel;
    }

    public void setCurrentLogLevel(LogLevel level) {
        // null resets to INFO, the same default parseLogLevel uses.
        this.currentLogLevel = level != null ? level : LogLevel.INFO;
    }

    public boolean isShowPathfindingDebug() {
        return showPathfindingDebug;
    }

    public void setShowPathfindingDebug(boolean show) {
        this.showPathfindingDebug = show;
    }
}
