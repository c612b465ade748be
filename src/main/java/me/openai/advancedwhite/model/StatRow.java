/*
 * One stats listing row, with the last seen time and total played time both in milliseconds.
 */
package me.openai.advancedwhite.model;

public record StatRow(String displayName, long lastSeenMillis, long totalPlayedMillis) {
}
