/*
 * Handles the /mplaceholder command and its tab completion. Every call needs the admin permission.
 * Players are also held to a 100 ms cooldown, while other senders are not. "list" and "reload"
 * work on their own. Every other action needs exactly four leading arguments (action, player,
 * placeholder, value), and the player and placeholder names are checked against regexes before
 * dispatch to set, add or remove. Names are looked up in the numeric placeholder registry first
 * and then the text one. Replies are MiniMessage strings with the plugin prefix, and user-supplied
 * parts are escaped first.
 */
package com.daltenex.placeholders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlaceholderCommand implements CommandExecutor, TabCompleter {
    private final MysticPlaceholders plugin;
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    /**
     * 1 to 16 characters, only ASCII letters, digits and underscores; for example "Steve_01"
     * passes and "Steve-01" fails.
     */
    private static final Pattern VALID_PLAYER_NAME = Pattern.compile("^[a-zA-Z0-9_]{1,16}$");
    /**
     * Same character set as player names but up to 64 characters; the whole string must match.
     */
    private static final Pattern VALID_PLACEHOLDER_NAME = Pattern.compile("^[a-zA-Z0-9_]{1,64}$");
    /**
     * Upper limit in UTF-16 chars for values written to text placeholders.
     */
    private static final int MAX_TEXT_VALUE_LENGTH = 256;
    /**
     * Minimum gap in milliseconds between two accepted commands from the same player.
     */
    private static final long COOLDOWN_MS = 100;

    /**
     * One timestamp per player UUID, updated only when a command gets past the cooldown check.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public PlaceholderCommand(@NotNull MysticPlaceholders plugin) {
        this.plugin = plugin;
    }

    private String applyPrefix(String message) {
        // The prefix is read on every call, so a new prefix applies right after reload without
        // rebuilding this object.
        return plugin.getPrefix() + message;
    }

    // Escapes MiniMessage tags in user input
    @NotNull
    private String sanitize(@NotNull String input) {
        // For example, "<red>hi" becomes "\<red\>hi", which MiniMessage then shows as literal text
        // instead of parsing it as a colour tag.
        return input.replace("<", "\\<").replace(">", "\\>");
    }

    private boolean isValidPlayerName(@NotNull String name) {
        return VALID_PLAYER_NAME.matcher(name).matches();
    }

    private boolean isValidPlaceholderName(@NotNull String name) {
        return VALID_PLACEHOLDER_NAME.matcher(name).matches();
    }

    private boolean isValidTextValue(@NotNull String value) {
        // Only an upper bound is checked: 256 chars pass and 257 are rejected.
        return value.length() <= MAX_TEXT_VALUE_LENGTH;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // The permission is checked before the cooldown, so senders without permission never get a
        // cooldown entry.
        if (!sender.hasPermission("mysticplaceholders.admin")) {
            sender.sendMessage(MINI_MESSAGE.deserialize(applyPrefix("<red>✗ You don't have permission to use this command!")));
            return true;
        }

        if (sender instanceof Player player) {
            long now = System.currentTimeMillis();
            Long lastUse = cooldowns.get(player.getUniqueId());
            // Worked example: an accepted use at t=1000 and a retry at t=1050 gives 50 < 100, so
            // it is rejected. A rejected retry does not refresh the timestamp, so a try at t=1100
            // (gap 100) is accepted.
            if (lastUse != null && now - lastUse < COOLDOWN_MS) {
                sender.sendMessage(MINI_MESSAGE.deserialize(applyPrefix("<red>✗ Please wait before using this command again.")));
                return true;
            }
            cooldowns.put(player.getUniqueId(), now);
        }

        // list and reload are matched before the argument count check, so they work with a single
        // argument and ignore any extras.
        if (args.length > 0 && args[0].equalsIgnoreCase("list")) {
            handleList(sender);
            return true;
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            handleReload(sender);
            return true;
        }

        // Arguments past the fourth are ignored, so a text value is one space-free word.
        if (args.length < 4) {
            sendUsage(sender);
            return true;
        }

        // Lowercased so "SET" or "Add" match the switch cases below.
        String action = args[0].toLowerCase();
        String playerName = args[1];
        String placeholderName = args[2];
        String value = args[3];

        // Names are validated before the action is checked, so a bad name is reported even when
        // the action itself is unknown.
        if (!isValidPlayerName(playerName)) {
            sender.sendMessage(MINI_MESSAGE.deserialize(applyPrefix("<red>✗ Invalid player name! Use only letters, numbers, and underscores (1-16 chars).")));
            return true;
        }

        if (!isValidPlaceholderName(placeholderName)) {
            sender.sendMessage(MINI_MESSAGE.deserialize(applyPrefix("<red>✗ Invalid placeholder name! Use only letters, numbers, and underscores (1-64 chars).")));
            return true;
        }

        switch (action) {
            case "set" -> handleSet(sender, playerName, placeholderName, value);
            case "add" -> handleAdd(sender, playerName, placeholderName, value);
            case "remove" -> handleRemove(sender, playerName, placeholderName, value);
            default -> sendUsage(sender);
        }

        return true;
    }

    private void handleSet(@NotNull CommandSender sender, @NotNull String playerName, @NotNull String placeholderName, @NotNull String value) {
        // The numeric registry is checked first, so if a numeric and a text placeholder share a
        // name, set always targets the numeric one.
        CustomPlaceholder placeholder = CustomPlaceholder.getByName(placeholderName);
        if (placeholder != null) {
            try {
                // Non-numbers and numbers outside the long range throw NumberFormatException and
                // get the invalid-number reply; "+5" parses as 5.
                long numValue = Long.parseLong(value);
                if (numValue < 0) {
                    sender.sendMessage(MINI_MESSAGE.deserialize(applyPrefix("<red>✗ Value cannot be negative!")));
                    return;
                }
                // The reply shows the value returned by setValue, not the number that was typed.
                long finalValue = placeholder.setValue(playerName, numValue);
                sender.sendMessage(MINI_MESSAGE.deserialize(
                        applyPrefix("<green>✓ Set <yellow>" + sanitize(placeholderName) +
                                "</yellow> for <yellow>" + sanitize(playerName) +
                                "</yellow> to <yellow>" + finalValue + "</yellow>")
                ));
            } catch (NumberFormatException e) {
                sender.sendMessage(MINI_MESSAGE.deserialize(applyPrefix("<red>✗ Invalid number: " + sanitize(value))));
            }
            return;
        }

        CustomPlaceholderText textPlaceholder = CustomPlaceholderText.getByName(placeholderName);
        if (textPlaceholder != null) {
            if (!isValidTextValue(value)) {
                sender.sendMessage(MINI_MESSAGE.deserialize(applyPrefix("<red>✗ Value too long! Maximum " + MAX_TEXT_VALUE_LENGTH + " characters.")));
                return;
            }
            textPlaceholder.setValue(playerName, value);
            sender.sendMessage(MINI_MESSAGE.deserialize(
                    applyPrefix("<green>✓ Set <yellow>" + sanitize(placeholderName) +
                            "</yellow> for <yellow>" + sanitize(playerName) +
                            "</yellow> to <yellow>" + sanitize(value.replace("_", " ")) + "</yellow>")
            ));
            return;
        }

        // Reached only when the name is in neither registry.
        sender.sendMessage(MINI_MESSAGE.deserialize(applyPrefix("<red>✗ Placeholder not found: " + sanitize(placeholderName))));
    }

    private void handleAdd(@NotNull CommandSender sender, @NotNull String playerName, @NotNull String placeholderName, @NotNull String value) {
        // add has no text-placeholder branch, so a text placeholder's name gets the not-found
        // reply.
        CustomPlaceholder placeholder = CustomPlaceholder.getByName(placeholderName);
        if (placeholder == null) {
            sender.sendMessage(MINI_MESSAGE.deserialize(applyPrefix("<red>✗ Numeric placeholder not found: " + sanitize(placeholderName))));
            return;
        }

        try {
            long numValue = Long.parseLong(value);
            if (numValue < 0) {
                sender.sendMessage(MINI_MESSAGE.deserialize(applyPrefix("<red>✗ Value cannot be negative! Use 'remove' to subtract.")));
                return;
            }

            long newValue = placeholder.addValue(playerName, numValue);
            // A return of zero or more is shown as the new value. A negative return is reported
            // without a number, with a note that the value was saved to the database.
            if (newValue >= 0) {
                sender.sendMessage(MINI_MESSAGE.deserialize(
                        applyPrefix("<green>✓ Added <yellow>" + numValue + "</yellow> to <yellow>" +
                                sanitize(placeholderName) + "</yellow> for <yellow>" + sanitize(playerName) +
                                "</yellow> (new value: <yellow>" + newValue + "</yellow>)")
                ));
            } else {
                sender.sendMessage(MINI_MESSAGE.deserialize(
                        applyPrefix("<green>✓ Added <yellow>" + numValue + "</yellow> to <yellow>" +
                                sanitize(placeholderName) + "</yellow> for <yellow>" + sanitize(playerName) +
                                "</yellow> <gray>(value saved to database)</gray>")
                ));
            }
        } catch (NumberFormatException e) {
            sender.sendMessage(MINI_MESSAGE.deserialize(applyPrefix("<red>✗ Invalid number: " + sanitize(value))));
        }
    }

    private void handleRemove(@NotNull CommandSender sender, @NotNull String playerName, @NotNull String placeholderName, @NotNull String value) {
        // Like add, remove looks only in the numeric registry.
        CustomPlaceholder placeholder = CustomPlaceholder.getByName(placeholderName);
        if (placeholder == null) {
            sender.sendMessage(MINI_MESSAGE.deserialize(applyPrefix("<red>✗ Numeric placeholder not found: " + sanitize(placeholderName))));
            return;
        }

        try {
            long numValue = Long.parseLong(value);
            if (numValue < 0) {
                sender.sendMessage(MINI_MESSAGE.deserialize(applyPrefix("<red>✗ Value cannot be negative! Use 'add' to add.")));
                return;
            }

            long newValue = placeholder.removeValue(playerName, numValue);
            // Same reply split as add: a value of zero or more is shown, and a negative return
            // gets the database note instead.
            if (newValue >= 0) {
                sender.sendMessage(MINI_MESSAGE.deserialize(
                        applyPrefix("<green>✓ Removed <yellow>" + numValue + "</yellow> from <yellow>" +
                                sanitize(placeholderName) + "</yellow> for <yellow>" + sanitize(playerName) +
                                "</yellow> (new value: <yellow>" + newValue + "</yellow>)")
                ));
            } else {
                sender.sendMessage(MINI_MESSAGE.deserialize(
                        applyPrefix("<green>✓ Removed <yellow>" + numValue + "</yellow> from <yellow>" +
                                sanitize(placeholderName) + "</yellow> for <yellow>" + sanitize(playerName) +
                                "</yellow> <gray>(value saved to database)</gray>")
                ));
            }
        } catch (NumberFormatException e) {
            sender.sendMessage(MINI_MESSAGE.deserialize(applyPrefix("<red>✗ Invalid number: " + sanitize(value))));
        }
    }

    private void handleList(@NotNull CommandSender sender) {
        List<CustomPlaceholder> numericPlaceholders = CustomPlaceholder.getAllPlaceholders();
        List<CustomPlaceholderText> textPlaceholders = CustomPlaceholderText.getAllPlaceholders();

        sender.sendMessage(MINI_MESSAGE.deserialize(applyPrefix("<gold><bold>=== Custom Placeholders ===")));

        if (!numericPlaceholders.isEmpty()) {
            sender.sendMessage(MINI_MESSAGE.deserialize("<yellow><bold>Numeric Placeholders:"));
            for (CustomPlaceholder ph : numericPlaceholders) {
                sender.sendMessage(MINI_MESSAGE.deserialize(
                        "  <gray>• <yellow>" + sanitize(ph.getName()) + " <dark_gray>(%mysticplaceholders_" + sanitize(ph.getName()) + "%)"
                ));
            }
        }

        if (!textPlaceholders.isEmpty()) {
            sender.sendMessage(MINI_MESSAGE.deserialize("<yellow><bold>Text Placeholders:"));
            for (CustomPlaceholderText ph : textPlaceholders) {
                sender.sendMessage(MINI_MESSAGE.deserialize(
                        "  <gray>• <yellow>" + sanitize(ph.getName()) + " <dark_gray>(%mysticplaceholders_" + sanitize(ph.getName()) + "%)"
                ));
            }
        }

        // The header above is still sent, so an empty setup gives the header followed by this
        // error.
        if (numericPlaceholders.isEmpty() && textPlaceholders.isEmpty()) {
            sender.sendMessage(MINI_MESSAGE.deserialize(applyPrefix("<red>✗ No placeholders configured!")));
        }
    }

    private void handleReload(@NotNull CommandSender sender) {
        // Runs the full reload on the command's thread before the confirmation is sent.
        plugin.reload();
        sender.sendMessage(MINI_MESSAGE.deserialize(applyPrefix("<green>✓ Configuration reloaded!")));
    }

    private void sendUsage(@NotNull CommandSender sender) {
        sender.sendMessage(MINI_MESSAGE.deserialize(applyPrefix("<gold><bold>=== MysticPlaceholders Commands ===")));
        sender.sendMessage(MINI_MESSAGE.deserialize("<yellow>/mplaceholder set <gray><player> <placeholder> <value> <dark_gray>- Set a value"));
        sender.sendMessage(MINI_MESSAGE.deserialize("<yellow>/mplaceholder add <gray><player> <placeholder> <value> <dark_gray>- Add to value (numeric only)"));
        sender.sendMessage(MINI_MESSAGE.deserialize("<yellow>/mplaceholder remove <gray><player> <placeholder> <value> <dark_gray>- Remove from value (numeric only)"));
        sender.sendMessage(MINI_MESSAGE.deserialize("<yellow>/mplaceholder list <dark_gray>- List all placeholders"));
        sender.sendMessage(MINI_MESSAGE.deserialize("<yellow>/mplaceholder reload <dark_gray>- Reload configuration"));
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (!sender.hasPermission("mysticplaceholders.admin")) {
            // Senders without permission get an empty list, which means no suggestions at all, not
            // Bukkit's default player names.
            return new ArrayList<>();
        }

        if (args.length == 1) {
            // Case-insensitive prefix match; for example, "RE" suggests "remove" and "reload".
            return Arrays.asList("set", "add", "remove", "list", "reload").stream()
                    .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        // list and reload take no further arguments, so nothing is suggested for them.
        if (args.length >= 2 && (args[0].equalsIgnoreCase("list") || args[0].equalsIgnoreCase("reload"))) {
            return new ArrayList<>();
        }

        if (args.length == 2) {
            // Returning null makes Bukkit fall back to its default completion of online player
            // names.
            return null;
        }

        if (args.length == 3) {
            List<String> placeholders = new ArrayList<>();
            // Numeric names come before text names, and a name in both registries appears twice.
            CustomPlaceholder.getAllPlaceholders().forEach(ph -> placeholders.add(ph.getName()));
            CustomPlaceholderText.getAllPlaceholders().forEach(ph -> placeholders.add(ph.getName()));
            return placeholders.stream()
                    .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                    .collect(Collectors.toList());
        }

        if (args.length == 4) {
            // The fourth argument gets sample amounts for numeric placeholders and fixed words for
            // text ones, with numeric taking priority; an unknown name falls through to an empty
            // list.
            CustomPlaceholder numPlaceholder = CustomPlaceholder.getByName(args[2]);
            if (numPlaceholder != null) {
                return Arrays.asList("1", "10", "100", "1000");
            }

            CustomPlaceholderText textPlaceholder = CustomPlaceholderText.getByName(args[2]);
            if (textPlaceholder != null) {
                return Arrays.asList("value", "none", "null");
            }
        }

        return new ArrayList<>();
    }
}
