package com.daltenex.placeholders.skript;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Skript placeholder evaluator interface for plain and relational placeholders.
 */
public interface PlaceholderEvaluator {
    /**
     * Evaluates a non-relational placeholder for a given player.
     * Return null if the placeholder is not supported.
     *
     * @param identifier The placeholder identifier (without prefix).
     * @param player     The player context.
     * @return Evaluated value, or null if unsupported.
     */
    @Nullable
    String evaluate(String identifier, @Nullable OfflinePlayer player);

    /**
     * Evaluates a relational placeholder between two players.
     * Return null if unsupported.
     *
     * @param identifier The placeholder identifier (without prefix).
     * @param playerOne  The first player.
     * @param playerTwo  The second player.
     * @return Evaluated value, or null if unsupported.
     */
    @Nullable
    String evaluateRelational(String identifier, Player playerOne, Player playerTwo);
}
