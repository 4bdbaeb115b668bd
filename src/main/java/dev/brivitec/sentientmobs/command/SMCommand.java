/*
 * Routes the /sentientmobs subcommands and the separate /talk command to private handlers, each of
 * which checks its own arguments and replies through MessageUtil with Adventure components.
 * onCommand finds the permission a subcommand needs before dispatching it, and sentientmobs.admin
 * is accepted in place of any specific node. Handlers reach all state through the plugin instance:
 * config values are set, saved and then reloaded, and managers are queried for status, village,
 * language and debug data. The /talk path picks a villager in view, shows the player's bubble at
 * once, and schedules the villager's reply on the villager's own scheduler after a configured
 * delay.
 */
package dev.brivitec.sentientmobs.command;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.villager.dialogue.VillagerDialogueAI;
import dev.brivitec.sentientmobs.util.ChatBubbleManager;
import dev.brivitec.sentientmobs.util.FoliaScheduler;
import dev.brivitec.sentientmobs.util.MessageUtil;
import dev.brivitec.sentientmobs.util.PlatformMode;
import dev.brivitec.sentientmobs.util.PlatformUtil;
import dev.brivitec.sentientmobs.util.ServerPlatform;
import dev.brivitec.sentientmobs.village.Village;
import dev.brivitec.sentientmobs.village.VillageRelationship;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/**
 * Command handler for /sentientmobs and /talk.
 */
public class SMCommand implements CommandExecutor {

    /**
     * Plugin instance that every handler uses to reach config, managers and the reload entry
     * point.
     */
    private final SentientMobs plugin;

    public SMCommand(SentientMobs plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so Bukkit never falls back to printing the usage text from the plugin
     * description. The /talk command is matched first by command name, so its arguments reach
     * handleTalk untouched. The talk subcommand instead drops args[0] with copyOfRange, so
     * "/sentientmobs talk hi there" passes ["hi", "there"].
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("talk")) {
            handleTalk(sender, args);
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lowercasing with Locale.ROOT keeps matching independent of the server's default locale,
        // so "RELOAD" resolves the same way as "reload".
        String subCommand = args[0].toLowerCase(Locale.ROOT);
        String requiredPerm = permissionFor(subCommand);
        // A null node from permissionFor skips this check entirely, as for help, ? and talk.
        // Otherwise either the specific node or sentientmobs.admin lets the sender through.
        if (requiredPerm != null && !sender.hasPermission(requiredPerm) && !sender.hasPermission("sentientmobs.admin")) {
            MessageUtil.send(sender, Component.text("You don't have permission to use this command.", NamedTextColor.RED));
            return true;
        }

        switch (subCommand) {
            case "reload" -> handleReload(sender);
            case "debug" -> handleDebug(sender, args);
            case "markjoined" -> handleMarkJoined(sender);
            case "talk" -> handleTalk(sender, Arrays.copyOfRange(args, 1, args.length));
            case "status" -> handleStatus(sender);
            case "village" -> handleVillage(sender, args);
            case "nametags" -> handleNametags(sender, args);
            case "help", "?" -> sendHelp(sender);
            case "createlang" -> handleCreateLang(sender, args);
            case "setlang" -> handleSetLang(sender, args);
            case "platform" -> handlePlatform(sender, args);
            default -> MessageUtil.send(sender,
                    Component.text("Unknown command. Use /sentientmobs help for available commands.", NamedTextColor.RED));
        }

        return true;
    }

    /**
     * Maps a lowercased subcommand to its permission node and returns null for any name that needs
     * none here. Unknown names also get null, so they reach the default branch of the dispatch
     * switch.
     */
    private String permissionFor(String subCommand) {
        return switch (subCommand) {
            case "reload" -> "sentientmobs.reload";
            case "debug" -> "sentientmobs.debug";
            case "markjoined", "toggle", "nametags" -> "sentientmobs.toggle";
            case "status" -> "sentientmobs.status";
            case "village" -> "sentientmobs.info";
            case "platform" -> "sentientmobs.platform";
            case "createlang", "setlang" -> "sentientmobs.admin";
            default -> null;
        };
    }

    /**
     * Prints one line per entry, each a yellow command followed by a grey description built by
     * commandLine.
     */
    private void sendHelp(CommandSender sender) {
        MessageUtil.send(sender, Component.text("=== SentientMobs Commands ===", NamedTextColor.GREEN));
        MessageUtil.send(sender, commandLine("/sentientmobs reload", "Reload configuration"));
        MessageUtil.send(sender, commandLine("/sentientmobs platform set <AUTO|PAPER|PURPUR|SPIGOT|CRAFTBUKKIT>", "Force server platform mode and reload"));
        MessageUtil.send(sender, commandLine("/sentientmobs platform test", "Run runtime compatibility checks"));
        MessageUtil.send(sender, commandLine("/sentientmobs platform get", "Show detected vs effective platform"));
        MessageUtil.send(sender, commandLine("/sentientmobs createlang <lang>", "Create a new language file"));
        MessageUtil.send(sender, commandLine("/sentientmobs setlang <lang>", "Set the active language"));
        MessageUtil.send(sender, commandLine("/sentientmobs debug [on|off]", "Toggle debug mode"));
        MessageUtil.send(sender, commandLine("/sentientmobs status", "Show plugin status"));
        MessageUtil.send(sender, commandLine("/sentientmobs village info", "Show the nearest village, leader, and diplomacy"));
        MessageUtil.send(sender, commandLine("/sentientmobs nametags <on|off|clear>", "Show, hide, or remove villager name tags"));
        MessageUtil.send(sender, commandLine("/sentientmobs markjoined", "Mark yourself as having joined the Discord server"));
        MessageUtil.send(sender, commandLine("/sentientmobs help", "Show this help"));
        MessageUtil.send(sender, commandLine("/talk <message>", "Talk to a nearby villager"));
    }

    /**
     * args[0] is the word platform itself, so fewer than two arguments means no subcommand was
     * given. Otherwise args[1] is matched case-insensitively against set, test and get.
     */
    private void handlePlatform(CommandSender sender, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(sender, Component.text(
                    "Usage: /sentientmobs platform set <AUTO|FOLIA|PAPER|PURPUR|SPIGOT|CRAFTBUKKIT>", NamedTextColor.YELLOW));
            return;
        }
        String sub = args[1].toLowerCase(Locale.ROOT);
        if (sub.equals("set")) {
            handlePlatformSet(sender, args);
            return;
        }
        if (sub.equals("test")) {
            handlePlatformTest(sender);
            return;
        }
        if (sub.equals("get")) {
            handlePlatformGet(sender);
            return;
        }
        MessageUtil.send(sender, Component.text("Unknown platform subcommand. Use /sentientmobs help.", NamedTextColor.RED));
    }

    private void handlePlatformGet(CommandSender sender) {
        // Compares the platform detected at runtime with the one the config manager resolves; a
        // difference means the configured mode overrides detection.
        ServerPlatform detected = PlatformUtil.getPlatform();
        ServerPlatform effective = plugin.getConfigManager().getEffectivePlatform();
        MessageUtil.send(sender, Component.text("=== SentientMobs Platform ===", NamedTextColor.GREEN));
        MessageUtil.send(sender, statusLine("Detected", detected.toString()));
        MessageUtil.send(sender, statusLine("Effective", effective.toString()));
        MessageUtil.send(sender, statusLine("Recommended", "Paper (full support)"));

        if (detected != effective) {
            MessageUtil.send(sender, Component.text("Note: effective platform is overridden by configuration.", NamedTextColor.YELLOW));
        }
    }

    /**
     * Probes the running server by reflection for a Paper class and two entity methods, then
     * reports each result next to the detected and effective platforms.
     */
    private void handlePlatformTest(CommandSender sender) {
        ServerPlatform detected = PlatformUtil.getPlatform();
        ServerPlatform effective = plugin.getConfigManager().getEffectivePlatform();

        boolean paperClass = false;
        // Class.forName either loads the class or throws, so reaching the assignment proves the
        // class is present. Throwable is caught so that linkage errors, not only
        // ClassNotFoundException, leave the flag false instead of aborting the command.
        try { Class.forName("com.destroystokyo.paper.PaperConfig"); paperClass = true; } catch (Throwable ignored) {}

        boolean hasLookAt = false;
        try {
            // getMethod throws NoSuchMethodException when no public lookAt(Location) exists on
            // LivingEntity or its supertypes, which leaves the flag false.
            LivingEntity.class.getMethod("lookAt", Location.class);
            hasLookAt = true;
        } catch (Throwable ignored) {}

        boolean hasGetPathfinder = false;
        try {
            // Matches getPathfinder by name alone across public methods, so a method with any
            // parameter list counts as present.
            for (Method method : Entity.class.getMethods()) {
                if (method.getName().equals("getPathfinder")) { hasGetPathfinder = true; break; }
            }
        } catch (Throwable ignored) {}

        MessageUtil.send(sender, Component.text("=== Platform Test ===", NamedTextColor.GREEN));
        MessageUtil.send(sender, statusLine("Detected", detected.toString()));
        MessageUtil.send(sender, statusLine("Effective", effective.toString()));
        MessageUtil.send(sender, statusLine("Recommended", "Paper (full support)"));
        MessageUtil.send(sender, statusLine("Paper API present", paperClass ? "Yes" : "No"));
        MessageUtil.send(sender, statusLine("LivingEntity.lookAt(Location)", hasLookAt ? "Yes" : "No"));
        MessageUtil.send(sender, statusLine("Entity.getPathfinder()", hasGetPathfinder ? "Yes" : "No"));

        MessageUtil.send(sender, Component.text(
                "Tip: If Paper/Purpur features aren't available, plugin will fall back to safe pathing.",
                NamedTextColor.GRAY));
    }

    /**
     * args[2] holds the mode, as in "/sentientmobs platform set paper".
     */
    private void handlePlatformSet(CommandSender sender, String[] args) {
        if (args.length < 3) {
            MessageUtil.send(sender, Component.text("Usage: /sentientmobs platform set <AUTO|FOLIA|PAPER|PURPUR|SPIGOT|CRAFTBUKKIT>", NamedTextColor.YELLOW));
            return;
        }

        // Uppercasing and trimming let "paper" match the PAPER constant; valueOf throws
        // IllegalArgumentException for any name that is not an exact constant.
        String raw = args[2].toUpperCase(Locale.ROOT).trim();
        PlatformMode mode;
        try {
            mode = PlatformMode.valueOf(raw);
        } catch (IllegalArgumentException ex) {
            MessageUtil.send(sender, Component.text("Invalid mode: " + raw + ". Valid: AUTO, FOLIA, PAPER, PURPUR, SPIGOT, CRAFTBUKKIT", NamedTextColor.RED));
            return;
        }

        // The mode is written and saved before plugin.reload(), so the value is already persisted
        // when reload runs. Any Throwable from these steps is reported to the sender with its
        // message instead of reaching Bukkit.
        try {
            plugin.getConfig().set("server.platform.mode", mode.name());
            plugin.saveConfig();
            MessageUtil.send(sender, Component.text("Platform mode set to " + mode.name() + ". Reloading...", NamedTextColor.YELLOW));
            plugin.reload();
            MessageUtil.send(sender, Component.text("Platform mode updated and plugin reloaded.", NamedTextColor.GREEN));
        } catch (Throwable t) {
            MessageUtil.send(sender, Component.text("Failed to set platform mode: " + t.getMessage(), NamedTextColor.RED));
        }
    }

    /**
     * Language codes are uppercased first, so "en" and "EN" name the same file. A false result
     * from createLanguageFile is reported with the lang-exists message.
     */
    private void handleCreateLang(CommandSender sender, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(sender, Component.text("Usage: /sentientmobs createlang <lang>", NamedTextColor.YELLOW));
            return;
        }

        String langCode = args[1].toUpperCase(Locale.ROOT);
        boolean success = plugin.getLangManager().createLanguageFile(langCode);

        if (success) {
            // The {lang} placeholder in the localized text is replaced by the uppercased code.
            String msg = plugin.getLangManager().getMessage("lang-created")
                    .replace("{lang}", langCode);
            MessageUtil.send(sender, Component.text(msg, NamedTextColor.GREEN));
        } else {
            String msg = plugin.getLangManager().getMessage("lang-exists")
                    .replace("{lang}", langCode);
            MessageUtil.send(sender, Component.text(msg, NamedTextColor.RED));
        }
    }

    /**
     * Stores the uppercased code under the language key, saves, and reloads the language manager,
     * so the confirmation is looked up after the new setting is in place. The code is not checked
     * against existing files here.
     */
    private void handleSetLang(CommandSender sender, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(sender, Component.text("Usage: /sentientmobs setlang <lang>", NamedTextColor.YELLOW));
            return;
        }

        String langCode = args[1].toUpperCase(Locale.ROOT);
        plugin.getConfig().set("language", langCode);
        plugin.saveConfig();
        plugin.getLangManager().reload();

        String msg = plugin.getLangManager().getMessage("lang-set")
                .replace("{lang}", langCode);
        MessageUtil.send(sender, Component.text(msg, NamedTextColor.GREEN));
    }

    private void handleReload(CommandSender sender) {
        MessageUtil.send(sender, Component.text("Reloading SentientMobs...", NamedTextColor.YELLOW));
        plugin.reload();
        // The message is fetched after the reload, so it comes from the freshly loaded language
        // data.
        String msg = plugin.getLangManager().getMessage("reload-success");
        // A lookup result containing "Message not found" is treated as a missing key.
        if (msg.contains("Message not found")) {
            // Fallback when the message key is missing
            MessageUtil.send(sender, Component.text("SentientMobs reloaded successfully!", NamedTextColor.GREEN));
        } else {
            MessageUtil.send(sender, Component.text(msg, NamedTextColor.GREEN));
        }
    }

    /**
     * With an argument the state is set explicitly, and an unrecognised word leaves it unchanged.
     * Without an argument the current state is inverted, so two bare calls return to the starting
     * state.
     */
    private void handleDebug(CommandSender sender, String[] args) {
        if (args.length > 1) {
            Boolean enable = parseDebugMode(args[1]);
            if (enable == null) {
                MessageUtil.send(sender, Component.text("Use /sentientmobs debug [on|off].", NamedTextColor.RED));
                return;
            }
            plugin.getDebugLogger().setDebugEnabled(enable);
            MessageUtil.send(sender, Component.text("Debug mode " + (enable ? "enabled" : "disabled") + ".", NamedTextColor.GREEN));
            return;
        }

        boolean newState = !plugin.getDebugLogger().isDebugEnabled();
        plugin.getDebugLogger().setDebugEnabled(newState);
        MessageUtil.send(sender, Component.text("Debug mode " + (newState ? "enabled" : "disabled") + ".", NamedTextColor.GREEN));
    }

    /**
     * Checks permission, then that the sender is a player, then that a message was given; the
     * words are then joined with single spaces into one message.
     */
    private void handleTalk(CommandSender sender, String[] args) {
        if (!sender.hasPermission("sentientmobs.talk")) {
            MessageUtil.send(sender, Component.text("You don't have permission to use this command.", NamedTextColor.RED));
            return;
        }
        if (!(sender instanceof Player player)) {
            MessageUtil.send(sender, Component.text("Only players can talk to villagers.", NamedTextColor.RED));
            return;
        }
        if (args.length == 0) {
            MessageUtil.send(player, Component.text("Usage: /talk <message>", NamedTextColor.YELLOW));
            return;
        }

        String message = String.join(" ", args);
        // The talk range from config bounds both the look-based search and the nearest-villager
        // fallback.
        Villager target = findLookedAtVillager(player, plugin.getConfigManager().getVillagerDialogueTalkRange());
        if (target == null) {
            MessageUtil.send(player, Component.text("There is no villager close enough to talk to.", NamedTextColor.GRAY));
            return;
        }

        // Bubble duration is configured in seconds and converted at 20 ticks per second, so 4
        // seconds gives 80 ticks. The same duration is used for both bubbles.
        int bubbleTicks = plugin.getConfigManager().getVillagerDialogueBubbleDurationSeconds() * 20;
        ChatBubbleManager.showBubble(player, message, bubbleTicks);
        // The conversation is opened, and the reply and farewell flag are computed, immediately on
        // the calling thread; only showing the reply waits for the delay.
        VillagerDialogueAI.beginConversation(target.getUniqueId(), player.getUniqueId());
        String reply = VillagerDialogueAI.generateReply(player, message);
        boolean farewell = VillagerDialogueAI.isFarewell(message);
        long delayTicks = plugin.getConfigManager().getVillagerDialogueTalkResponseDelayTicks();
        // The task runs on the villager's scheduler after delayTicks. The villager may have died
        // or unloaded by then, so the reply bubble is shown only if it is still valid. A farewell
        // ends the conversation either way.
        FoliaScheduler.entityLater(target, () -> {
            if (target.isValid() && !target.isDead()) {
                ChatBubbleManager.showBubble(target, reply, bubbleTicks);
            }
            if (farewell) {
                VillagerDialogueAI.endConversation(target.getUniqueId());
            }
        }, delayTicks);
    }

    /**
     * Picks the valid villager closest to the player's line of sight. When none is inside the view
     * cone, it falls back to the nearest villager in range.
     */
    private Villager findLookedAtVillager(Player player, double range) {
        Location eye = player.getEyeLocation();
        Vector dir = eye.getDirection().normalize();
        Villager best = null;
        // The dot product of two unit vectors is the cosine of the angle between them, so a
        // villager counts only when that angle is under about 57 degrees. This starting value is
        // also the score a candidate has to beat.
        double bestDot = 0.55;

        // getNearbyEntities searches a box with half-size range on each axis, and its corners
        // reach about 1.73 times range. The distance check below trims the box down to a sphere.
        for (Entity e : player.getWorld().getNearbyEntities(eye, range, range, range)) {
            if (!(e instanceof Villager v) || !v.isValid() || v.isDead()) {
                continue;
            }
            // Aims from the player's eye at a point one block above the villager's feet, roughly
            // at its body.
            Vector to = v.getLocation().add(0, 1.0, 0).subtract(eye).toVector();
            double dist = to.length();
            // Villagers closer than one block are skipped, because the direction is unstable at
            // that distance; villagers beyond range are skipped too.
            if (dist < 1.0 || dist > range) {
                continue;
            }
            to.normalize();
            // With both vectors normalized, a villager straight ahead scores 1.0, while one 60
            // degrees off scores 0.5 and fails the 0.55 threshold.
            double dot = to.dot(dir);
            if (dot > bestDot) {
                bestDot = dot;
                best = v;
            }
        }

        if (best != null) {
            return best;
        }

        // Fallback to nearest villager when the player is not looking closely.
        double nearest = range;
        // Starting at range means only villagers strictly closer than range qualify. Distance here
        // runs from the eye to the villager's feet rather than the raised aim point, and no
        // minimum distance applies.
        Villager near = null;
        for (Entity e : player.getWorld().getNearbyEntities(eye, range, range, range)) {
            if (!(e instanceof Villager v) || !v.isValid() || v.isDead()) {
                continue;
            }
            double d = eye.distance(v.getLocation());
            if (d < nearest) {
                nearest = d;
                near = v;
            }
        }
        return near;
    }

    /**
     * Prints runtime counters from the AI manager, then feature flags from config as green Enabled
     * or red Disabled. Times are formatted to two decimals under Locale.ROOT, so the decimal
     * separator is always a dot.
     */
    private void handleStatus(CommandSender sender) {
        MessageUtil.send(sender, Component.text("=== SentientMobs Status ===", NamedTextColor.GREEN));
        MessageUtil.send(sender, statusLine("Version", plugin.getDescription().getVersion()));
        MessageUtil.send(sender, statusLine("Active Entities", String.valueOf(plugin.getAiManager().getActiveEntityCount())));
        MessageUtil.send(sender, statusLine("Debug Mode", plugin.getDebugLogger().isDebugEnabled() ? "Enabled" : "Disabled"));
        MessageUtil.send(sender, statusLine("AI Update Avg", String.format(Locale.ROOT, "%.2f ms", plugin.getAiManager().getAverageUpdateTime())));
        MessageUtil.send(sender, statusLine("AI Last Tick", String.format(Locale.ROOT, "%.2f ms", plugin.getAiManager().getLastUpdateTimeMs())));
        MessageUtil.send(sender, Component.text("=== Features ===", NamedTextColor.GREEN));
        MessageUtil.send(sender, statusLine("Zombie AI", formatStatus(plugin.getConfigManager().isZombieEnabled())));
        MessageUtil.send(sender, statusLine("Skeleton AI", formatStatus(plugin.getConfigManager().isSkeletonEnabled())));
        MessageUtil.send(sender, statusLine("Villager AI", formatStatus(plugin.getConfigManager().isVillagerEnabled())));
        MessageUtil.send(sender, statusLine("Villager Defense", formatStatus(plugin.getConfigManager().isVillagerDefenseEnabled())));
        MessageUtil.send(sender, statusLine("Pillager AI", formatStatus(plugin.getConfigManager().isPillagerEnabled())));
        MessageUtil.send(sender, statusLine("Creeper Pathing", formatStatus(plugin.getConfigManager().isCreeperEnabled())));
        MessageUtil.send(sender, statusLine("Spider Pathing", formatStatus(plugin.getConfigManager().isSpiderEnabled())));
        MessageUtil.send(sender, statusLine("Iron Golem Pathing", formatStatus(plugin.getConfigManager().isIronGolemEnabled())));
        MessageUtil.send(sender, statusLine("Managed Villages", String.valueOf(plugin.getVillageManager().getVillages().size())));
        MessageUtil.send(sender, statusLine("Village Leadership", formatStatus(plugin.getConfigManager().isVillageLeadershipEnabled())));
        MessageUtil.send(sender, statusLine("Villager Name Tags", formatStatus(plugin.getConfigManager().isVillagerNametagEnabled())));
    }

    /**
     * Every mode, status included, needs the name generator, because the null check comes before
     * the switch.
     */
    private void handleNametags(CommandSender sender, String[] args) {
        if (args.length < 2) {
            MessageUtil.send(sender, Component.text("Usage: /sentientmobs nametags <on|off|clear|status>", NamedTextColor.YELLOW));
            return;
        }
        if (plugin.getVillagerNameGenerator() == null) {
            MessageUtil.send(sender, Component.text("Name generator is unavailable.", NamedTextColor.RED));
            return;
        }

        String mode = args[1].toLowerCase(Locale.ROOT);
        switch (mode) {
            // Each of on, off and clear writes villager.nametag.enabled, saves, and reloads the
            // config manager before applying the mode, so the config manager already reports the
            // new setting when the generator runs. applyNametagMode takes a visibility flag and a
            // clear flag and returns how many villagers it changed.
            case "on" -> {
                plugin.getConfig().set("villager.nametag.enabled", true);
                plugin.saveConfig();
                plugin.getConfigManager().reload();
                int touched = plugin.getVillagerNameGenerator().applyNametagMode(true, false);
                MessageUtil.send(sender, Component.text("Villager name tags visible (" + touched + " villagers updated).", NamedTextColor.GREEN));
            }
            case "off" -> {
                plugin.getConfig().set("villager.nametag.enabled", false);
                plugin.saveConfig();
                plugin.getConfigManager().reload();
                int touched = plugin.getVillagerNameGenerator().applyNametagMode(false, false);
                MessageUtil.send(sender, Component.text("Villager name tags hidden (" + touched + " villagers updated).", NamedTextColor.GREEN));
                MessageUtil.send(sender, Component.text("Names stay stored, so 'nametags on' restores them.", NamedTextColor.GRAY));
            }
            case "clear" -> {
                plugin.getConfig().set("villager.nametag.enabled", false);
                plugin.saveConfig();
                plugin.getConfigManager().reload();
                // Only clear passes true as the second argument; off passes false and keeps names
                // stored, as its message says.
                int touched = plugin.getVillagerNameGenerator().applyNametagMode(false, true);
                MessageUtil.send(sender, Component.text("Removed SentientMobs names from " + touched + " villagers.", NamedTextColor.GREEN));
                MessageUtil.send(sender, Component.text("Nothing is left behind if you uninstall the plugin.", NamedTextColor.GRAY));
            }
            case "status" -> MessageUtil.send(sender, statusLine("Villager Name Tags", formatStatus(plugin.getConfigManager().isVillagerNametagEnabled())));
            default -> MessageUtil.send(sender, Component.text("Usage: /sentientmobs nametags <on|off|clear|status>", NamedTextColor.YELLOW));
        }
    }

    /**
     * Only the info form is handled; anything else, including a bare village, prints usage.
     */
    private void handleVillage(CommandSender sender, String[] args) {
        if (args.length >= 2 && args[1].equalsIgnoreCase("info")) {
            if (!(sender instanceof Player player)) {
                MessageUtil.send(sender, Component.text("Village info requires a player location.", NamedTextColor.RED));
                return;
            }
            // Looks up an already registered village within the configured territory radius of the
            // player's position.
            Village village = plugin.getVillageManager().findRegisteredVillageNear(
                    player.getLocation(), plugin.getConfigManager().getVillageTerritoryRadius());
            if (village == null) {
                MessageUtil.send(sender, Component.text(
                        "No managed village was found nearby. Village info does not register new villages.", NamedTextColor.GRAY));
                return;
            }
            // The leader may be null, in which case it is shown as UNRESOLVED.
            Villager leader = plugin.getVillagePoliticsManager().getKnownVillageLeader(village);
            MessageUtil.send(sender, Component.text("=== Village: " + village.getName() + " ===", NamedTextColor.GREEN));
            MessageUtil.send(sender, statusLine("Biome", village.getBiome()));
            MessageUtil.send(sender, statusLine("ID", village.getId().toString()));
            MessageUtil.send(sender, statusLine("Population", String.valueOf(countVillagers(village))));
            MessageUtil.send(sender, statusLine("Leadership", plugin.getVillagePoliticsManager().getLeadershipState(village).name()));
            MessageUtil.send(sender, statusLine("Leader", leader == null ? "UNRESOLVED"
                    : leader.getName() + " (" + leader.getUniqueId() + ")"));
            // Lists how this village relates to every other registered village, skipping itself by
            // ID and leaving out NEUTRAL pairs. The whole section is skipped when the diplomacy
            // manager is null.
            if (plugin.getVillageDiplomacyManager() != null) {
                for (Village other : plugin.getVillageManager().getVillages()) {
                    if (other.getId().equals(village.getId())) {
                        continue;
                    }
                    VillageRelationship relationship = plugin.getVillageDiplomacyManager().getRelationship(village, other);
                    if (relationship != VillageRelationship.NEUTRAL) {
                        MessageUtil.send(sender, statusLine("Diplomacy " + other.getName(), relationship.name()));
                    }
                }
            }
            return;
        }
        MessageUtil.send(sender, Component.text("Usage: /sentientmobs village info", NamedTextColor.YELLOW));
    }

    /**
     * Counts live villagers in a box around the village center that is half as tall as it is wide;
     * a radius of 40 gives a box of 80 by 40 by 80 blocks. A null center or world yields 0.
     */
    private int countVillagers(Village village) {
        if (village.getCenter() == null || village.getCenter().getWorld() == null) {
            return 0;
        }
        int count = 0;
        double radius = plugin.getConfigManager().getVillageTerritoryRadius();
        for (Entity entity : village.getCenter().getWorld()
                .getNearbyEntities(village.getCenter(), radius, radius / 2.0, radius)) {
            if (entity instanceof Villager villager && villager.isValid() && !villager.isDead()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Requires a player who is an operator. It then stores a byte flag of 1 under the
     * plugin-namespaced key discord_joined in the player's persistent data container, which keeps
     * the flag across sessions.
     */
    private void handleMarkJoined(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            MessageUtil.send(sender, Component.text("Only players can use this command.", NamedTextColor.RED));
            return;
        }
        
        if (!sender.isOp()) {
            MessageUtil.send(sender, Component.text("You must be an operator to use this command.", NamedTextColor.RED));
            return;
        }
        
        NamespacedKey key = new NamespacedKey(plugin, "discord_joined");
        
        player.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
        
        MessageUtil.send(player, Component.text(
            "Splendid! Your attendance has been duly noted. Thank you for joining the example_dev Discord community.", 
            NamedTextColor.GREEN));
    }

    /**
     * Accepts on, true, enable and enabled, or off, false, disable and disabled, in any letter
     * case. Anything else returns null so the caller can print usage; the boxed Boolean is what
     * allows this third outcome.
     */
    private Boolean parseDebugMode(String rawMode) {
        String mode = rawMode.toLowerCase(Locale.ROOT);
        if (mode.equals("on") || mode.equals("true") || mode.equals("enable") || mode.equals("enabled")) {
            return true;
        }
        if (mode.equals("off") || mode.equals("false") || mode.equals("disable") || mode.equals("disabled")) {
            return false;
        }
        return null;
    }

    /**
     * Joins a yellow command text and a grey " - description" into one component.
     */
    private Component commandLine(String command, String description) {
        return Component.text(command, NamedTextColor.YELLOW)
                .append(Component.text(" - " + description, NamedTextColor.GRAY));
    }

    /**
     * Builds a yellow "label: " prefix followed by the value in white.
     */
    private Component statusLine(String label, String value) {
        return Component.text(label + ": ", NamedTextColor.YELLOW)
                .append(Component.text(value, NamedTextColor.WHITE));
    }

    /**
     * Overload that appends an already styled component, such as one from formatStatus, keeping
     * its own colour.
     */
    private Component statusLine(String label, Component value) {
        return Component.text(label + ": ", NamedTextColor.YELLOW).append(value);
    }

    /**
     * Green Enabled for true, red Disabled for false.
     */
    private Component formatStatus(boolean enabled) {
        return Component.text(enabled ? "Enabled" : "Disabled",
                enabled ? NamedTextColor.GREEN : NamedTextColor.RED);
    }

}
