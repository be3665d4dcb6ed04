/*
 * Runs DirtTaxes end to end on a StubServer built in a JUnit temporary folder. Tests feed it
 * console lines such as join, quit, op, cmi money set, stop and dirttaxes subcommands, and advance
 * ticks to fire its timers. Each test calls start, optionally writing config.yml settings first.
 * It then checks economy balances, the messages players and the console received, and the YAML
 * files the plugin writes under plugins/DirtTaxes. A restart is stop followed by another start on
 * the same folder, so saved files carry over.
 */
package com.elnotor.dirttaxes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.StubServer;

/** Drives DirtTaxes on the stand-in server as a server would: console lines, joins, ticks. */
class DirtTaxesPluginTest {

    /**
     * A fresh folder for each test, so config.yml and pending_messages.yml never leak between
     * tests; a restart within one test reuses it.
     */
    @TempDir
    Path dir;

    /**
     * Replaced by every call to start; a second start in one test builds a new server over the
     * same folder.
     */
    private StubServer server;

    /** Starts a server in the temporary folder and loads DirtTaxes from the class path's plugin.yml. */
    private JavaPlugin start(boolean economy, Object... settings) throws Exception {
        // Written before the server exists so the plugin reads these values when it enables; with
        // no settings the plugin writes its own default config.yml, as the enable test checks.
        if (settings.length > 0) {
            configure(settings);
        }
        server = new StubServer(dir.toFile(), economy);
        return server.load(getClass().getClassLoader());
    }

    private File file(String name) {
        return dir.resolve("plugins/DirtTaxes/" + name).toFile();
    }

    /** Writes path, value pairs into config.yml, starting from the jar's config.yml if none exists. */
    private void configure(Object... settings) throws Exception {
        File file = file("config.yml");
        // An existing file is edited in place so earlier settings survive; otherwise the class
        // path config.yml supplies every default and only the listed paths change.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(
                file.exists() ? file : new File(getClass().getResource("/config.yml").toURI()));
        // Settings come as path, value pairs; an odd count fails at settings[i + 1].
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        // Needed when configure runs before the first start, while plugins/DirtTaxes does not
        // exist yet.
        file.getParentFile().mkdirs();
        config.save(file);
    }

    private YamlConfiguration saved(String name) {
        return YamlConfiguration.loadConfiguration(file(name));
    }

    private static String plain(List<String> messages) {
        // Drops each section sign together with the code character after it, so assertions compare
        // text only.
        return String.join("\n", messages).replaceAll("\u00a7.", "");
    }

    /** What the console got from the line, without colour codes. */
    private String run(String line) {
        return plain(server.console(line));
    }

    private Player player(String name) {
        return server.players.get(name);
    }

    /** A player who joined, was given the balance and left. */
    private void offline(String name, double balance) {
        // Quitting leaves the player offline with a balance, the state the timed cycle taxes.
        server.console("join " + name);
        server.console("cmi money set " + name + " " + balance);
        server.console("quit " + name);
    }

    private void assertBalance(double expected, String name) {
        // Compares within 1e-9 because balances such as 902.5 come from floating-point arithmetic;
        // the name labels a failure.
        assertEquals(expected, server.economy.getBalance(player(name)), 1e-9, name);
    }

    private List<String> pending(String name) {
        // Reads from disk, so only what the plugin has saved shows; the key is the UUID, which a
        // name keeps across restarts.
        return saved("pending_messages.yml").getStringList("players." + player(name).getUniqueId() + ".messages");
    }

    @Test
    void enableWritesTheFilesAndRegistersTheCommand() throws Exception {
        assertTrue(start(true).isEnabled());
        assertTrue(file("config.yml").exists());
        assertTrue(file("pending_messages.yml").exists());
        assertTrue(run("dirttaxes info").startsWith("[DirtTaxes] Rate: "));
    }

    @Test
    void enableWithoutEconomyDisablesItself() throws Exception {
        // The files are still written before the plugin disables itself without an economy.
        assertFalse(start(false).isEnabled());
        assertTrue(file("config.yml").exists());
        assertTrue(file("pending_messages.yml").exists());
        assertEquals("Unknown command: dirttaxes", run("dirttaxes"));
    }

    @Test
    void timerTaxesOfflinePlayersEveryInterval() throws Exception {
        start(true, "tax.offline-minutes-required", 0);
        server.console("join Staff");
        server.console("op Staff");
        offline("Alice", 1000);
        run("dirttaxes setinterval 1");
        // One minute is 1200 ticks: 1199 leave Alice untouched, and the 1200th takes 5% of 1000,
        // leaving 950.
        server.tick(1199);
        assertBalance(1000, "Alice");
        server.tick(1);
        assertBalance(950, "Alice");
        String staffMessage = "IRS - Took $50.00 from Alice. New balance: $950.00";
        assertTrue(plain(player("Staff").messages).contains(staffMessage));
        assertTrue(plain(server.consoleMessages).contains(staffMessage));
        // The queued text is saved with its & colour code untranslated.
        assertTrue(pending("Alice").get(0).contains("$50.00 &efrom your account"));
    }

    @Test
    void startupCheckRunsOneCycleAfterItsDelay() throws Exception {
        start(true, "tax.startup-tax-check", true, "tax.startup-tax-delay-seconds", 1, "tax.offline-minutes-required", 0);
        offline("Alice", 1000);
        // A one second delay is 20 ticks, so tick 19 does nothing and tick 20 runs the cycle.
        server.tick(19);
        assertBalance(1000, "Alice");
        server.tick(1);
        assertBalance(950, "Alice");
    }

    @Test
    void joinDeliversQueuedMessagesOnceAndAfterARestart() throws Exception {
        start(true);
        offline("Alice", 1000);
        // A named forcetax skips the offline-time check, so the default config still taxes Alice.
        run("dirttaxes forcetax Alice");
        server.console("join Alice");
        assertTrue(plain(player("Alice").messages).startsWith(
                "IRS - Took $50.00 from your account while you were away. New balance: $950.00\n"));
        // The tax notice plus one more line; the rejoin below must not deliver again.
        assertEquals(2, player("Alice").messages.size());
        assertTrue(pending("Alice").isEmpty());
        server.console("quit Alice");
        server.console("join Alice");
        assertEquals(2, player("Alice").messages.size());

        server.console("quit Alice");
        // Taxed from 950, 5% is 47.50; the message must survive stop and be read back by the new
        // server.
        run("dirttaxes forcetax Alice");
        server.console("stop");
        start(true);
        server.console("join Alice");
        assertTrue(plain(player("Alice").messages).contains("Took $47.50 from your account"));
    }

    @Test
    void commandWithoutArgumentShowsInfoAndUsage() throws Exception {
        start(true);
        assertTrue(run("dirttaxes").matches("\\[DirtTaxes] Rate: .*\n\\[DirtTaxes] Usage: /dirttaxes .*"));
    }

    @Test
    void infoShowsRateIntervalAndMaxDebt() throws Exception {
        start(true, "tax.rate-percent", 2.5, "tax.interval-minutes", 60, "tax.max-debt", -500);
        assertEquals("[DirtTaxes] Rate: 2.5% every 60 minutes, max debt $-500.00", run("dirttaxes info"));
    }

    @Test
    void reloadRereadsConfigAndRestartsTheTimer() throws Exception {
        start(true);
        offline("Alice", 1000);
        // Written after start, so nothing changes until reload; then 10% each minute takes 100
        // from 1000 after 1200 ticks.
        configure("tax.rate-percent", 10, "tax.interval-minutes", 1, "tax.offline-minutes-required", 0);
        assertEquals("[DirtTaxes] Config reloaded.", run("dirttaxes reload"));
        server.tick(1200);
        assertBalance(900, "Alice");
    }

    @Test
    void setRateIsSaved() throws Exception {
        start(true);
        assertEquals("[DirtTaxes] Tax rate set to 7.5%.", run("dirttaxes setrate 7.5"));
        assertEquals(7.5, saved("config.yml").getDouble("tax.rate-percent", 0));
    }

    @Test
    void setMaxDebtIsSaved() throws Exception {
        start(true);
        assertEquals("[DirtTaxes] Max debt set to $-500.00.", run("dirttaxes setmaxdebt -500"));
        assertEquals(-500, saved("config.yml").getDouble("tax.max-debt", 0));
    }

    @Test
    void setIntervalIsSaved() throws Exception {
        start(true);
        assertEquals("[DirtTaxes] Tax interval set to 30 minutes.", run("dirttaxes setinterval 30"));
        assertEquals(30, saved("config.yml").getLong("tax.interval-minutes", 0));
    }

    @Test
    void forceTaxTaxesOneNamedPlayerOrRunsTheCycle() throws Exception {
        start(true, "tax.offline-minutes-required", 0);
        offline("Alice", 1000);
        offline("Bob", 100);
        // Only Alice is taxed here; the bare forcetax then runs the cycle, 950 losing 47.50 to
        // 902.50 and Bob's 100 losing 5.
        assertTrue(run("dirttaxes forcetax Alice").endsWith("[DirtTaxes] Taxed Alice."));
        assertBalance(950, "Alice");
        assertBalance(100, "Bob");
        assertTrue(run("dirttaxes forcetax").endsWith("[DirtTaxes] Tax cycle run for all offline players."));
        assertBalance(902.5, "Alice");
        assertBalance(95, "Bob");
    }

    @Test
    void tabCompletesSubCommandsAndPlayerNames() throws Exception {
        start(true);
        server.console("join Alice");
        // A trailing tab asks for completions, answered as a list; aL finds Alice, so the prefix
        // match ignores case.
        assertEquals("[setrate, setmaxdebt, setinterval]", run("dirttaxes se\t"));
        assertEquals("[Alice]", run("dirttaxes forcetax aL\t"));
    }

    @Test
    void disableSavesMessagesTheCycleLeftUnsaved() throws Exception {
        start(true, "storage.save-pending-messages", false, "tax.offline-minutes-required", 0);
        offline("Alice", 1000);
        run("dirttaxes forcetax");
        // With saving off the cycle leaves the file without Alice's message, and only stop writes
        // it out.
        assertTrue(pending("Alice").isEmpty());
        server.console("stop");
        assertFalse(pending("Alice").isEmpty());
    }

    @Test
    void subCommandsCheckTheirPermission() throws Exception {
        start(true);
        server.console("join Bob");
        // Bob is not op, so setrate is refused and the saved rate stays 5.0, while info is open to
        // him.
        server.console("as Bob dirttaxes setrate 9");
        server.console("as Bob dirttaxes info");
        assertEquals("[DirtTaxes] You do not have permission.\n[DirtTaxes] Rate: 5.0% every 1440 minutes, max debt $-1000000.00",
                plain(player("Bob").messages));
        assertEquals(5.0, saved("config.yml").getDouble("tax.rate-percent", 0));
    }

    @Test
    void positiveBalanceTaxHasAMinimumIsCappedAtTheBalanceAndMayRoundToNothing() throws Exception {
        start(true);
        offline("Alice", 10);
        offline("Bob", 0.4);
        run("dirttaxes forcetax Alice");
        run("dirttaxes forcetax Bob");
        // Alice's 5% would be 0.50, yet a minimum takes 1; Bob's 0.40 is capped so the tax takes
        // all of it.
        assertBalance(9, "Alice");
        assertBalance(0, "Bob");

        configure("tax.minimum-tax", 0);
        run("dirttaxes reload");
        offline("Carol", 0.05);
        // With no minimum, 5% of 0.05 is 0.0025, below a cent, so Carol keeps her balance though
        // the reply still says taxed.
        assertEquals("[DirtTaxes] Taxed Carol.", run("dirttaxes forcetax Carol"));
        assertBalance(0.05, "Carol");
    }

    @Test
    void zeroAndNegativeBalancesSinkIntoDebtThroughTheDebtCommand() throws Exception {
        Locale previous = Locale.getDefault();
        // Messages follow a comma locale; the debt command's amounts keep their dot.
        Locale.setDefault(Locale.GERMANY);
        try {
            start(true);
            offline("Alice", 0);
            offline("Bob", -2000);
            assertTrue(run("dirttaxes forcetax Alice").contains("Alice is now drowning in debt. Balance: $-500,00"));
            run("dirttaxes forcetax Bob");
            // Alice sinks from 0 by 500, Bob from -2000 by 550.
            assertBalance(-500, "Alice");
            assertBalance(-2550, "Bob");
        } finally {
            // Restores the default locale so later tests format numbers as before.
            Locale.setDefault(previous);
        }
    }

    @Test
    void debtStopsAtTheMaxDebtFloor() throws Exception {
        start(true, "tax.max-debt", -1000);
        offline("Alice", -990);
        offline("Bob", -1200);
        run("dirttaxes forcetax Alice");
        run("dirttaxes forcetax Bob");
        // Alice at -990 stops at the -1000 floor; Bob, already below it, is left at -1200.
        assertBalance(-1000, "Alice");
        assertBalance(-1200, "Bob");

        run("dirttaxes setmaxdebt 0");
        offline("Carol", 0);
        run("dirttaxes forcetax Carol");
        assertBalance(0, "Carol");
    }

    @Test
    void debtCommandThatChangesNothingWarnsAndPlainWithdrawalIsUsedWhenConfigured() throws Exception {
        start(true, "debt.command", "say nothing");
        server.console("join Staff");
        server.console("op Staff");
        offline("Alice", -2000);
        String warning = "[DirtTaxes] The debt command changed nothing for Alice; check debt.command.";
        // The say command runs but moves no money, so the warning reaches the console and the op
        // Staff, and Alice stays at -2000.
        assertTrue(run("dirttaxes forcetax Alice").contains(warning));
        assertEquals(warning, plain(player("Staff").messages));
        assertBalance(-2000, "Alice");

        configure("debt.use-command-for-debt", false);
        run("dirttaxes reload");
        run("dirttaxes forcetax Alice");
        // Plain withdrawal reaches -2550, the balance the debt command gave Bob from -2000.
        assertBalance(-2550, "Alice");
    }

    @Test
    void opsAndOnlineExemptPlayersAreNotTaxed() throws Exception {
        start(true);
        offline("Alice", 1000);
        server.console("op Alice");
        server.console("join Bob");
        server.console("cmi money set Bob 1000");
        player("Bob").granted.add("dirttaxes.exempt");
        // Alice is spared as an op though offline, Bob by the granted node while online; once it
        // is cleared, Bob is taxed 50.
        run("dirttaxes forcetax Alice");
        run("dirttaxes forcetax Bob");
        assertBalance(1000, "Alice");
        assertBalance(1000, "Bob");

        player("Bob").granted.clear();
        run("dirttaxes forcetax Bob");
        assertBalance(950, "Bob");
    }

    @Test
    void cycleWaitsForTheRequiredOfflineTimeButForceTaxOnANameDoesNot() throws Exception {
        start(true);
        offline("Alice", 1000);
        // The default required offline time has not passed since Alice quit, so the cycle skips
        // her.
        run("dirttaxes forcetax");
        assertBalance(1000, "Alice");
        run("dirttaxes forcetax Alice");
        assertBalance(950, "Alice");
    }

    @Test
    void refusedInputsChangeNothing() throws Exception {
        start(true);
        String[][] refused = {
            {"setrate x", "That is not a valid number."},
            {"setrate -1", "The rate must be zero or more."},
            {"setmaxdebt 5", "The max debt must be zero or less."},
            {"setinterval 0", "The interval must be more than zero minutes."},
            {"forcetax Nobody", "Player not found."},
            {"nothing", "Usage: /dirttaxes"},
        };
        for (String[] input : refused) {
            // input[0] names the case that fails.
            assertTrue(run("dirttaxes " + input[0]).startsWith("[DirtTaxes] " + input[1]), input[0]);
        }
        // The file still holds the defaults, so no refused command wrote anything.
        YamlConfiguration config = saved("config.yml");
        assertEquals(5.0, config.getDouble("tax.rate-percent", 0));
        assertEquals(-1_000_000, config.getDouble("tax.max-debt", 0));
        assertEquals(1440, config.getLong("tax.interval-minutes", 0));
    }
}
