/*
 * Drives the /mplaceholder command from the console with no database configured, and checks its
 * replies. It covers registering with MysticLib on start and unregistering on stop, and checks of
 * numbers, names and text length in set. It also covers limits in add and remove, list and reload,
 * and the usage text for incomplete or unknown input. For players it checks the permission and the
 * wait between commands, and tab completion at each argument position.
 */
package com.daltenex.placeholders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class PlaceholderCommandTest extends ServerTest {

    @Test
    void startRegistersWithMysticLibAndStopDisables() throws Exception {
        // No MysticLib database section is written in these tests, so start reports memory-only
        // mode.
        assertContains(start(), "running in memory-only mode",
                "Registered MysticPlaceholders v1.0.0 (Custom Placeholders with PlaceholderAPI Integration)");
        assertContains(stop(), "Unregistered MysticPlaceholders", "Plugin disabled");
    }

    @Test
    void setChecksValuesAndNames() throws Exception {
        start();
        run("join Steve");
        // 5000 is expected to be lowered to 1000, the same upper limit add applies.
        assertContains(run("mplaceholder set Steve mana 5000"), "Set mana for Steve to 1000");
        assertContains(run("mplaceholder set Steve mana -1"), "Value cannot be negative!");
        assertContains(run("mplaceholder set Steve mana lots"), "Invalid number: lots");
        assertContains(run("mplaceholder set Steve title Sir_Steve"), "Set title for Steve to Sir Steve");
        // 257 characters is one past the 256 limit.
        assertContains(run("mplaceholder set Steve title " + "x".repeat(257)), "Value too long! Maximum 256 characters.");
        // Reads the stored value directly rather than the reply; the underscore in Sir_Steve is
        // stored as a space.
        assertEquals("Sir Steve", CustomPlaceholderText.getByName("title").getValue("Steve"));
        // The word null clears the text value, so getValue returns null afterwards.
        run("mplaceholder set Steve title null");
        assertNull(CustomPlaceholderText.getByName("title").getValue("Steve"));

        assertContains(run("mplaceholder set Steve gems 5"), "Placeholder not found: gems");
        // A dot in the player name and a hyphen in the placeholder name are each rejected before
        // the lookup that reports unknown names.
        assertContains(run("mplaceholder set Ste.ve mana 5"), "Invalid player name!");
        assertContains(run("mplaceholder set Steve ma-na 5"), "Invalid placeholder name!");
    }

    @Test
    void addAndRemoveKeepWithinLimits() throws Exception {
        start();
        run("join Steve");
        assertContains(run("mplaceholder add Steve mana 5"), "Added 5 to mana for Steve (new value: 5)");
        assertContains(run("mplaceholder add Steve mana 5000"), "(new value: 1000)");
        // 1000 - 3000 is expected to stop at 0; the reply still names the 3000 that was asked for.
        assertContains(run("mplaceholder remove Steve mana 3000"), "Removed 3000 from mana for Steve (new value: 0)");
        // Negative amounts are refused, and each reply points to the opposite subcommand.
        assertContains(run("mplaceholder add Steve mana -1"), "Value cannot be negative! Use 'remove' to subtract.");
        assertContains(run("mplaceholder remove Steve mana -1"), "Value cannot be negative! Use 'add' to add.");
        assertContains(run("mplaceholder remove Steve mana x"), "Invalid number: x");
        // title is a text placeholder, so add and remove do not find it.
        assertContains(run("mplaceholder add Steve title 1"), "Numeric placeholder not found: title");
        assertContains(run("mplaceholder remove Steve title 1"), "Numeric placeholder not found: title");
    }

    @Test
    void listReloadAndUsage() throws Exception {
        start();
        assertContains(run("mplaceholder list"), "mana (%mysticplaceholders_mana%)", "title (%mysticplaceholders_title%)");
        assertFalse(run("mplaceholder list").contains("gems"));

        // gems appears in the list only after the appended entry is reloaded.
        configure("MysticPlaceholders", "  gems:\n    name: gems\n");
        assertContains(run("mplaceholder reload"), "Configuration reloaded!");
        assertContains(run("mplaceholder list"), "gems (%mysticplaceholders_gems%)");

        // A missing value and an unknown subcommand both fall back to the usage text.
        for (String line : new String[] {"mplaceholder", "mplaceholder set Steve mana", "mplaceholder give Steve mana 1"}) {
            assertContains(run(line), "=== MysticPlaceholders Commands ===", "/mplaceholder reload - Reload configuration");
        }
    }

    @Test
    void playersNeedThePermissionAndWaitBetweenCommands() throws Exception {
        start();
        run("join Alex");
        // sudo runs the command as the player, so replies carry the [Alex] prefix; without op the
        // permission check fails.
        assertContains(run("sudo Alex mplaceholder list"), "[Alex] MysticPlaceholders » ✗ You don't have permission");
        run("op Alex");
        assertContains(run("sudo Alex mplaceholder set Alex coins 3"), "[Alex] MysticPlaceholders » ✓ Set coins for Alex to 3");
        // The same player's next command right after a success hits the wait.
        assertContains(run("sudo Alex mplaceholder set Alex coins 4"), "Please wait before using this command again.");
        // Two console commands in a row both succeed, so the wait is expected to apply to players
        // only.
        assertContains(run("mplaceholder set Alex coins 4", "mplaceholder set Alex coins 5"), "to 4", "to 5");
    }

    @Test
    void tabCompletesEachArgument() throws Exception {
        start();
        run("join Steve", "join Alex");
        assertEquals("[set, add, remove, list, reload]", run("tab mplaceholder ").trim());
        // The typed prefix filters the list: "re" keeps remove and reload.
        assertEquals("[remove, reload]", run("tab mplaceholder re").trim());
        // "a" matches Alex, so the player filter is expected to ignore case.
        assertEquals("[Alex]", run("tab mplaceholder set a").trim());
        assertEquals("[mana, coins, title]", run("tab mplaceholder set Steve ").trim());
        // A numeric placeholder suggests amounts, while a text one suggests value, none and null.
        assertEquals("[1, 10, 100, 1000]", run("tab mplaceholder add Steve mana ").trim());
        assertEquals("[value, none, null]", run("tab mplaceholder set Steve title ").trim());
        // list takes no further arguments, so nothing is suggested.
        assertEquals("[]", run("tab mplaceholder list ").trim());
    }
}
