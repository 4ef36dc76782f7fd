// Stand-in for PlaceholderAPI's PlaceholderExpansion (not served here).
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public final boolean register() {
        PlaceholderAPIPlugin plugin = PlaceholderAPIPlugin.getInstance();
        if (plugin == null) {
            return false;
        }
        plugin.getExpansions().put(getIdentifier().toLowerCase(), this);
        return true;
    }

    public final void unregister() {
        PlaceholderAPIPlugin plugin = PlaceholderAPIPlugin.getInstance();
        if (plugin != null) {
            plugin.getExpansions().remove(getIdentifier().toLowerCase(), this);
        }
    }

    public String onRequest(OfflinePlayer player, String params) {
        // Only a Player object reaches onPlaceholderRequest here; PlaceholderAPI passes the online
        // player of any OfflinePlayer that is online.
        return onPlaceholderRequest(player instanceof Player online ? online : null, params);
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }
}
