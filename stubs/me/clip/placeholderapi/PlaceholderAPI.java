// Stand-in for PlaceholderAPI's host part (not served here): replaces %<identifier>_<params>% and
// %rel_<identifier>_<params>% through the registered expansions; what no expansion answers stays as written.
package me.clip.placeholderapi;

import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.clip.placeholderapi.expansion.Relational;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    private static final Pattern RELATIONAL = Pattern.compile("%rel_([^%_]+)_([^%]+)%");

    private PlaceholderAPI() {
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        return replace(PLACEHOLDER, text, (expansion, params) -> expansion.onRequest(player, params));
    }

    public static String setRelationalPlaceholders(Player one, Player two, String text) {
        return replace(RELATIONAL, text, (expansion, params) ->
                expansion instanceof Relational relational ? relational.onPlaceholderRequest(one, two, params) : null);
    }

    private static String replace(Pattern pattern, String text, BiFunction<PlaceholderExpansion, String, String> request) {
        PlaceholderAPIPlugin plugin = PlaceholderAPIPlugin.getInstance();
        Matcher matcher = pattern.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = plugin == null ? null
                    : plugin.getExpansions().get(matcher.group(1).toLowerCase());
            String value = expansion == null ? null : request.apply(expansion, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        return matcher.appendTail(result).toString();
    }
}
