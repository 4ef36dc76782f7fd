package com.daltenex.placeholders.skript;

/**
 * Interface for placeholder listener implementations
 */
interface PlaceholderListener {
    /**
     * Registers the listener (with PlaceholderAPI if applicable)
     */
    void registerListener();

    /**
     * Unregisters the listener
     */
    void unregisterListener();

    /**
     * Adds an evaluator to this listener
     * @param evaluator The evaluator to add
     */
    void addEvaluator(PlaceholderEvaluator evaluator);

    /**
     * Removes an evaluator from this listener
     * @param evaluator The evaluator to remove
     */
    void removeEvaluator(PlaceholderEvaluator evaluator);

    /**
     * Checks if this listener has any evaluators
     * @return true if there are any evaluators
     */
    boolean hasEvaluators();
}
