/* Stand-in for the Bukkit API of a Minecraft server, which no registry here serves: only the members AdvancedWhite and the stand-in server call. */
package org.bukkit.command;

public class Command {
    private final String name;
    private final String usage;

    protected Command(String name, String usage) {
        this.name = name;
        this.usage = usage;
    }

    public String getName() {
        return name;
    }

    /**
     * The usage text from plugin.yml, with &lt;command&gt; standing for the label.
     */
    public String getUsage() {
        return usage;
    }
}
