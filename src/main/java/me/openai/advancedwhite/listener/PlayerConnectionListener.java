/*
 * Enforces the whitelist at login. On join it records the player's name and session start and may
 * send an expiry reminder, and on quit it closes the session. Services are fetched from the plugin
 * on each event, so a reload takes effect without registering the listener again.
 */
package me.openai.advancedwhite.listener;

import java.util.HashMap;
import java.util.Map;

import me.openai.advancedwhite.AdvancedWhitePlugin;
import me.openai.advancedwhite.util.MessageUtil;
import me.openai.advancedwhite.util.TimeUtil;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerConnectionListener implements Listener {
    private final AdvancedWhitePlugin plugin;

    public PlayerConnectionListener(AdvancedWhitePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onLogin(PlayerLoginEvent event) {
        Player player = event.getPlayer();
        // Only a refused player is kicked. The closed flag chooses between the closed-server
        // reason and the not-whitelisted reason.
        if (!plugin.getWhitelistService().isAllowed(player.getUniqueId(), player.getName())) {
            if (plugin.getWhitelistService().isClosed()) {
                event.disallow(PlayerLoginEvent.Result.KICK_OTHER, MessageUtil.color(plugin.getPluginConfig().getClosedKickMessage()));
            } else {
                event.disallow(PlayerLoginEvent.Result.KICK_WHITELIST, MessageUtil.color(plugin.getPluginConfig().getNotWhitelistedKickMessage()));
            }
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Name and session are recorded before the reminder checks, so they happen even when no
        // reminder is sent.
        plugin.getWhitelistService().updateKnownName(player.getUniqueId(), player.getName());
        plugin.getStatsService().handleJoin(player);

        Long expiresAt = plugin.getWhitelistService().getExpiry(player.getUniqueId());
        // A null expiry ends the handler with no reminder.
        if (expiresAt == null) {
            return;
        }

        long remaining = expiresAt - System.currentTimeMillis();
        // Reminds only when the remaining time is above zero and no more than the threshold. With
        // a threshold of 259,200,000 ms and 172,800,000 ms left, the lines are sent; at 0 or less,
        // or above the threshold, nothing is sent.
        if (remaining <= 0L || remaining > plugin.getPluginConfig().getReminderThresholdMillis()) {
            return;
        }

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("%remaining%", TimeUtil.formatDuration(remaining));
        placeholders.put("%expires_at%", TimeUtil.formatDate(expiresAt, plugin.getPluginConfig().getZoneId()));
        placeholders.put("%owner%", plugin.getWhitelistService().getOwnerName(player.getUniqueId()));

        // Each configured line gets the three placeholders replaced and is then colored. The sound
        // plays once, at volume 1 and pitch 1, after all the lines.
        for (String line : plugin.getPluginConfig().getReminderMessage()) {
            player.sendMessage(MessageUtil.color(MessageUtil.placeholders(line, placeholders)));
        }
        player.playSound(player.getLocation(), plugin.getPluginConfig().getReminderSound(), 1.0f, 1.0f);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.getStatsService().handleQuit(event.getPlayer());
    }
}
