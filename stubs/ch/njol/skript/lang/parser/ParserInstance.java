// Stand-in for Skript's ParserInstance (not served here): the events of the section being parsed, which a test or
// the start sets, as Skript's parser does on entering an event.
package ch.njol.skript.lang.parser;

import org.bukkit.event.Event;

public final class ParserInstance {
    private static final ThreadLocal<ParserInstance> INSTANCE = ThreadLocal.withInitial(ParserInstance::new);
    private Class<? extends Event>[] currentEvents;

    public static ParserInstance get() {
        return INSTANCE.get();
    }

    @SafeVarargs
    public final void setCurrentEvent(String name, Class<? extends Event>... events) {
        currentEvents = events;
    }

    /** Whether an event of the section is one of these classes or extends one. */
    @SafeVarargs
    public final boolean isCurrentEvent(Class<? extends Event>... events) {
        if (currentEvents != null) {
            for (Class<? extends Event> current : currentEvents) {
                for (Class<? extends Event> event : events) {
                    if (event.isAssignableFrom(current)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
