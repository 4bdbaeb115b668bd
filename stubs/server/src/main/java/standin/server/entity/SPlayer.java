// Stand-in for the Paper server: a player (org.bukkit.entity.Player), joined from the console.
package standin.server.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Merchant;

import standin.server.StandInServer;
import standin.server.inventory.SPlayerInventory;

/** Messages to a player are printed as "[to <name>] text"; at 0 health it dies and respawns at the world spawn. */
public final class SPlayer extends SLivingEntity implements Player {

    private final String name;
    private volatile boolean op;
    private volatile boolean online = true;
    private final SPlayerInventory inventory = new SPlayerInventory(null);
    private final Map<String, Boolean> permissions = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile InventoryView openView;

    public SPlayer(StandInServer server, Kinds.Kind kind, int entityId, UUID uuid, Location location, String name) {
        super(server, kind, entityId, uuid, location);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Permissions set with the console's perm verb, applied in the order first set (a later one's children win). */
    public Map<String, Boolean> permissions() {
        return permissions;
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(this, node);
    }

    @Override
    public void sendMessage(String message) {
        server.tell(this, message);
    }

    @Override
    public void sendMessage(Component message) {
        server.tell(this, PlainTextComponentSerializer.plainText().serialize(message));
    }

    /**
     * Always survival here, whereas Paper returns the player's current game mode, which can
     * change.
     */
    @Override
    public GameMode getGameMode() {
        return GameMode.SURVIVAL;
    }

    @Override
    public SPlayerInventory getInventory() {
        return inventory;
    }

    /**
     * Always false here, whereas on Paper it is true while the player raises a shield.
     */
    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public boolean isHandRaised() {
        return false;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean isValid() {
        return online && super.isValid();
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.effect(sound.name(), location);
    }

    @Override
    public InventoryView openMerchant(Merchant merchant, boolean force) {
        return server.openMerchant(this, merchant);
    }

    public InventoryView getOpenView() {
        return openView;
    }

    public void setOpenView(InventoryView view) {
        this.openView = view;
    }

    @Override
    protected void die() {
        if (dead) return;
        dead = true;
        server.getPluginManager().callEvent(new PlayerDeathEvent(this));
        server.out(name + " died");
        // The dead player is gone for the target goals of the mobs that targeted it.
        for (SEntity entity : world.entities()) {
            if (entity instanceof SMob mob && mob.getTarget() == this && VanillaGoals.followRange(mob.getType()) > 0) mob.setTarget(null);
        }
        // Paper leaves a dead player on the death screen until the client asks to respawn; here
        // the player is healed and moved at once.
        dead = false;
        noDamageTicks = 0;
        setHealth(getMaxHealth());
        teleport(new Location(world, 0.5, 64, 0.5));
    }
}
