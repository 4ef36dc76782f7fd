// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin (not served here). The console hands each plug-in its
// plugin.yml and data folder through init, as Paper's plug-in loader does.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private Map<String, Object> description;
    private File configFile;
    private ConfigurationSection config;
    private boolean enabled;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    public final void init(Map<String, Object> description, File dataFolder) {
        this.description = description;
        this.configFile = new File(dataFolder, "config.yml");
        if (description.get("commands") instanceof Map<?, ?> names) {
            names.keySet().forEach(name -> commands.put(String.valueOf(name), new PluginCommand(String.valueOf(name))));
        }
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return String.valueOf(description.get("name"));
    }

    @Override
    public PluginMeta getPluginMeta() {
        return () -> String.valueOf(description.get("version"));
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public Logger getLogger() {
        return Logger.getLogger(getName());
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /** Copies the config.yml of the plug-in's jar (its classpath here) to the data folder, if none is there. */
    public void saveDefaultConfig() {
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            // With no config.yml in the jar this does nothing, whereas Paper throws
            // IllegalArgumentException for the missing resource.
            if (!configFile.exists() && in != null) {
                Files.createDirectories(configFile.getParentFile().toPath());
                Files.copy(in, configFile.toPath());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ConfigurationSection getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /**
     * Reads only the file on disk, whereas Paper's reloadConfig also sets the jar's config.yml as
     * defaults, so missing keys fall back to them there.
     */
    public void reloadConfig() {
        Map<?, ?> values = Map.of();
        if (configFile.exists()) {
            try (Reader reader = Files.newBufferedReader(configFile.toPath())) {
                Map<?, ?> loaded = new Yaml().load(reader);
                values = loaded != null ? loaded : values;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        config = new ConfigurationSection(values);
    }
}
