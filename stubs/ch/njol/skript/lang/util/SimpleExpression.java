// Stand-in for Skript's SimpleExpression (not served here).
package ch.njol.skript.lang.util;

import ch.njol.skript.classes.Changer.ChangeMode;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.parser.ParserInstance;

import org.bukkit.event.Event;

public abstract class SimpleExpression<T> implements Expression<T> {
    protected abstract T[] get(Event event);

    @Override
    public T getSingle(Event event) {
        // Returns the first value even when there are several, whereas Skript's getSingle throws
        // for a non-single result.
        T[] values = get(event);
        return values.length == 0 ? null : values[0];
    }

    @Override
    public Class<?>[] acceptChange(ChangeMode mode) {
        return null;
    }

    @Override
    public void change(Event event, Object[] delta, ChangeMode mode) {
        throw new UnsupportedOperationException();
    }

    public ParserInstance getParser() {
        return ParserInstance.get();
    }
}
