// Stand-in for the Minecraft server (not a Minecraft server): flat worlds, console players, ticks,
// the plugin loader and, unless --no-economy, a Vault plugin with an in-memory economy.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.MemoryEconomy;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs plugins with no game: worlds, players and money exist only as console lines create them,
 * and time moves only when a 'tick N' line runs the queued tasks, unlike a Bukkit server, which
 * ticks by itself twenty times a second. load reads plugin.yml, maps each command and alias to one
 * PluginCommand and then calls onEnable. console handles the test words and passes any other line
 * to the command named by its first word.
 */
public class Server {
    public final PrintStream out;
    private final File folder;
    private final Economy economy;
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private long tick;

    /** A server in folder (plugins/ lies below it) with a flat world for each name. */
    public Server(File folder, PrintStream out, boolean withEconomy, String... worldNames) {
        this.folder = folder;
        this.out = out;
        Bukkit.server = this;
        for (String name : worldNames) worlds.put(name, new World(name));
        economy = withEconomy ? new MemoryEconomy() : null;
        if (withEconomy) {
            pluginManager.addPlugin("Vault", new JavaPlugin());
            servicesManager.register(Economy.class, economy);
        }
    }

    /** Arguments: [--no-economy] WORLD... */
    public static void main(String[] args) throws Exception {
        List<String> names = new ArrayList<>(Arrays.asList(args));
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        Server server = new Server(new File("."), out, !names.remove("--no-economy"), names.toArray(new String[0]));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                server.console(line.trim());
            } catch (RuntimeException e) {
                out.println("Error: " + e);
            }
        }
        server.stop();
    }

    /** Loads the plugin whose plugin.yml the loader holds, then calls onEnable. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        String name = (String) yml.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        ((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of())).forEach((label, options) -> {
            PluginCommand command = new PluginCommand();
            commands.put(label, command);
            for (Object alias : (List<?>) options.getOrDefault("aliases", List.of())) commands.put(alias.toString(), command);
        });
        pluginManager.addPlugin(name, plugin);
        plugin.onEnable();
    }

    /** One console line: tick, join, op, give, as, status, else a console command. */
    public void console(String line) {
        String[] words = line.split(" +");
        switch (words[0]) {
            case "tick" -> tick(Integer.parseInt(words[1]));
            case "join" -> {
                Player player = new Player(words[1], out);
                player.teleport(new Location(worlds.get(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4]), Double.parseDouble(words[5])));
                players.put(words[1], player);
            }
            case "op" -> players.get(words[1]).setOp(true);
            case "give" -> economy.depositPlayer(players.get(words[1]), Double.parseDouble(words[2]));
            case "as" -> dispatch(players.get(words[1]), line.split(" +", 3)[2]);
            case "status" -> {
                worlds.values().forEach(out::println);
                for (Player p : players.values()) out.println(p + (economy == null ? "" : " balance=" + economy.getBalance(p)));
            }
            default -> dispatch(console, line);
        }
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) sender.sendMessage("Unknown command: " + words[0]);
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Runs n ticks; in each, the due tasks run in the order they were first queued. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            tick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.due > tick || !tasks.contains(task)) continue;
                if (task.period > 0) task.due = tick + task.period;
                else tasks.remove(task);
                task.runnable.run();
            }
        }
    }

    /** Queues a task after delay ticks, then every period ticks if period is above 0. */
    public BukkitTask schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, period);
        task.due = tick + delay;
        tasks.add(task);
        return task;
    }

    /**
     * Only calls onDisable; unlike Bukkit, which also cancels a disabled plugin's tasks, queued
     * tasks here keep running on later ticks.
     */
    public void stop() {
        pluginManager.getPlugins().forEach(JavaPlugin::onDisable);
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    private final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long due;

        private Task(Runnable runnable, long period) {
            this.runnable = runnable;
            this.period = period;
        }

        @Override
        public void cancel() {
            tasks.remove(this);
        }
    }
}
