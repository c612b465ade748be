/* Stand-in for the Bukkit API of a Minecraft server, which no registry here serves: only the members AdvancedWhite and the stand-in server call. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * Values under dotted paths such as "display.page-size"; a section is a map inside the tree.
 */
public interface ConfigurationSection {
    /**
     * The keys of this section in their order; with deep, the paths of everything below it too.
     */
    Set<String> getKeys(boolean deep);

    /**
     * Any value that is not a section, as text; def when there is none.
     */
    String getString(String path, String def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    boolean getBoolean(String path, boolean def);

    /**
     * Empty when the path holds no list.
     */
    List<String> getStringList(String path);

    /**
     * The live section at the path, or null when the path holds no section.
     */
    ConfigurationSection getConfigurationSection(String path);

    /**
     * Sets the value, making the sections on the way; null removes it.
     */
    void set(String path, Object value);
}
