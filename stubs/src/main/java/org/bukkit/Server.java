/* Stand-in for the Bukkit API of a Minecraft server, which no registry here serves: only the members AdvancedWhite and the stand-in server call. */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();

    /**
     * Null when no online player has this UUID.
     */
    Player getPlayer(UUID uuid);

    /**
     * An online or already seen player with this name, ignoring case; else a player with the
     * offline-mode UUID of the name.
     */
    OfflinePlayer getOfflinePlayer(String name);
}
