// Stand-in for Paper's org.bukkit.event.HandlerList (not served here); the listeners themselves live in the PluginManager.
package org.bukkit.event;

import org.bukkit.Bukkit;

public class HandlerList {
    public static void unregisterAll(Listener listener) {
        Bukkit.getPluginManager().unregisterEvents(listener);
    }
}
