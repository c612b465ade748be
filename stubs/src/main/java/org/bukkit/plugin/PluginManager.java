/* Stand-in for the Bukkit API of a Minecraft server, which no registry here serves: only the members AdvancedWhite and the stand-in server call. */
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    /**
     * Every @EventHandler method of the listener then receives the events of its parameter type.
     */
    void registerEvents(Listener listener, Plugin plugin);
}
