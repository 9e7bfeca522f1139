// Stand-in for the Bukkit API (not Bukkit).
package org.bukkit.command;

/** A command of plugin.yml; the server hands each typed use of it to the executor. */
public class PluginCommand extends Command {
    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor.onCommand(sender, this, label, args);
    }
}
