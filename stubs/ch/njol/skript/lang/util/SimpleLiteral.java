// Stand-in for Skript's SimpleLiteral (not served here): a literal such as "mana" in a script.
package ch.njol.skript.lang.util;

import ch.njol.skript.classes.Changer.ChangeMode;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.Literal;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.util.Kleenean;

import org.bukkit.event.Event;

public class SimpleLiteral<T> implements Literal<T> {
    private final T data;

    /**
     * isDefault is ignored in this stub, unlike Skript's SimpleLiteral, which keeps it and reports
     * it from isDefault().
     */
    public SimpleLiteral(T data, boolean isDefault) {
        this.data = data;
    }

    @Override
    public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean isDelayed,
            SkriptParser.ParseResult parseResult) {
        return true;
    }

    @Override
    public T getSingle() {
        return data;
    }

    @Override
    public T getSingle(Event event) {
        return data;
    }

    @Override
    public boolean isSingle() {
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<? extends T> getReturnType() {
        return (Class<? extends T>) data.getClass();
    }

    @Override
    public Class<?>[] acceptChange(ChangeMode mode) {
        return null;
    }

    @Override
    public void change(Event event, Object[] delta, ChangeMode mode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString(Event event, boolean debug) {
        return String.valueOf(data);
    }
}
