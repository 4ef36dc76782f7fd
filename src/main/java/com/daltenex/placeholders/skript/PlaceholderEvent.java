package com.daltenex.placeholders.skript;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Event fired when a placeholder with a Skript prefix is requested;
 * the script answers it by setting the result.
 */
public class PlaceholderEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final String identifier;
    @Nullable
    private final OfflinePlayer player;
    @Nullable
    private String result;

    public PlaceholderEvent(String identifier, @Nullable OfflinePlayer player) {
        this.identifier = identifier;
        this.player = player;
    }

    /**
     * Get the requested identifier (the placeholder without its prefix)
     * @return the identifier
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Get the player the placeholder is requested for
     * @return the player, or null if there is none
     */
    @Nullable
    public OfflinePlayer getPlayer() {
        return player;
    }

    /**
     * Get the result set by the script
     * @return the result, or null if none was set
     */
    @Nullable
    public String getResult() {
        return result;
    }

    public void setResult(@Nullable String result) {
        this.result = result;
    }

    @Override
    @NotNull
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    @NotNull
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
