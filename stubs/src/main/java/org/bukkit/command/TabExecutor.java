/* Stand-in for the Bukkit API of a Minecraft server, which no registry here serves: only the members AdvancedWhite and the stand-in server call. */
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
