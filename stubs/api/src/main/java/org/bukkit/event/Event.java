// Stand-in for the Bukkit/Paper server API type org.bukkit.event.Event: only the members SentientMobs and bStats call.
package org.bukkit.event;

public abstract class Event {

    public abstract HandlerList getHandlers();

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
