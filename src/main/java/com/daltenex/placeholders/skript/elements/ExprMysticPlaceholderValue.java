/*
 * Exposes a named CustomPlaceholder's numeric value to Skript as one Long that scripts can read
 * and change for an offline player. Skript calls init once at parse time to bind the name and
 * player sub-expressions in whichever order the matched pattern put them. Then get and change
 * resolve both for each event, look the placeholder up by name, and pass the player's name to its
 * getValue, setValue, addValue or removeValue. A name or player that can't be resolved yields no
 * value on read and no change on write.
 */
package com.daltenex.placeholders.skript.elements;

import ch.njol.skript.Skript;
import ch.njol.skript.classes.Changer;
import ch.njol.skript.doc.Description;
import ch.njol.skript.doc.Examples;
import ch.njol.skript.doc.Name;
import ch.njol.skript.doc.Since;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.ExpressionType;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.util.SimpleExpression;
import ch.njol.util.Kleenean;
import ch.njol.util.coll.CollectionUtils;

import com.daltenex.placeholders.CustomPlaceholder;
import com.daltenex.placeholders.MysticPlaceholders;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Expression to get and set MysticPlaceholder values directly.
 * This provides read/write access to mana, coins, level, etc. from Skript.
 */
@Name("Mystic Placeholder Value")
@Description({
        "An expression to get or modify MysticPlaceholder values directly.",
        "This allows you to read and write mana, coins, level, etc. from Skript."
})
@Examples({
        "# Get mana value",
        "set {_mana} to mystic placeholder \"mana\" of player",
        "",
        "# Set mana value",
        "set mystic placeholder \"mana\" of player to 100",
        "",
        "# Add to mana",
        "add 10 to mystic placeholder \"mana\" of player",
        "",
        "# Remove from coins",
        "remove 50 from mystic placeholder \"coins\" of player"
})
@Since("1.0.0")
public class ExprMysticPlaceholderValue extends SimpleExpression<Long> {

    static {
        // The first pattern puts the string slot before the player slot, and the possessive second
        // pattern reverses them, so init must read the expressions array in the matching order.
        Skript.registerExpression(ExprMysticPlaceholderValue.class, Long.class, ExpressionType.COMBINED,
                "[the] mystic placeholder %string% (of|for|from) %offlineplayer%",
                "%offlineplayer%'[s] mystic placeholder %string%");
    }

    // Both fields are bound once in init and evaluated again on every get and change, so one
    // parsed line can read a different player for each event.
    private Expression<String> placeholderName;
    private Expression<OfflinePlayer> player;

    @Override
    public boolean init(Expression<?>[] expressions, int matchedPattern, @NotNull Kleenean isDelayed,
            @NotNull SkriptParser.ParseResult parseResult) {
        // Example: 'mystic placeholder "mana" of player' matches pattern 0, so expressions[0] is
        // the "mana" string; 'player's mystic placeholder "mana"' matches pattern 1, where the
        // slots are swapped.
        if (matchedPattern == 0) {
            this.placeholderName = (Expression<String>) expressions[0];
            this.player = (Expression<OfflinePlayer>) expressions[1];
        } else {
            this.player = (Expression<OfflinePlayer>) expressions[0];
            this.placeholderName = (Expression<String>) expressions[1];
        }
        return true;
    }

    @Override
    protected Long @NotNull [] get(@NotNull Event event) {
        String name = placeholderName.getSingle(event);
        OfflinePlayer p = player.getSingle(event);

        // A missing name or player, and an unknown placeholder below, return an empty array, which
        // Skript treats as no value rather than as zero.
        if (name == null || p == null) {
            return new Long[0];
        }

        CustomPlaceholder placeholder = CustomPlaceholder.getByName(name);
        if (placeholder == null) {
            return new Long[0];
        }

        // The value is keyed by the player's name, not the UUID, the same key that change writes
        // to.
        return new Long[] { placeholder.getValue(p.getName()) };
    }

    @Override
    public Class<?> @Nullable [] acceptChange(Changer.ChangeMode mode) {
        switch (mode) {
            case SET:
            case ADD:
            case REMOVE:
            case RESET:
            case DELETE:
                // Every accepted mode declares Number deltas, but RESET and DELETE never read
                // delta in change.
                return CollectionUtils.array(Number.class);
            default:
                // Returning null rejects every other mode, such as REMOVE_ALL, so Skript refuses
                // that change at parse time.
                return null;
        }
    }

    @Override
    public void change(@NotNull Event event, Object @Nullable [] delta, Changer.ChangeMode mode) {
        String name = placeholderName.getSingle(event);
        OfflinePlayer p = player.getSingle(event);

        if (name == null || p == null) {
            return;
        }

        CustomPlaceholder placeholder = CustomPlaceholder.getByName(name);
        if (placeholder == null) {
            // Unlike get, a write to an unknown name logs a warning through the plugin's custom
            // logger before the change is dropped.
            MysticPlaceholders.getInstance().getCustomLogger().warn("Skript tried to modify unknown placeholder: " + name);
            return;
        }

        String playerName = p.getName();
        if (playerName == null) {
            return;
        }

        switch (mode) {
            case SET:
                // Only the first delta element is used, and longValue drops any fraction, e.g.
                // 'set ... to 7.9' stores 7. An empty or non-Number delta leaves the value
                // untouched.
                if (delta != null && delta.length > 0 && delta[0] instanceof Number num) {
                    placeholder.setValue(playerName, num.longValue());
                }
                break;
            case ADD:
                if (delta != null && delta.length > 0 && delta[0] instanceof Number num) {
                    placeholder.addValue(playerName, num.longValue());
                }
                break;
            case REMOVE:
                if (delta != null && delta.length > 0 && delta[0] instanceof Number num) {
                    placeholder.removeValue(playerName, num.longValue());
                }
                break;
            // Both modes store 0 through setValue rather than removing the player's entry.
            case RESET:
            case DELETE:
                placeholder.setValue(playerName, 0L);
                break;
        }
    }

    @Override
    public boolean isSingle() {
        // This matches get, which returns at most one element, so Skript accepts the expression
        // where a single value is required.
        return true;
    }

    @Override
    @NotNull
    public Class<? extends Long> getReturnType() {
        return Long.class;
    }

    @Override
    @NotNull
    public String toString(@Nullable Event event, boolean debug) {
        // The pattern-0 wording is rebuilt for debug and error output, whichever pattern actually
        // matched.
        return "mystic placeholder " + placeholderName.toString(event, debug) + " of " + player.toString(event, debug);
    }
}
