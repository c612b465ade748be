/*
 * Mutable per-player play-time record kept by StatsService, holding epoch-millisecond times and a
 * running total.
 */
package me.openai.advancedwhite.model;

public class PlayerStats {
    private String lastKnownName;
    private long totalPlayedMillis;
    /**
     * Epoch millis when the open session began. A value of 0 means no session is open, and
     * StatsService adds time only when it is above 0.
     */
    private long currentSessionStart;
    /**
     * Set on quit, so it stays 0 for a record whose player has not quit since the record was
     * created.
     */
    private long lastSeenMillis;

    public PlayerStats(String lastKnownName) {
        this.lastKnownName = lastKnownName;
    }

    public String getLastKnownName() {
        return lastKnownName;
    }

    public void setLastKnownName(String lastKnownName) {
        this.lastKnownName = lastKnownName;
    }

    public long getTotalPlayedMillis() {
        return totalPlayedMillis;
    }

    public void setTotalPlayedMillis(long totalPlayedMillis) {
        this.totalPlayedMillis = totalPlayedMillis;
    }

    public long getCurrentSessionStart() {
        return currentSessionStart;
    }

    public void setCurrentSessionStart(long currentSessionStart) {
        this.currentSessionStart = currentSessionStart;
    }

    public long getLastSeenMillis() {
        return lastSeenMillis;
    }

    public void setLastSeenMillis(long lastSeenMillis) {
        this.lastSeenMillis = lastSeenMillis;
    }
}
