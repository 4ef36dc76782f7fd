package com.daltenex.placeholders.skript;

import ch.njol.skript.Skript;
import ch.njol.skript.SkriptAddon;
import ch.njol.skript.util.Version;

import com.daltenex.placeholders.MysticPlaceholders;

import java.io.IOException;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * Manages the Skript addon lifecycle for MysticPlaceholders.
 * Handles initialization, registration of syntax elements, and cleanup.
 *
 * Requires Skript 2.8.0+ and PlaceholderAPI.
 */
public class SkriptAddonManager {

    /**
     * Minimum Skript version required for addon support.
     */
    private static final Version MINIMUM_SKRIPT_VERSION = new Version(2, 8, 0);

    private final MysticPlaceholders plugin;
    private final Logger log;
    private SkriptAddon addon;
    private SkriptPlaceholderRegistry registry;
    private boolean enabled = false;

    public SkriptAddonManager(MysticPlaceholders plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
    }

    /**
     * Initialize Skript integration if available.
     * Registers the addon with Skript and loads the syntax element classes.
     *
     * @return true if Skript integration was successfully initialized
     */
    public boolean initialize() {
        log.info("[Skript] Starting Skript integration initialization...");

        // Check if Skript is available and version is compatible
        Version skriptVersion = Skript.getVersion();
        log.info("[Skript] Detected Skript version: " + skriptVersion);

        // Returns before any registration, so enabled stays false and registry stays null.
        if (skriptVersion.isSmallerThan(MINIMUM_SKRIPT_VERSION)) {
            log.warning("[Skript] Version " + skriptVersion + " is too old. Minimum required: " + MINIMUM_SKRIPT_VERSION);
            return false;
        }

        // Check for PlaceholderAPI (required)
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            log.warning("[Skript] PlaceholderAPI not found - required for Skript integration");
            return false;
        }

        // Check if registration window is still open
        boolean acceptRegistrations = Skript.isAcceptRegistrations();
        log.info("[Skript] isAcceptRegistrations = " + acceptRegistrations);
        
        // Skript only accepts syntax registrations while its load window is open. Stopping here
        // avoids registering an addon whose syntax can no longer be added.
        if (!acceptRegistrations) {
            log.severe("[Skript] Registration window is already closed!");
            log.severe("[Skript] This usually happens when:");
            log.severe("[Skript]   1. Using PlugManX or /reload to reload the plugin");
            log.severe("[Skript]   2. Plugin load order is wrong");
            log.severe("[Skript] Please fully RESTART the server for Skript integration to work.");
            return false;
        }

        try {
            // Initialize the registry before loading elements
            registry = new SkriptPlaceholderRegistry(plugin);

            // Register the addon with Skript
            log.info("[Skript] Registering addon with Skript...");
            addon = Skript.registerAddon(plugin);

            // Load all syntax element classes from the elements package
            log.info("[Skript] Loading syntax element classes...");
            // Loading the package runs each element class's static block, and those blocks
            // register the Skript syntax.
            addon.loadClasses("com.daltenex.placeholders.skript.elements");
            
            log.info("[Skript] Syntax elements loaded successfully!");

            // This is reached only after every class has loaded. Any exception below leaves
            // enabled false.
            enabled = true;

            if (plugin.getCustomLogger() != null) {
                plugin.getCustomLogger().success("Skript integration enabled (Skript " + skriptVersion + ")");
            } else {
                log.info("[Skript] Integration enabled (Skript " + skriptVersion + ")");
            }

            return true;
        } catch (IOException e) {
            log.severe("[Skript] Failed to load classes: " + e.getMessage());
            e.printStackTrace();
            return false;
        } catch (IllegalStateException e) {
            log.severe("[Skript] Registration failed: " + e.getMessage());
            log.severe("[Skript] Please restart the server for Skript integration to work.");
            return false;
        } catch (Exception e) {
            log.severe("[Skript] Unexpected error: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Clean up Skript integration and unregister resources
     */
    public void shutdown() {
        // This can be called whether or not initialize succeeded. The addon reference is not
        // cleared.
        if (registry != null) {
            registry.unregisterAll();
            registry = null;
        }
        enabled = false;
    }

    /**
     * @return true if Skript integration is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Get the placeholder registry for Skript integration
     * @return the registry, or null if not initialized
     */
    public SkriptPlaceholderRegistry getRegistry() {
        return registry;
    }

    /**
     * Get the Skript addon instance (for advanced usage)
     * @return the SkriptAddon instance, or null if not initialized
     */
    public SkriptAddon getAddon() {
        return addon;
    }
}
