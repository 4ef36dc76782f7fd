// Stand-in for Paper's org.bukkit.event.Listener (not served here).
package org.bukkit.event;

public interface Listener {
}
