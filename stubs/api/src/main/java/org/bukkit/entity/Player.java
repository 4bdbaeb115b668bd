// Stand-in for the Bukkit/Paper server API type org.bukkit.entity.Player: only the members SentientMobs and bStats call.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;

public interface Player extends HumanEntity {

    GameMode getGameMode();

    boolean isBlocking();

    boolean isHandRaised();

    boolean isOnline();

    void playSound(Location location, Sound sound, float volume, float pitch);
}
