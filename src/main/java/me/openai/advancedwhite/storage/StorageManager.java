/*
 * Persists whitelist state and per-player play statistics as two YAML files, whitelist.yml and
 * stats.yml, in the plugin's data folder. Each load method reads one file back into in-memory
 * objects and returns empty containers when the file or its top-level section is missing. Each
 * save method builds a fresh YAML document from the in-memory data and overwrites the file. Keys
 * are UUID strings, and the paths that save writes are the same ones load reads, so a save
 * followed by a load gives back the same data.
 */
package me.openai.advancedwhite.storage;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import me.openai.advancedwhite.AdvancedWhitePlugin;
import me.openai.advancedwhite.model.PlayerStats;
import me.openai.advancedwhite.model.WhitelistEntry;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class StorageManager {

    private final AdvancedWhitePlugin plugin;
    private final File whitelistFile;
    private final File statsFile;

    public StorageManager(AdvancedWhitePlugin plugin) {
        this.plugin = plugin;
        // Only the paths are fixed here; nothing is read or created, so the files need not exist
        // until the first save.
        this.whitelistFile = new File(plugin.getDataFolder(), "whitelist.yml");
        this.statsFile = new File(plugin.getDataFolder(), "stats.yml");
    }

    public WhitelistData loadWhitelistData() {
        if (!whitelistFile.exists()) {
            return new WhitelistData();
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(whitelistFile);
        WhitelistData data = new WhitelistData();

        // A missing key means the whitelist is not closed.
        data.setClosed(yaml.getBoolean("closed", false));

        ConfigurationSection closedAllowedSection = yaml.getConfigurationSection("closedAllowed");
        if (closedAllowedSection != null) {
            for (String key : closedAllowedSection.getKeys(false)) {
                // Keys must be UUID strings, because UUID.fromString throws
                // IllegalArgumentException on anything else and that ends the whole load with the
                // exception instead of skipping the key.
                UUID uuid = UUID.fromString(key);
                data.getClosedAllowed().put(uuid, closedAllowedSection.getString(key, "unknown"));
            }
        }

        ConfigurationSection entriesSection = yaml.getConfigurationSection("entries");
        if (entriesSection != null) {
            for (String key : entriesSection.getKeys(false)) {
                UUID uuid = UUID.fromString(key);
                ConfigurationSection section = entriesSection.getConfigurationSection(key);
                // A key whose value is a plain scalar rather than a nested section is skipped.
                if (section == null) {
                    continue;
                }

                // A stored value of 0 or less means the entry never expires
                long expiresAtValue = section.getLong("expiresAt", 0L);
                // For example, a stored 0 or -5 becomes null, while 5000 is kept as 5000.
                Long expiresAt = expiresAtValue <= 0 ? null : expiresAtValue;
                WhitelistEntry entry = new WhitelistEntry(uuid, section.getString("name", "unknown"), expiresAt);

                ConfigurationSection twinksSection = section.getConfigurationSection("twinks");
                if (twinksSection != null) {
                    for (String twinkKey : twinksSection.getKeys(false)) {
                        entry.getTwinks().put(UUID.fromString(twinkKey), twinksSection.getString(twinkKey, "unknown"));
                    }
                }

                data.getEntries().put(uuid, entry);
            }
        }

        return data;
    }

    public Map<UUID, PlayerStats> loadStatsData() {
        // LinkedHashMap keeps players in the order their keys appear in the file, and that order
        // is carried into the next save.
        Map<UUID, PlayerStats> statsMap = new LinkedHashMap<>();
        if (!statsFile.exists()) {
            return statsMap;
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(statsFile);
        ConfigurationSection section = yaml.getConfigurationSection("stats");
        if (section == null) {
            return statsMap;
        }

        for (String key : section.getKeys(false)) {
            UUID uuid = UUID.fromString(key);
            ConfigurationSection playerSection = section.getConfigurationSection(key);
            if (playerSection == null) {
                continue;
            }

            PlayerStats stats = new PlayerStats(playerSection.getString("name", "unknown"));
            stats.setTotalPlayedMillis(playerSection.getLong("totalPlayedMillis", 0L));
            // The session start is restored exactly as stored, and it is 0 when the key is absent.
            stats.setCurrentSessionStart(playerSection.getLong("currentSessionStart", 0L));
            stats.setLastSeenMillis(playerSection.getLong("lastSeenMillis", 0L));
            statsMap.put(uuid, stats);
        }

        return statsMap;
    }

    public void saveWhitelistData(WhitelistData data) {
        // The document starts empty, so a player removed from the maps disappears from the file,
        // and any extra keys the file held before are not kept.
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("closed", data.isClosed());

        for (Map.Entry<UUID, String> entry : data.getClosedAllowed().entrySet()) {
            yaml.set("closedAllowed." + entry.getKey(), entry.getValue());
        }

        for (Map.Entry<UUID, WhitelistEntry> entry : data.getEntries().entrySet()) {
            String base = "entries." + entry.getKey();
            WhitelistEntry whitelistEntry = entry.getValue();
            yaml.set(base + ".name", whitelistEntry.getLastKnownName());
            // A null expiry is written as 0, which the loader turns back into null, so entries
            // that never expire survive the round trip.
            yaml.set(base + ".expiresAt", whitelistEntry.getExpiresAt() == null ? 0L : whitelistEntry.getExpiresAt());

            // An entry with no twinks writes no twinks section, and the loader then leaves that
            // entry's twink map empty.
            for (Map.Entry<UUID, String> twink : whitelistEntry.getTwinks().entrySet()) {
                yaml.set(base + ".twinks." + twink.getKey(), twink.getValue());
            }
        }

        save(yaml, whitelistFile);
    }

    public void saveStatsData(Map<UUID, PlayerStats> statsData) {
        YamlConfiguration yaml = new YamlConfiguration();

        for (Map.Entry<UUID, PlayerStats> entry : statsData.entrySet()) {
            String base = "stats." + entry.getKey();
            PlayerStats stats = entry.getValue();
            yaml.set(base + ".name", stats.getLastKnownName());
            yaml.set(base + ".totalPlayedMillis", stats.getTotalPlayedMillis());
            yaml.set(base + ".currentSessionStart", stats.getCurrentSessionStart());
            yaml.set(base + ".lastSeenMillis", stats.getLastSeenMillis());
        }

        save(yaml, statsFile);
    }

    /**
     * An IOException is logged at severe level with the file name and is not rethrown, so callers
     * cannot tell that the save failed and the data stays only in memory.
     */
    private void save(YamlConfiguration yaml, File file) {
        try {
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Не удалось сохранить файл " + file.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Mutable holder whose getters return the live maps, so callers edit them in place and then
     * pass the same object to saveWhitelistData.
     */
    public static class WhitelistData {
        private boolean closed;
        /**
         * Maps each UUID to the stored name, which falls back to "unknown" when the file has none.
         */
        private final Map<UUID, String> closedAllowed = new LinkedHashMap<>();
        private final Map<UUID, WhitelistEntry> entries = new LinkedHashMap<>();

        public boolean isClosed() {
            return closed;
        }

        public void setClosed(boolean closed) {
            this.closed = closed;
        }

        public Map<UUID, String> getClosedAllowed() {
            return closedAllowed;
        }

        public Map<UUID, WhitelistEntry> getEntries() {
            return entries;
        }
    }
}
