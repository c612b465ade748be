package me.openai.advancedwhite.service;

import java.util.regex.Pattern;

import me.openai.advancedwhite.model.ResolvedPlayer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class PlayerResolver {
    private static final Pattern NICKNAME = Pattern.compile("[A-Za-z0-9_]{3,16}");

    /**
     * The server answers for the name: an online or known player, else the offline-mode UUID.
     * Null when the text cannot be a Minecraft nickname.
     */
    public ResolvedPlayer resolve(String name) {
        if (name == null || !NICKNAME.matcher(name).matches()) {
            return null;
        }
        OfflinePlayer player = Bukkit.getOfflinePlayer(name);
        return new ResolvedPlayer(player.getUniqueId(), player.getName());
    }
}
