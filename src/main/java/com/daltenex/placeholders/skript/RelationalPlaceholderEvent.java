package com.daltenex.placeholders.skript;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Event fired when a relational placeholder is requested
 * between two players.
 */
public class RelationalPlaceholderEvent extends PlaceholderEvent {
    @NotNull
    private final Player playerOne;
    @NotNull
    private final Player playerTwo;

    /**
     * The superclass gets the first player as its player context, so code reading the plain
     * event's player sees playerOne.
     */
    public RelationalPlaceholderEvent(String identifier, @NotNull Player one, @NotNull Player two) {
        super(identifier, one);
        this.playerOne = one;
        this.playerTwo = two;
    }

    /**
     * Get the first player in the relational comparison
     * @return the first player
     */
    @NotNull
    public Player getPlayerOne() {
        return playerOne;
    }

    /**
     * Get the second player in the relational comparison
     * @return the second player
     */
    @NotNull
    public Player getPlayerTwo() {
        return playerTwo;
    }
}
