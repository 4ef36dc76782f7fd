// Stand-in for Skript's Expression (not served here); init is the one of Skript's SyntaxElement.
package ch.njol.skript.lang;

import ch.njol.skript.classes.Changer.ChangeMode;
import ch.njol.util.Kleenean;

import org.bukkit.event.Event;

public interface Expression<T> {
    boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean isDelayed, SkriptParser.ParseResult parseResult);

    T getSingle(Event event);

    boolean isSingle();

    Class<? extends T> getReturnType();

    Class<?>[] acceptChange(ChangeMode mode);

    void change(Event event, Object[] delta, ChangeMode mode);

    String toString(Event event, boolean debug);
}
