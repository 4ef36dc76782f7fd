// Stand-in for Paper's org.bukkit.plugin.Plugin (not served here).
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

public interface Plugin {
    String getName();

    boolean isEnabled();

    PluginMeta getPluginMeta();
}
