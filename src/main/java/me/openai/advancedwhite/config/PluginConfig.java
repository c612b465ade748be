/*
 * Gives a typed, read-only view over the plugin's FileConfiguration, and each getter supplies a
 * built-in default when a key is absent. Values are read on every call rather than cached, so they
 * follow the FileConfiguration object passed in; reloadPlugin builds a new instance after
 * rereading the file. Message strings come back raw with & color codes, and only prefixed
 * translates them.
 */
package me.openai.advancedwhite.config;

import java.time.ZoneId;
import java.util.List;

import me.openai.advancedwhite.util.MessageUtil;
import me.openai.advancedwhite.util.TimeUtil;

import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;

public class PluginConfig {
    private final FileConfiguration config;

    public PluginConfig(FileConfiguration config) {
        this.config = config;
    }

    public boolean isModernListMode() {
        return config.getBoolean("display.modern-list-mode", true);
    }

    public boolean isModernStatMode() {
        return config.getBoolean("display.modern-stat-mode", true);
    }

    public int getPageSize() {
        return config.getInt("display.page-size", 10);
    }

    public String getWhitelistHeader() {
        return config.getString("formats.list-header", "&6&lAdvancedWhite &8| &fСписок &7(%page%/%pages%)");
    }

    public String getWhitelistLine() {
        return config.getString("formats.list-line", "&8• &f%player% &8| &7Статус: %status% &8| &7До: &f%expires_at% &8| &7Осталось: &f%remaining%");
    }

    public String getWhitelistTwinkLine() {
        return config.getString("formats.list-twink-line", "  &8↳ &b%twink% &8| &7твинк игрока &f%player%");
    }

    public String getStatsHeader() {
        return config.getString("formats.stats-header", "&6&lAdvancedWhite &8| &fСтатистика &7(%page%/%pages%)");
    }

    public String getStatsLine() {
        return config.getString("formats.stats-line", "&8• &f%player% &8| &7Последний вход: &f%last_seen% &8| &7Отыграл: &f%played_hours%ч");
    }

    public int getDefaultMaxTwinks() {
        return config.getInt("twinks.default-max", 3);
    }

    public boolean isSelfRemoveAllowed() {
        return config.getBoolean("twinks.allow-self-remove", true);
    }

    /**
     * The duration text, 3d by default, is converted by TimeUtil. PlayerConnectionListener
     * compares the remaining whitelist time against it on each join.
     */
    public long getReminderThresholdMillis() {
        return TimeUtil.parseDurationMillis(config.getString("reminder.when-remaining", "3d"));
    }

    /**
     * An absent key yields an empty list, so no reminder lines are sent.
     */
    public List<String> getReminderMessage() {
        return config.getStringList("reminder.message");
    }

    public Sound getReminderSound() {
        // The value must match a Sound constant name exactly, in upper case with underscores. Any
        // other text falls back to the experience orb pickup sound.
        String raw = config.getString("reminder.sound", "ENTITY_EXPERIENCE_ORB_PICKUP");
        try {
            return Sound.valueOf(raw);
        } catch (IllegalArgumentException ex) {
            return Sound.ENTITY_EXPERIENCE_ORB_PICKUP;
        }
    }

    public String getNoPermissionMessage() {
        return config.getString("messages.no-permission", "&cУ вас нет прав.");
    }

    public String getPlayerNotFoundMessage() {
        return config.getString("messages.player-not-found", "&cИгрок не найден.");
    }

    public String getClosedKickMessage() {
        return config.getString("messages.closed-kick", "&cСервер временно закрыт.");
    }

    public String getNotWhitelistedKickMessage() {
        return config.getString("messages.not-whitelisted-kick", "&cВы не находитесь в white list.");
    }

    public String getPrefix() {
        return config.getString("messages.prefix", "&6AdvancedWhite &8» &f");
    }

    public ZoneId getZoneId() {
        // Uses the JVM's default zone id when time-zone is not set.
        return ZoneId.of(config.getString("time-zone", ZoneId.systemDefault().getId()));
    }

    /**
     * The prefix is joined before coloring, so & codes in both parts are translated in one pass.
     */
    public String prefixed(String message) {
        return MessageUtil.color(getPrefix() + message);
    }
}
