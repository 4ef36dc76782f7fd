/*
 * Gives scripts inside a placeholder event read access to the requested identifier and read-write
 * access to the result. init picks which of the two by the matched pattern, and get reads it from
 * the running PlaceholderEvent. change writes the result back into that event, where
 * EvtMysticPlaceholder reads it once the trigger has run. Setting the result is the only change
 * accepted.
 */
package com.daltenex.placeholders.skript.elements;

import ch.njol.skript.Skript;
import ch.njol.skript.classes.Changer;
import ch.njol.skript.doc.Description;
import ch.njol.skript.doc.Examples;
import ch.njol.skript.doc.Name;
import ch.njol.skript.doc.Since;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.ExpressionType;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.util.SimpleExpression;
import ch.njol.util.Kleenean;
import ch.njol.util.coll.CollectionUtils;

import com.daltenex.placeholders.skript.PlaceholderEvent;

import org.bukkit.event.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Expression for the identifier and the result of a placeholder event.
 */
@Name("Placeholder Identifier and Result")
@Description({
        "The identifier of the requested placeholder (the part after the prefix), and its result.",
        "Set the result to answer the placeholder."
})
@Examples({
        "mystic placeholder with the prefix \"mystic\":",
        "	if the identifier is \"greeting\":",
        "		set the result to \"Hello!\""
})
@Since("1.0.0")
public class ExprPlaceholderRequest extends SimpleExpression<String> {

    static {
        // Pattern 0 is the identifier and pattern 1 is the result, which is the index init
        // receives as matchedPattern.
        Skript.registerExpression(ExprPlaceholderRequest.class, String.class, ExpressionType.SIMPLE,
                "[the] identifier", "[the] result");
    }

    private boolean isResult;

    @Override
    public boolean init(Expression<?>[] expressions, int matchedPattern, @NotNull Kleenean isDelayed,
            @NotNull SkriptParser.ParseResult parseResult) {
        // Parsing fails outside sections whose event is PlaceholderEvent or a subclass, which
        // covers both the plain and the relational placeholder events.
        if (!getParser().isCurrentEvent(PlaceholderEvent.class)) {
            Skript.error("'the identifier/result' can only be used in placeholder events");
            return false;
        }

        isResult = matchedPattern == 1;
        return true;
    }

    @Override
    protected String @NotNull [] get(@NotNull Event event) {
        if (event instanceof PlaceholderEvent placeholderEvent) {
            String value = isResult ? placeholderEvent.getResult() : placeholderEvent.getIdentifier();
            // Before the script sets a result, "the result" yields no value rather than a null
            // element.
            return value != null ? new String[] { value } : new String[0];
        }
        return new String[0];
    }

    @Override
    public Class<?> @Nullable [] acceptChange(Changer.ChangeMode mode) {
        // Only SET on the result is accepted; a null return makes Skript reject changing the
        // identifier or using other modes, such as adding to the result.
        return isResult && mode == Changer.ChangeMode.SET ? CollectionUtils.array(String.class) : null;
    }

    @Override
    public void change(@NotNull Event event, Object @Nullable [] delta, Changer.ChangeMode mode) {
        // Only the first value is used; a missing or empty delta leaves the current result
        // untouched.
        if (event instanceof PlaceholderEvent placeholderEvent && delta != null && delta.length > 0) {
            placeholderEvent.setResult((String) delta[0]);
        }
    }

    @Override
    public boolean isSingle() {
        return true;
    }

    @Override
    @NotNull
    public Class<? extends String> getReturnType() {
        return String.class;
    }

    @Override
    @NotNull
    public String toString(@Nullable Event event, boolean debug) {
        return isResult ? "the result" : "the identifier";
    }
}
