// Stand-in for Skript's SkriptEvent (not served here).
package ch.njol.skript.lang;

import org.bukkit.event.Event;

public abstract class SkriptEvent {
    public abstract boolean init(Literal<?>[] args, int matchedPattern, SkriptParser.ParseResult parseResult);

    public abstract boolean check(Event event);

    public abstract String toString(Event event, boolean debug);
}
