/* Stand-in for the Bukkit API of a Minecraft server, which no registry here serves: only the members AdvancedWhite and the stand-in server call. */
package org.bukkit.command;

public interface CommandExecutor {
    /**
     * False makes the server show the command's usage.
     */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
