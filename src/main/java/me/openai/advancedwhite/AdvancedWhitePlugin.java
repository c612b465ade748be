/*
 * Builds the plugin's services from config.yml, wires the connection listener and the /white
 * command to them, and runs expiry cleanup every minute. The listener and the timer fetch services
 * through the getters on each use, so after reloadPlugin replaces the services they see the new
 * instances. The command receives the instances built at enable time. On shutdown, open play
 * sessions are flushed and the whitelist is saved.
 */
package me.openai.advancedwhite;

import me.openai.advancedwhite.command.WhiteCommand;
import me.openai.advancedwhite.config.PluginConfig;
import me.openai.advancedwhite.listener.PlayerConnectionListener;
import me.openai.advancedwhite.service.LuckPermsService;
import me.openai.advancedwhite.service.PlayerResolver;
import me.openai.advancedwhite.service.StatsService;
import me.openai.advancedwhite.service.WhitelistService;
import me.openai.advancedwhite.storage.StorageManager;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public class AdvancedWhitePlugin extends JavaPlugin {
    private PluginConfig pluginConfig;
    private StorageManager storageManager;
    private PlayerResolver playerResolver;
    private LuckPermsService luckPermsService;
    private WhitelistService whitelistService;
    private StatsService statsService;

    @Override
    public void onEnable() {
        // A failed mkdirs is only logged, and enabling continues.
        if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
            getLogger().warning("Не удалось создать папку плагина.");
        }
        // Copies the bundled config.yml only when no file exists, before initializeServices reads
        // it.
        saveDefaultConfig();
        initializeServices();

        Bukkit.getPluginManager().registerEvents(new PlayerConnectionListener(this), this);
        WhiteCommand whiteCommand = new WhiteCommand(this, pluginConfig, whitelistService, statsService);
        PluginCommand command = getCommand("white");
        if (command != null) {
            command.setExecutor(whiteCommand);
            command.setTabCompleter(whiteCommand);
        }

        // 20 ticks times 60 gives a first delay and a period of 1200 ticks, one minute at the
        // normal 20 ticks per second. The lambda looks the service up on each run, so a reload
        // takes effect.
        Bukkit.getScheduler().runTaskTimer(this, () -> getWhitelistService().cleanupExpired(), 20L * 60L, 20L * 60L);
    }

    @Override
    public void onDisable() {
        // The null checks cover a disable after onEnable failed before the services were built.
        // Flushing first adds each online player's open session to the saved totals.
        if (statsService != null) {
            statsService.flushOnlinePlayers();
        }
        if (whitelistService != null) {
            whitelistService.save();
        }
    }

    /**
     * Rereads config.yml from disk and rebuilds every service. StatsService loads its stored data
     * in its constructor.
     */
    private void initializeServices() {
        reloadConfig();
        pluginConfig = new PluginConfig(getConfig());
        storageManager = new StorageManager(this);
        playerResolver = new PlayerResolver();
        luckPermsService = new LuckPermsService();
        whitelistService = new WhitelistService(pluginConfig, storageManager, playerResolver, luckPermsService);
        statsService = new StatsService(storageManager);
    }

    public void reloadPlugin() {
        // Stored time must be flushed before the old StatsService is dropped, because the new one
        // starts from what storage holds.
        if (statsService != null) {
            statsService.flushOnlinePlayers();
        }
        initializeServices();
    }

    public PluginConfig getPluginConfig() {
        return pluginConfig;
    }

    public WhitelistService getWhitelistService() {
        return whitelistService;
    }

    public StatsService getStatsService() {
        return statsService;
    }
}
