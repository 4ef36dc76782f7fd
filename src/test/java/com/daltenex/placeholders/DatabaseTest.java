/*
 * Runs the plug-in against a local MariaDB database and reads both tables back over plain JDBC.
 * The tests check that enabling creates the tables and that offline command changes are written
 * straight away. They also check that values stored before a join show through placeholders, and
 * that online changes reach the database on the periodic flush, on quit and on stop. Writes happen
 * off the calling thread, so every read of a stored value is preceded by awaitWrites or done
 * inside waitFor.
 */
package com.daltenex.placeholders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltenex.lib.MysticLib;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Against the MariaDB that .ci/mariadb starts on this machine.
 */
class DatabaseTest extends ServerTest {
    /**
     * The plug-in's config written in start and the test's own connections use this one URL, so
     * both see the same schema.
     */
    private static final String URL = "jdbc:mariadb://localhost:3306/mysticplaceholders";

    /**
     * Writes MysticLib's database section only if no config.yml exists yet, because configure
     * appends; a second start in one test would otherwise append the section twice.
     */
    @Override
    String start(String... leftOut) throws Exception {
        if (!root.resolve("plugins/MysticLib/config.yml").toFile().exists()) {
            configure("MysticLib", "database:\n  url: " + URL + "\n  user: mystic\n  password: mystic\n");
        }
        return super.start(leftOut);
    }

    @Test
    void enableCreatesTheTables() throws Exception {
        // Dropping the tables before start means the counts below can only be 1 if enabling
        // created them, not because an earlier run left them.
        sql("DROP TABLE IF EXISTS mystic_placeholders_numeric, mystic_placeholders_text");
        start();
        // DATABASE() limits the count to the schema named in URL; query returns the count as the
        // string "1".
        assertEquals("1", query("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE()"
                + " AND table_name = 'mystic_placeholders_numeric'"));
        assertEquals("1", query("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE()"
                + " AND table_name = 'mystic_placeholders_text'"));
    }

    @Test
    void offlineChangesGoStraightToTheDatabase() throws Exception {
        start();
        // Clears leftovers from earlier runs only after start, since the table must exist first.
        sql("DELETE FROM mystic_placeholders_numeric WHERE player_name = 'Olaf'");
        run("mplaceholder set Olaf mana 5", "mplaceholder set Olaf title Big_Boss");
        awaitWrites();
        assertEquals("5", value("Olaf", "mana"));
        assertEquals("Big Boss", text("Olaf", "title"));
        // 0 + 5000 is expected to be stored as 1000, while the reply still names the 5000 that was
        // asked for.
        assertContains(run("mplaceholder add Olaf mana 5000"), "Added 5000 to mana for Olaf (value saved to database)");
        awaitWrites();
        assertEquals("1000", value("Olaf", "mana"));
        assertContains(run("mplaceholder remove Olaf mana 5000"), "(value saved to database)");
        awaitWrites();
        // 1000 - 5000 is expected to stop at 0 rather than go negative.
        assertEquals("0", value("Olaf", "mana"));
    }

    @Test
    void valuesComeBackOnJoinAndOnlineChangesAreWritten() throws Exception {
        start();
        sql("DELETE FROM mystic_placeholders_numeric WHERE player_name = 'Cara'");
        // Rows are seeded before the join so the join has something to load; REPLACE keeps the
        // text seed repeatable across runs.
        sql("REPLACE INTO mystic_placeholders_text (player_name, placeholder_name, value) VALUES ('Cara', 'title', 'Queen')");
        sql("INSERT INTO mystic_placeholders_numeric (player_name, placeholder_name, value) VALUES ('Cara', 'coins', 40)");
        run("join Cara");
        awaitWrites();
        assertEquals("40 coins <gold>Queen</gold>", run("papi Cara %mysticplaceholders_coins% %mysticplaceholders_title%").trim());

        run("mplaceholder add Cara coins 3");
        // No awaitWrites here: an online change is expected to stay in memory until the periodic
        // flush, so the test polls for 43.
        waitFor(() -> "43".equals(value("Cara", "coins")), "the periodic flush writes it");

        run("mplaceholder add Cara coins 1", "quit Cara");
        awaitWrites();
        assertEquals("44", value("Cara", "coins"), "quit writes it");

        run("join Cara");
        awaitWrites();
        run("mplaceholder add Cara coins 1");
        // Expects stop to have written 45 by the time it returns, since the query follows at once.
        stop();
        assertEquals("45", value("Cara", "coins"), "stop writes it");

        // Memory starts empty on this second start, so 45 can only come back from the database on
        // join.
        start();
        run("join Cara");
        awaitWrites();
        assertEquals("45 coins", run("papi Cara %mysticplaceholders_coins%").trim());
    }

    @Test
    void clearingAValueOnlineDeletesItsRow() throws Exception {
        start();
        sql("REPLACE INTO mystic_placeholders_numeric (player_name, placeholder_name, value) VALUES ('Dan', 'mana', 7)");
        sql("REPLACE INTO mystic_placeholders_numeric (player_name, placeholder_name, value) VALUES ('Dan', 'coins', 9)");
        sql("REPLACE INTO mystic_placeholders_text (player_name, placeholder_name, value) VALUES ('Dan', 'title', 'Duke')");
        run("join Dan");
        awaitWrites();
        // Setting mana to 0 and title to null is expected to delete the rows rather than store
        // them; value and text return null when no row exists.
        run("mplaceholder set Dan mana 0", "mplaceholder set Dan title null");
        waitFor(() -> value("Dan", "mana") == null && text("Dan", "title") == null, "the periodic flush deletes them");

        // 9 - 10 is expected to stop at 0, so quit deletes the coins row.
        run("mplaceholder remove Dan coins 10", "quit Dan");
        awaitWrites();
        assertNull(value("Dan", "coins"), "quit deletes it");
    }

    /**
     * Unlike BooleanSupplier, holds may throw checked exceptions such as SQLException from the
     * query helpers.
     */
    private interface Check {
        boolean holds() throws Exception;
    }

    /** Waits for the periodic flush, every 100 ticks (5 s). */
    private static void waitFor(Check check, String message) throws Exception {
        // 10 seconds allows two flush periods before giving up.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!check.holds() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        // Checks once more after the loop, so a condition that becomes true right at the deadline
        // still passes and a false one fails with the message.
        assertTrue(check.holds(), message);
    }

    /** Waits for the asynchronous writes queued so far. */
    private static void awaitWrites() throws Exception {
        // Waits on an empty task; this relies on the executor running tasks in submission order,
        // so its completion means the earlier writes are done. TimeoutException is thrown after 5
        // seconds.
        MysticLib.getInstance().getDatabaseManager().getAsyncExecutor().submit(() -> { }).get(5, TimeUnit.SECONDS);
    }

    /**
     * Returns the stored number as text, e.g. "5", or null when the row is absent.
     */
    private static String value(String player, String placeholder) throws SQLException {
        return query("SELECT value FROM mystic_placeholders_numeric WHERE player_name = '" + player
                + "' AND placeholder_name = '" + placeholder + "'");
    }

    private static String text(String player, String placeholder) throws SQLException {
        return query("SELECT value FROM mystic_placeholders_text WHERE player_name = '" + player
                + "' AND placeholder_name = '" + placeholder + "'");
    }

    private static String query(String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection(URL, "mystic", "mystic");
             Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(sql)) {
            // Only the first column of the first row is read; no row gives null.
            return result.next() ? result.getString(1) : null;
        }
    }

    /**
     * JDBC connections auto-commit by default, so the plug-in sees each statement as soon as it
     * returns.
     */
    private static void sql(String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection(URL, "mystic", "mystic");
             Statement statement = connection.createStatement()) {
            assertTrue(statement.executeUpdate(sql) >= 0);
        }
    }
}
