// Stand-in for Skript's Trigger (not served here). With no script parser, its items are given as code: what the
// parsed lines of the event's section would do.
package ch.njol.skript.lang;

import java.util.function.Consumer;

import org.bukkit.event.Event;

public class Trigger {
    private final Consumer<Event> items;

    /** The name and the event, as Skript's; the items run when it executes. */
    public Trigger(String name, SkriptEvent event, Consumer<Event> items) {
        this.items = items;
    }

    public boolean execute(Event event) {
        items.accept(event);
        return true;
    }
}
