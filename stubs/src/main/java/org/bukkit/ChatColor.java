// Stand-in for the Bukkit API (not Bukkit).
package org.bukkit;

/** Colours that print as their § codes. */
public enum ChatColor {
    GREEN('a'), RED('c'), GOLD('6'), YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "§" + code;
    }

    /** Turns altChar into § wherever a colour or format code follows it. */
    public static String translateAlternateColorCodes(char altChar, String text) {
        return text.replaceAll("\\Q" + altChar + "\\E(?=[0-9a-fk-orA-FK-OR])", "§");
    }
}
