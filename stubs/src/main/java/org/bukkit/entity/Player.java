// Stand-in for the Bukkit API (not Bukkit).
package org.bukkit.entity;

import java.io.PrintStream;

import org.bukkit.command.CommandSender;

/** A player typed in at the console; an op has every permission, others none. */
public class Player extends Entity implements CommandSender {
    private final String name;
    private final PrintStream out;
    private boolean op;

    public Player(String name, PrintStream out) {
        this.name = name;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        out.println(name + ": " + message);
    }

    @Override
    public String toString() {
        return "player " + name + " " + getLocation();
    }
}
