// Stand-in for MysticLib's registry of the plug-ins built on it (the maker's, not served here).
package com.daltenex.lib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginRegistry {
    private final MysticLib lib;
    private final Map<String, String> versions = new ConcurrentHashMap<>();

    PluginRegistry(MysticLib lib) {
        this.lib = lib;
    }

    public void register(String name, String version, String description, long loadTime) {
        versions.put(name, version);
        lib.getLogger().info("Registered " + name + " v" + version + " (" + description + ") in " + loadTime + " ms");
    }

    public void unregister(String name) {
        if (versions.remove(name) != null) {
            lib.getLogger().info("Unregistered " + name);
        }
    }
}
