// Stand-in for the Paper server API type io.papermc.paper.plugin.configuration.PluginMeta: only the members SentientMobs and bStats call.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {

    String getVersion();
}
