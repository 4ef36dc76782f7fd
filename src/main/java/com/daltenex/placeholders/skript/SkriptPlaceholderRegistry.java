package com.daltenex.placeholders.skript;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

/**
 * Registry for Skript placeholder hooks.
 * Manages registration of PlaceholderAPI expansions for Skript placeholders.
 *
 * Listeners are registered lazily on first use of a prefix.
 */
public class SkriptPlaceholderRegistry {

    private final Plugin plugin;
    private final Map<String, PlaceholderListener> listeners = new ConcurrentHashMap<>();

    public SkriptPlaceholderRegistry(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Registers a placeholder evaluator with the given prefix.
     *
     * @param prefix    The placeholder prefix (without %)
     * @param evaluator The evaluator implementation
     */
    public void registerPlaceholder(String prefix, PlaceholderEvaluator evaluator) {
        // On a ConcurrentHashMap, computeIfAbsent creates and registers at most one expansion per
        // prefix, even when several callers use a new prefix at once.
        PlaceholderListener listener = listeners.computeIfAbsent(prefix, key -> {
            SkriptPlaceholderExpansion expansion = new SkriptPlaceholderExpansion(plugin, key);
            expansion.registerListener();
            return expansion;
        });
        listener.addEvaluator(evaluator);
    }

    /**
     * Unregisters a specific evaluator from the given prefix.
     *
     * @param prefix    The placeholder prefix
     * @param evaluator The evaluator to unregister
     */
    public void unregisterPlaceholder(String prefix, PlaceholderEvaluator evaluator) {
        PlaceholderListener listener = listeners.get(prefix);
        if (listener != null) {
            listener.removeEvaluator(evaluator);
            // When the last evaluator goes, the expansion is unregistered and dropped. The next
            // registerPlaceholder for this prefix then builds and registers a new one.
            if (!listener.hasEvaluators()) {
                listener.unregisterListener();
                listeners.remove(prefix);
            }
        }
    }

    /**
     * Unregisters all listeners and their expansions.
     */
    public void unregisterAll() {
        // Every expansion is unregistered, whether or not it still holds evaluators.
        for (PlaceholderListener listener : listeners.values()) {
            listener.unregisterListener();
        }
        listeners.clear();
    }
}
