/* Stand-in for the Bukkit API of a Minecraft server, which no registry here serves: only the members AdvancedWhite and the stand-in server call. */
package org.bukkit;

/**
 * A place in a world. The stand-in server has no world, so a location carries nothing.
 */
public class Location {
}
