/*
 * Lets scripts inside a placeholder event handler reach one of the two players in a relational
 * placeholder request. The parser mark picks first or second once at parse time, and get then
 * reads the matching player from the RelationalPlaceholderEvent each time it runs.
 */
package com.daltenex.placeholders.skript.elements;

import ch.njol.skript.Skript;
import ch.njol.skript.doc.Description;
import ch.njol.skript.doc.Examples;
import ch.njol.skript.doc.Name;
import ch.njol.skript.doc.Since;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.ExpressionType;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.util.SimpleExpression;
import ch.njol.util.Kleenean;

import com.daltenex.placeholders.skript.PlaceholderEvent;
import com.daltenex.placeholders.skript.RelationalPlaceholderEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Expression to get players in a relational placeholder event.
 */
@Name("Relational Placeholder Players")
@Description("Gets the first or second player in a relational placeholder event.")
@Examples({
        "mystic relational placeholder with the prefix \"mystic\":",
        "	if the identifier is \"compare_level\":",
        "		set {_level1} to level of the first player",
        "		set {_level2} to level of the second player",
        "		if {_level1} > {_level2}:",
        "			set the result to name of the first player",
        "		else:",
        "			set the result to name of the second player"
})
@Since("1.0.0")
public class ExprRelationalPlaceholderPlayers extends SimpleExpression<Player> {

    static {
        // The 1: and 2: tags set parseResult.mark to 1 for 'first' and to 2 for 'second', and init
        // reads this mark.
        Skript.registerExpression(ExprRelationalPlaceholderPlayers.class, Player.class, ExpressionType.SIMPLE,
                "[the] (1:first|2:second) player");
    }

    private boolean isFirst;

    @Override
    public boolean init(Expression<?>[] expressions, int matchedPattern, @NotNull Kleenean isDelayed,
            @NotNull SkriptParser.ParseResult parseResult) {
        // The check accepts any PlaceholderEvent, which includes the RelationalPlaceholderEvent
        // subclass. Outside such handlers the line fails to parse with the error below.
        if (!getParser().isCurrentEvent(PlaceholderEvent.class)) {
            Skript.error("'the first/second player' can only be used in relational placeholder events");
            return false;
        }

        // Example: 'the second player' gives mark 2, so isFirst is false and get returns
        // getPlayerTwo.
        isFirst = parseResult.mark == 1;
        return true;
    }

    @Override
    protected Player @NotNull [] get(@NotNull Event event) {
        // In a plain PlaceholderEvent the parse check passes, but this branch is skipped, so the
        // expression has no value there.
        if (event instanceof RelationalPlaceholderEvent relEvent) {
            Player player = isFirst ? relEvent.getPlayerOne() : relEvent.getPlayerTwo();
            return new Player[] { player };
        }
        return new Player[0];
    }

    @Override
    public boolean isSingle() {
        return true;
    }

    @Override
    @NotNull
    public Class<? extends Player> getReturnType() {
        return Player.class;
    }

    @Override
    @NotNull
    public String toString(@Nullable Event event, boolean debug) {
        // The text is built from isFirst alone, so debug output always includes 'the', even when
        // the script left it out.
        return isFirst ? "the first player" : "the second player";
    }
}
