// Stand-in for Paper's io.papermc.paper.plugin.configuration.PluginMeta (not served here).
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getVersion();
}
