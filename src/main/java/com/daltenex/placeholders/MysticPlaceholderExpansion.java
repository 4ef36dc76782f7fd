/*
 * Answers PlaceholderAPI requests under one fixed identifier by treating the rest of the
 * placeholder as a name. The name is looked up first among CustomPlaceholder entries and then
 * among CustomPlaceholderText entries, and the found entry's display for the requesting player is
 * returned.
 */
package com.daltenex.placeholders;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PlaceholderAPI expansion for %mysticplaceholders_&lt;name&gt;%: the player's display of the numeric
 * or text placeholder with that name.
 */
public class MysticPlaceholderExpansion extends PlaceholderExpansion {
    private final MysticPlaceholders plugin;

    public MysticPlaceholderExpansion(@NotNull MysticPlaceholders plugin) {
        this.plugin = plugin;
    }

    @Override
    @NotNull
    public String getIdentifier() {
        return "mysticplaceholders";
    }

    @Override
    @NotNull
    public String getAuthor() {
        return "Daltenex";
    }

    @Override
    @NotNull
    public String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    @Nullable
    public String onPlaceholderRequest(@Nullable Player player, @NotNull String params) {
        // Without an online player there is nothing to display, and a null answer leaves the
        // placeholder text unreplaced.
        if (player == null) {
            return null;
        }

        CustomPlaceholder placeholder = CustomPlaceholder.getByName(params);
        if (placeholder != null) {
            return placeholder.getDisplay(player);
        }

        // This is only reached when no CustomPlaceholder has the name, so a name found by both
        // lookups shows the CustomPlaceholder's display.
        CustomPlaceholderText textPlaceholder = CustomPlaceholderText.getByName(params);
        return textPlaceholder != null ? textPlaceholder.getDisplay(player) : null;
    }
}
