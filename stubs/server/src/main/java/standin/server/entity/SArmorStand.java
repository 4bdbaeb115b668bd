// Stand-in for the Paper server: an armor stand (org.bukkit.entity.ArmorStand), as chat bubbles use them.
package standin.server.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;

import standin.server.StandInServer;

public final class SArmorStand extends SLivingEntity implements ArmorStand {

    SArmorStand(StandInServer server, Kinds.Kind kind, int entityId, UUID uuid, Location location) {
        super(server, kind, entityId, uuid, location);
    }

    /**
     * These setters change nothing here; in Paper they alter the stand.
     */
    @Override
    public void setArms(boolean arms) {
    }

    @Override
    public void setBasePlate(boolean basePlate) {
    }

    @Override
    public void setMarker(boolean marker) {
    }

    @Override
    public void setSmall(boolean small) {
    }

    @Override
    public void setVisible(boolean visible) {
    }
}
