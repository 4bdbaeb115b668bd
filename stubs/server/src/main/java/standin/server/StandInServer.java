// Stand-in for the Paper server (org.bukkit.Server): one flat world, plug-ins from plugins/, driven from the console.
package standin.server;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import standin.server.entity.Kinds;
import standin.server.entity.SEntity;
import standin.server.entity.SItem;
import standin.server.entity.SPlayer;
import standin.server.inventory.SMerchant;
import standin.server.inventory.SMerchantInventory;
import standin.server.inventory.SView;
import standin.server.world.SWorld;

/**
 * Ticks 20 times a second on the main thread: the world clock, due tasks, entity movement, chunk
 * loading near players, then console lines. The world, the entities and each player's persistent
 * data are kept in world.yml in the server folder.
 */
public final class StandInServer implements Server {

    static final Logger LOG = Logger.getLogger("Server");

    /** A command from a plugin.yml. */
    record CommandEntry(PluginCommand command, String permission, String permissionMessage, String usage) {
    }

    private final Path folder;
    private final PrintStream out;
    private final SWorld world;
    private final SPluginManager pluginManager;
    private final SScheduler scheduler = new SScheduler();
    private final SScoreboard scoreboard = new SScoreboard();
    private final ConsoleSender console = new ConsoleSender(this);
    private final Console verbs = new Console(this);
    private final Map<String, SPlayer> online = new ConcurrentHashMap<>();
    private final Map<String, Map<?, ?>> playerData = new ConcurrentHashMap<>();
    private final Map<String, CommandEntry> commands = new ConcurrentHashMap<>();
    private final AtomicInteger nextEntityId = new AtomicInteger(1);
    private volatile boolean effects;
    private volatile boolean running;
    private long currentTick;
    private Handler logHandler;

    public StandInServer(Path folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.world = new SWorld(this, "world");
        this.pluginManager = new SPluginManager(this);
    }

    // ── Output ──

    /** Prints a console line, colour codes stripped. */
    public void out(String line) {
        synchronized (out) {
            out.println(line == null ? "null" : line.replaceAll("(?i)\u00A7[0-9A-FK-ORX]", ""));
            out.flush();
        }
    }

    public void tell(SPlayer player, String message) {
        out("[to " + player.getName() + "] " + message);
    }

    /** Particles and sounds, printed while effects are on. */
    public void effect(String name, Location location) {
        if (effects) {
            out(String.format(Locale.ROOT, "[effect] %s %.1f %.1f %.1f", name, location.getX(), location.getY(), location.getZ()));
        }
    }

    void setEffects(boolean effects) {
        this.effects = effects;
    }

    private void installLogging() {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        logHandler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                String text = getFormatter().formatMessage(record);
                out("[" + record.getLevel().getName() + "] [" + record.getLoggerName() + "] " + text);
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    out(trace.toString().stripTrailing());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logHandler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                return formatMessage(record);
            }
        });
        logHandler.setLevel(Level.INFO);
        root.addHandler(logHandler);
        root.setLevel(Level.INFO);
    }

    // ── Start, tick, stop ──

    /** Loads the world and the plug-ins in plugins/, then enables them. */
    public void start() throws IOException {
        installLogging();
        Bukkit.setServer(this);
        Files.createDirectories(folder.resolve("plugins"));
        load();
        running = true;
        pluginManager.loadPlugins(folder.resolve("plugins").toFile());
        pluginManager.enablePlugins();
        LOG.info("Done: " + pluginManager.plugins().size() + " plug-in(s) enabled in " + folder);
    }

    public boolean isRunning() {
        return running;
    }

    public void tick() {
        currentTick++;
        world.tick();
        scheduler.heartbeat(currentTick);
        for (SEntity entity : world.entities()) {
            entity.tick();
        }
        for (SPlayer player : online.values()) {
            loadChunksAround(player);
        }
    }

    void loadChunksAround(SPlayer player) {
        int cx = player.getLocation().getBlockX() >> 4;
        int cz = player.getLocation().getBlockZ() >> 4;
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                player.getWorld().loadChunk(cx + dx, cz + dz);
            }
        }
    }

    /** Runs one console line: a verb or a command. */
    public void console(String line) {
        verbs.run(line);
    }

    /** Disables the plug-ins, saves the world and ends the scheduler. */
    public void stop() {
        if (!running) return;
        running = false;
        pluginManager.disablePlugins();
        try {
            save();
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Could not save the world", e);
        }
        scheduler.shutdown();
        LOG.info("Stopped");
        Logger.getLogger("").removeHandler(logHandler);
    }

    // ── Saving ──

    private Path saveFile() {
        return folder.resolve("world.yml");
    }

    private void save() throws IOException {
        Map<String, Object> data = new LinkedHashMap<>(world.save());
        List<Map<String, Object>> entities = new ArrayList<>();
        for (SEntity entity : world.entities()) {
            if (!(entity instanceof SPlayer)) entities.add(entity.save());
        }
        data.put("entities", entities);
        for (SPlayer player : online.values()) rememberPlayer(player);
        data.put("players", new LinkedHashMap<>(playerData));
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(saveFile(), new Yaml(options).dump(data), StandardCharsets.UTF_8);
    }

    private void load() throws IOException {
        if (!Files.exists(saveFile())) return;
        Map<?, ?> data = new Yaml(new SafeConstructor(new LoaderOptions())).load(Files.readString(saveFile(), StandardCharsets.UTF_8));
        if (data == null) return;
        world.load(data);
        if (data.get("entities") instanceof List<?> entities) {
            for (Object entry : entities) {
                Map<?, ?> saved = (Map<?, ?>) entry;
                String[] at = String.valueOf(saved.get("at")).split(" ");
                Location location = new Location(world, Double.parseDouble(at[0]), Double.parseDouble(at[1]), Double.parseDouble(at[2]),
                        Float.parseFloat(at[3]), Float.parseFloat(at[4]));
                Kinds.Kind kind = Kinds.of(EntityType.valueOf(String.valueOf(saved.get("type"))));
                int id = ((Number) saved.get("id")).intValue();
                nextEntityId.accumulateAndGet(id + 1, Math::max);
                SEntity entity = kind.maker().make(this, kind, id, UUID.fromString(String.valueOf(saved.get("uuid"))), location);
                entity.load(saved);
                world.addEntity(entity);
            }
        }
        if (data.get("players") instanceof Map<?, ?> players) {
            players.forEach((name, saved) -> playerData.put(String.valueOf(name), (Map<?, ?>) saved));
        }
    }

    private void rememberPlayer(SPlayer player) {
        // Only the persistent data is kept for a player; location, inventory and other state are
        // not saved, unlike a Paper server's player files.
        Map<String, Object> saved = new LinkedHashMap<>();
        saved.put("pdc", ((SPersistentData) player.getPersistentDataContainer()).save());
        playerData.put(player.getName().toLowerCase(Locale.ROOT), saved);
    }

    // ── Players ──

    public SPlayer join(String name, Location location, boolean op) {
        String key = name.toLowerCase(Locale.ROOT);
        if (online.containsKey(key)) {
            throw new IllegalArgumentException(name + " is already online");
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        SPlayer player = new SPlayer(this, Kinds.of(EntityType.PLAYER), nextEntityId.getAndIncrement(), uuid, location, name);
        player.setOp(op);
        Map<?, ?> saved = playerData.get(key);
        if (saved != null) ((SPersistentData) player.getPersistentDataContainer()).load((Map<?, ?>) saved.get("pdc"));
        world.addEntity(player);
        online.put(key, player);
        loadChunksAround(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        out(name + " joined the game");
        return player;
    }

    public void quit(SPlayer player) {
        if (player.getOpenView() != null) pluginManager.callEvent(new InventoryCloseEvent(player.getOpenView()));
        pluginManager.callEvent(new PlayerQuitEvent(player));
        rememberPlayer(player);
        online.remove(player.getName().toLowerCase(Locale.ROOT));
        player.setOnline(false);
        world.removeEntity(player);
        out(player.getName() + " left the game");
    }

    public SPlayer player(String name) {
        return online.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * The permissions a player holds: those whose plugin.yml default fits (op, true, not op) with
     * their children, then those set by the perm verb; a permission no plug-in defines is the ops'.
     */
    public boolean hasPermission(SPlayer player, String node) {
        String wanted = node.toLowerCase(Locale.ROOT);
        Map<String, Map<String, Object>> defined = new HashMap<>();
        for (JavaPlugin plugin : pluginManager.plugins().values()) {
            plugin.getDescription().getPermissions().forEach((name, section) -> defined.put(name.toLowerCase(Locale.ROOT), section));
        }
        Map<String, Boolean> effective = new HashMap<>();
        defined.forEach((name, section) -> {
            String byDefault = String.valueOf(section.getOrDefault("default", "op")).toLowerCase(Locale.ROOT);
            boolean applies = switch (byDefault) {
                case "true" -> true;
                case "false" -> false;
                case "not op", "!op", "notop" -> !player.isOp();
                default -> player.isOp();
            };
            if (applies) grant(effective, defined, name, true);
        });
        player.permissions().forEach((name, value) -> grant(effective, defined, name, value));
        Boolean value = effective.get(wanted);
        if (value != null) return value;
        return !defined.containsKey(wanted) && player.isOp();
    }

    private static void grant(Map<String, Boolean> effective, Map<String, Map<String, Object>> defined, String node, boolean value) {
        effective.put(node, value);
        Map<String, Object> section = defined.get(node);
        if (section != null && section.get("children") instanceof Map<?, ?> children) {
            children.forEach((child, childValue) -> grant(effective, defined,
                    String.valueOf(child).toLowerCase(Locale.ROOT), Boolean.parseBoolean(String.valueOf(childValue)) == value));
        }
    }

    // ── Entities ──

    int nextEntityId() {
        return nextEntityId.getAndIncrement();
    }

    /** Loads the chunk, makes the entity and fires EntitySpawnEvent; a cancelled spawn adds nothing. */
    public SEntity spawn(EntityType type, Location location) {
        Kinds.Kind kind = Kinds.of(type);
        if (kind == null || kind.maker() == null) {
            throw new IllegalArgumentException("Cannot spawn " + type);
        }
        SWorld target = location.getWorld() == null ? world : (SWorld) location.getWorld();
        target.loadChunk(location.getBlockX() >> 4, location.getBlockZ() >> 4);
        SEntity entity = kind.maker().make(this, kind, nextEntityId(), UUID.randomUUID(), location);
        EntitySpawnEvent event = new EntitySpawnEvent(entity);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return entity;
        target.addEntity(entity);
        return entity;
    }

    public EntityType entityTypeOf(Class<? extends Entity> apiClass) {
        return Kinds.typeOf(apiClass);
    }

    public Item dropItem(Location location, ItemStack stack) {
        SItem item = (SItem) spawn(EntityType.DROPPED_ITEM, location);
        item.setItemStack(stack);
        return item;
    }

    public String teamOf(SEntity entity) {
        return scoreboard.teamOf(entity instanceof Player player ? player.getName() : entity.getUniqueId().toString());
    }

    SEntity target(String word) {
        try {
            int id = Integer.parseInt(word);
            for (SEntity entity : world.entities()) {
                if (entity.getEntityId() == id) return entity;
            }
        } catch (NumberFormatException notAnId) {
            SPlayer player = player(word);
            if (player != null) return player;
        }
        throw new IllegalArgumentException("No entity or online player " + word);
    }

    // ── Inventories ──

    /** Opens a trade window (InventoryOpenEvent) and prints its offers. */
    public InventoryView openMerchant(SPlayer player, Merchant merchant) {
        SView view = new SView(new SMerchantInventory(merchant), player);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return null;
        player.setOpenView(view);
        String title = merchant instanceof SMerchant named ? named.getTitle() : ((Entity) merchant).getName();
        StringJoiner offers = new StringJoiner("; ");
        int n = 1;
        for (MerchantRecipe recipe : merchant.getRecipes()) {
            StringJoiner cost = new StringJoiner(" + ");
            for (ItemStack ingredient : recipe.getIngredients()) cost.add(ingredient.getAmount() + " " + ingredient.getType());
            offers.add(n++ + ") " + cost + " -> " + recipe.getResult().getAmount() + " " + recipe.getResult().getType());
        }
        out(player.getName() + " opened merchant \"" + title + "\": " + (n == 1 ? "no offers" : offers.toString()));
        return view;
    }

    // ── Commands ──

    @SuppressWarnings("unchecked")
    void registerCommands(JavaPlugin plugin) {
        plugin.getDescription().getCommands().forEach((name, section) -> {
            // The plugin.yml permission, usage and aliases are not set on the PluginCommand, so
            // its getters do not report them as Bukkit's would.
            PluginCommand command = new PluginCommand(name, plugin);
            CommandEntry entry = new CommandEntry(command, (String) section.get("permission"),
                    (String) section.get("permission-message"), (String) section.get("usage"));
            commands.putIfAbsent(name.toLowerCase(Locale.ROOT), entry);
            commands.put(plugin.getName().toLowerCase(Locale.ROOT) + ":" + name.toLowerCase(Locale.ROOT), entry);
            Object aliases = section.get("aliases");
            List<Object> names = aliases instanceof List<?> list ? (List<Object>) list : aliases == null ? List.of() : List.of(aliases);
            for (Object alias : names) commands.putIfAbsent(String.valueOf(alias).toLowerCase(Locale.ROOT), entry);
        });
    }

    /** Runs a command line as the sender, as typed after "/". */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.startsWith("/") ? line.substring(1).split(" ") : line.split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        CommandEntry entry = commands.get(label);
        if (entry == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        if (entry.permission() != null && !sender.hasPermission(entry.permission())) {
            sender.sendMessage(entry.permissionMessage() != null ? entry.permissionMessage()
                    : "I'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error.");
            return;
        }
        String[] args = java.util.Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = entry.command();
        try {
            boolean done = command.getExecutor() != null && command.getExecutor().onCommand(sender, command, label, args);
            if (!done && entry.usage() != null) {
                for (String usage : entry.usage().replace("<command>", label).split("\n")) sender.sendMessage(usage);
            }
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin " + command.getPlugin().getName(), t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    /** The completions of a command line, the last word being the one typed so far. */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        CommandEntry entry = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (entry == null || words.length < 2) return List.of();
        String[] args = java.util.Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = entry.command();
        if (command.getTabCompleter() == null) {
            // Without a completer this lists online player names starting with the last word,
            // unsorted and without the visibility check that Bukkit's fallback applies.
            List<String> names = new ArrayList<>();
            for (SPlayer player : online.values()) {
                if (player.getName().toLowerCase(Locale.ROOT).startsWith(args[args.length - 1].toLowerCase(Locale.ROOT))) names.add(player.getName());
            }
            return names;
        }
        List<String> result = command.getTabCompleter().onTabComplete(sender, command, words[0], args);
        return result == null ? List.of() : result;
    }

    // ── org.bukkit.Server ──

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        // Fixed version strings rather than ones read from the running build.
        return "git-StandIn (MC: 1.20.4)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.20.4-R0.1-SNAPSHOT";
    }

    @Override
    public boolean getOnlineMode() {
        // Always false here; Bukkit reads online-mode from the server properties.
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot that does not follow later joins or quits, where Bukkit returns a live
        // unmodifiable view.
        return new ArrayList<>(online.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        for (SPlayer player : online.values()) {
            if (player.getUniqueId().equals(id)) return player;
        }
        return null;
    }

    @Override
    public Entity getEntity(UUID id) {
        return world.entity(id);
    }

    @Override
    public List<World> getWorlds() {
        // An immutable list here; Bukkit returns a new mutable list.
        return List.of(world);
    }

    @Override
    public World getWorld(String name) {
        // The name must match exactly here, where Bukkit looks worlds up case-insensitively.
        return world.getName().equals(name) ? world : null;
    }

    public SWorld world() {
        return world;
    }

    @Override
    public SPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public SScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public SScoreboard getScoreboardManager() {
        return scoreboard;
    }

    @Override
    public Merchant createMerchant(String title) {
        return new SMerchant(title);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        CommandEntry entry = commands.get(name.toLowerCase(Locale.ROOT));
        return entry == null ? null : entry.command();
    }

    public ConsoleSender getConsoleSender() {
        return console;
    }
}
