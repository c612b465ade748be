/*
 * Reads a per-player twink limit from LuckPerms meta. It falls back to the caller's default when
 * LuckPerms is absent or the value is missing or unusable.
 */
package me.openai.advancedwhite.service;

import java.util.UUID;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;

public class LuckPermsService {
    public boolean isAvailable() {
        try {
            // LuckPermsProvider.get throws IllegalStateException while the API is not loaded, and
            // that exception is the only signal used.
            LuckPermsProvider.get();
            return true;
        } catch (IllegalStateException ex) {
            return false;
        }
    }

    public int resolveMaxTwinks(UUID uuid, int defaultValue) {
        if (!isAvailable()) {
            return defaultValue;
        }

        try {
            // join blocks the calling thread until the user data is loaded.
            User user = LuckPermsProvider.get().getUserManager().loadUser(uuid).join();
            if (user == null) {
                return defaultValue;
            }
            String meta = user.getCachedData().getMetaData().getMetaValue("white.maxtwinks");
            if (meta == null || meta.isBlank()) {
                return defaultValue;
            }
            int parsed = Integer.parseInt(meta.trim());
            // A meta of " 5 " gives 5. Both -1 and text that fails to parse give the default.
            return parsed == -1 ? defaultValue : parsed;
        } catch (Exception ex) {
            return defaultValue;
        }
    }
}
