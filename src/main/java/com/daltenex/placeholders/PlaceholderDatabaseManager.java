/*
 * Stores per-player placeholder values in two MySQL-style tables, one holding long numbers and one
 * holding text, each keyed by the unique pair of player name and placeholder name. Every operation
 * looks up the database manager through the MysticLib singleton and silently does nothing, or
 * returns 0 or null, when none is available. Each synchronous method borrows a connection, runs
 * one prepared statement and releases both through try-with-resources; each Async variant submits
 * that same method to the library's executor. SQL errors are logged rather than thrown, so
 * createTables should run before other calls, or their statements fail against missing tables and
 * are only logged.
 */
package com.daltenex.placeholders;

import com.daltenex.lib.MysticLib;
import com.daltenex.lib.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles database operations for persistent placeholders.
 */
public class PlaceholderDatabaseManager {
    
    /**
     * Used only to reach the custom logger when a statement fails.
     */
    private final MysticPlaceholders plugin;
    
    /**
     * Table names are fixed constants spliced into the SQL text; only player names, placeholder
     * names and values are bound as parameters.
     */
    private static final String TABLE_NUMERIC = "mystic_placeholders_numeric";
    private static final String TABLE_TEXT = "mystic_placeholders_text";
    
    public PlaceholderDatabaseManager(@NotNull MysticPlaceholders plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Get the database manager from MysticLib.
     *
     * @return The database manager, or null if not available
     */
    @Nullable
    private DatabaseManager getDb() {
        // The lookup is repeated on every call rather than cached, so each operation sees whatever
        // library state exists at that moment.
        MysticLib lib = MysticLib.getInstance();
        if (lib == null) {
            return null;
        }
        return lib.getDatabaseManager();
    }
    
    /**
     * Get the async executor for database operations.
     *
     * @return The executor service, or null if the database is not available
     */
    @Nullable
    private ExecutorService getExecutor() {
        DatabaseManager db = getDb();
        // The executor comes from the same manager, so the Async methods fall back to an already
        // completed future exactly when the database is unavailable.
        return db != null ? db.getAsyncExecutor() : null;
    }
    
    /**
     * Create the required database tables if they don't exist.
     */
    public void createTables() {
        // The unique key on (player_name, placeholder_name) is what turns the INSERT ... ON
        // DUPLICATE KEY UPDATE statements below into upserts, and it guarantees at most one row
        // per pair; BIGINT matches Java long.
        String createNumericTable = """
            CREATE TABLE IF NOT EXISTS %s (
                id INT AUTO_INCREMENT PRIMARY KEY,
                player_name VARCHAR(36) NOT NULL,
                placeholder_name VARCHAR(64) NOT NULL,
                value BIGINT NOT NULL DEFAULT 0,
                created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
                UNIQUE KEY unique_player_placeholder (player_name, placeholder_name),
                INDEX idx_player (player_name),
                INDEX idx_placeholder (placeholder_name)
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci
            """.formatted(TABLE_NUMERIC);
        
        // Same layout as the numeric table except that value is TEXT, so arbitrary-length strings
        // fit while names stay limited to 36 and 64 characters.
        String createTextTable = """
            CREATE TABLE IF NOT EXISTS %s (
                id INT AUTO_INCREMENT PRIMARY KEY,
                player_name VARCHAR(36) NOT NULL,
                placeholder_name VARCHAR(64) NOT NULL,
                value TEXT NOT NULL,
                created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
                UNIQUE KEY unique_player_placeholder (player_name, placeholder_name),
                INDEX idx_player (player_name),
                INDEX idx_placeholder (placeholder_name)
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci
            """.formatted(TABLE_TEXT);
        
        // The SQL is built before this check; with no manager, no tables are created and nothing
        // is logged.
        DatabaseManager db = getDb();
        if (db == null) {
            return;
        }
        
        // Both statements share one connection; if the numeric table creation throws, control
        // jumps to the catch and the text table is not attempted.
        try (Connection conn = db.getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(createNumericTable)) {
                stmt.executeUpdate();
            }
            try (PreparedStatement stmt = conn.prepareStatement(createTextTable)) {
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            // This is the only failure log in the class that also passes the exception.
            plugin.getCustomLogger().error("Failed to create database tables!", e);
        }
    }
    
    /**
     * Get a numeric placeholder value.
     */
    public long getNumericValue(@NotNull String playerName, @NotNull String placeholderName) {
        // 0 is returned for an absent database, a missing row and a failed query alike, so callers
        // cannot tell these apart; this matches setNumericValue storing 0 as no row at all.
        DatabaseManager db = getDb();
        if (db == null) return 0;
        
        String sql = "SELECT value FROM " + TABLE_NUMERIC + 
                     " WHERE player_name = ? AND placeholder_name = ?";
        
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerName);
            stmt.setString(2, placeholderName);
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // The unique key means this single rs.next() sees the only possible matching
                    // row.
                    return rs.getLong("value");
                }
            }
        } catch (SQLException e) {
            // Only the key pair is logged; execution falls through to return 0.
            plugin.getCustomLogger().error("Failed to get numeric value for " + playerName + ":" + placeholderName);
        }
        
        return 0;
    }
    
    /**
     * Get a numeric placeholder value asynchronously.
     */
    public CompletableFuture<Long> getNumericValueAsync(@NotNull String playerName, @NotNull String placeholderName) {
        ExecutorService executor = getExecutor();
        if (executor == null) {
            // Without an executor the future is already complete with 0, matching the synchronous
            // default.
            return CompletableFuture.completedFuture(0L);
        }
        // The query runs on the library's executor, so the caller's thread is not blocked; the
        // future completes with whatever getNumericValue returns, including its 0 fallbacks.
        return CompletableFuture.supplyAsync(
            () -> getNumericValue(playerName, placeholderName),
            executor
        );
    }
    
    /**
     * Set a numeric placeholder value.
     */
    public void setNumericValue(@NotNull String playerName, @NotNull String placeholderName, long value) {
        // Zero is treated as absence: the row is deleted instead of stored, so reads still return
        // 0 through the missing-row path.
        if (value == 0) {
            deleteNumericValue(playerName, placeholderName);
            return;
        }
        
        DatabaseManager db = getDb();
        if (db == null) return;
        
        // VALUES(value) refers to the value this INSERT tried to write, so an existing row is
        // overwritten rather than added to.
        String sql = """
            INSERT INTO %s (player_name, placeholder_name, value)
            VALUES (?, ?, ?)
            ON DUPLICATE KEY UPDATE value = VALUES(value), updated_at = CURRENT_TIMESTAMP
            """.formatted(TABLE_NUMERIC);
        
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerName);
            stmt.setString(2, placeholderName);
            stmt.setLong(3, value);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getCustomLogger().error("Failed to set numeric value for " + playerName + ":" + placeholderName);
        }
    }
    
    /**
     * Set a numeric placeholder value asynchronously.
     */
    public CompletableFuture<Void> setNumericValueAsync(@NotNull String playerName, @NotNull String placeholderName, long value) {
        ExecutorService executor = getExecutor();
        if (executor == null) {
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.runAsync(
            () -> setNumericValue(playerName, placeholderName, value),
            executor
        );
    }
    
    /**
     * Add to a numeric placeholder value.
     */
    public void addNumericValue(@NotNull String playerName, @NotNull String placeholderName, long amount) {
        // Unlike setNumericValue there is no zero shortcut, so adding 0 to a missing pair inserts
        // a row holding 0.
        DatabaseManager db = getDb();
        if (db == null) return;
        
        // Existing 10 plus amount 5 becomes 15 in one atomic statement; a missing pair gets a new
        // row of 5. A negative amount subtracts with no floor here.
        String sql = """
            INSERT INTO %s (player_name, placeholder_name, value)
            VALUES (?, ?, ?)
            ON DUPLICATE KEY UPDATE value = value + VALUES(value), updated_at = CURRENT_TIMESTAMP
            """.formatted(TABLE_NUMERIC);
        
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerName);
            stmt.setString(2, placeholderName);
            stmt.setLong(3, amount);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getCustomLogger().error("Failed to add numeric value for " + playerName + ":" + placeholderName);
        }
    }
    
    /**
     * Add to a numeric placeholder value asynchronously.
     */
    public CompletableFuture<Void> addNumericValueAsync(@NotNull String playerName, @NotNull String placeholderName, long amount) {
        ExecutorService executor = getExecutor();
        if (executor == null) {
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.runAsync(
            () -> addNumericValue(playerName, placeholderName, amount),
            executor
        );
    }
    
    /**
     * Add to a numeric placeholder value with a maximum cap.
     * The value will not exceed maxValue after the addition.
     */
    public void addNumericValueWithCap(@NotNull String playerName, @NotNull String placeholderName, 
                                       long amount, long maxValue) {
        DatabaseManager db = getDb();
        if (db == null) return;
        
        // amount and maxValue each appear twice, hence six parameters. New row with amount 20, max
        // 100 stores LEAST(20, 100) = 20; existing 90 plus 20 stores LEAST(110, 100) = 100; an
        // existing 150 plus 5 is lowered to 100.
        String sql = """
            INSERT INTO %s (player_name, placeholder_name, value)
            VALUES (?, ?, LEAST(?, ?))
            ON DUPLICATE KEY UPDATE value = LEAST(value + ?, ?), updated_at = CURRENT_TIMESTAMP
            """.formatted(TABLE_NUMERIC);
        
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // Parameters 3 and 4 feed the INSERT branch, 5 and 6 the UPDATE branch; their order
            // must follow the placeholders in the SQL.
            stmt.setString(1, playerName);
            stmt.setString(2, placeholderName);
            stmt.setLong(3, amount);
            stmt.setLong(4, maxValue);
            stmt.setLong(5, amount);
            stmt.setLong(6, maxValue);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getCustomLogger().error("Failed to add numeric value with cap for " + playerName + ":" + placeholderName);
        }
    }
    
    /**
     * Add to a numeric placeholder value with a maximum cap asynchronously.
     */
    public CompletableFuture<Void> addNumericValueWithCapAsync(@NotNull String playerName, @NotNull String placeholderName, 
                                                               long amount, long maxValue) {
        ExecutorService executor = getExecutor();
        if (executor == null) {
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.runAsync(
            () -> addNumericValueWithCap(playerName, placeholderName, amount, maxValue),
            executor
        );
    }
    
    /**
     * Remove from a numeric placeholder value (won't go below 0).
     */
    public void removeNumericValue(@NotNull String playerName, @NotNull String placeholderName, long amount) {
        DatabaseManager db = getDb();
        if (db == null) return;
        
        // A plain UPDATE, so a missing pair is left missing rather than created. Existing 3 minus
        // 5 gives GREATEST(0, -2) = 0, and that row is kept at 0 instead of being deleted as
        // setNumericValue(0) would.
        String sql = """
            UPDATE %s SET value = GREATEST(0, value - ?), updated_at = CURRENT_TIMESTAMP
            WHERE player_name = ? AND placeholder_name = ?
            """.formatted(TABLE_NUMERIC);
        
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // Here the amount comes first and the key pair second, following the SET clause before
            // the WHERE clause.
            stmt.setLong(1, amount);
            stmt.setString(2, playerName);
            stmt.setString(3, placeholderName);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getCustomLogger().error("Failed to remove numeric value for " + playerName + ":" + placeholderName);
        }
    }
    
    /**
     * Remove from a numeric placeholder value asynchronously.
     */
    public CompletableFuture<Void> removeNumericValueAsync(@NotNull String playerName, @NotNull String placeholderName, long amount) {
        ExecutorService executor = getExecutor();
        if (executor == null) {
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.runAsync(
            () -> removeNumericValue(playerName, placeholderName, amount),
            executor
        );
    }
    
    /**
     * Delete a numeric placeholder value.
     */
    private void deleteNumericValue(@NotNull String playerName, @NotNull String placeholderName) {
        // Reached only from setNumericValue with value 0; deleting a missing pair affects zero
        // rows and raises no error.
        DatabaseManager db = getDb();
        if (db == null) return;
        
        String sql = "DELETE FROM " + TABLE_NUMERIC + 
                     " WHERE player_name = ? AND placeholder_name = ?";
        
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerName);
            stmt.setString(2, placeholderName);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getCustomLogger().error("Failed to delete numeric value for " + playerName + ":" + placeholderName);
        }
    }
    
    // ===========================
    // Text Operations
    // ===========================
    
    /**
     * Get a text placeholder value.
     */
    @Nullable
    public String getTextValue(@NotNull String playerName, @NotNull String placeholderName) {
        // null is returned for an absent database, a missing row or a failed query, just as the
        // numeric getter returns 0.
        DatabaseManager db = getDb();
        if (db == null) return null;
        
        String sql = "SELECT value FROM " + TABLE_TEXT + 
                     " WHERE player_name = ? AND placeholder_name = ?";
        
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerName);
            stmt.setString(2, placeholderName);
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("value");
                }
            }
        } catch (SQLException e) {
            plugin.getCustomLogger().error("Failed to get text value for " + playerName + ":" + placeholderName);
        }
        
        return null;
    }
    
    /**
     * Get a text placeholder value asynchronously.
     */
    public CompletableFuture<String> getTextValueAsync(@NotNull String playerName, @NotNull String placeholderName) {
        ExecutorService executor = getExecutor();
        if (executor == null) {
            // Completes immediately with null, the same value getTextValue gives when nothing is
            // stored.
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.supplyAsync(
            () -> getTextValue(playerName, placeholderName),
            executor
        );
    }
    
    /**
     * Set a text placeholder value.
     * If the value is null, empty or "null", the placeholder is cleared.
     */
    public void setTextValue(@NotNull String playerName, @NotNull String placeholderName, @Nullable String value) {
        // The null test comes first so equalsIgnoreCase is never called on null; "null" in any
        // letter case and "" clear the entry, while whitespace-only text is still stored.
        if (value == null || value.equalsIgnoreCase("null") || value.isEmpty()) {
            deleteTextValue(playerName, placeholderName);
            return;
        }
        
        DatabaseManager db = getDb();
        if (db == null) return;
        
        // Same upsert as the numeric setter: an existing text value is replaced by the new one.
        String sql = """
            INSERT INTO %s (player_name, placeholder_name, value)
            VALUES (?, ?, ?)
            ON DUPLICATE KEY UPDATE value = VALUES(value), updated_at = CURRENT_TIMESTAMP
            """.formatted(TABLE_TEXT);
        
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerName);
            stmt.setString(2, placeholderName);
            stmt.setString(3, value);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getCustomLogger().error("Failed to set text value for " + playerName + ":" + placeholderName);
        }
    }
    
    /**
     * Set a text placeholder value asynchronously.
     */
    public CompletableFuture<Void> setTextValueAsync(@NotNull String playerName, @NotNull String placeholderName, @Nullable String value) {
        ExecutorService executor = getExecutor();
        if (executor == null) {
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.runAsync(
            () -> setTextValue(playerName, placeholderName, value),
            executor
        );
    }
    
    /**
     * Delete a text placeholder value.
     */
    private void deleteTextValue(@NotNull String playerName, @NotNull String placeholderName) {
        // Reached only from setTextValue when the value counts as cleared.
        DatabaseManager db = getDb();
        if (db == null) return;
        
        String sql = "DELETE FROM " + TABLE_TEXT + 
                     " WHERE player_name = ? AND placeholder_name = ?";
        
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerName);
            stmt.setString(2, placeholderName);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getCustomLogger().error("Failed to delete text value for " + playerName + ":" + placeholderName);
        }
    }
    
    // ===========================
    // Utility Methods
    // ===========================
    
    /**
     * Load all numeric placeholders for a player, passing each to the handler.
     */
    public void loadNumericValuesForPlayer(@NotNull String playerName, NumericValueHandler handler) {
        // The handler is called on the calling thread once per row while the result set and
        // connection are still open; the query has no ORDER BY, so row order is not defined.
        DatabaseManager db = getDb();
        if (db == null) return;
        
        String sql = "SELECT placeholder_name, value FROM " + TABLE_NUMERIC + 
                     " WHERE player_name = ?";
        
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerName);
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String placeholderName = rs.getString("placeholder_name");
                    long value = rs.getLong("value");
                    // An SQLException raised partway through leaves the handler having already
                    // received the earlier rows before the failure is logged.
                    handler.handle(placeholderName, value);
                }
            }
        } catch (SQLException e) {
            // The catch handles only SQLException; any other exception thrown by the handler
            // propagates to the caller after the resources close.
            plugin.getCustomLogger().error("Failed to load numeric values for " + playerName);
        }
    }
    
    /**
     * Load all text placeholders for a player, passing each to the handler.
     */
    public void loadTextValuesForPlayer(@NotNull String playerName, TextValueHandler handler) {
        // Mirrors loadNumericValuesForPlayer for the text table, with the same thread, ordering
        // and partial-delivery behaviour.
        DatabaseManager db = getDb();
        if (db == null) return;
        
        String sql = "SELECT placeholder_name, value FROM " + TABLE_TEXT + 
                     " WHERE player_name = ?";
        
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerName);
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String placeholderName = rs.getString("placeholder_name");
                    String value = rs.getString("value");
                    handler.handle(placeholderName, value);
                }
            }
        } catch (SQLException e) {
            plugin.getCustomLogger().error("Failed to load text values for " + playerName);
        }
    }
    
    /**
     * Functional interface for handling loaded numeric values.
     */
    @FunctionalInterface
    public interface NumericValueHandler {
        /**
         * Receives one stored pair per call, the placeholder name and its long value as read from
         * the row.
         */
        void handle(String placeholderName, long value);
    }
    
    /**
     * Functional interface for handling loaded text values.
     */
    @FunctionalInterface
    public interface TextValueHandler {
        /**
         * Receives one stored pair per call; value is the text as stored, which setTextValue never
         * writes as empty or "null".
         */
        void handle(String placeholderName, String value);
    }
}
