// Stand-in for the Skript plug-in (not served here): version, addon registration, and the syntax registrations that
// are open while the server starts. There is no script parser: a test or the start does Skript's part itself.
package ch.njol.skript;

import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.ExpressionType;
import ch.njol.skript.lang.SkriptEvent;
import ch.njol.skript.util.Version;

import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.plugin.java.JavaPlugin;

public final class Skript extends JavaPlugin {
    private static final Version VERSION = new Version(2, 9, 0);
    private static final Logger LOGGER = Logger.getLogger("Skript");
    private static volatile boolean acceptRegistrations;

    @Override
    public void onEnable() {
        acceptRegistrations = true;
    }

    /** The server calls it once start-up is done; Skript closes its registrations then. */
    public static void closeRegistrations() {
        acceptRegistrations = false;
    }

    public static Version getVersion() {
        return VERSION;
    }

    public static boolean isAcceptRegistrations() {
        return acceptRegistrations;
    }

    public static SkriptAddon registerAddon(JavaPlugin plugin) {
        checkAcceptRegistrations();
        return new SkriptAddon(plugin);
    }

    public static <E extends Expression<T>, T> void registerExpression(Class<E> c, Class<T> returnType,
            ExpressionType type, String... patterns) {
        register(c, patterns);
    }

    public static <E extends SkriptEvent> void registerEvent(String name, Class<E> c, Class<? extends Event> event,
            String... patterns) {
        register(c, patterns);
    }

    public static void error(String error) {
        LOGGER.severe(error);
    }

    private static void register(Class<?> c, String... patterns) {
        checkAcceptRegistrations();
        LOGGER.info("Registered " + c.getSimpleName() + ": " + String.join(" | ", patterns));
    }

    private static void checkAcceptRegistrations() {
        if (!acceptRegistrations) {
            throw new IllegalStateException("Registration can only be done during plugin initialization");
        }
    }
}
