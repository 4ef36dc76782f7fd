/*
 * Checks the PlaceholderAPI expansion for an online player: the zero display against the normal
 * display, and colour codes turned into MiniMessage tags. It also checks that unknown names are
 * left as written and that placeholders added by reload are answered. Without PlaceholderAPI the
 * plug-in should still start and its commands work.
 */
package com.daltenex.placeholders;

import static org.junit.jupiter.api.Assertions.assertEquals;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class MysticPlaceholderExpansionTest extends ServerTest {
    private static final String TEXT = "%mysticplaceholders_mana%|%mysticplaceholders_coins%|%mysticplaceholders_title%";

    private String parse(String text) {
        // Resolves for the online player Steve, so each test must run "join Steve" before parsing.
        return PlaceholderAPI.setPlaceholders(Bukkit.getPlayerExact("Steve"), text);
    }

    @Test
    void showsTheZeroOrNormalDisplayWithColoursAsMiniMessage() throws Exception {
        start();
        run("join Steve");
        assertEquals("<gray>No mana|0|None", parse(TEXT));
        run("mplaceholder set Steve mana 5", "mplaceholder set Steve coins 7", "mplaceholder set Steve title Sir_Steve");
        assertEquals("<aqua>5 <#3E91FF>mana|7 coins|<gold>Sir Steve</gold>", parse(TEXT));
        // Removing 5 from 5 leaves 0, which switches back to the zero display.
        run("mplaceholder remove Steve mana 5");
        assertEquals("<gray>No mana", parse("%mysticplaceholders_mana%"));
        // A name not in the config is left unresolved.
        assertEquals("%mysticplaceholders_gems%", parse("%mysticplaceholders_gems%"));
    }

    @Test
    void answersAPlaceholderAddedByReload() throws Exception {
        start();
        run("join Steve");
        configure("MysticPlaceholders", "  rank:\n    name: rank\n    normal-display: \"&6%value%\"\n");
        // The reload must come before the set, or rank would be unknown when it is set.
        run("mplaceholder reload", "mplaceholder set Steve rank Knight");
        assertEquals("<gold>Knight", run("papi Steve %mysticplaceholders_rank%").trim());
    }

    @Test
    void startsWithoutPlaceholderApi() throws Exception {
        assertContains(start("PlaceholderAPI"), "[Skript] PlaceholderAPI not found - required for Skript integration",
                "Registered MysticPlaceholders");
        run("join Steve");
        // The add command still works with PlaceholderAPI left out of the start.
        assertContains(run("mplaceholder add Steve mana 5"), "(new value: 5)");
        // The placeholder text stays as written because no expansion was registered.
        assertEquals("%mysticplaceholders_mana%", parse("%mysticplaceholders_mana%"));
    }
}
