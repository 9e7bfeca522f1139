// Stand-in for the Bukkit API (not Bukkit).
package org.bukkit;

import org.bukkit.command.CommandSender;

/** Static access to the one running stand-in server. */
public final class Bukkit {
    static Server server;

    private Bukkit() { }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static CommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    /** The stand-in prints a broadcast once, to the server's output. */
    public static void broadcastMessage(String message) {
        server.out.println(message);
    }
}
