/*
 * Serves one PlaceholderAPI identifier, the prefix given at construction, on behalf of scripts.
 * Evaluators come and go through the PlaceholderListener methods, and each plain or relational
 * request walks them in the order they were added. PlaceholderAPI registration is done by
 * registerListener and undone by unregisterListener, so the caller decides when the prefix goes
 * live. hasEvaluators lets the caller tell when the last evaluator has gone.
 */
package com.daltenex.placeholders.skript;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.clip.placeholderapi.expansion.Relational;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PlaceholderAPI expansion for one Skript placeholder prefix.
 * A request is answered by the first evaluator that returns a value.
 */
public class SkriptPlaceholderExpansion extends PlaceholderExpansion implements Relational, PlaceholderListener {

    private final Plugin plugin;
    private final String prefix;
    /**
     * A copy-on-write list lets requests iterate a snapshot while scripts add or remove
     * evaluators, with no ConcurrentModificationException.
     */
    private final List<PlaceholderEvaluator> evaluators = new CopyOnWriteArrayList<>();

    public SkriptPlaceholderExpansion(Plugin plugin, String prefix) {
        this.plugin = plugin;
        this.prefix = prefix;
    }

    @Override
    @NotNull
    public String getIdentifier() {
        return prefix;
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
        return true;
    }

    @Override
    @Nullable
    public String onRequest(@Nullable OfflinePlayer player, @NotNull String params) {
        // The first non-null answer wins. For example, if the first evaluator returns null and the
        // second returns "5", the request gets "5"; with no evaluators it gets null.
        for (PlaceholderEvaluator evaluator : evaluators) {
            String value = evaluator.evaluate(params, player);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * PlaceholderAPI calls this for relational placeholders between two players, walking the same
     * list as onRequest with the same first-answer rule.
     */
    @Override
    @Nullable
    public String onPlaceholderRequest(Player one, Player two, String identifier) {
        for (PlaceholderEvaluator evaluator : evaluators) {
            String value = evaluator.evaluateRelational(identifier, one, two);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    @Override
    public void registerListener() {
        register();
    }

    @Override
    public void unregisterListener() {
        unregister();
    }

    @Override
    public void addEvaluator(PlaceholderEvaluator evaluator) {
        evaluators.add(evaluator);
    }

    @Override
    public void removeEvaluator(PlaceholderEvaluator evaluator) {
        evaluators.remove(evaluator);
    }

    /**
     * False once every evaluator has been removed, including any that were never added.
     */
    @Override
    public boolean hasEvaluators() {
        return !evaluators.isEmpty();
    }
}
