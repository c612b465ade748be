/*
 * Checks TimeUtil's duration parsing and formatting and WhitelistEntry's expiry test directly,
 * with no server: parse results in milliseconds, error messages, Russian output and the boundary
 * of isExpired.
 */
package me.openai.advancedwhite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneId;
import java.util.List;
import java.util.UUID;

import me.openai.advancedwhite.model.WhitelistEntry;
import me.openai.advancedwhite.util.TimeUtil;

import org.junit.jupiter.api.Test;

/**
 * The duration syntax, Russian formatting and expiry that temporary access rests on.
 */
class TimeRulesTest {
    @Test
    void parsesPartsWithOrWithoutSpacesAndASignForTheWhole() {
        // One day is 86,400,000 ms and 12 hours 43,200,000 ms, together 129,600,000; the same
        // total must come out with or without the space.
        assertEquals(129_600_000L, TimeUtil.parseDurationMillis("1d 12h"));
        assertEquals(129_600_000L, TimeUtil.parseDurationMillis("1d12h"));
        assertEquals(303_000L, TimeUtil.parseDurationMillis("+5m 3s"));
        assertEquals(-3_600_000L, TimeUtil.parseDurationMillis("-1h"));
    }

    @Test
    void badTextThrowsWithARussianMessage() {
        // "1d -2h" and "--1h" fail because a sign is allowed only once, before the whole; the last
        // one passes the pattern but overflows Long.parseLong and gets the "too large" message
        // instead.
        for (String bad : List.of("", "1", "d", "1w", "1.5h", "1d -2h", "--1h", "99999999999999999999d")) {
            IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> TimeUtil.parseDurationMillis(bad), bad);
            // The pattern requires a capital Cyrillic first letter, so both Russian messages pass
            // and any English library message would fail.
            assertTrue(ex.getMessage().matches("[А-Я].*"), ex.getMessage());
        }
    }

    @Test
    void formatsRussianUnitsLeavingOutZeroParts() {
        assertEquals("1д 12ч", TimeUtil.formatDuration(129_600_000L));
        // 303,999 ms is 303 whole seconds, 5 minutes and 3 seconds; the 999 ms are dropped, not
        // rounded.
        assertEquals("5м 3с", TimeUtil.formatDuration(303_999L));
        assertEquals("0с", TimeUtil.formatDuration(999L));
        assertEquals("01.01.1970 03:00", TimeUtil.formatDate(0L, ZoneId.of("Europe/Moscow")));
    }

    @Test
    void anEntryExpiresAtItsExpiryAndAPermanentOneNever() {
        UUID uuid = UUID.randomUUID();
        // The expiry is taken before isExpired reads the clock, so it is at or before now and the
        // <= comparison counts it as expired.
        assertTrue(new WhitelistEntry(uuid, "Bob", System.currentTimeMillis()).isExpired());
        assertFalse(new WhitelistEntry(uuid, "Bob", System.currentTimeMillis() + 60_000L).isExpired());
        assertFalse(new WhitelistEntry(uuid, "Bob", null).isExpired());
    }
}
