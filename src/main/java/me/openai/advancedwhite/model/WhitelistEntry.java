package me.openai.advancedwhite.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * An owner's whitelist entry with its twinks. expiresAt is in epoch milliseconds, and null means
 * the entry never expires.
 */
public class WhitelistEntry {
    private final UUID uuid;
    private String lastKnownName;
    private Long expiresAt;
    private final Map<UUID, String> twinks = new LinkedHashMap<>();

    public WhitelistEntry(UUID uuid, String lastKnownName, Long expiresAt) {
        this.uuid = uuid;
        this.lastKnownName = lastKnownName;
        this.expiresAt = expiresAt;
    }

    public String getLastKnownName() {
        return lastKnownName;
    }

    public void setLastKnownName(String lastKnownName) {
        this.lastKnownName = lastKnownName;
    }

    public Long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(Long expiresAt) {
        this.expiresAt = expiresAt;
    }

    /**
     * An expiry at or before now counts as expired.
     */
    public boolean isExpired() {
        return expiresAt != null && expiresAt <= System.currentTimeMillis();
    }

    /**
     * The live map of twink UUID to name, in the order the twinks were added.
     */
    public Map<UUID, String> getTwinks() {
        return twinks;
    }
}
