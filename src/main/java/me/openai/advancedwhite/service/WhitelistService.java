/*
 * Keeps an in-memory whitelist of owner entries, each of which can hold twinks (extra accounts
 * keyed by UUID), plus a closed mode that has its own allow list. Mutating methods resolve player
 * names through the player resolver, change the maps, then write the whole state back through the
 * storage manager via save; reload replaces all of it from storage. twinkOwners is a reverse index
 * from twink UUID to owner UUID that must be rebuilt or patched whenever entries or their twinks
 * change. Every public method is synchronized on the instance, so one lock guards the maps and the
 * closed flag.
 */
package me.openai.advancedwhite.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import me.openai.advancedwhite.config.PluginConfig;
import me.openai.advancedwhite.model.ListRow;
import me.openai.advancedwhite.model.ResolvedPlayer;
import me.openai.advancedwhite.model.WhitelistEntry;
import me.openai.advancedwhite.storage.StorageManager;

public class WhitelistService {

    private final PluginConfig pluginConfig;
    private final StorageManager storageManager;
    private final PlayerResolver playerResolver;
    private final LuckPermsService luckPermsService;

    /**
     * When true, isAllowed looks only at closedAllowed and ignores entries entirely.
     */
    private boolean closed;
    /**
     * UUID to display name of players admitted while closed, kept in insertion order.
     */
    private final Map<UUID, String> closedAllowed = new LinkedHashMap<>();
    /**
     * Keyed by the root (owner) UUID; twinks live inside each entry rather than as keys here.
     */
    private final Map<UUID, WhitelistEntry> entries = new LinkedHashMap<>();
    /**
     * Derived index that save does not write, so it must be rebuilt after every load or bulk
     * removal of entries.
     */
    private final Map<UUID, UUID> twinkOwners = new LinkedHashMap<>();

    public WhitelistService(PluginConfig pluginConfig, StorageManager storageManager, PlayerResolver playerResolver,
                            LuckPermsService luckPermsService) {
        this.pluginConfig = pluginConfig;
        this.storageManager = storageManager;
        this.playerResolver = playerResolver;
        this.luckPermsService = luckPermsService;
        // Loading here means the service is populated before first use; cleanupExpired inside
        // reload may already call save if stored entries have expired.
        reload();
    }

    public synchronized void reload() {
        StorageManager.WhitelistData data = storageManager.loadWhitelistData();
        this.closed = data.isClosed();
        this.closedAllowed.clear();
        this.closedAllowed.putAll(data.getClosedAllowed());
        this.entries.clear();
        this.entries.putAll(data.getEntries());
        // The index must exist before cleanupExpired runs, since that method only rebuilds it when
        // something is removed.
        rebuildTwinkOwners();
        cleanupExpired();
    }

    public synchronized void save() {
        StorageManager.WhitelistData data = new StorageManager.WhitelistData();
        data.setClosed(closed);
        data.getClosedAllowed().putAll(closedAllowed);
        data.getEntries().putAll(entries);
        storageManager.saveWhitelistData(data);
    }

    /**
     * If one twink UUID appears under two owners, the owner iterated later in insertion order wins
     * the index slot.
     */
    private void rebuildTwinkOwners() {
        twinkOwners.clear();
        for (Map.Entry<UUID, WhitelistEntry> entry : entries.entrySet()) {
            for (UUID twinkUuid : entry.getValue().getTwinks().keySet()) {
                twinkOwners.put(twinkUuid, entry.getKey());
            }
        }
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public synchronized void setClosed(boolean closed) {
        this.closed = closed;
        save();
    }

    /**
     * Returns false only when the name does not resolve; re-adding a listed UUID overwrites its
     * stored name and saves again.
     */
    public synchronized boolean addClosedAllowed(String playerName) {
        ResolvedPlayer resolvedPlayer = playerResolver.resolve(playerName);
        if (resolvedPlayer == null) {
            return false;
        }
        closedAllowed.put(resolvedPlayer.uuid(), resolvedPlayer.name());
        save();
        return true;
    }

    public synchronized boolean removeClosedAllowed(String playerName) {
        ResolvedPlayer resolvedPlayer = playerResolver.resolve(playerName);
        if (resolvedPlayer == null) {
            return false;
        }
        boolean removed = closedAllowed.remove(resolvedPlayer.uuid()) != null;
        if (removed) {
            save();
        }
        return removed;
    }

    public synchronized Collection<String> getClosedAllowedNames() {
        return new ArrayList<>(closedAllowed.values());
    }

    /**
     * Players registered as someone's twink are refused; an existing entry keeps its twinks and
     * becomes permanent through a null expiry.
     */
    public synchronized boolean addPermanent(String playerName) {
        ResolvedPlayer resolvedPlayer = playerResolver.resolve(playerName);
        if (resolvedPlayer == null) {
            return false;
        }
        if (twinkOwners.containsKey(resolvedPlayer.uuid())) {
            return false;
        }
        WhitelistEntry entry = entries.computeIfAbsent(resolvedPlayer.uuid(), uuid -> new WhitelistEntry(uuid, resolvedPlayer.name(), null));
        entry.setLastKnownName(resolvedPlayer.name());
        entry.setExpiresAt(null);
        save();
        return true;
    }

    public synchronized boolean addTemporary(String playerName, long durationMillis) {
        ResolvedPlayer resolvedPlayer = playerResolver.resolve(playerName);
        if (resolvedPlayer == null) {
            return false;
        }
        if (twinkOwners.containsKey(resolvedPlayer.uuid())) {
            return false;
        }
        // For example durationMillis 3,600,000 gives an expiry one hour from now; an existing
        // expiry is replaced, not extended.
        long expiresAt = System.currentTimeMillis() + durationMillis;
        WhitelistEntry entry = entries.computeIfAbsent(resolvedPlayer.uuid(), uuid -> new WhitelistEntry(uuid, resolvedPlayer.name(), expiresAt));
        entry.setLastKnownName(resolvedPlayer.name());
        entry.setExpiresAt(expiresAt);
        save();
        return true;
    }

    /**
     * A twink's name resolves to its owner, so this shifts the owner's expiry. A permanent entry
     * shifts from now, so +86,400,000 turns it into a one-day entry.
     */
    public synchronized boolean shiftTemporary(String playerName, long deltaMillis) {
        UUID root = resolveRootUuid(playerName);
        if (root == null) {
            return false;
        }
        WhitelistEntry entry = entries.get(root);
        if (entry == null) {
            return false;
        }
        long base = entry.getExpiresAt() == null ? System.currentTimeMillis() : entry.getExpiresAt();
        long newExpiresAt = base + deltaMillis;
        // For example an expiry at now+1,000 shifted by -5,000 falls in the past, so the whole
        // entry and its twinks are dropped.
        if (newExpiresAt <= System.currentTimeMillis()) {
            entries.remove(root);
            rebuildTwinkOwners();
        } else {
            entry.setExpiresAt(newExpiresAt);
        }
        save();
        return true;
    }

    /**
     * A twink's name detaches only that twink; an owner's name deletes the entry, and the rebuild
     * drops all of its twinks from the index.
     */
    public synchronized boolean remove(String playerName) {
        ResolvedPlayer resolvedPlayer = playerResolver.resolve(playerName);
        if (resolvedPlayer == null) {
            return false;
        }
        UUID rootOwner = twinkOwners.get(resolvedPlayer.uuid());
        if (rootOwner != null) {
            WhitelistEntry ownerEntry = entries.get(rootOwner);
            // An index pointing at a missing owner yields false and leaves the index as it is.
            if (ownerEntry == null) {
                return false;
            }
            ownerEntry.getTwinks().remove(resolvedPlayer.uuid());
            twinkOwners.remove(resolvedPlayer.uuid());
            save();
            return true;
        }

        WhitelistEntry removed = entries.remove(resolvedPlayer.uuid());
        if (removed == null) {
            return false;
        }
        rebuildTwinkOwners();
        save();
        return true;
    }

    public synchronized boolean addTwink(String ownerName, String twinkName) {
        ResolvedPlayer owner = playerResolver.resolve(ownerName);
        ResolvedPlayer twink = playerResolver.resolve(twinkName);
        if (owner == null || twink == null) {
            return false;
        }
        // The owner name may belong to a twink, in which case the twink is added under that
        // twink's owner.
        UUID ownerRoot = resolveRootUuid(owner.name());
        if (ownerRoot == null) {
            ownerRoot = owner.uuid();
        }
        WhitelistEntry ownerEntry = entries.get(ownerRoot);
        if (ownerEntry == null) {
            return false;
        }
        // Rejects making the owner its own twink, turning an existing owner into a twink, or
        // taking a twink from a different owner.
        if (Objects.equals(ownerRoot, twink.uuid())) {
            return false;
        }
        if (entries.containsKey(twink.uuid())) {
            return false;
        }
        UUID currentOwner = twinkOwners.get(twink.uuid());
        if (currentOwner != null && !Objects.equals(currentOwner, ownerRoot)) {
            return false;
        }
        // A negative limit means no limit on twinks
        int maxTwinks = luckPermsService.resolveMaxTwinks(ownerRoot, pluginConfig.getDefaultMaxTwinks());
        if (maxTwinks >= 0 && ownerEntry.getTwinks().size() >= maxTwinks && !ownerEntry.getTwinks().containsKey(twink.uuid())) {
            return false;
        }
        ownerEntry.getTwinks().put(twink.uuid(), twink.name());
        twinkOwners.put(twink.uuid(), ownerRoot);
        save();
        return true;
    }

    public synchronized boolean removeTwink(String ownerName, String twinkName) {
        ResolvedPlayer owner = playerResolver.resolve(ownerName);
        ResolvedPlayer twink = playerResolver.resolve(twinkName);
        if (owner == null || twink == null) {
            return false;
        }
        UUID ownerRoot = resolveRootUuid(owner.name());
        if (ownerRoot == null) {
            ownerRoot = owner.uuid();
        }
        WhitelistEntry ownerEntry = entries.get(ownerRoot);
        if (ownerEntry == null) {
            return false;
        }
        boolean removed = ownerEntry.getTwinks().remove(twink.uuid()) != null;
        if (removed) {
            twinkOwners.remove(twink.uuid());
            save();
        }
        return removed;
    }

    /**
     * The sender may be the owner or one of its twinks; either way the removal works on the root's
     * twink list, and false means the named player is not in it.
     */
    public synchronized boolean removeOwnTwink(UUID senderUuid, String twinkName) {
        UUID root = resolveRootUuid(senderUuid);
        if (root == null) {
            return false;
        }
        ResolvedPlayer twink = playerResolver.resolve(twinkName);
        if (twink == null) {
            return false;
        }
        WhitelistEntry ownerEntry = entries.get(root);
        if (ownerEntry == null) {
            return false;
        }
        boolean removed = ownerEntry.getTwinks().remove(twink.uuid()) != null;
        if (removed) {
            twinkOwners.remove(twink.uuid());
            save();
        }
        return removed;
    }

    /**
     * A sender who is neither an owner nor a twink gets false.
     */
    public synchronized boolean addOwnTwink(UUID senderUuid, String senderName, String twinkName) {
        UUID root = resolveRootUuid(senderUuid);
        if (root == null) {
            WhitelistEntry self = entries.get(senderUuid);
            if (self == null) {
                return false;
            }
            self.setLastKnownName(senderName);
            root = senderUuid;
        }
        WhitelistEntry entry = entries.get(root);
        if (entry == null) {
            return false;
        }
        // Delegates by the root's last known name, so addTwink resolves that name again and
        // succeeds only if it still maps to this root.
        return addTwink(entry.getLastKnownName(), twinkName);
    }

    /**
     * Checks owners first, then twinks; an unknown UUID changes nothing and does not save.
     */
    public synchronized void updateKnownName(UUID uuid, String name) {
        WhitelistEntry direct = entries.get(uuid);
        if (direct != null) {
            direct.setLastKnownName(name);
            save();
            return;
        }
        UUID owner = twinkOwners.get(uuid);
        if (owner != null) {
            WhitelistEntry ownerEntry = entries.get(owner);
            if (ownerEntry != null) {
                ownerEntry.getTwinks().put(uuid, name);
                save();
            }
        }
    }

    /**
     * While closed, listed owners and twinks are refused unless they are also in closedAllowed.
     */
    public synchronized boolean isAllowed(UUID uuid, String name) {
        cleanupExpired();
        if (closed) {
            return closedAllowed.containsKey(uuid);
        }
        WhitelistEntry direct = entries.get(uuid);
        if (direct != null && !direct.isExpired()) {
            if (name != null) {
                // Name refreshes here stay in memory and are persisted by the next save triggered
                // elsewhere.
                direct.setLastKnownName(name);
            }
            return true;
        }
        UUID owner = twinkOwners.get(uuid);
        if (owner == null) {
            return false;
        }
        WhitelistEntry ownerEntry = entries.get(owner);
        if (ownerEntry != null && !ownerEntry.isExpired()) {
            if (name != null) {
                ownerEntry.getTwinks().put(uuid, name);
            }
            return true;
        }
        return false;
    }

    /**
     * Expired keys are collected first because removing from the LinkedHashMap while iterating its
     * entry set would throw ConcurrentModificationException.
     */
    public synchronized void cleanupExpired() {
        List<UUID> expiredOwners = new ArrayList<>();
        for (Map.Entry<UUID, WhitelistEntry> entry : entries.entrySet()) {
            if (entry.getValue().isExpired()) {
                expiredOwners.add(entry.getKey());
            }
        }
        // Saving only on change keeps the frequent isAllowed calls from writing storage.
        if (!expiredOwners.isEmpty()) {
            for (UUID uuid : expiredOwners) {
                entries.remove(uuid);
            }
            rebuildTwinkOwners();
            save();
        }
    }

    /**
     * A twink gets its owner's expiry; null is returned both for unknown players and for permanent
     * entries.
     */
    public synchronized Long getExpiry(UUID uuid) {
        UUID root = resolveRootUuid(uuid);
        if (root == null) {
            return null;
        }
        WhitelistEntry entry = entries.get(root);
        return entry == null ? null : entry.getExpiresAt();
    }

    public synchronized String getOwnerName(UUID uuid) {
        UUID root = resolveRootUuid(uuid);
        if (root == null) {
            return null;
        }
        WhitelistEntry entry = entries.get(root);
        return entry == null ? null : entry.getLastKnownName();
    }

    /**
     * Yields the UUID itself for an owner, the owner's UUID for a twink, and null otherwise.
     */
    public synchronized UUID resolveRootUuid(UUID uuid) {
        if (entries.containsKey(uuid)) {
            return uuid;
        }
        return twinkOwners.get(uuid);
    }

    public synchronized UUID resolveRootUuid(String playerName) {
        ResolvedPlayer resolvedPlayer = playerResolver.resolve(playerName);
        if (resolvedPlayer == null) {
            return null;
        }
        return resolveRootUuid(resolvedPlayer.uuid());
    }

    /**
     * Returns the root followed by its twinks, or an empty set for an unlisted player.
     */
    public synchronized Set<UUID> getScopedPlayers(UUID uuid) {
        Set<UUID> scoped = new LinkedHashSet<>();
        UUID root = resolveRootUuid(uuid);
        if (root == null) {
            return scoped;
        }
        scoped.add(root);
        WhitelistEntry entry = entries.get(root);
        if (entry != null) {
            scoped.addAll(entry.getTwinks().keySet());
        }
        return scoped;
    }

    /**
     * Owners are sorted case-insensitively by name, each followed by its twinks sorted by name;
     * twink rows carry the owner's name and the owner's expiry.
     */
    public synchronized List<ListRow> getListRows() {
        cleanupExpired();
        List<WhitelistEntry> sortedOwners = new ArrayList<>(entries.values());
        sortedOwners.sort(Comparator.comparing(WhitelistEntry::getLastKnownName, String.CASE_INSENSITIVE_ORDER));

        List<ListRow> rows = new ArrayList<>();
        for (WhitelistEntry owner : sortedOwners) {
            rows.add(new ListRow(false, owner.getLastKnownName(), owner.getLastKnownName(), owner.getExpiresAt()));
            owner.getTwinks().entrySet().stream()
                    .sorted(Map.Entry.comparingByValue(String.CASE_INSENSITIVE_ORDER))
                    .forEach(twink -> rows.add(new ListRow(true, owner.getLastKnownName(), twink.getValue(), owner.getExpiresAt())));
        }
        return rows;
    }

    /**
     * Names can repeat, for example a player who is both an owner and in closedAllowed.
     */
    public synchronized List<String> getKnownNames() {
        List<String> names = new ArrayList<>();
        for (WhitelistEntry entry : entries.values()) {
            names.add(entry.getLastKnownName());
            names.addAll(entry.getTwinks().values());
        }
        names.addAll(closedAllowed.values());
        return names;
    }

    /**
     * Answers from the index alone, so it is only as current as the last rebuild or patch.
     */
    public synchronized boolean isTwink(UUID uuid) {
        return twinkOwners.containsKey(uuid);
    }
}
