/*
 * Covers the Skript addon end to end. Enabling registers the syntax and stopping removes the
 * expansion, and the skript-integration config switch can turn the addon off. The value expression
 * reads and changes values under the same limits as the command. Placeholder events answer plain
 * and relational requests through PlaceholderAPI. The expressions tied to placeholder events
 * refuse to initialise in any other event. Triggers are built as code by event, which sets the
 * parser's current event before the request expressions are initialised.
 */
package com.daltenex.placeholders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.njol.skript.Skript;
import ch.njol.skript.classes.Changer.ChangeMode;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser.ParseResult;
import ch.njol.skript.lang.Trigger;
import ch.njol.skript.lang.parser.ParserInstance;
import ch.njol.skript.lang.util.SimpleLiteral;
import ch.njol.util.Kleenean;

import com.daltenex.placeholders.skript.PlaceholderEvent;
import com.daltenex.placeholders.skript.RelationalPlaceholderEvent;
import com.daltenex.placeholders.skript.elements.EvtMysticPlaceholder;
import com.daltenex.placeholders.skript.elements.ExprMysticPlaceholderValue;
import com.daltenex.placeholders.skript.elements.ExprPlaceholderRequest;
import com.daltenex.placeholders.skript.elements.ExprRelationalPlaceholderPlayers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerJoinEvent;
import org.junit.jupiter.api.Test;

/**
 * Does Skript's part itself: creates the elements, calls init with literals and runs the triggers.
 */
class SkriptTest extends ServerTest {

    /**
     * Only the mark is filled: 1 selects the relational event, and 1 or 2 selects the first or
     * second player.
     */
    private static ParseResult mark(int mark) {
        ParseResult result = new ParseResult();
        result.mark = mark;
        return result;
    }

    /**
     * Literals are wrapped in the order given, so they must follow the chosen pattern: name then
     * player for pattern 0, player then name for pattern 1. A failed init fails the test here.
     */
    private static <T extends Expression<?>> T init(T element, int pattern, int mark, Object... literals) {
        Expression<?>[] expressions = new Expression<?>[literals.length];
        for (int i = 0; i < literals.length; i++) {
            expressions[i] = new SimpleLiteral<>(literals[i], false);
        }
        assertTrue(element.init(expressions, pattern, Kleenean.FALSE, mark(mark)));
        return element;
    }

    /** A placeholder event whose trigger sets the result to what the given lines make of it. */
    private static EvtMysticPlaceholder event(boolean relational, TriggerLines lines) {
        EvtMysticPlaceholder event = new EvtMysticPlaceholder();
        // The literal demo becomes the expansion identifier, as in %demo_there% and
        // %rel_demo_meets%.
        event.init(new SimpleLiteral<?>[] {new SimpleLiteral<>("demo", false)}, 0, mark(relational ? 1 : 0));
        // Must come before any request expression's init, which checks the current event and fails
        // outside a placeholder event.
        ParserInstance.get().setCurrentEvent("mystic placeholder",
                relational ? RelationalPlaceholderEvent.class : PlaceholderEvent.class);
        // Pattern 0 reads the requested identifier; pattern 1 is the result that the trigger sets.
        ExprPlaceholderRequest identifier = init(new ExprPlaceholderRequest(), 0, 0);
        ExprPlaceholderRequest result = init(new ExprPlaceholderRequest(), 1, 0);
        // Runs after setCurrentEvent, so expressions built in prepare pass the event check.
        lines.prepare();
        // Registering the trigger is what makes the event answer requests through PlaceholderAPI.
        event.register(new Trigger("demo", event, e -> result.change(e,
                new Object[] {lines.result(e, identifier.getSingle(e))}, ChangeMode.SET)));
        return event;
    }

    private interface TriggerLines {
        default void prepare() {
        }

        String result(Event event, String identifier);
    }

    @Test
    void enableRegistersTheAddonAndStopShutsItDown() throws Exception {
        assertContains(start(), "[Skript] Loading syntax element classes...", "[Skript] Syntax elements loaded successfully!",
                "Skript integration enabled (Skript 2.9.0)");
        // Registrations are closed once start-up is done, so syntax can no longer be added.
        assertFalse(Skript.isAcceptRegistrations());
        run("join Steve");
        // The map is taken while the server runs, and the same reference is checked again after
        // stop.
        Map<String, PlaceholderExpansion> expansions = PlaceholderAPIPlugin.getInstance().getExpansions();
        event(false, (e, identifier) -> identifier);
        assertTrue(expansions.containsKey("demo"));
        stop();
        assertFalse(expansions.containsKey("demo"));

        Path config = root.resolve("plugins/MysticPlaceholders/config.yml");
        // Edits the config the first start wrote, so the second start should skip loading syntax.
        Files.writeString(config, Files.readString(config).replace("skript-integration: true", "skript-integration: false"));
        String started = start();
        assertContains(started, "Skript integration disabled in config");
        assertFalse(started.contains("Loading syntax element classes"));
    }

    @Test
    void valueExpressionReadsAndChangesByTheCommandRules() throws Exception {
        start();
        run("join Steve");
        Player steve = Bukkit.getPlayerExact("Steve");
        ExprMysticPlaceholderValue mana = init(new ExprMysticPlaceholderValue(), 0, 0, "mana", steve);
        ExprMysticPlaceholderValue owned = init(new ExprMysticPlaceholderValue(), 1, 0, steve, "mana");
        Event event = new PlayerJoinEvent(steve);
        // An unset value reads as 0L; values come back as Long even though the next SET passes the
        // Integer 5.
        assertEquals(0L, mana.getSingle(event));
        mana.change(event, new Object[] {5}, ChangeMode.SET);
        assertEquals(5L, owned.getSingle(event));
        // 5 + 5000 is lowered to 1000, the same limit as the command.
        mana.change(event, new Object[] {5000L}, ChangeMode.ADD);
        assertEquals(1000L, owned.getSingle(event));
        mana.change(event, new Object[] {300L}, ChangeMode.REMOVE);
        assertEquals(700L, mana.getSingle(event));
        // RESET takes no delta and returns the value to 0.
        mana.change(event, null, ChangeMode.RESET);
        assertEquals(0L, mana.getSingle(event));

        init(new ExprMysticPlaceholderValue(), 0, 0, "gems", steve).change(event, new Object[] {5L}, ChangeMode.SET);
        // Changing an unknown placeholder logs a warning instead of throwing; run() with no lines
        // only reads the output.
        assertContains(run(), "Skript tried to modify unknown placeholder: gems");
        assertEquals("<gray>No mana", PlaceholderAPI.setPlaceholders(steve, "%mysticplaceholders_mana%"));
    }

    @Test
    void placeholdersWrittenInSkriptAnswerThroughPlaceholderApi() throws Exception {
        start();
        run("join Steve", "join Alex");
        Player steve = Bukkit.getPlayerExact("Steve");
        Player alex = Bukkit.getPlayerExact("Alex");
        EvtMysticPlaceholder plain = event(false, (e, identifier) -> "Hello " + identifier);
        assertEquals("Hello there", PlaceholderAPI.setPlaceholders(steve, "%demo_there%"));
        // A plain event leaves relational requests unanswered.
        assertEquals("%rel_demo_x%", PlaceholderAPI.setRelationalPlaceholders(steve, alex, "%rel_demo_x%"));

        // An array lets the anonymous class fill the elements in prepare.
        ExprRelationalPlaceholderPlayers[] players = new ExprRelationalPlaceholderPlayers[2];
        EvtMysticPlaceholder relational = event(true, new TriggerLines() {
            @Override
            public void prepare() {
                // Marks 1 and 2 select the first and second player, here the two players passed to
                // setRelationalPlaceholders.
                players[0] = init(new ExprRelationalPlaceholderPlayers(), 0, 1);
                players[1] = init(new ExprRelationalPlaceholderPlayers(), 0, 2);
            }

            @Override
            public String result(Event e, String identifier) {
                return players[0].getSingle(e).getName() + " " + identifier + " " + players[1].getSingle(e).getName();
            }
        });
        // Steve is the first player and Alex the second, giving "Steve meets Alex".
        assertEquals("Steve meets Alex", PlaceholderAPI.setRelationalPlaceholders(steve, alex, "%rel_demo_meets%"));

        plain.unregisterAll();
        assertEquals("%demo_there%", PlaceholderAPI.setPlaceholders(steve, "%demo_there%"));
        // The expansion stays while the relational trigger is still registered.
        assertTrue(PlaceholderAPIPlugin.getInstance().getExpansions().containsKey("demo"));
        relational.unregisterAll();
        // It is removed once the last trigger for demo is unregistered.
        assertFalse(PlaceholderAPIPlugin.getInstance().getExpansions().containsKey("demo"));
    }

    @Test
    void firstPlayerOutsideAPlaceholderEventFails() throws Exception {
        start();
        ParserInstance.get().setCurrentEvent("join", PlayerJoinEvent.class);
        // Both inits return false here and log the SEVERE messages read below.
        assertFalse(new ExprRelationalPlaceholderPlayers().init(new Expression<?>[0], 0, Kleenean.FALSE, mark(1)));
        assertFalse(new ExprPlaceholderRequest().init(new Expression<?>[0], 1, Kleenean.FALSE, mark(0)));
        assertContains(run(), "[SEVERE] [Skript] 'the first/second player' can only be used in relational placeholder events",
                "[SEVERE] [Skript] 'the identifier/result' can only be used in placeholder events");
    }
}
