/*
 * Holds one whitelist listing row: a twink flag, the owner and shown names, and an expiry that may
 * be null.
 */
package me.openai.advancedwhite.model;

public record ListRow(boolean twink, String ownerName, String displayName, Long expiresAt) {
}
