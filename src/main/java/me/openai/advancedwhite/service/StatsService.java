/*
 * Keeps play-time statistics per UUID in memory, loaded from StorageManager at construction and
 * written back in full by save. Joins open a session, while quits and flushes close it and add the
 * elapsed time to the total. The listing methods add the still-open session of online players on
 * top of the stored total. Every public method is synchronized on the instance, so one thread at a
 * time touches the map.
 */
package me.openai.advancedwhite.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.openai.advancedwhite.model.PlayerStats;
import me.openai.advancedwhite.model.StatRow;
import me.openai.advancedwhite.storage.StorageManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class StatsService {
    private final StorageManager storageManager;
    /**
     * Insertion order is kept, but both row methods sort by name anyway.
     */
    private final Map<UUID, PlayerStats> stats = new LinkedHashMap<>();

    public StatsService(StorageManager storageManager) {
        this.storageManager = storageManager;
        stats.putAll(storageManager.loadStatsData());
    }

    /**
     * Discards unsaved in-memory changes and replaces them with the stored data.
     */
    public synchronized void reload() {
        stats.clear();
        stats.putAll(storageManager.loadStatsData());
    }

    public synchronized void save() {
        storageManager.saveStatsData(stats);
    }

    /**
     * A join always starts the session at now, so a start left by a flush before a stop without
     * quit events does not count the time offline. Every join writes to storage.
     */
    public synchronized void handleJoin(Player player) {
        PlayerStats playerStats = stats.computeIfAbsent(player.getUniqueId(), uuid -> new PlayerStats(player.getName()));
        playerStats.setLastKnownName(player.getName());
        playerStats.setCurrentSessionStart(System.currentTimeMillis());
        save();
    }

    public synchronized void handleQuit(Player player) {
        // computeIfAbsent lets a quit without a prior join still create a record. The last seen
        // time is set after the session is closed.
        PlayerStats playerStats = stats.computeIfAbsent(player.getUniqueId(), uuid -> new PlayerStats(player.getName()));
        playerStats.setLastKnownName(player.getName());
        finishSession(playerStats);
        playerStats.setLastSeenMillis(System.currentTimeMillis());
        save();
    }

    /**
     * Each online player's session is closed and reopened at now, so elapsed time reaches storage
     * while the player still counts as online. A single save follows the loop.
     */
    public synchronized void flushOnlinePlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            PlayerStats playerStats = stats.computeIfAbsent(player.getUniqueId(), uuid -> new PlayerStats(player.getName()));
            playerStats.setLastKnownName(player.getName());
            finishSession(playerStats);
            playerStats.setCurrentSessionStart(System.currentTimeMillis());
        }
        save();
    }

    /**
     * Example: a start of 1,000 and a now of 61,000 add 60,000 ms. A start of 0 adds nothing. A
     * non-positive delta from a clock moving back is dropped, but the session is still reset to 0.
     */
    private void finishSession(PlayerStats playerStats) {
        long currentSessionStart = playerStats.getCurrentSessionStart();
        if (currentSessionStart > 0L) {
            long delta = System.currentTimeMillis() - currentSessionStart;
            if (delta > 0L) {
                playerStats.setTotalPlayedMillis(playerStats.getTotalPlayedMillis() + delta);
            }
            playerStats.setCurrentSessionStart(0L);
        }
    }

    /**
     * UUIDs with no record are skipped, a repeated UUID yields a repeated row, and an empty input
     * gives an empty list. Rows are sorted by name, ignoring case.
     */
    public synchronized List<StatRow> getRows(Collection<UUID> uuids) {
        List<StatRow> rows = new ArrayList<>();
        for (UUID uuid : uuids) {
            PlayerStats playerStats = stats.get(uuid);
            if (playerStats == null) {
                continue;
            }
            rows.add(new StatRow(playerStats.getLastKnownName(), playerStats.getLastSeenMillis(), currentTotalPlayed(uuid, playerStats)));
        }
        rows.sort(Comparator.comparing(StatRow::displayName, String.CASE_INSENSITIVE_ORDER));
        return rows;
    }

    public synchronized List<StatRow> getAllRows() {
        List<StatRow> rows = new ArrayList<>();
        for (Map.Entry<UUID, PlayerStats> entry : stats.entrySet()) {
            PlayerStats playerStats = entry.getValue();
            rows.add(new StatRow(playerStats.getLastKnownName(), playerStats.getLastSeenMillis(), currentTotalPlayed(entry.getKey(), playerStats)));
        }
        rows.sort(Comparator.comparing(StatRow::displayName, String.CASE_INSENSITIVE_ORDER));
        return rows;
    }

    private long currentTotalPlayed(UUID uuid, PlayerStats playerStats) {
        long total = playerStats.getTotalPlayedMillis();
        // Live time is added only for a player who is online now, so a start left open for an
        // offline player does not inflate the total.
        if (playerStats.getCurrentSessionStart() > 0L && Bukkit.getPlayer(uuid) != null) {
            total += System.currentTimeMillis() - playerStats.getCurrentSessionStart();
        }
        return total;
    }
}
