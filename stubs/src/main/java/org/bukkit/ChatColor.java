/* Stand-in for the Bukkit API of a Minecraft server, which no registry here serves: only the members AdvancedWhite and the stand-in server call. */
package org.bukkit;

public final class ChatColor {
    /**
     * The character that starts a colour or format code in Minecraft text.
     */
    private static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    private ChatColor() {
    }

    /**
     * Replaces altColorChar by the section sign wherever a valid code character follows it; the
     * code character is lowercased.
     */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
