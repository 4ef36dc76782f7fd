// Stand-in for the MysticLib library plug-in (the maker's, not served here). Its config.yml (plugins/MysticLib/) may
// name the database: database.url, database.user, database.password; with no url the database is off.
package com.daltenex.lib;

import com.daltenex.lib.database.DatabaseManager;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

public class MysticLib extends JavaPlugin {
    private static MysticLib instance;
    private final PluginRegistry pluginRegistry = new PluginRegistry(this);
    private DatabaseManager databaseManager;

    @Override
    public void onLoad() {
        instance = this;
    }

    @Override
    public void onEnable() {
        ConfigurationSection database = getConfig().getConfigurationSection("database");
        if (database != null && database.getString("url") != null) {
            databaseManager = new DatabaseManager(database.getString("url"), database.getString("user"),
                    database.getString("password"));
            getLogger().info("Database: " + database.getString("url"));
        }
    }

    @Override
    public void onDisable() {
        if (databaseManager != null) {
            databaseManager.shutdown();
        }
    }

    public static MysticLib getInstance() {
        return instance;
    }

    public boolean isDatabaseEnabled() {
        return databaseManager != null;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public PluginRegistry getPluginRegistry() {
        return pluginRegistry;
    }
}
