/*
 * Taxes players who have been offline long enough, through the Vault Economy provider found at
 * startup. onEnable prepares the config and the pending-messages YAML, finds the economy,
 * registers the command and join listener, and starts a repeating timer that runs
 * runOfflineTaxCycle. Each cycle hands every qualifying offline player to taxSinglePlayer. A
 * positive balance loses a percentage, while a zero or negative balance is pushed further down by
 * interest plus a flat charge, no lower than a max-debt floor. Results go to staff and the
 * console. Automatic charges are also queued in pendingConfig under players.<uuid>.messages, which
 * handleJoin shows and deletes when that player joins.
 */
package com.elnotor.dirttaxes;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class DirtTaxesPlugin extends JavaPlugin implements TabExecutor {

    /**
     * Set only by setupEconomy; every balance read and withdrawal goes through it. onEnable
     * returns before scheduling anything when it cannot be set, so taxSinglePlayer never runs
     * without it.
     */
    private Economy economy;
    /**
     * Kept so scheduleTaxTask can cancel the previous timer before starting a new one; otherwise a
     * reload would leave two cycles running.
     */
    private BukkitTask taxTask;

    private File pendingFile;
    /**
     * In-memory copy of pending_messages.yml, changed by storeJoinMessages and handleJoin. Changes
     * reach disk only through savePendingMessages: at the end of a cycle, after a join delivery,
     * or on disable.
     */
    private FileConfiguration pendingConfig;

    /**
     * Used only to pick a random line from fun.funny-lines.
     */
    private final Random random = new Random();
    /**
     * DecimalFormat uses the default locale's symbols, so the decimal separator in messages follows
     * that locale; the debt command text always gets a dot, as money commands read it.
     */
    private final DecimalFormat moneyFormat = new DecimalFormat("0.00");
    private final DecimalFormat commandMoneyFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Runs before the economy check, so the data folder and pending file exist even when the
        // plugin then disables itself.
        createDataFiles();

        if (!setupEconomy()) {
            getLogger().severe("Vault economy provider not found. Disabling DirtTaxes.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        PluginCommand command = getCommand("dirttaxes");
        if (command != null) {
            command.setExecutor(this);
            command.setTabCompleter(this);
        }

        scheduleTaxTask();
        registerJoinListener();

        if (getConfig().getBoolean("tax.startup-tax-check", false)) {
            // Converts seconds to ticks at 20 per second, with a floor of one second: 30 gives 600
            // ticks, while 0 or a negative value gives 20.
            long delayTicks = Math.max(20L, getConfig().getLong("tax.startup-tax-delay-seconds", 30L) * 20L);
            // A one-shot run separate from the repeating timer, so a cycle can happen both shortly
            // after startup and again after the first interval.
            Bukkit.getScheduler().runTaskLater(this, this::runOfflineTaxCycle, delayTicks);
        }

        getLogger().info("DirtTaxes enabled.");
    }

    @Override
    public void onDisable() {
        if (taxTask != null) {
            taxTask.cancel();
            taxTask = null;
        }
        // Also cancels a startup check that has not run yet. Pending messages are saved last, so
        // anything still queued only in memory reaches disk.
        Bukkit.getScheduler().cancelTasks(this);
        savePendingMessages();
    }

    private void createDataFiles() {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }

        pendingFile = new File(getDataFolder(), "pending_messages.yml");
        if (!pendingFile.exists()) {
            try {
                pendingFile.createNewFile();
            } catch (IOException e) {
                getLogger().severe("Could not create pending_messages.yml");
                e.printStackTrace();
            }
        }

        pendingConfig = YamlConfiguration.loadConfiguration(pendingFile);
    }

    private boolean setupEconomy() {
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        economy = rsp.getProvider();
        // Fails both when no provider is registered and when the registration yields null; either
        // way onEnable disables the plugin.
        return economy != null;
    }

    private void scheduleTaxTask() {
        if (taxTask != null) {
            taxTask.cancel();
            taxTask = null;
        }

        // Clamped to at least one minute, then converted at 1200 ticks per minute: the default
        // 1440 gives 1,728,000 ticks. The first run comes one full interval after scheduling, not
        // immediately.
        long intervalMinutes = Math.max(1L, getConfig().getLong("tax.interval-minutes", 1440L));
        long intervalTicks = intervalMinutes * 60L * 20L;

        taxTask = Bukkit.getScheduler().runTaskTimer(this, this::runOfflineTaxCycle, intervalTicks, intervalTicks);
    }

    private void registerJoinListener() {
        getServer().getPluginManager().registerEvents(new TaxJoinListener(this), this);
    }

    public void handleJoin(Player player) {
        // Keyed by player UUID, the same path storeJoinMessages writes to.
        String path = "players." + player.getUniqueId();

        if (!pendingConfig.contains(path)) {
            return;
        }

        List<String> messages = pendingConfig.getStringList(path + ".messages");
        for (String message : messages) {
            player.sendMessage(color(message));
        }

        // Removes the whole players.<uuid> section and saves at once, so each queued message is
        // shown only once.
        pendingConfig.set(path, null);
        savePendingMessages();
    }

    private void runOfflineTaxCycle() {
        // Read on each run, so toggling it and reloading takes effect without rescheduling.
        if (!getConfig().getBoolean("tax.enabled", true)) {
            return;
        }

        long requiredOfflineMinutes = Math.max(0L, getConfig().getLong("tax.offline-minutes-required", 1440L));
        // Example: 1440 minutes gives 86,400,000 ms. A value of 0 makes every offline player with
        // a recorded last-played time qualify.
        long requiredOfflineMillis = requiredOfflineMinutes * 60L * 1000L;

        for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
            if (offlinePlayer == null || offlinePlayer.isOnline() || offlinePlayer.getName() == null) {
                continue;
            }

            long lastPlayed = offlinePlayer.getLastPlayed();
            // A last-played time of 0 means no recorded session, so there is no way to measure
            // time offline.
            if (lastPlayed <= 0L) {
                continue;
            }

            long offlineFor = Instant.now().toEpochMilli() - lastPlayed;
            if (offlineFor < requiredOfflineMillis) {
                continue;
            }

            // Passed as automatic so a message is queued for the player's next join.
            taxSinglePlayer(offlinePlayer, true);
        }

        // Saved once after the loop rather than after each player. When this is off, queued
        // messages stay in memory until a join delivery or onDisable saves the file.
        if (getConfig().getBoolean("storage.save-pending-messages", true)) {
            savePendingMessages();
        }
    }

    /**
     * @return true if any money changed
     */
    private boolean taxSinglePlayer(OfflinePlayer offlinePlayer, boolean automatic) {
        // Returns true only when the economy balance really moved. It returns false when the
        // player is nameless or exempt, when the computed change is zero, or when the balance is
        // unchanged afterwards.
        if (offlinePlayer == null || offlinePlayer.getName() == null) {
            return false;
        }

        // hasPermission needs an online Player, so this exemption only applies when the target is
        // online, for example through forcetax.
        if (getConfig().getBoolean("tax.permission-exempt", true) && offlinePlayer.isOnline()) {
            Player online = offlinePlayer.getPlayer();
            if (online != null && online.hasPermission("dirttaxes.exempt")) {
                return false;
            }
        }

        if (getConfig().getBoolean("tax.op-exempt", true) && offlinePlayer.isOp()) {
            return false;
        }

        double oldBalance = economy.getBalance(offlinePlayer);
        double newBalance = oldBalance;
        double amountTaken = 0.0D;

        // Lowest balance the debt branch may push a player to; the default is -1,000,000.
        double maxDebt = getConfig().getDouble("tax.max-debt", -1_000_000D);
        if (maxDebt > 0) {
            // A positive max debt is treated as zero
            maxDebt = 0;
        }

        // A positive balance pays a percentage. A balance of zero or less goes to the debt branch,
        // so a balance of exactly 0 with defaults becomes -500.
        if (oldBalance > 0) {
            double ratePercent = Math.max(0.0D, getConfig().getDouble("tax.rate-percent", 5.0D));
            double minimumTax = Math.max(0.0D, getConfig().getDouble("tax.minimum-tax", 1.0D));

            // Example: balance 1000 at 5% gives 50. Balance 10 gives 0.5, which is raised to the
            // minimum of 1.0. Balance 0.4 gives 1.0, which is then capped to 0.4.
            amountTaken = oldBalance * (ratePercent / 100.0D);
            amountTaken = Math.max(minimumTax, amountTaken);

            // Never tax more than they have in the positive region
            if (amountTaken > oldBalance) {
                amountTaken = oldBalance;
            }

            // Rounding can reduce a tiny charge to zero, such as a capped 0.004 becoming 0.00,
            // which the next check rejects.
            if (getConfig().getBoolean("tax.round-to-cents", true)) {
                amountTaken = roundMoney(amountTaken);
            }

            if (amountTaken <= 0.0D) {
                return false;
            }

            // The withdraw result is not inspected. Instead the balance is read again and
            // compared, and amountTaken is rebuilt from the real difference so announcements show
            // what the economy actually did.
            economy.withdrawPlayer(offlinePlayer, amountTaken);
            newBalance = economy.getBalance(offlinePlayer);

            if (sameMoney(oldBalance, newBalance)) {
                return false;
            }

            amountTaken = Math.abs(oldBalance - newBalance);
        } else {
            if (!getConfig().getBoolean("debt.enabled", true)) {
                return false;
            }

            double interestPercent = Math.max(0.0D, getConfig().getDouble("debt.negative-interest-percent", 2.5D));
            double flatDebt = Math.max(0.0D, getConfig().getDouble("debt.flat-debt-per-cycle", 500.0D));
            // Example: balance -1000 at 2.5% plus a flat 500 gives 25 + 500 = 525, so the desired
            // balance is -1525.
            double debtIncrease = Math.abs(oldBalance) * (interestPercent / 100.0D) + flatDebt;

            if (getConfig().getBoolean("tax.round-to-cents", true)) {
                debtIncrease = roundMoney(debtIncrease);
            }

            if (debtIncrease <= 0.0D) {
                return false;
            }

            // Example with floor -1,000,000: old balance -999,800 and an increase of 525 overshoot
            // the floor, so the result is -1,000,000 and only 200 is taken. Old balance -1,200,000
            // stays where it is, amountTaken is 0, and the method returns false.
            double desiredBalance = oldBalance - debtIncrease;

            // Prevent going below configured max debt floor, without raising a balance already below it
            if (desiredBalance < maxDebt) {
                desiredBalance = Math.min(maxDebt, oldBalance);
            }

            amountTaken = Math.abs(desiredBalance - oldBalance);
            if (amountTaken <= 0.0D) {
                return false;
            }

            // The command path passes the desired final balance to an external console command,
            // then checks the result through the economy.
            boolean useDebtCommand = getConfig().getBoolean("debt.use-command-for-debt", true);
            if (useDebtCommand) {
                runDebtCommand(offlinePlayer, amountTaken, oldBalance, desiredBalance);
                newBalance = economy.getBalance(offlinePlayer);

                // No detected change counts as a failed command. Staff with dirttaxes.notify and
                // the console are warned, and the method returns without announcing or queuing
                // anything.
                if (sameMoney(oldBalance, newBalance)) {
                    if (getConfig().getBoolean("debt.warn-if-command-fails", true)) {
                        String fail = prefixed("messages.debt-command-failed")
                                .replace("%player%", offlinePlayer.getName());
                        Bukkit.getConsoleSender().sendMessage(fail);
                        for (Player online : Bukkit.getOnlinePlayers()) {
                            if (online.hasPermission("dirttaxes.notify")) {
                                online.sendMessage(fail);
                            }
                        }
                    }
                    return false;
                }

                amountTaken = Math.abs(oldBalance - newBalance);
            } else {
                // If the provider does not let the balance drop below zero, the balance stays the
                // same and the check below returns false.
                economy.withdrawPlayer(offlinePlayer, amountTaken);
                newBalance = economy.getBalance(offlinePlayer);

                if (sameMoney(oldBalance, newBalance)) {
                    return false;
                }

                amountTaken = Math.abs(oldBalance - newBalance);
            }
        }

        // The staff announcement happens for manual and automatic charges alike, but the join
        // message is queued only when automatic is true.
        if (getConfig().getBoolean("announcement.enabled", true)) {
            announceTax(offlinePlayer, amountTaken, newBalance);
        }

        if (automatic && getConfig().getBoolean("announcement.store-offline-message", true)) {
            storeJoinMessages(offlinePlayer.getUniqueId(), amountTaken, newBalance);
        }

        // Sent whenever the resulting balance is negative, so a player who stays in debt triggers
        // it on every cycle.
        if (newBalance < 0.0D && getConfig().getBoolean("debt.announce-debt", true)) {
            String debtMsg = getConfig().getString("debt.debt-message", "&4IRS &8- &c%player% is now drowning in debt. Balance: $%new_balance%");
            debtMsg = debtMsg
                    .replace("%player%", offlinePlayer.getName())
                    .replace("%new_balance%", formatMoney(newBalance));
            broadcastToStaffAndConsole(color(debtMsg));
        }

        return true;
    }

    /**
     * Placeholders use dot decimals. %new_balance% is the desired, floor-clamped balance, not a
     * balance read back afterwards. A blank command runs nothing, so the caller sees an unchanged
     * balance and reports a failure.
     */
    private void runDebtCommand(OfflinePlayer offlinePlayer, double amountTaken, double oldBalance, double desiredBalance) {
        String configuredCommand = getConfig().getString("debt.command", "cmi money set %player% %new_balance%");
        if (configuredCommand == null || configuredCommand.isBlank()) {
            return;
        }

        String command = configuredCommand
                .replace("%player%", offlinePlayer.getName())
                .replace("%amount%", commandMoneyFormat.format(amountTaken))
                .replace("%old_balance%", commandMoneyFormat.format(oldBalance))
                .replace("%new_balance%", commandMoneyFormat.format(desiredBalance));

        // Runs as the console on the current thread, and the caller reads the balance right after
        // it returns.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
    }

    private void announceTax(OfflinePlayer offlinePlayer, double amountTaken, double newBalance) {
        String message = getConfig().getString(
                "announcement.staff-message",
                "&6IRS &8- &eTook &c$%amount% &efrom &b%player%&e. New balance: &a$%new_balance%"
        );

        message = message
                .replace("%amount%", formatMoney(amountTaken))
                .replace("%player%", offlinePlayer.getName())
                .replace("%new_balance%", formatMoney(newBalance));

        broadcastToStaffAndConsole(color(message));

        // All three flags must be on; the joke is sent as a separate broadcast after the main
        // alert.
        if (getConfig().getBoolean("fun.enabled", true)
                && getConfig().getBoolean("fun.include-funny-line-in-staff-alerts", true)
                && getConfig().getBoolean("fun.random-funny-lines", true)) {

            String joke = getRandomFunnyLine();
            if (joke != null && !joke.isBlank()) {
                broadcastToStaffAndConsole(color(joke));
            }
        }
    }

    /**
     * Staff need dirttaxes.notify. The staff and console targets are toggled separately, and with
     * both off the message goes nowhere.
     */
    private void broadcastToStaffAndConsole(String message) {
        if (getConfig().getBoolean("announcement.notify-online-staff", true)) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("dirttaxes.notify")) {
                    player.sendMessage(message);
                }
            }
        }

        if (getConfig().getBoolean("announcement.log-to-console", true)) {
            Bukkit.getConsoleSender().sendMessage(message);
        }
    }

    /**
     * Appends to any existing list, so several cycles while a player is away queue several
     * messages. Colour codes stay raw here and are translated in handleJoin. Nothing is saved
     * here; the caller does that.
     */
    private void storeJoinMessages(UUID uuid, double amountTaken, double newBalance) {
        String path = "players." + uuid + ".messages";
        List<String> messages = pendingConfig.getStringList(path);

        String joinMessage = getConfig().getString(
                "announcement.join-message",
                "&6IRS &8- &eTook &c$%amount% &efrom your account while you were away. New balance: &a$%new_balance%"
        );

        joinMessage = joinMessage
                .replace("%amount%", formatMoney(amountTaken))
                .replace("%new_balance%", formatMoney(newBalance));

        messages.add(joinMessage);

        if (getConfig().getBoolean("fun.enabled", true)
                && getConfig().getBoolean("fun.send-funny-line-to-player", true)
                && getConfig().getBoolean("fun.random-funny-lines", true)) {

            String joke = getRandomFunnyLine();
            if (joke != null && !joke.isBlank()) {
                messages.add(joke);
            }
        }

        pendingConfig.set(path, messages);
    }

    /**
     * Returns null for an empty list, and both callers skip null or blank lines.
     */
    private String getRandomFunnyLine() {
        List<String> funnyLines = getConfig().getStringList("fun.funny-lines");
        if (funnyLines.isEmpty()) {
            return null;
        }
        return funnyLines.get(random.nextInt(funnyLines.size()));
    }

    private void savePendingMessages() {
        if (pendingConfig == null || pendingFile == null) {
            return;
        }
        try {
            pendingConfig.save(pendingFile);
        } catch (IOException e) {
            getLogger().severe("Failed to save pending_messages.yml");
            e.printStackTrace();
        }
    }

    private double roundMoney(double amount) {
        // Rounds half up to cents: 0.125 becomes 12.5, which rounds to 13, giving 0.13.
        return Math.round(amount * 100.0D) / 100.0D;
    }

    private boolean sameMoney(double a, double b) {
        // Tolerance is under one cent, so 100.00 and 100.005 count as unchanged.
        return Math.abs(a - b) < 0.009D;
    }

    private String formatMoney(double amount) {
        return moneyFormat.format(amount);
    }

    private String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    private String msg(String path) {
        // A missing key falls back to the path itself, so an absent message prints its own key.
        return color(getConfig().getString(path, path));
    }

    private String prefixed(String path) {
        return msg("messages.prefix") + msg(path);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments, shows the info line and the usage line, guarded by dirttaxes.use.
        if (args.length == 0) {
            if (!sender.hasPermission("dirttaxes.use")) {
                sender.sendMessage(prefixed("messages.no-permission"));
                return true;
            }

            String info = msg("messages.info")
                    .replace("%rate%", String.valueOf(getConfig().getDouble("tax.rate-percent", 5.0D)))
                    .replace("%interval%", String.valueOf(getConfig().getLong("tax.interval-minutes", 1440L)))
                    .replace("%maxdebt%", formatMoney(getConfig().getDouble("tax.max-debt", -1_000_000D)));

            sender.sendMessage(msg("messages.prefix") + info);
            sender.sendMessage(msg("messages.prefix") + msg("messages.usage"));
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);

        switch (sub) {
            case "reload" -> {
                if (!sender.hasPermission("dirttaxes.reload")) {
                    sender.sendMessage(prefixed("messages.no-permission"));
                    return true;
                }

                reloadConfig();
                // Rescheduling after reload applies a changed interval and restarts the countdown.
                // The startup check is not run again.
                scheduleTaxTask();
                sender.sendMessage(prefixed("messages.reloaded"));
                return true;
            }

            case "info" -> {
                if (!sender.hasPermission("dirttaxes.use")) {
                    sender.sendMessage(prefixed("messages.no-permission"));
                    return true;
                }

                String info = msg("messages.info")
                        .replace("%rate%", String.valueOf(getConfig().getDouble("tax.rate-percent", 5.0D)))
                        .replace("%interval%", String.valueOf(getConfig().getLong("tax.interval-minutes", 1440L)))
                        .replace("%maxdebt%", formatMoney(getConfig().getDouble("tax.max-debt", -1_000_000D)));

                sender.sendMessage(msg("messages.prefix") + info);
                return true;
            }

            case "setrate" -> {
                if (!sender.hasPermission("dirttaxes.setrate")) {
                    sender.sendMessage(prefixed("messages.no-permission"));
                    return true;
                }

                if (args.length < 2) {
                    sender.sendMessage(prefixed("messages.usage"));
                    return true;
                }

                Double val = parseDouble(args[1]);
                if (val == null) {
                    sender.sendMessage(prefixed("messages.invalid-number"));
                    return true;
                }

                // A rate of 0 is accepted, but minimum-tax still charges positive balances.
                if (val < 0.0D) {
                    sender.sendMessage(prefixed("messages.rate-must-be-nonnegative"));
                    return true;
                }

                getConfig().set("tax.rate-percent", val);
                saveConfig();

                sender.sendMessage(prefixed("messages.set-rate-success").replace("%rate%", String.valueOf(val)));
                return true;
            }

            case "setmaxdebt" -> {
                if (!sender.hasPermission("dirttaxes.setmaxdebt")) {
                    sender.sendMessage(prefixed("messages.no-permission"));
                    return true;
                }

                if (args.length < 2) {
                    sender.sendMessage(prefixed("messages.usage"));
                    return true;
                }

                Double val = parseDouble(args[1]);
                if (val == null) {
                    sender.sendMessage(prefixed("messages.invalid-number"));
                    return true;
                }

                // Zero is accepted and positive values are refused, which matches the clamp in
                // taxSinglePlayer.
                if (val > 0.0D) {
                    sender.sendMessage(prefixed("messages.max-debt-must-be-negative"));
                    return true;
                }

                getConfig().set("tax.max-debt", val);
                saveConfig();

                sender.sendMessage(prefixed("messages.set-max-debt-success")
                        .replace("%maxdebt%", formatMoney(val)));
                return true;
            }

            case "setinterval" -> {
                if (!sender.hasPermission("dirttaxes.setinterval")) {
                    sender.sendMessage(prefixed("messages.no-permission"));
                    return true;
                }

                if (args.length < 2) {
                    sender.sendMessage(prefixed("messages.usage"));
                    return true;
                }

                Long val = parseLong(args[1]);
                if (val == null) {
                    sender.sendMessage(prefixed("messages.invalid-number"));
                    return true;
                }

                if (val <= 0L) {
                    sender.sendMessage(prefixed("messages.interval-must-be-positive"));
                    return true;
                }

                getConfig().set("tax.interval-minutes", val);
                saveConfig();
                // Restarts the timer, so the next cycle is a full new interval away.
                scheduleTaxTask();

                sender.sendMessage(prefixed("messages.set-interval-success")
                        .replace("%interval%", String.valueOf(val)));
                return true;
            }

            case "forcetax" -> {
                if (!sender.hasPermission("dirttaxes.forcetax")) {
                    sender.sendMessage(prefixed("messages.no-permission"));
                    return true;
                }

                if (args.length >= 2) {
                    // A lookup by name can return a profile for a name that never joined;
                    // hasPlayedBefore filters those out unless the player is online.
                    OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                    if (target == null || target.getName() == null || (!target.hasPlayedBefore() && !target.isOnline())) {
                        sender.sendMessage(prefixed("messages.player-not-found"));
                        return true;
                    }

                    // The return value is not used, so the reply is the same whether or not money
                    // changed.
                    taxSinglePlayer(target, true);
                    sender.sendMessage(prefixed("messages.force-tax-player-success")
                            .replace("%player%", target.getName()));
                    return true;
                }

                // Applies the same offline-time filter as the timer. With tax.enabled off it does
                // nothing but still reports success.
                runOfflineTaxCycle();
                sender.sendMessage(prefixed("messages.force-tax-all-success"));
                return true;
            }

            default -> {
                sender.sendMessage(prefixed("messages.usage"));
                return true;
            }
        }
    }

    private Double parseDouble(String input) {
        try {
            return Double.parseDouble(input);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private Long parseLong(String input) {
        try {
            return Long.parseLong(input);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument completes subcommands; the second completes known player names, only
        // after forcetax.
        if (args.length == 1) {
            List<String> subs = new ArrayList<>();
            subs.add("reload");
            subs.add("info");
            subs.add("setrate");
            subs.add("setmaxdebt");
            subs.add("setinterval");
            subs.add("forcetax");
            return partial(args[0], subs);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("forcetax")) {
            List<String> names = new ArrayList<>();
            for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
                if (player.getName() != null) {
                    names.add(player.getName());
                }
            }
            return partial(args[1], names);
        }

        return Collections.emptyList();
    }

    /**
     * Case-insensitive prefix match that keeps each option's original case; empty input matches
     * every option.
     */
    private List<String> partial(String input, List<String> options) {
        String lowered = input.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lowered)) {
                matches.add(option);
            }
        }
        return matches;
    }
}
