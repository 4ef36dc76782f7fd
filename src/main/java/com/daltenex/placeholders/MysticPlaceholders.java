/*
 * Runs the plugin's startup, reload and shutdown. On enable, it saves the default config and reads
 * the prefix. It creates the placeholder database manager only when MysticLib reports its database
 * as enabled. It then builds numeric and text placeholders from config and starts an asynchronous
 * timer that flushes their dirty entries. After that it attaches the PlaceholderAPI expansion, the
 * command and Skript, and registers with MysticLib's plugin registry. The placeholder registries
 * are shared by the timer, reload and shutdown, so each stops the timer before its own flush.
 */
package com.daltenex.placeholders;

import com.daltenex.lib.MysticLib;
import com.daltenex.lib.database.DatabaseManager;
import com.daltenex.lib.logging.MysticLogger;
import com.daltenex.placeholders.skript.SkriptAddonManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MysticPlaceholders extends JavaPlugin {
    /**
     * Set in onLoad and set back to null at the end of onDisable, so getInstance returns null
     * outside that window.
     */
    private static MysticPlaceholders instance;
    private MysticLogger logger;
    private MysticPlaceholderExpansion expansion;
    private String prefix;
    private PlaceholderDatabaseManager databaseManager;
    private SkriptAddonManager skriptAddonManager;
    /**
     * -1 means no timer is scheduled, so stopPeriodicFlush can safely run again and does nothing
     * when the database is disabled.
     */
    private int flushTaskId = -1;

    @Override
    public void onLoad() {
        // Assigned in onLoad rather than onEnable so getInstance already works for code that runs
        // before enabling.
        instance = this;
    }

    @Override
    public void onEnable() {
        long startTime = System.currentTimeMillis();
        logger = new MysticLogger(this, "MysticPlaceholders");

        saveDefaultConfig();
        prefix = getConfig().getString("prefix",
                "<gradient:#3E91FF:#C3C8FF><bold>MysticPlaceholders</bold></gradient> <dark_gray>»</dark_gray> ");

        // initializeDatabase runs first because isDatabaseEnabled needs databaseManager to be
        // non-null, and startPeriodicFlush checks isDatabaseEnabled.
        initializeDatabase();
        loadPlaceholders();
        startPeriodicFlush();
        registerPlaceholderExpansion();

        PlaceholderCommand cmd = new PlaceholderCommand(this);
        getCommand("mplaceholder").setExecutor(cmd);
        getCommand("mplaceholder").setTabCompleter(cmd);

        // Initialize Skript integration
        initializeSkript();

        // Elapsed milliseconds since the start of onEnable, passed to the plugin registry as the
        // load time.
        long loadTime = System.currentTimeMillis() - startTime;

        MysticLib.getInstance().getPluginRegistry().register(
                "MysticPlaceholders",
                getPluginMeta().getVersion(),
                "Custom Placeholders with PlaceholderAPI Integration",
                loadTime
        );
    }

    @Override
    public void onDisable() {
        // The timer is cancelled first so it cannot flush at the same moment as the final flush.
        // Then already-queued async writes are awaited, and only then are the remaining dirty
        // entries flushed.
        stopPeriodicFlush();
        awaitAsyncWrites();
        flushAllDirtyEntries();

        // Shutdown Skript integration before other cleanup
        if (skriptAddonManager != null) {
            skriptAddonManager.shutdown();
            skriptAddonManager = null;
        }

        if (expansion != null) {
            expansion.unregister();
            expansion = null;
        }

        // Clearing runs after the flush because flushAllDirtyEntries walks getAllPlaceholders;
        // clearing first would leave nothing to flush.
        CustomPlaceholder.clearAll();
        CustomPlaceholderText.clearAll();

        MysticLib lib = MysticLib.getInstance();
        if (lib != null) {
            lib.getPluginRegistry().unregister("MysticPlaceholders");
        }

        logger.info("Plugin disabled");
        instance = null;
    }

    private void startPeriodicFlush() {
        if (!isDatabaseEnabled()) {
            return;
        }

        // Runs off the main thread after a 100-tick delay and then every 100 ticks, which is five
        // seconds at the normal 20 ticks per second.
        flushTaskId = Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            for (CustomPlaceholder ph : CustomPlaceholder.getAllPlaceholders()) {
                ph.flushDirtyEntries();
            }
            for (CustomPlaceholderText ph : CustomPlaceholderText.getAllPlaceholders()) {
                ph.flushDirtyEntries();
            }
        }, 100L, 100L).getTaskId();
    }

    private void stopPeriodicFlush() {
        if (flushTaskId != -1) {
            Bukkit.getScheduler().cancelTask(flushTaskId);
            flushTaskId = -1;
        }
    }

    private void awaitAsyncWrites() {
        if (!isDatabaseEnabled()) {
            return;
        }

        MysticLib lib = MysticLib.getInstance();
        if (lib == null || lib.getDatabaseManager() == null) {
            return;
        }

        ExecutorService executor = lib.getDatabaseManager().getAsyncExecutor();
        if (executor == null || executor.isShutdown()) {
            return;
        }

        // An empty task completes only after the writes queued before it
        try {
            // Blocks for at most 5 seconds. Any exception, whether a timeout, an interrupt or an
            // execution error, is logged as a timeout, and shutdown carries on.
            executor.submit(() -> {}).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            logger.warn("Timed out waiting for async writes to complete");
        }
    }

    private void flushAllDirtyEntries() {
        if (!isDatabaseEnabled()) {
            return;
        }

        for (CustomPlaceholder ph : CustomPlaceholder.getAllPlaceholders()) {
            ph.flushDirtyEntries();
        }
        for (CustomPlaceholderText ph : CustomPlaceholderText.getAllPlaceholders()) {
            ph.flushDirtyEntries();
        }
    }

    private void initializeDatabase() {
        // When the database is disabled, databaseManager stays null, so isDatabaseEnabled returns
        // false and the flush timer and flush methods all return early.
        if (!MysticLib.getInstance().isDatabaseEnabled()) {
            logger.warn("MysticLib database disabled - running in memory-only mode!");
            return;
        }

        databaseManager = new PlaceholderDatabaseManager(this);
        databaseManager.createTables();
    }

    public void loadPlaceholders() {
        int numericCount = 0;
        int textCount = 0;

        ConfigurationSection numericSection = getConfig().getConfigurationSection("placeholders");
        if (numericSection != null) {
            // Section keys are used only to walk the entries; each placeholder is identified by
            // its own "name" value.
            for (String key : numericSection.getKeys(false)) {
                ConfigurationSection phSection = numericSection.getConfigurationSection(key);
                if (phSection != null) {
                    String name = phSection.getString("name");
                    String zeroDisplay = phSection.getString("zero-display", "0");
                    String normalDisplay = phSection.getString("normal-display", "%value%");
                    // Defaults to -1 when "max" is absent; the value is passed to
                    // CustomPlaceholder unchanged.
                    long maxValue = phSection.getLong("max", -1);

                    // Entries with a missing or empty name are skipped silently, as are
                    // non-section values filtered out just above.
                    if (name == null || name.isEmpty()) continue;

                    CustomPlaceholder placeholder = new CustomPlaceholder(this, name, zeroDisplay, normalDisplay, maxValue);
                    placeholder.init();
                    numericCount++;
                }
            }
        }

        ConfigurationSection textSection = getConfig().getConfigurationSection("placeholders-text");
        if (textSection != null) {
            for (String key : textSection.getKeys(false)) {
                ConfigurationSection phSection = textSection.getConfigurationSection(key);
                if (phSection != null) {
                    String name = phSection.getString("name");
                    // Text placeholders default to "None" for zero-display, while numeric ones
                    // default to "0".
                    String zeroDisplay = phSection.getString("zero-display", "None");
                    String normalDisplay = phSection.getString("normal-display", "%value%");

                    if (name == null || name.isEmpty()) continue;

                    CustomPlaceholderText placeholder = new CustomPlaceholderText(this, name, zeroDisplay, normalDisplay);
                    placeholder.init();
                    textCount++;
                }
            }
        }
    }

    private void registerPlaceholderExpansion() {
        // The expansion is created only when PlaceholderAPI is installed; otherwise it stays null,
        // which onDisable checks before unregistering.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            expansion = new MysticPlaceholderExpansion(this);
            expansion.register();
        }
    }

    private void initializeSkript() {
        // Check if Skript integration is enabled in config
        if (!getConfig().getBoolean("skript-integration", true)) {
            logger.info("Skript integration disabled in config");
            skriptAddonManager = null;
            return;
        }

        // Check if Skript is enabled
        if (Bukkit.getPluginManager().getPlugin("Skript") != null &&
                Bukkit.getPluginManager().getPlugin("Skript").isEnabled()) {

            // Initialize the Skript addon manager only if it hasn't been created yet
            if (skriptAddonManager == null) {
                skriptAddonManager = new SkriptAddonManager(this);
            }
            skriptAddonManager.initialize();

        } else {
            logger.error("Skript is not enabled - this should not happen!");
        }
    }

    /**
     * Only the config, prefix, placeholders and flush timer are rebuilt. The database manager,
     * expansion, command and Skript setup from onEnable are kept, and unlike onDisable this does
     * not wait on the async executor.
     */
    public void reload() {
        stopPeriodicFlush();
        // Pending values are flushed before clearAll so that changes made since the last timer run
        // are written while the placeholders still exist.
        flushAllDirtyEntries();
        CustomPlaceholder.clearAll();
        CustomPlaceholderText.clearAll();

        reloadConfig();
        prefix = getConfig().getString("prefix",
                "<gradient:#3E91FF:#C3C8FF><bold>MysticPlaceholders</bold></gradient> <dark_gray>»</dark_gray> ");

        loadPlaceholders();
        startPeriodicFlush();
        logger.success("Configuration reloaded!");
    }

    @NotNull
    public static MysticPlaceholders getInstance() {
        return instance;
    }

    @NotNull
    public MysticLogger getCustomLogger() {
        return logger;
    }

    @NotNull
    public String getPrefix() {
        return prefix;
    }

    @Nullable
    public PlaceholderDatabaseManager getPlaceholderDatabaseManager() {
        return databaseManager;
    }

    @Nullable
    public DatabaseManager getSharedDatabaseManager() {
        MysticLib lib = MysticLib.getInstance();
        return lib != null ? lib.getDatabaseManager() : null;
    }

    public boolean isDatabaseEnabled() {
        MysticLib lib = MysticLib.getInstance();
        // All three must hold: MysticLib is loaded, its database is enabled, and this plugin
        // created its own database manager.
        return lib != null && lib.isDatabaseEnabled() && databaseManager != null;
    }

    @Nullable
    public SkriptAddonManager getSkriptAddonManager() {
        return skriptAddonManager;
    }
}
