// Stand-in for Skript's SelfRegisteringSkriptEvent (not served here): an event that runs its trigger itself.
package ch.njol.skript.lang;

import org.bukkit.event.Event;

public abstract class SelfRegisteringSkriptEvent extends SkriptEvent {
    public abstract void register(Trigger trigger);

    public abstract void unregister(Trigger trigger);

    public abstract void unregisterAll();

    @Override
    public final boolean check(Event event) {
        throw new UnsupportedOperationException();
    }
}
