// Stand-in for Paper's org.bukkit.event.Event (not served here).
package org.bukkit.event;

public abstract class Event {
    public abstract HandlerList getHandlers();
}
