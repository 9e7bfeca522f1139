/*
 * Runs timed weather events in one configured world. A repeating cycle picks a weather type by
 * weighted chance and starts it one interval later. While an event runs, players within 50 blocks
 * of the origin are paid each second through a Vault economy, and monsters are spawned there up to
 * a cap. The plugin instance holds all shared state: the world, the economy provider, the cycle
 * task, the single active WeatherTask and the next/last timestamps read by the status subcommands.
 * Events start from the cycle, an admin command or a player purchase, and each start cancels the
 * running event first.
 */
package ru.ixvarix.weatermoney;

import java.util.concurrent.ThreadLocalRandom;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class WeatherMoney extends JavaPlugin implements CommandExecutor, Listener {

    /**
     * Stays null when Vault or an economy provider is missing; payouts check for null and skip,
     * and purchases are refused.
     */
    private Economy econ = null;
    /**
     * Null when the configured world is not loaded; most paths return early in that case.
     */
    private World eventWorld;
    /**
     * Holds the one event that may run at a time; it is set back to null when the event ends or is
     * stopped.
     */
    private WeatherTask activeWeatherTask;
    /**
     * Replaced on each reload; the delayed start compares against it to tell whether its cycle is
     * still current.
     */
    private BukkitTask cycleTask;
    private String nextWeatherName = null;
    /**
     * Epoch milliseconds when the picked weather is due; 0 means the cycle has not picked yet,
     * which the next subcommand reports as unscheduled.
     */
    private long nextWeatherTime = 0;
    private String lastWeatherName = null;
    /**
     * Epoch milliseconds at which the last started event is set to end, computed at start, so it
     * lies in the future while that event runs.
     */
    private long lastWeatherEnd = 0;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        // A missing economy is only logged; the plugin keeps running with payouts and purchases
        // disabled.
        if (!setupEconomy()) {
            getLogger().severe("❌ Vault або EssentialsX не знайдено! Гроші не будуть видаватися.");
        } else {
            getLogger().info("✅ Економіка підключено!");
        }

        // Runs before the executor is attached, so eventWorld and the cycle exist before any
        // subcommand arrives.
        reloadAll();

        PluginCommand cmd = getCommand("weatherevent");
        if (cmd != null) cmd.setExecutor(this);

        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("✅ WeatherMoney увімкнено!");
    }

    /**
     * Succeeds only when the Vault plugin is present and some plugin has registered an Economy
     * service; the provider is kept in econ.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) return false;
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) return false;
        econ = rsp.getProvider();
        return econ != null;
    }

    /**
     * Cancels the cycle and any running event and clears the weather before rereading config, so
     * no task keeps running on old settings. Replacing cycleTask also makes a pending delayed
     * start from the old cycle skip.
     */
    private void reloadAll() {
        if (cycleTask != null) cycleTask.cancel();
        if (activeWeatherTask != null) { activeWeatherTask.cancel(); activeWeatherTask = null; applyWeatherEffect("CLEAR"); }
        reloadConfig();
        loadEventWorld();
        startCycleScheduler();
    }

    private void loadEventWorld() {
        String wName = getConfig().getString("settings.world-name", "pogoda");
        eventWorld = Bukkit.getWorld(wName);

        // A missing world is only warned about; the cycle still starts, but its runs return early
        // until a reload finds the world.
        if (eventWorld == null) {
            getLogger().warning("⚠️ Світ '" + wName + "' НЕ ЗАВАНТАЖЕНО! Створіть: /mv create pogoda normal");
        } else {
            eventWorld.setPVP(true);
            // Natural mob spawning and the weather cycle are turned off, so only this plugin's
            // spawns and applyWeatherEffect change the world.
            eventWorld.setGameRule(GameRule.DO_MOB_SPAWNING, false);
            eventWorld.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
            eventWorld.setClearWeatherDuration(999999);
        }
    }

    private void startCycleScheduler() {
        // Minutes become ticks by ×1200 (20 ticks per second). With the default 120, the timer
        // first fires after 20 ticks and then every 144000 ticks. Each run schedules its pick to
        // start 144000 ticks later, so one event begins per interval, on the same tick the next
        // pick is made.
        int intervalMin = getConfig().getInt("settings.cycle-interval-minutes", 120);
        cycleTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (eventWorld == null) return;
                String next = pickRandomWeather();
                nextWeatherName = next;
                // Matches the delay below in real time, e.g. 120 minutes gives now + 7,200,000 ms,
                // as long as the server holds 20 ticks per second.
                nextWeatherTime = System.currentTimeMillis() + (intervalMin * 60000L);
                // Captured so the delayed start can tell whether a reload has swapped cycleTask in
                // the meantime.
                BukkitTask cycle = cycleTask;
                new BukkitRunnable() {
                    public void run() {
                        // The timer's next run comes first on this tick and sets the next pick, so
                        // the delayed start fires only if no reload has replaced this cycle.
                        if (cycleTask == cycle) {
                            startWeather(next);
                        }
                    }
                }.runTaskLater(WeatherMoney.this, intervalMin * 1200L);
            }
        }.runTaskTimer(this, 20L, intervalMin * 1200L);
    }

    // Weighted random pick using each weather's chance-percent
    private String pickRandomWeather() {
        // A missing section, or chances that sum to zero, fall back to "sunny", which startWeather
        // ignores unless a weathers.sunny section exists.
        ConfigurationSection sec = getConfig().getConfigurationSection("weathers");
        if (sec == null) return "sunny";
        int total = 0;
        for (String key : sec.getKeys(false)) {
            total += sec.getInt(key + ".chance-percent", 0);
        }
        if (total == 0) return "sunny";
        // Chances act as weights, not true percents. With sunny 50, rain 30 and storm 20, the
        // total is 100. A rand of 65 passes sunny (running sum 50) and stops at rain (80), so rain
        // wins for rand 50 to 79. Keys with chance 0 are never picked.
        int rand = ThreadLocalRandom.current().nextInt(total);
        int current = 0;
        for (String key : sec.getKeys(false)) {
            current += sec.getInt(key + ".chance-percent", 0);
            if (rand < current) return key;
        }
        return "sunny";
    }

    /**
     * Shared by the cycle and by the spawn and spawner subcommands.
     */
    private void startWeather(String type) {
        if (eventWorld == null) {
            Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "❌ Світ відсутній!");
            return;
        }

        ConfigurationSection wCfg = getConfig().getConfigurationSection("weathers." + type);
        // An unknown type returns silently, leaving any running event untouched.
        if (wCfg == null) return;
        // A new start replaces the running event rather than queueing behind it.
        if (activeWeatherTask != null) activeWeatherTask.cancel();

        String name = wCfg.getString("display-name", type);
        int duration = wCfg.getInt("duration-sec", 180);
        String effect = wCfg.getString("weather-effect", "CLEAR");

        applyWeatherEffect(effect);
        activeWeatherTask = new WeatherTask(type, name, duration);
        // Delay 0 and period 20 ticks: the task runs once per second, starting on this tick.
        activeWeatherTask.runTaskTimer(this, 0L, 20L);
        lastWeatherName = name;
        lastWeatherEnd = System.currentTimeMillis() + (duration * 1000L);
        broadcastMsg("messages.weather-spawned", "name", name, "duration", String.valueOf(duration));
    }

    /**
     * Storm and thunder are reset first, so switching from THUNDER to RAIN drops the thunder.
     * Matching ignores case; any other value, including "CLEAR", gives clear weather.
     */
    private void applyWeatherEffect(String effect) {
        if (eventWorld == null) return;
        eventWorld.setStorm(false);
        eventWorld.setThundering(false);
        switch (effect.toUpperCase()) {
            case "RAIN": eventWorld.setStorm(true); break;
            case "THUNDER": eventWorld.setStorm(true); eventWorld.setThundering(true); break;
            default: eventWorld.setClearWeatherDuration(999999); break;
        }
    }

    /**
     * vars must come in name/value pairs: ("name", "Rain") replaces every %name% with Rain. Colour
     * codes are translated after substitution, so & codes inside values also become colours. A
     * missing key leaves only the prefix.
     */
    private void broadcastMsg(String key, String... vars) {
        String msg = getConfig().getString("messages.prefix", "&6[&bWeatherMoney&6] ")
                + getConfig().getString(key, "");
        for (int i = 0; i < vars.length; i += 2) {
            msg = msg.replace("%" + vars[i] + "%", vars[i + 1]);
        }
        Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', msg));
    }

    /**
     * One running event: it counts seconds itself, pays players and spawns mobs on each run, and
     * when finished clears the weather and activeWeatherTask.
     */
    private class WeatherTask extends BukkitRunnable {
        private final String type;
        private final String name;
        private final int durationSec;
        /**
         * Seconds run so far; mobTimer counts seconds since the last spawn check.
         */
        private int elapsed = 0;
        private int mobTimer = 0;
        private final int spawnInterval;
        private final int maxMobs;
        private final double incomePerSecond;
        private EntityType mobType;

        public WeatherTask(String type, String name, int durationSec) {
            this.type = type;
            this.name = name;
            this.durationSec = durationSec;
            // startWeather has confirmed this section exists before constructing the task.
            ConfigurationSection w = getConfig().getConfigurationSection("weathers." + type);
            this.spawnInterval = w.getInt("spawn-interval-sec", 30);
            this.maxMobs = w.getInt("max-mobs", 10);
            this.incomePerSecond = w.getDouble("income-per-sec", 1.0);
            try {
                // An unknown mob-type name falls back to ZOMBIE instead of failing the start.
                this.mobType = EntityType.valueOf(w.getString("mob-type", "ZOMBIE").toUpperCase());
            } catch (IllegalArgumentException e) {
                this.mobType = EntityType.ZOMBIE;
            }
        }

        @Override
        public void run() {
            // With durationSec 180, runs 1 to 180 each pay and raise elapsed to 180, and the 181st
            // run, about 180 seconds after start, ends the event.
            if (elapsed >= durationSec) {
                cancel();
                // Clearing the field lets stop report that nothing is active.
                activeWeatherTask = null;
                applyWeatherEffect("CLEAR");
                broadcastMsg("messages.weather-stopped", "name", name);
                return;
            }

            elapsed++;
            mobTimer++;

            // Pay players inside the 50-block event area around the origin
            if (eventWorld != null && econ != null) {
                for (Player p : eventWorld.getPlayers()) {
                    Location loc = p.getLocation();
                    // The area is a 101-by-101 square in x and z around the origin, including ±50,
                    // with heights strictly between 0 and 256.
                    if (Math.abs(loc.getX()) <= 50 && Math.abs(loc.getZ()) <= 50 && loc.getY() > 0 && loc.getY() < 256) {
                        EconomyResponse r = econ.depositPlayer(p, incomePerSecond);
                        // Only successful deposits in the first three seconds are logged, so each
                        // player appears at most three times per event.
                        if (r.transactionSuccess() && elapsed <= 3) {
                            getLogger().info("💸 [VAULT] + " + incomePerSecond + "$ -> " + p.getName());
                        }
                    }
                }
            }

            // With spawn-interval-sec 30, a spawn check happens at seconds 30, 60, 90 and so on.
            if (mobTimer >= spawnInterval) {
                mobTimer = 0;
                int currentMobs = 0;
                // Counts every Monster in the whole world, not only the event area, against
                // maxMobs; at most one mob is added per check.
                for (Entity e : eventWorld.getEntities()) {
                    if (e instanceof Monster) currentMobs++;
                }

                if (currentMobs < maxMobs) {
                    int x = ThreadLocalRandom.current().nextInt(-50, 51);
                    int z = ThreadLocalRandom.current().nextInt(-50, 51);
                    // One above the highest block, so the mob stands on the surface, inside the
                    // same square as the payout area.
                    int y = eventWorld.getHighestBlockYAt(x, z) + 1;
                    Location loc = new Location(eventWorld, x + 0.5, y, z + 0.5);
                    if (loc.getY() > 0 && loc.getY() < 256) {
                        eventWorld.spawnEntity(loc, mobType);
                    }
                }
            }
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The method always returns true, so Bukkit never prints its usage text; bad input gets
        // its own message.
        if (args.length == 0) { showHelp(sender); return true; }
        String sub = args[0].toLowerCase();

        // reload, spawn, stop and stopall need weathermoney.admin; info, next, last, spawner and
        // rtp are open to anyone allowed the command.
        switch (sub) {
            case "reload":
                if (!sender.hasPermission("weathermoney.admin")) { sender.sendMessage(ChatColor.RED + "❌ Немає прав."); break; }
                reloadAll();
                sender.sendMessage(ChatColor.GREEN + "✅ Перезавантажено!");
                break;
            case "spawn":
                if (!sender.hasPermission("weathermoney.admin")) { sender.sendMessage(ChatColor.RED + "❌ Немає прав."); break; }
                if (args.length < 2) { sender.sendMessage(ChatColor.RED + "/we spawn <назва>"); break; }
                startWeather(args[1]);
                break;
            case "info":
                if (args.length < 2) { sender.sendMessage(ChatColor.RED + "/we info <назва>"); break; }
                ConfigurationSection w = getConfig().getConfigurationSection("weathers." + args[1]);
                if (w == null) { sender.sendMessage(ChatColor.RED + "❌ Не знайдено."); break; }
                sender.sendMessage(ChatColor.GOLD + "--- " + w.getString("display-name") + " ---");
                sender.sendMessage(ChatColor.YELLOW + "Дохід: " + w.getDouble("income-per-sec") + "$/сек | Тривалість: " + w.getInt("duration-sec") + "с");
                break;
            case "stop":
                if (!sender.hasPermission("weathermoney.admin")) { sender.sendMessage(ChatColor.RED + "❌ Немає прав."); break; }
                // Unlike stopall, stop clears the weather only when an event was running, and
                // reports when none was.
                if (activeWeatherTask != null) { activeWeatherTask.cancel(); activeWeatherTask = null; applyWeatherEffect("CLEAR"); sender.sendMessage(ChatColor.GREEN + "✅ Зупинено."); }
                else { sender.sendMessage(ChatColor.RED + "❌ Нічого не активно."); }
                break;
            case "stopall":
                if (!sender.hasPermission("weathermoney.admin")) { sender.sendMessage(ChatColor.RED + "❌ Немає прав."); break; }
                // Clears the weather even when nothing runs; the cycle keeps going either way.
                if (activeWeatherTask != null) activeWeatherTask.cancel();
                activeWeatherTask = null;
                applyWeatherEffect("CLEAR");
                sender.sendMessage(ChatColor.GREEN + "✅ Все зупинено.");
                break;
            case "next":
                if (nextWeatherTime > 0) {
                    // Integer division floors the result: 90 seconds left shows 1 minute, and a
                    // past time is clamped to 0.
                    long mins = Math.max(0, (nextWeatherTime - System.currentTimeMillis()) / 60000);
                    String dn = getConfig().getString("weathers." + nextWeatherName + ".display-name", nextWeatherName);
                    sender.sendMessage(ChatColor.GREEN + "Наступна: " + dn + " через " + mins + " хв.");
                } else { sender.sendMessage(ChatColor.RED + "Ще не заплановано."); }
                break;
            case "last":
                if (lastWeatherName != null) {
                    // lastWeatherEnd is the planned end, so while that event still runs the
                    // difference is negative and shows 0 minutes.
                    long mins = Math.max(0, (System.currentTimeMillis() - lastWeatherEnd) / 60000);
                    sender.sendMessage(ChatColor.YELLOW + "Остання: " + lastWeatherName + " (" + mins + " хв. тому)");
                } else { sender.sendMessage(ChatColor.RED + "Ще не було."); }
                break;
            case "spawner":
                if (!(sender instanceof Player)) { sender.sendMessage("❌ Тільки для гравців."); break; }
                Player p = (Player) sender;
                if (args.length < 2) { sender.sendMessage(ChatColor.RED + "/we spawner <назва>"); break; }
                ConfigurationSection wCfg = getConfig().getConfigurationSection("weathers." + args[1]);
                if (wCfg == null) { sender.sendMessage(ChatColor.RED + "❌ Не знайдено."); break; }
                if (econ == null) { sender.sendMessage(ChatColor.RED + "❌ Економіка не підключена!"); break; }
                if (eventWorld == null) { sender.sendMessage(ChatColor.RED + "❌ Світ не завантажено!"); break; }
                // Cost is read as a whole number with default 0, so an entry without cost is free.
                int cost = wCfg.getInt("cost", 0);
                if (econ.getBalance(p) < cost) { sender.sendMessage(ChatColor.RED + "❌ Мало грошей. Потрібно: " + cost + "$"); break; }
                // The section and world were checked above, so once the withdrawal succeeds
                // startWeather runs the event.
                EconomyResponse res = econ.withdrawPlayer(p, cost);
                if (res.transactionSuccess()) {
                    startWeather(args[1]);
                    sender.sendMessage(ChatColor.GREEN + "✅ Куплено: " + wCfg.getString("display-name") + " за " + cost + "$!");
                } else { sender.sendMessage(ChatColor.RED + "❌ Помилка списання!"); }
                break;
            case "rtp":
                if (!(sender instanceof Player)) { sender.sendMessage("❌ Тільки для гравців."); break; }
                if (eventWorld == null) { sender.sendMessage(ChatColor.RED + "❌ Світ не завантажено!"); break; }
                Player tp = (Player) sender;
                // Up to 30 random columns in the event square are tried; the first with a standing
                // height from 2 to 255 is used.
                for (int i = 0; i < 30; i++) {
                    int x = ThreadLocalRandom.current().nextInt(-50, 51);
                    int z = ThreadLocalRandom.current().nextInt(-50, 51);
                    int y = eventWorld.getHighestBlockYAt(x, z) + 1;
                    if (y > 1 && y < 256) {
                        tp.teleport(new Location(eventWorld, x + 0.5, y, z + 0.5));
                        sender.sendMessage(ChatColor.GREEN + "✅ Телепортовано!");
                        return true;
                    }
                }
                sender.sendMessage(ChatColor.RED + "❌ Не знайдено місце.");
                break;
            case "help":
                showHelp(sender);
                break;
            default:
                sender.sendMessage(ChatColor.RED + "❌ /we help");
        }
        return true;
    }

    private void showHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "--- Допомога ---");
        sender.sendMessage(ChatColor.YELLOW + "/we spawn <назва> - Спавн");
        sender.sendMessage(ChatColor.YELLOW + "/we spawner <назва> - Купити");
        sender.sendMessage(ChatColor.YELLOW + "/we stop/stopall - Зупинити");
        sender.sendMessage(ChatColor.YELLOW + "/we next/last - Статус");
        sender.sendMessage(ChatColor.YELLOW + "/we rtp - Телепорт");
        sender.sendMessage(ChatColor.YELLOW + "/we reload - Перезавантажити");
    }

    @Override
    public void onDisable() {
        // Cancels the tasks but leaves the world weather as it is, unlike reloadAll and stop.
        if (cycleTask != null) cycleTask.cancel();
        if (activeWeatherTask != null) activeWeatherTask.cancel();
        getLogger().info("🛑 WeatherMoney вимкнено.");
    }
}
