/*
 * Lets a script section answer placeholder requests for one prefix. Parsing records the prefix and
 * whether the relational form was used, and register stores the trigger and hands this object to
 * the shared registry as an evaluator. Each request then fires a fresh event through the stored
 * trigger and returns whatever result the script set. The relational flag decides which of
 * evaluate and evaluateRelational can answer. Register and unregister look the registry up through
 * the plugin's static instance each time, so they do nothing while the plugin or its addon manager
 * is missing.
 */
package com.daltenex.placeholders.skript.elements;

import ch.njol.skript.Skript;
import ch.njol.skript.doc.Description;
import ch.njol.skript.doc.Examples;
import ch.njol.skript.doc.Name;
import ch.njol.skript.doc.Since;
import ch.njol.skript.lang.Literal;
import ch.njol.skript.lang.SelfRegisteringSkriptEvent;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.Trigger;

import com.daltenex.placeholders.MysticPlaceholders;
import com.daltenex.placeholders.skript.PlaceholderEvaluator;
import com.daltenex.placeholders.skript.PlaceholderEvent;
import com.daltenex.placeholders.skript.RelationalPlaceholderEvent;
import com.daltenex.placeholders.skript.SkriptAddonManager;
import com.daltenex.placeholders.skript.SkriptPlaceholderRegistry;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Event that answers PlaceholderAPI placeholders with the given prefix from Skript.
 * A relational event answers %rel_prefix_identifier% between two players, a plain one %prefix_identifier%.
 */
@Name("Mystic Placeholder Request")
@Description({
        "Called when a placeholder with the given prefix is requested through PlaceholderAPI.",
        "Set the result to answer it. A relational placeholder is requested between two players."
})
@Examples({
        "mystic placeholder with the prefix \"mystic\":",
        "	if the identifier is \"greeting\":",
        "		set the result to \"Hello!\""
})
@Since("1.0.0")
public class EvtMysticPlaceholder extends SelfRegisteringSkriptEvent implements PlaceholderEvaluator {

    static {
        // The optional word "relational" carries parse mark 1, which init reads; the %string%
        // argument becomes args[0].
        Skript.registerEvent("Mystic Placeholder Request", EvtMysticPlaceholder.class, PlaceholderEvent.class,
                "mystic [1:relational] placeholder with [the] prefix %string%");
    }

    private String prefix;
    private boolean relational;
    @Nullable
    private Trigger trigger;

    @Override
    public boolean init(Literal<?> @NotNull [] args, int matchedPattern, @NotNull SkriptParser.ParseResult parseResult) {
        // A self-registering event receives its arguments as literals, so the prefix can be read
        // once here without an event.
        prefix = (String) args[0].getSingle();
        // The mark is 1 only when "relational" was written; otherwise it is 0, giving a plain
        // placeholder.
        relational = parseResult.mark == 1;
        return true;
    }

    @Override
    public void register(@NotNull Trigger trigger) {
        // The trigger is stored before registering, so a request that arrives right after
        // registration already finds it in fire.
        this.trigger = trigger;
        SkriptPlaceholderRegistry registry = getRegistry();
        if (registry != null) {
            registry.registerPlaceholder(prefix, this);
        }
    }

    @Override
    public void unregister(@NotNull Trigger trigger) {
        // The trigger is cleared first, so a request still running against this evaluator gets
        // null from fire.
        this.trigger = null;
        SkriptPlaceholderRegistry registry = getRegistry();
        if (registry != null) {
            registry.unregisterPlaceholder(prefix, this);
        }
    }

    @Override
    public void unregisterAll() {
        // This does nothing when no trigger is registered, which avoids a second unregister after
        // unregister has already run.
        if (trigger != null) {
            unregister(trigger);
        }
    }

    @Override
    @Nullable
    public String evaluate(String identifier, @Nullable OfflinePlayer player) {
        // A relational event never answers plain requests, and a plain one never answers
        // relational requests. A null answer lets the expansion try its next evaluator.
        return relational ? null : fire(new PlaceholderEvent(identifier, player));
    }

    @Override
    @Nullable
    public String evaluateRelational(String identifier, Player playerOne, Player playerTwo) {
        // RelationalPlaceholderEvent is passed where a PlaceholderEvent is expected, so the
        // identifier and result expressions work in relational sections too.
        return relational ? fire(new RelationalPlaceholderEvent(identifier, playerOne, playerTwo)) : null;
    }

    @Nullable
    private String fire(@NotNull PlaceholderEvent event) {
        // The trigger is read once into a local, so an unregister between the check and execute
        // cannot leave a null to run.
        Trigger current = trigger;
        if (current == null) {
            return null;
        }
        current.execute(event);
        // This is null when the script set no result, for example when no branch matched the
        // identifier.
        return event.getResult();
    }

    @Nullable
    private static SkriptPlaceholderRegistry getRegistry() {
        MysticPlaceholders plugin = MysticPlaceholders.getInstance();
        SkriptAddonManager manager = plugin != null ? plugin.getSkriptAddonManager() : null;
        return manager != null ? manager.getRegistry() : null;
    }

    @Override
    @NotNull
    public String toString(@Nullable Event event, boolean debug) {
        return "mystic " + (relational ? "relational " : "") + "placeholder with prefix " + prefix;
    }
}
