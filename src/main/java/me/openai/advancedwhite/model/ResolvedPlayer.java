/*
 * Pairs a player's UUID with a name as one lookup result.
 */
package me.openai.advancedwhite.model;

import java.util.UUID;

public record ResolvedPlayer(UUID uuid, String name) {
}
