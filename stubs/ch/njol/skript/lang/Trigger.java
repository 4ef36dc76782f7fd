// Stand-in for Skript's Trigger (not served here). With no script parser, its items are given as code: what the
// parsed lines of the event's section would do.
package ch.njol.skript.lang;

import java.util.function.Consumer;

import org.bukkit.event.Event;

public class Trigger {
    private final String name;
    private final SkriptEvent event;
    private final Consumer<Event> items;

    public Trigger(String name, SkriptEvent event, Consumer<Event> items) {
        this.name = name;
        this.event = event;
        this.items = items;
    }

    public boolean execute(Event event) {
        items.accept(event);
        return true;
    }

    @Override
    public String toString() {
        return name + ": " + event.toString(null, false);
    }
}
