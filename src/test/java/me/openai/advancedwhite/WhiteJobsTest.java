/*
 * Drives the plug-in end to end through a StandInServer: each test feeds console lines such as
 * "white add Steve", "join Steve", "as Steve white temp" or "lp user ..." to server.execute and
 * checks the printed text or the YAML files written under plugins/AdvancedWhite. A new server and
 * a new temporary folder are made for each test, and the server is stopped after it. The run
 * helper collects the output of one batch of lines with colour codes removed; edit changes a file
 * on disk, and the tests follow it with "white reload".
 */
package me.openai.advancedwhite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Each job of the plug-in, run in the stand-in server from console lines as a server owner would.
 */
class WhiteJobsTest {
    /**
     * JUnit gives each test its own empty folder, so files written in one test never reach
     * another.
     */
    @TempDir
    File plugins;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        // Building the server already enables the plug-in, as the config check right after start
        // shows; output is UTF-8 so the Cyrillic messages decode back intact.
        server = new StandInServer(getClass().getClassLoader(), plugins, new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Runs console lines and returns what they printed, without colour codes.
     */
    private String run(String... lines) {
        // Resetting first means a call returns only what its own lines printed, not earlier joins
        // or reminders.
        output.reset();
        for (String line : lines) {
            server.execute(line);
        }
        // "§." takes the section sign with the one code character after it, so "&6AW: " comes back
        // as "AW: ".
        return output.toString(StandardCharsets.UTF_8).replaceAll("§.", "");
    }

    private File file(String name) {
        return new File(plugins, "AdvancedWhite/" + name);
    }

    private String read(String name) throws IOException {
        return Files.readString(file(name).toPath());
    }

    private void edit(String name, String path, Object value) throws IOException {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file(name));
        yaml.set(path, value);
        yaml.save(file(name));
    }

    private static UUID uuid(String name) {
        // The offline-mode UUID: a name-based UUID of "OfflinePlayer:" plus the name, which is the
        // key stats.yml is read under.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void enableCopiesTheConfigAndDisableSavesTheData() {
        assertTrue(file("config.yml").isFile());
        // whitelist.yml is not written at enable, only when the server stops.
        assertFalse(file("whitelist.yml").exists());
        server.stop();
        assertTrue(file("whitelist.yml").isFile() && file("stats.yml").isFile());
    }

    @Test
    void loginLetsInOwnersTheirTwinksAndTemporaryEntriesOnly() {
        assertEquals("Steve refused: KICK_WHITELIST Вы не находитесь в white list.\n", run("join Steve"));
        run("white add Steve", "white twink Steve add Alt1", "white addtemp Bob 1d");
        assertEquals("Steve joined\nAlt1 joined\n", run("join Steve", "join Alt1"));
        // startsWith because a temporary player also gets reminder lines after the join line.
        assertTrue(run("join Bob").startsWith("Bob joined\n"));
    }

    @Test
    void closedModeLetsInOnlyTheClosedList() {
        run("white add Steve", "white add Bob", "white closed close", "white closed add Bob");
        // In closed mode even a whitelisted owner is refused, and with KICK_OTHER instead of
        // KICK_WHITELIST.
        assertEquals("Steve refused: KICK_OTHER Сервер временно закрыт.\n", run("join Steve"));
        assertEquals("Bob joined\n", run("join Bob"));
        assertEquals("AdvancedWhite » Closed доступ: Bob\n", run("white closed list"));
        run("quit Bob", "white closed remove Bob");
        assertTrue(run("join Bob").contains("KICK_OTHER"));
        run("white closed open");
        assertEquals("Steve joined\n", run("join Steve"));
    }

    @Test
    void joinRemindsTemporaryPlayersAndTheirTwinks() {
        run("white addtemp Bob 1d", "white twink Bob add Alt1", "white addtemp Amy 5d");
        String reminder = run("join Bob");
        // Bob joins a moment after getting one day, so 86,399 whole seconds remain, shown as 23ч
        // 59м 59с; no leftover "%" means every placeholder was filled.
        assertTrue(reminder.contains("[Bob] Осталось: 23ч 59м") && !reminder.contains("%"), reminder);
        assertTrue(reminder.endsWith("[Bob] sound ENTITY_EXPERIENCE_ORB_PICKUP\n"), reminder);
        assertTrue(run("join Alt1").contains("[Alt1] Владелец доступа: Bob\n"));
        // Amy, with five days left, gets only the join line and no reminder.
        assertEquals("Amy joined\n", run("join Amy"));
    }

    @Test
    void statsCountSessionsAndShowPlayersOnlyTheirOwnRows() throws Exception {
        run("white add Steve", "white twink Steve add Alt1", "white add Bob", "join Steve", "join Alt1", "join Bob");
        // The sleep makes the session at least 20 ms long, so the total checked below is above
        // zero.
        Thread.sleep(20);
        run("quit Steve");
        YamlConfiguration stats = YamlConfiguration.loadConfiguration(file("stats.yml"));
        String steve = "stats." + uuid("Steve");
        assertTrue(stats.getLong(steve + ".totalPlayedMillis", 0L) >= 20L);
        // The default of -1 means the key must exist and hold 0 after the quit.
        assertEquals(0L, stats.getLong(steve + ".currentSessionStart", -1L));
        String own = run("as Alt1 white stat");
        // Alt1 sees only its owner's group, Steve and his twinks, while the console below also
        // sees Bob.
        assertTrue(own.contains("• Steve") && own.contains("• Alt1") && !own.contains("Bob"), own);
        assertTrue(run("white stat").contains("• Bob"));
    }

    @Test
    void listShowsOwnersSortedWithTwinksUnderThemAndClampsPages() throws IOException {
        run("white add Zed", "white add amy", "white twink Zed add Alt1");
        // Owners are sorted ignoring case, so "amy" comes before "Zed" although 'Z' sorts before
        // 'a' in plain character order; each twink follows its owner.
        assertEquals("""
                AdvancedWhite » AdvancedWhite | Список (1/1)
                AdvancedWhite » • amy | Статус: PERM | До: never | Осталось: ∞
                AdvancedWhite » • Zed | Статус: PERM | До: never | Осталось: ∞
                AdvancedWhite »   ↳ Alt1 | твинк игрока Zed
                """, run("white list"));
        edit("config.yml", "display.page-size", 2);
        edit("config.yml", "display.modern-list-mode", false);
        run("white reload");
        // The three rows amy, Zed and Alt1 make two pages of two; page 9 is clamped to page 2,
        // which holds only Alt1.
        assertEquals("""
                AdvancedWhite » AdvancedWhite | Список (2/2)
                AdvancedWhite »   ↳ Alt1 | твинк игрока Zed
                """, run("white list 9"));
        // The classic mode prints the status on a second line, yet the page still holds two
        // entries, so the page size counts entries, not printed lines.
        assertEquals("""
                AdvancedWhite » AdvancedWhite | Список (1/2)
                AdvancedWhite » • amy
                AdvancedWhite »   Статус: PERM | До: never | Осталось: ∞
                AdvancedWhite » • Zed
                AdvancedWhite »   Статус: PERM | До: never | Осталось: ∞
                """, run("white list"));
    }

    @Test
    void addGivesPermanentAccessToValidNicknamesOnly() throws IOException {
        assertEquals("AdvancedWhite » Игрок Steve добавлен в white list.\n", run("white add Steve"));
        // A permanent entry is stored in the file with expiresAt 0.
        assertTrue(read("whitelist.yml").contains("name: Steve\n    expiresAt: 0\n"));
        // "no!" has a character outside PlayerResolver's nickname pattern, so the add fails.
        assertTrue(run("white add no!").contains("Не удалось добавить игрока"));
    }

    @Test
    void removeDropsAnOwnerWithItsTwinksButOnlyDetachesATwink() {
        run("white add Steve", "white twink Steve add Alt1", "white twink Steve add Alt2");
        // Removing a twink detaches it only: its owner still joins and the twink is refused.
        assertEquals("AdvancedWhite » Игрок/твинк Alt1 удален.\n", run("white remove Alt1"));
        assertEquals("Steve joined\n", run("join Steve"));
        assertTrue(run("join Alt1").contains("refused"));
        run("quit Steve", "white remove Steve");
        // Removing the owner takes Alt2 with it, and a second removal finds nothing.
        assertTrue(run("join Alt2").contains("refused"));
        assertTrue(run("white remove Steve").contains("Не удалось удалить"));
    }

    @Test
    void addtempGivesAccessForAPositiveTime() {
        assertEquals("AdvancedWhite » Игрок Bob добавлен временно на 1д 12ч.\n", run("white addtemp Bob 1d 12h"));
        assertTrue(run("white list").contains("• Bob | Статус: TEMP"));
        // "0s" parses to 0 ms, which is refused as not above zero.
        assertEquals("AdvancedWhite » Время должно быть больше 0.\n", run("white addtemp Amy 0s"));
        assertTrue(run("white addtemp Amy soon").contains("Неверный формат времени"));
    }

    @Test
    void timetempShiftsTheExpiryAndRemovesAnEntryShiftedIntoThePast() {
        run("white addtemp Bob 1d");
        // Unlike addtemp, timetemp needs an explicit sign.
        assertEquals("AdvancedWhite » Используйте формат +3d или -1h.\n", run("white timetemp Bob 2d"));
        // The two arguments are joined without a space in the reply; one day left plus 1d2h, less
        // the seconds already gone, lists as 2д 1ч 59м.
        assertEquals("AdvancedWhite » Срок игрока Bob изменён на +1d2h.\n", run("white timetemp Bob +1d 2h"));
        assertTrue(run("white list").contains("Осталось: 2д 1ч 59м"));
        // About two days left minus three days puts the expiry in the past, and the entry is
        // removed.
        run("white timetemp Bob -3d");
        assertTrue(run("join Bob").contains("refused"));
    }

    @Test
    void twinkLimitComesFromTheConfigOrTheOwnersLuckPermsMeta() {
        run("white add Steve", "white twink Steve add Alt1", "white twink Steve add Alt2", "white twink Steve add Alt3");
        // With the config limit, three twinks are accepted and a fourth is refused.
        assertTrue(run("white twink Steve add Alt4").contains("Не удалось добавить твинка"));
        run("lp user Steve meta set white.maxtwinks 4");
        assertEquals("AdvancedWhite » Твинк Alt4 добавлен к Steve.\n", run("white twink Steve add Alt4"));
        run("lp user Steve meta set white.maxtwinks -1");
        // A meta of -1 does not lift the limit: a fifth twink is still refused.
        assertTrue(run("white twink Steve add Alt5").contains("Не удалось добавить твинка"));
        assertEquals("AdvancedWhite » Твинк Alt1 удален у игрока Steve.\n", run("white twink Steve remove Alt1"));
    }

    @Test
    void aPlayerIsEitherAnOwnerOrOneOwnersTwink() {
        run("white add Steve", "white add Bob", "white twink Steve add Alt1");
        // Alt1 already belongs to Steve, and Steve is an owner, so neither can become Bob's twink,
        // and Alt1 cannot become an owner.
        assertTrue(run("white twink Bob add Alt1").contains("Не удалось"));
        assertTrue(run("white twink Bob add Steve").contains("Не удалось"));
        assertTrue(run("white add Alt1").contains("Не удалось"));
        run("white twink Alt1 add Alt2");
        // Naming the twink Alt1 as the owner attaches Alt2 to Alt1's owner, Steve.
        assertTrue(run("white list").contains("↳ Alt2 | твинк игрока Steve"));
    }

    @Test
    void mytwinkManagesTheSendersOwnTwinks() throws IOException {
        run("white add Steve", "join Steve");
        assertEquals("AdvancedWhite » Эту команду может использовать только игрок.\n", run("white mytwink add Alt1"));
        assertEquals("[Steve] AdvancedWhite » Твинк Alt1 добавлен.\n", run("as Steve white mytwink add Alt1"));
        assertEquals("[Steve] AdvancedWhite » Твинк Alt1 удален.\n", run("as Steve white mytwink remove Alt1"));
        edit("config.yml", "twinks.allow-self-remove", false);
        // The setting blocks only removal; adding still works after the reload.
        run("white reload", "as Steve white mytwink add Alt1");
        assertEquals("[Steve] AdvancedWhite » Удаление своих твинков отключено в конфиге.\n", run("as Steve white mytwink remove Alt1"));
    }

    @Test
    void tempTellsTheRemainingTime() {
        run("white add Steve", "white addtemp Bob 2h", "join Steve", "join Bob");
        assertTrue(run("as Steve white temp").contains("бессрочный"));
        // Two hours less the seconds since addtemp shows as 1ч 59м.
        assertTrue(run("as Bob white temp").contains("До окончания white list осталось: 1ч 59м"));
    }

    @Test
    void reloadRereadsConfigAndDataAndFlushesStats() throws Exception {
        run("white add Steve", "join Steve");
        Thread.sleep(20);
        edit("config.yml", "messages.prefix", "&6AW: ");
        // closed: true written to the data file takes effect on reload, so Bob, not on the closed
        // list, is refused.
        edit("whitelist.yml", "closed", true);
        assertEquals("AW: Плагин перезагружен.\n", run("white reload"));
        assertTrue(run("join Bob").contains("KICK_OTHER"));
        YamlConfiguration stats = YamlConfiguration.loadConfiguration(file("stats.yml"));
        // The reload writes Steve's running session into stats.yml while he stays online.
        assertTrue(stats.getLong("stats." + uuid("Steve") + ".totalPlayedMillis", 0L) >= 20L);
    }

    @Test
    void helpUsageAndNoPermission() {
        String help = run("white");
        assertTrue(help.startsWith("AdvancedWhite » /white list [page]\n") && help.endsWith("/white reload\n"), help);
        // An unknown subcommand prints the same help as none.
        assertEquals(help, run("white nonsense"));
        assertEquals("AdvancedWhite » Использование: /white add <nick>\n", run("white add"));
        run("white add Steve", "join Steve");
        assertEquals("[Steve] AdvancedWhite » У вас нет прав.\n", run("as Steve white add Bob"));
    }

    @Test
    void tabCompletesSubcommandsActionsAndNames() {
        run("white add Steve", "white closed add Bob");
        assertEquals("[add, addtemp]\n", run("tab white a"));
        assertEquals("[add, close, list, open, remove]\n", run("tab white closed "));
        assertEquals("[add, remove]\n", run("tab white twink Steve "));
        // Both names the plug-in knows are offered, Bob from the closed list and Steve from the
        // whitelist.
        assertEquals("[Bob, Steve]\n", run("tab white twink Steve add "));
    }

    @Test
    void theTimerRemovesExpiredEntriesEveryMinute() throws Exception {
        run("white addtemp Bob 1s");
        // After the sleep Bob's one-second entry has already expired, but it stays on file until
        // the timer runs.
        Thread.sleep(1100);
        // Ticks 1 to 1199 pass without removal; the 1200th tick below, one minute at 20 ticks a
        // second, runs the check.
        for (int tick = 1; tick < 1200; tick++) {
            server.tick();
        }
        assertTrue(read("whitelist.yml").contains("Bob"));
        server.tick();
        assertFalse(read("whitelist.yml").contains("Bob"));
    }

    @Test
    void dataSurvivesARestart() throws Exception {
        run("white add Steve", "white twink Steve add Alt1", "white closed add Bob", "join Steve");
        server.stop();
        Thread.sleep(500);
        // start builds a new server on the same folder, so everything must come back from the
        // saved files.
        start();
        assertTrue(run("white list").contains("↳ Alt1 | твинк игрока Steve"));
        assertTrue(run("white closed list").contains("Bob"));
        assertTrue(run("white stat").contains("• Steve"));
        // The stop saved Steve's open session; the time the server was down is not played time.
        run("join Steve", "quit Steve");
        YamlConfiguration stats = YamlConfiguration.loadConfiguration(file("stats.yml"));
        // A value under 500 ms shows the 500 ms gap between stop and start was not counted as
        // play.
        assertTrue(stats.getLong("stats." + uuid("Steve") + ".totalPlayedMillis", 0L) < 500L);
    }
}
