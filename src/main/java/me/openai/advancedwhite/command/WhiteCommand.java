/*
 * Handles the /white command and its tab completion, sending each first argument to a handler that
 * checks permissions, validates arguments and calls the whitelist, stats or plugin methods.
 * Handlers report results to the sender in chat through msg, which adds the configured prefix. The
 * config and services are looked up through the plugin on every use rather than kept in fields.
 * Any IllegalArgumentException raised while a handler runs becomes a red chat message instead of
 * an error. The list and stat output is split into pages of the configured size, and tab
 * completion offers subcommands, actions and player names.
 */
package me.openai.advancedwhite.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import me.openai.advancedwhite.AdvancedWhitePlugin;
import me.openai.advancedwhite.config.PluginConfig;
import me.openai.advancedwhite.model.ListRow;
import me.openai.advancedwhite.model.StatRow;
import me.openai.advancedwhite.service.StatsService;
import me.openai.advancedwhite.service.WhitelistService;
import me.openai.advancedwhite.util.MessageUtil;
import me.openai.advancedwhite.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * Bukkit executor and tab completer for /white; the only state it keeps is the plugin reference.
 */
public class WhiteCommand implements TabExecutor {
    /**
     * Source of the config and both services; fetched through it on every call so handlers always
     * use whatever the plugin currently returns.
     */
    private final AdvancedWhitePlugin plugin;

    public WhiteCommand(AdvancedWhitePlugin plugin, PluginConfig config, WhitelistService whitelistService, StatsService statsService) {
        this.plugin = plugin;
    }

    /**
     * Every handler returns true on every path, so Bukkit never prints the plugin.yml usage text;
     * each handler sends its own usage line instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /white shows the help list rather than an error.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        try {
            // Locale.ROOT keeps the lowercase mapping independent of the server locale, so "LIST"
            // always matches "list".
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "list":
                    return handleList(sender, args);
                case "add":
                    return handleAdd(sender, args);
                case "remove":
                    return handleRemove(sender, args);
                case "addtemp":
                    return handleAddTemp(sender, args);
                case "timetemp":
                    return handleTimeTemp(sender, args);
                case "twink":
                    return handleTwink(sender, args);
                case "mytwink":
                    return handleMyTwink(sender, args);
                case "reload":
                    return handleReload(sender);
                case "closed":
                    return handleClosed(sender, args);
                case "stat":
                    return handleStat(sender, args);
                case "temp":
                    return handleTemp(sender);
                // Unknown subcommands fall back to the help text.
                default:
                    sendHelp(sender);
                    return true;
            }
        } catch (IllegalArgumentException exception) {
            msg(sender, "&c" + exception.getMessage());
            return true;
        }
    }

    /**
     * Needs white.list; an optional second argument picks the page.
     */
    private boolean handleList(CommandSender sender, String[] args) {
        if (!check(sender, "white.list")) {
            return true;
        }

        List<ListRow> rows = whitelistService().getListRows();
        // An empty list ends here, so sendWhitelistPage never receives empty rows.
        if (rows.isEmpty()) {
            msg(sender, "&eWhite list пуст.");
            return true;
        }

        int page = args.length >= 2 ? parsePage(args[1]) : 1;
        sendWhitelistPage(sender, rows, page);
        return true;
    }

    private boolean handleAdd(CommandSender sender, String[] args) {
        if (!check(sender, "white.add")) {
            return true;
        }
        if (args.length < 2) {
            msg(sender, "&cИспользование: /white add <nick>");
            return true;
        }

        // The result flag only picks which message is shown; the failure text suggests that a
        // nickname already registered as someone's twink is refused.
        boolean success = whitelistService().addPermanent(args[1]);
        msg(sender, success
                ? "&aИгрок &f" + args[1] + " &aдобавлен в white list."
                : "&cНе удалось добавить игрока. Возможно, он уже является твинком другого игрока.");
        return true;
    }

    private boolean handleRemove(CommandSender sender, String[] args) {
        if (!check(sender, "white.remove")) {
            return true;
        }
        if (args.length < 2) {
            msg(sender, "&cИспользование: /white remove <nick>");
            return true;
        }

        boolean success = whitelistService().remove(args[1]);
        msg(sender, success
                ? "&aИгрок/твинк &f" + args[1] + " &aудален."
                : "&cНе удалось удалить игрока или твинка.");
        return true;
    }

    /**
     * Everything from the third argument on is joined, so a time split by spaces such as "1d 2h"
     * is read as one duration.
     */
    private boolean handleAddTemp(CommandSender sender, String[] args) {
        if (!check(sender, "white.addtemp")) {
            return true;
        }
        if (args.length < 3) {
            msg(sender, "&cИспользование: /white addtemp <nick> <time>");
            return true;
        }

        long duration = TimeUtil.parseDurationMillis(joinTail(args, 2));
        // Rejects zero or negative durations; the exception is turned into a red message by
        // onCommand.
        if (duration <= 0L) {
            throw new IllegalArgumentException("Время должно быть больше 0.");
        }

        boolean success = whitelistService().addTemporary(args[1], duration);
        msg(sender, success
                ? "&aИгрок &f" + args[1] + " &aдобавлен временно на &f" + TimeUtil.formatDuration(duration) + "&a."
                : "&cНе удалось добавить временный доступ.");
        return true;
    }

    private boolean handleTimeTemp(CommandSender sender, String[] args) {
        if (!check(sender, "white.timetemp")) {
            return true;
        }
        if (args.length < 3) {
            msg(sender, "&cИспользование: /white timetemp <nick> <+time/-time>");
            return true;
        }

        // Spaces are stripped after joining, so "+1d 2h" becomes "+1d2h" before the sign check and
        // parsing.
        String deltaRaw = joinTail(args, 2).replace(" ", "");
        // An explicit leading sign is required. It stays in the string passed to the parser, and
        // the same text is echoed back in the success message.
        if (!deltaRaw.startsWith("+") && !deltaRaw.startsWith("-")) {
            throw new IllegalArgumentException("Используйте формат +3d или -1h.");
        }

        long delta = TimeUtil.parseDurationMillis(deltaRaw);
        boolean success = whitelistService().shiftTemporary(args[1], delta);
        msg(sender, success
                ? "&aСрок игрока &f" + args[1] + " &aизменён на &f" + deltaRaw + "&a."
                : "&cНе удалось изменить срок игрока.");
        return true;
    }

    /**
     * The argument count and action are checked before any permission, so a malformed call shows
     * usage even to a sender without twink rights.
     */
    private boolean handleTwink(CommandSender sender, String[] args) {
        if (args.length < 4) {
            msg(sender, "&cИспользование: /white twink <owner> <add/remove> <nick>");
            return true;
        }

        String owner = args[1];
        String action = args[2].toLowerCase(Locale.ROOT);
        String twink = args[3];

        // add and remove need separate permissions (white.twink.add and white.twink.remove),
        // checked only once the action is known.
        if (action.equals("add")) {
            if (!check(sender, "white.twink.add")) {
                return true;
            }
            boolean success = whitelistService().addTwink(owner, twink);
            msg(sender, success
                    ? "&aТвинк &f" + twink + " &aдобавлен к &f" + owner + "&a."
                    : "&cНе удалось добавить твинка. Проверьте лимит, white list владельца и то, что твинк не занят.");
            return true;
        }

        if (action.equals("remove")) {
            if (!check(sender, "white.twink.remove")) {
                return true;
            }
            boolean success = whitelistService().removeTwink(owner, twink);
            msg(sender, success
                    ? "&aТвинк &f" + twink + " &aудален у игрока &f" + owner + "&a."
                    : "&cНе удалось удалить твинка.");
            return true;
        }

        msg(sender, "&cИспользование: /white twink <owner> <add/remove> <nick>");
        return true;
    }

    /**
     * Only a player can run this, because the owner is the sender's own UUID and name; the console
     * gets a refusal before any argument check.
     */
    private boolean handleMyTwink(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            msg(sender, "&cЭту команду может использовать только игрок.");
            return true;
        }

        if (args.length < 3) {
            msg(sender, "&cИспользование: /white mytwink <add/remove> <nick>");
            return true;
        }

        String action = args[1].toLowerCase(Locale.ROOT);
        String target = args[2];

        if (action.equals("add")) {
            if (!check(sender, "white.mytwink.add")) {
                return true;
            }
            boolean success = whitelistService().addOwnTwink(player.getUniqueId(), player.getName(), target);
            msg(sender, success
                    ? "&aТвинк &f" + target + " &aдобавлен."
                    : "&cНе удалось добавить твинка. Возможно, вы не в white list или превышен лимит.");
            return true;
        }

        if (action.equals("remove")) {
            if (!check(sender, "white.mytwink.remove")) {
                return true;
            }
            // Removal also needs the config switch. It is checked after the permission, so a
            // sender without permission sees the permission message first.
            if (!config().isSelfRemoveAllowed()) {
                msg(sender, "&cУдаление своих твинков отключено в конфиге.");
                return true;
            }
            boolean success = whitelistService().removeOwnTwink(player.getUniqueId(), target);
            msg(sender, success
                    ? "&aТвинк &f" + target + " &aудален."
                    : "&cНе удалось удалить твинка.");
            return true;
        }

        msg(sender, "&cИспользование: /white mytwink <add/remove> <nick>");
        return true;
    }

    private boolean handleReload(CommandSender sender) {
        if (!check(sender, "white.reload")) {
            return true;
        }
        // Reload runs through the plugin; later calls to config(), whitelistService() and
        // statsService() see whatever the plugin returns afterwards.
        plugin.reloadPlugin();
        msg(sender, "&aПлагин перезагружен.");
        return true;
    }

    /**
     * Each sub-action below has its own permission (white.closed.<action>); add and remove also
     * need a nickname in the third argument.
     */
    private boolean handleClosed(CommandSender sender, String[] args) {
        if (args.length < 2) {
            msg(sender, "&cИспользование: /white closed <close/open/add/remove/list> [nick]");
            return true;
        }

        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "close":
                if (!check(sender, "white.closed.close")) {
                    return true;
                }
                whitelistService().setClosed(true);
                msg(sender, "&aДоступ на сервер закрыт для всех, кроме списка closed.");
                return true;
            case "open":
                if (!check(sender, "white.closed.open")) {
                    return true;
                }
                whitelistService().setClosed(false);
                msg(sender, "&aРежим закрытия отключён.");
                return true;
            case "add":
                if (!check(sender, "white.closed.add")) {
                    return true;
                }
                if (args.length < 3) {
                    msg(sender, "&cИспользование: /white closed add <nick>");
                    return true;
                }
                boolean added = whitelistService().addClosedAllowed(args[2]);
                msg(sender, added
                        ? "&aИгрок &f" + args[2] + " &aдобавлен в closed-исключения."
                        : "&cНе удалось добавить игрока.");
                return true;
            case "remove":
                if (!check(sender, "white.closed.remove")) {
                    return true;
                }
                if (args.length < 3) {
                    msg(sender, "&cИспользование: /white closed remove <nick>");
                    return true;
                }
                boolean removed = whitelistService().removeClosedAllowed(args[2]);
                msg(sender, removed
                        ? "&aИгрок &f" + args[2] + " &aудалён из closed-исключений."
                        : "&cНе удалось удалить игрока.");
                return true;
            case "list":
                if (!check(sender, "white.closed.list")) {
                    return true;
                }
                Collection<String> names = whitelistService().getClosedAllowedNames();
                if (names.isEmpty()) {
                    msg(sender, "&eClosed-список пуст.");
                    return true;
                }
                // Names are joined with a grey comma and each name is shown in white.
                msg(sender, "&6Closed доступ: &f" + String.join("&7, &f", names));
                return true;
            default:
                msg(sender, "&cИспользование: /white closed <close/open/add/remove/list> [nick]");
                return true;
        }
    }

    /**
     * Row scope depends on the sender: white.stat.all gives every row, a player without it gets
     * rows for the players the whitelist service scopes to their UUID, and the console gets every
     * row.
     */
    private boolean handleStat(CommandSender sender, String[] args) {
        if (!check(sender, "white.stat")) {
            return true;
        }

        List<StatRow> rows;
        if (sender.hasPermission("white.stat.all")) {
            rows = statsService().getAllRows();
        } else if (sender instanceof Player player) {
            rows = statsService().getRows(whitelistService().getScopedPlayers(player.getUniqueId()));
        } else {
            rows = statsService().getAllRows();
        }

        if (rows.isEmpty()) {
            msg(sender, "&eСтатистика пока пустая. Она начинает собираться после установки плагина.");
            return true;
        }

        int page = args.length >= 2 ? parsePage(args[1]) : 1;
        sendStatsPage(sender, rows, page);
        return true;
    }

    /**
     * The permission is checked before the player-only check, so a console with white.temp still
     * gets the player-only refusal.
     */
    private boolean handleTemp(CommandSender sender) {
        if (!check(sender, "white.temp")) {
            return true;
        }
        if (!(sender instanceof Player player)) {
            msg(sender, "&cЭту команду может использовать только игрок.");
            return true;
        }

        Long expiry = whitelistService().getExpiry(player.getUniqueId());
        // A null expiry covers both permanent access and players not linked to a temporary slot;
        // the message names both cases.
        if (expiry == null) {
            msg(sender, "&aВаш доступ в white list бессрочный или вы не привязаны к временному слоту.");
            return true;
        }

        // An expiry at or before the current time is reported as expired rather than as zero time
        // left.
        long remaining = expiry - System.currentTimeMillis();
        if (remaining <= 0L) {
            msg(sender, "&cВаш временный доступ уже истёк.");
            return true;
        }

        msg(sender, "&eДо окончания white list осталось: &f" + TimeUtil.formatDuration(remaining)
                + " &8(" + TimeUtil.formatDate(expiry, config().getZoneId()) + "&8)");
        return true;
    }

    /**
     * Paging example with page size 10 and 23 rows: totalPages = ceil(2.3) = 3, a request for page
     * 5 is clamped to 3, and from = 20, to = 23 shows the last three rows.
     */
    private void sendWhitelistPage(CommandSender sender, List<ListRow> rows, int requestedPage) {
        int pageSize = config().getPageSize();
        // A non-positive page size shows all rows on a single page
        int totalPages = pageSize <= 0 ? 1 : (int) Math.ceil(rows.size() / (double) pageSize);
        // Clamps the requested page into 1..totalPages, so an out-of-range page shows the last
        // page instead of failing in subList.
        int page = Math.max(1, Math.min(requestedPage, totalPages));
        int from = pageSize <= 0 ? 0 : (page - 1) * pageSize;
        int to = pageSize <= 0 ? rows.size() : Math.min(rows.size(), from + pageSize);

        msg(sender, MessageUtil.placeholders(config().getWhitelistHeader(), Map.of(
                "%page%", String.valueOf(page),
                "%pages%", String.valueOf(totalPages)
        )));

        for (ListRow row : rows.subList(from, to)) {
            // A null expiresAt marks a permanent entry, shown as PERM with "∞" remaining and
            // "never" as its end date.
            String status = row.expiresAt() == null ? "&aPERM" : "&eTEMP";
            // Remaining time is floored at 0 so an entry that has already expired shows zero
            // instead of a negative duration.
            String remaining = row.expiresAt() == null ? "∞" : TimeUtil.formatDuration(Math.max(0L, row.expiresAt() - System.currentTimeMillis()));
            String expiresAt = row.expiresAt() == null ? "never" : TimeUtil.formatDate(row.expiresAt(), config().getZoneId());

            // Twink rows always use the twink line template, whatever the list mode; the continue
            // skips the player formatting below.
            if (row.twink()) {
                String line = MessageUtil.placeholders(config().getWhitelistTwinkLine(), Map.of(
                        "%twink%", row.displayName(),
                        "%player%", row.ownerName(),
                        "%remaining%", remaining,
                        "%expires_at%", expiresAt,
                        "%status%", status
                ));
                msg(sender, line);
                continue;
            }

            // Modern mode fills the configured line template; the other mode prints a fixed
            // two-line layout with name, status, end date and time left.
            if (config().isModernListMode()) {
                String line = MessageUtil.placeholders(config().getWhitelistLine(), Map.of(
                        "%player%", row.displayName(),
                        "%remaining%", remaining,
                        "%expires_at%", expiresAt,
                        "%status%", status
                ));
                msg(sender, line);
            } else {
                msg(sender, "&8• &f" + row.displayName());
                msg(sender, "  &7Статус: " + status + " &8| &7До: &f" + expiresAt + " &8| &7Осталось: &f" + remaining);
            }
        }
    }

    /**
     * Uses the same paging rules as sendWhitelistPage; callers return early on empty rows, so at
     * least one row is passed.
     */
    private void sendStatsPage(CommandSender sender, List<StatRow> rows, int requestedPage) {
        int pageSize = config().getPageSize();
        // A non-positive page size shows all rows on a single page
        int totalPages = pageSize <= 0 ? 1 : (int) Math.ceil(rows.size() / (double) pageSize);
        int page = Math.max(1, Math.min(requestedPage, totalPages));
        int from = pageSize <= 0 ? 0 : (page - 1) * pageSize;
        int to = pageSize <= 0 ? rows.size() : Math.min(rows.size(), from + pageSize);

        msg(sender, MessageUtil.placeholders(config().getStatsHeader(), Map.of(
                "%page%", String.valueOf(page),
                "%pages%", String.valueOf(totalPages)
        )));

        for (StatRow row : rows.subList(from, to)) {
            // A last-seen value of 0 or below means no record and is shown as the no-data text
            // instead of a date.
            String lastSeen = row.lastSeenMillis() <= 0L ? "нет данных" : TimeUtil.formatDate(row.lastSeenMillis(), config().getZoneId());
            // Converts milliseconds to hours with two decimals; for example 5,400,000 ms /
            // 3,600,000 gives "1.50". Locale.US keeps the decimal separator a dot.
            String playedHours = String.format(Locale.US, "%.2f", row.totalPlayedMillis() / 3_600_000D);

            // Modern mode fills the configured stats template; otherwise a fixed two-line layout
            // is sent.
            if (config().isModernStatMode()) {
                String line = MessageUtil.placeholders(config().getStatsLine(), Map.of(
                        "%player%", row.displayName(),
                        "%last_seen%", lastSeen,
                        "%played_hours%", playedHours
                ));
                msg(sender, line);
            } else {
                msg(sender, "&8• &f" + row.displayName());
                msg(sender, "  &7Последний вход: &f" + lastSeen + " &8| &7Отыграл: &f" + playedHours + "ч");
            }
        }
    }

    /**
     * Lists every subcommand routed by onCommand, in a fixed order.
     */
    private void sendHelp(CommandSender sender) {
        msg(sender, "&6/white list [page]");
        msg(sender, "&6/white add <nick>");
        msg(sender, "&6/white remove <nick>");
        msg(sender, "&6/white addtemp <nick> <time>");
        msg(sender, "&6/white timetemp <nick> <+time/-time>");
        msg(sender, "&6/white twink <owner> <add/remove> <nick>");
        msg(sender, "&6/white mytwink <add/remove> <nick>");
        msg(sender, "&6/white closed <close/open/add/remove/list>");
        msg(sender, "&6/white stat [page]");
        msg(sender, "&6/white temp");
        msg(sender, "&6/white reload");
    }

    /**
     * Joins args from start to the end with single spaces; for example ["addtemp","Bob","1d","2h"]
     * with start 2 gives "1d 2h". It gives "" when start is past the end, but callers first
     * require that argument.
     */
    private String joinTail(String[] args, int start) {
        StringBuilder builder = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            if (i > start) {
                builder.append(' ');
            }
            builder.append(args[i]);
        }
        return builder.toString();
    }

    /**
     * Any non-number becomes page 1, and numbers below 1 are raised to 1; for example "-3" and
     * "abc" both give 1.
     */
    private int parsePage(String raw) {
        try {
            return Math.max(1, Integer.parseInt(raw));
        } catch (NumberFormatException exception) {
            return 1;
        }
    }

    /**
     * Sends the configured no-permission message on failure. Callers then return true so the
     * command ends quietly.
     */
    private boolean check(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        msg(sender, config().getNoPermissionMessage());
        return false;
    }

    /**
     * Every chat line gets the configured prefix in front of the message text.
     */
    private void msg(CommandSender sender, String message) {
        MessageUtil.send(sender, config().getPrefix() + message);
    }

    private PluginConfig config() {
        return plugin.getPluginConfig();
    }

    private WhitelistService whitelistService() {
        return plugin.getWhitelistService();
    }

    private StatsService statsService() {
        return plugin.getStatsService();
    }

    /**
     * The number of arguments typed so far decides which position is being completed; page
     * arguments for list and stat get no suggestions.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return complete(args[0], Arrays.asList("list", "add", "remove", "addtemp", "timetemp", "twink", "reload", "closed", "mytwink", "stat", "temp"));
        }
        // For twink the second argument is the owner, so player names are offered there too.
        if (args.length == 2) {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "add":
                case "remove":
                case "addtemp":
                case "timetemp":
                case "twink":
                    return completePlayers(args[1]);
                case "closed":
                    return complete(args[1], Arrays.asList("close", "open", "add", "remove", "list"));
                case "mytwink":
                    return complete(args[1], Arrays.asList("add", "remove"));
                default:
                    return Collections.emptyList();
            }
        }
        if (args.length == 3) {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "twink":
                    return complete(args[2], Arrays.asList("add", "remove"));
                case "closed":
                    // Only the add and remove actions of closed take a nickname; close, open and
                    // list take nothing more.
                    if (args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("remove")) {
                        return completePlayers(args[2]);
                    }
                    return Collections.emptyList();
                case "mytwink":
                    return completePlayers(args[2]);
                default:
                    return Collections.emptyList();
            }
        }
        // Fourth position exists only for twink, where it is the twink's nickname.
        if (args.length == 4 && args[0].equalsIgnoreCase("twink")) {
            return completePlayers(args[3]);
        }
        return Collections.emptyList();
    }

    /**
     * Combines online player names with the names the whitelist service knows; exact-case
     * duplicates are dropped later in complete.
     */
    private List<String> completePlayers(String token) {
        List<String> options = new ArrayList<>();
        options.addAll(Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList()));
        options.addAll(whitelistService().getKnownNames());
        return complete(token, options);
    }

    /**
     * Keeps options whose lowercase form starts with the lowercased token, so an empty token
     * matches all of them. distinct compares case-sensitively, while sorting ignores case.
     */
    private List<String> complete(String token, Collection<String> options) {
        String lower = token.toLowerCase(Locale.ROOT);
        return options.stream()
                .distinct()
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(lower))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .collect(Collectors.toList());
    }
}
