package ru.ixvarix.weatermoney;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plugin on the stand-in server through console lines and reads what it prints. */
class WeatherMoneyTest {
    @TempDir
    File folder;
    /**
     * All output from every server built here goes into this one buffer; start and run reset it so
     * each returns only what its own step printed.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private Server server;
    /**
     * Kept from setup because the join line that follows would otherwise clear the enable messages
     * from the buffer.
     */
    private String enableLog;

    @BeforeEach
    void start() throws Exception {
        enableLog = start(true, "pogoda");
        run("join Taras pogoda 10 64 10");
    }

    /** Starts a server and loads the plugin as the console start does; returns the log. */
    private String start(boolean economy, String... worlds) throws Exception {
        // Reset first so the returned log holds only this server's construction and the plugin's
        // onEnable output.
        bytes.reset();
        server = new Server(folder, new PrintStream(bytes, true, UTF_8), economy, worlds);
        server.load(getClass().getClassLoader());
        return bytes.toString(UTF_8);
    }

    /**
     * Runs the lines in order and returns all they printed, including player messages, which print
     * as 'name: message'.
     */
    private String run(String... lines) {
        bytes.reset();
        for (String line : lines) server.console(line);
        return bytes.toString(UTF_8);
    }

    /**
     * Each part is checked on its own, with the whole output as the failure message, so the order
     * of the parts is not checked.
     */
    private static void assertHas(String output, String... parts) {
        for (String part : parts) assertTrue(output.contains(part), output);
    }

    /** Replaces a pattern in the data folder's config.yml. */
    private void edit(String regex, String replacement) throws IOException {
        Path config = folder.toPath().resolve("plugins/WeatherMoney/config.yml");
        // replaceAll rewrites every match in the file; the tests follow an edit with 'we reload'
        // so the plugin rereads the file.
        Files.writeString(config, Files.readString(config).replaceAll(regex, replacement));
    }

    @Test
    void enableWritesConfigHooksEconomyAndSetsUpTheWorld() throws Exception {
        assertHas(enableLog, "[WeatherMoney] ✅ Економіка підключено!", "✅ WeatherMoney увімкнено!");
        assertTrue(new File(folder, "plugins/WeatherMoney/config.yml").isFile());
        assertHas(run("status"), "pvp=true rules={doMobSpawning=false, doWeatherCycle=false} clear-weather=999999");
        // The second server has no economy and no worlds over the same folder, so its log also
        // warns that 'pogoda' is missing.
        assertHas(start(false), "❌ Vault або EssentialsX не знайдено!", "⚠️ Світ 'pogoda' НЕ ЗАВАНТАЖЕНО!", "✅ WeatherMoney увімкнено!");
    }

    @Test
    void cycleStartsTheWeightedPickOneIntervalLater() throws IOException {
        // Only rain has a chance, so a weather with 0 % must never be picked.
        edit("percent: 35", "percent: 1");
        // Order matters: 35 becomes the one-digit 1 first, so this two-digit pattern, which zeroes
        // every other percent, leaves it alone.
        edit("percent: \\d\\d", "percent: 0");
        edit("minutes: 120", "minutes: 1");
        assertHas(run("we reload", "tick 20", "we next"), "Наступна: Дощ через ");
        // The plan is made at tick 20 and comes due one minute (1200 ticks) later, at tick 1220,
        // so 20 + 1199 starts nothing and one more tick starts it.
        assertFalse(run("tick 1199").contains("Почалась"));
        assertHas(run("tick 1", "we next"), "Почалась погода Дощ", "Наступна: Дощ");
    }

    @Test
    void weatherPaysTheSquareEachSecondSpawnsUpToTheCapAndEnds() {
        // Edge stands on the corner of the paid square and Out one block beyond it; the last
        // status shows Edge paid and Out left at 0.
        run("join Edge pogoda 50 64 -50", "join Out pogoda 51 64 0");
        // At 200 ticks, ten one-second payments of 5 have given 50, and one creeper has spawned.
        assertHas(run("we spawn thunder", "tick 200", "status"), "Почалась погода Гроза §aна 300 с!",
                "storm=true thundering=true", "monsters={CREEPER=1}", "10.0 balance=50.0");
        // 300 paying runs, then the run at 6001 ticks ends it; 30 spawn times stop at max-mobs 20.
        assertHas(run("tick 5801", "status"), "Погода Гроза §cзакінчилась.", "storm=false thundering=false",
                "monsters={CREEPER=20}", "10.0 balance=1500.0", "-50.0 balance=1500.0", "0.0 balance=0.0");
    }

    @Test
    void unknownMobTypeFallsBackToZombies() throws IOException {
        // DRAGONFLY is not an EntityType here, so the plugin's fallback decides the spawned type.
        edit("SKELETON", "DRAGONFLY");
        assertHas(run("we reload", "we spawn rain", "tick 400", "status"), "monsters={ZOMBIE=1}");
    }

    @Test
    void spawnStartsTheWeatherNow() {
        // Without a weather name the command only prints its usage.
        assertHas(run("we spawn"), "/we spawn <назва>");
        assertHas(run("we spawn rain", "status"), "Почалась погода Дощ", "storm=true thundering=false");
    }

    @Test
    void spawnerTakesTheCostAndStartsTheWeather() {
        // The 1000 given matches rain's cost exactly, so the purchase leaves 0.
        assertHas(run("give Taras 1000", "as Taras we spawner rain", "status"),
                "Taras: §a✅ Куплено: Дощ за 1000$!", "Почалась погода Дощ", "storm=true", "balance=0.0");
    }

    @Test
    void spawnerRefusesWithoutTakingMoney() throws Exception {
        assertHas(run("we spawner rain"), "❌ Тільки для гравців.");
        // 2499 is one short of thunder's 2500, and neither refusal changes the balance or the
        // weather.
        assertHas(run("give Taras 2499", "as Taras we spawner nope", "as Taras we spawner thunder", "status"),
                "❌ Не знайдено.", "❌ Мало грошей. Потрібно: 2500$", "storm=false", "balance=2499.0");
        // Players live in the server, so Taras must join the new one again.
        start(false, "pogoda");
        assertHas(run("join Taras pogoda 0 64 0", "as Taras we spawner rain"), "❌ Економіка не підключена!");
    }

    @Test
    void infoShowsNameIncomeAndDuration() {
        assertHas(run("we info thunder", "we info nope"), "--- Гроза ---",
                "Дохід: 5.0$/сек | Тривалість: 300с", "❌ Не знайдено.");
    }

    @Test
    void stopAndStopallEndTheWeather() {
        assertHas(run("we stop"), "❌ Нічого не активно.");
        // The 100 ticks after stop pay nothing, so the balance stays 0.
        assertHas(run("we spawn thunder", "we stop", "tick 100", "status"), "✅ Зупинено.", "storm=false thundering=false", "balance=0.0");
        assertHas(run("we spawn rain", "we stopall", "tick 100", "status"), "✅ Все зупинено.", "storm=false", "balance=0.0");
    }

    @Test
    void nextAndLastTellThePlanAndThePast() {
        assertHas(run("we next", "we last"), "Ще не заплановано.", "Ще не було.");
        assertHas(run("tick 20", "we next"), "Наступна: ", " через 1", " хв.");
        assertHas(run("we spawn sunny", "we last"), "Остання: Сонячно (0 хв. тому)");
    }

    @Test
    void rtpTeleportsOnTopOfTheEventSquare() throws Exception {
        String output = run("as Taras we rtp", "status");
        assertHas(output, "Taras: §a✅ Телепортовано!");
        // Splitting from 'player Taras' gives player, Taras, pogoda, x, y, z, so at[3] to at[5]
        // are the coordinates; y 64.0 is one above the flat ground at 63.
        String[] at = output.substring(output.indexOf("player Taras")).split(" ");
        assertEquals("64.0", at[4]);
        // x and z stay within 50.5 of the origin, a half block beyond the 50-block edge.
        assertTrue(Math.abs(Double.parseDouble(at[3])) <= 50.5 && Math.abs(Double.parseDouble(at[5])) <= 50.5);
        assertHas(run("we rtp"), "❌ Тільки для гравців.");
        // This server has only 'lobby', so the event world is not loaded.
        start(true, "lobby");
        assertHas(run("join Taras lobby 0 64 0", "as Taras we rtp"), "❌ Світ не завантажено!");
    }

    @Test
    void reloadRereadsTheConfigAndStopsTheRunningWeather() throws IOException {
        run("we spawn rain");
        edit("Дощ", "Злива");
        // No payment in the 100 ticks after reload shows the rain was stopped, and info shows the
        // renamed display name.
        assertHas(run("we reload", "tick 100", "we info rain", "status"), "✅ Перезавантажено!", "--- Злива ---", "balance=0.0");
    }

    @Test
    void helpAndUnknownSubcommand() {
        assertHas(run("we"), "--- Допомога ---", "/we rtp - Телепорт");
        assertHas(run("weatherevent help"), "--- Допомога ---");
        assertHas(run("we what"), "❌ /we help");
    }

    @Test
    void adminCommandsNeedThePermission() {
        String output = run("we spawn rain", "as Taras we reload", "as Taras we spawn thunder", "as Taras we stop",
                "as Taras we stopall", "tick 20", "status");
        // Five pieces mean four refusals, one for each command Taras ran; the console's spawn went
        // through.
        assertEquals(5, output.split("❌ Немає прав.").length);
        // The console's rain paid Taras once in 20 ticks, giving 2.
        assertHas(output, "storm=true thundering=false", "balance=2.0");
        assertHas(run("op Taras", "as Taras we stop"), "✅ Зупинено.");
    }

    @Test
    void disableCancelsTheCycleAndTheWeather() {
        run("we spawn rain");
        bytes.reset();
        server.stop();
        assertHas(bytes.toString(UTF_8), "[WeatherMoney] 🛑 WeatherMoney вимкнено.");
        // 144100 ticks pass the 144000 of a 120-minute interval, so a cycle still running would
        // have started a weather.
        String output = run("tick 144100", "status");
        assertFalse(output.contains("Почалась"));
        assertHas(output, "balance=0.0");
    }
}
