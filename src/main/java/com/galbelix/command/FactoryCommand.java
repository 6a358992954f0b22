/*
 * Handles /factory and its tab completion. onCommand lowercases the first argument and answers
 * anything outside SUBCOMMANDS with the usage list. It then checks the galbelix.admin permission
 * for admin and reload, and lets reload run for any sender. Every other subcommand needs a player:
 * the menu subcommands hand off to the plugin's GUI layer, while buy, order and stats run their
 * own checks against the economy, order book and stats stores reached through the plugin. Every
 * path returns true, so Bukkit never adds the command's own usage text; usage here is the only
 * help.
 */
package com.galbelix.command;

import com.galbelix.GalbeLixPlugin;
import com.galbelix.model.FactoryOrder;
import com.galbelix.model.MachineCategory;
import com.galbelix.model.MachineType;
import com.galbelix.model.PlacedMachine;
import com.galbelix.util.Texts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * /factory: the player's way to the guide, shop, orders and stats, and the admin's to the admin
 * menu and reload. Only reload runs from the console.
 */
public class FactoryCommand implements CommandExecutor, TabCompleter {
    /**
     * Serves as the whitelist in onCommand and as the first-argument completions. A new subcommand
     * therefore needs an entry here and a case in the switch; an entry without a case would pass
     * every check and only return true.
     */
    private static final List<String> SUBCOMMANDS = List.of("guide", "shop", "buy", "recipes", "orders", "order", "stats", "balance", "admin", "reload");
    /**
     * Each call reads the stores and menus through the plugin afresh, so this class holds no copy
     * of them that a reload could leave stale.
     */
    private final GalbeLixPlugin plugin;

    public FactoryCommand(GalbeLixPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No argument becomes the empty string, which SUBCOMMANDS lacks, so a bare /factory falls
        // to usage. Locale.ROOT makes "GUIDE" match "guide" whatever the server's default locale.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        if (!SUBCOMMANDS.contains(sub)) {
            usage(sender, label);
            return true;
        }
        // This check runs before the sender-type check, so a sender lacking the permission is
        // refused here even where it would also fail the player check.
        if ((sub.equals("admin") || sub.equals("reload")) && !sender.hasPermission("galbelix.admin")) {
            sender.sendMessage(plugin.msg("no-permission"));
            return true;
        }
        // reload is handled before the Player check, which makes it the only subcommand the
        // console can run. The counts are read after reloadFactory, so they describe the reloaded
        // files.
        if (sub.equals("reload")) {
            plugin.reloadFactory();
            sender.sendMessage(plugin.msg("&aGalbeLix reloaded: &f" + plugin.machines().types().size() + " &amachine types, &f" + plugin.machines().recipes().size() + " &arecipes."));
            return true;
        }
        // The pattern binds player for the switch below. Each remaining subcommand opens a menu or
        // uses the player's UUID, so a console gets this message naming the subcommand it tried.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.msg("&c/" + label + " " + sub + " can only be used by a player."));
            return true;
        }
        switch (sub) {
            case "guide" -> plugin.guis().openGuide(player);
            case "shop" -> plugin.guis().openShop(player);
            case "recipes" -> plugin.guis().openRecipes(player);
            // The orders menu opens at page index 0.
            case "orders" -> plugin.guis().openOrders(player, 0, null);
            case "admin" -> plugin.guis().openAdminShop(player);
            case "buy" -> buy(player, label, args);
            case "order" -> order(player, label, args);
            case "stats" -> stats(player);
            // When the economy is not ready, the player gets its reason instead of a balance, the
            // same check buy and create make before touching money.
            case "balance" -> player.sendMessage(plugin.economy().ready()
                    ? plugin.msg("&7Balance: &a$" + plugin.guis().format(plugin.economy().balance(player.getUniqueId())) + " &8(" + plugin.economy().economyName() + ")")
                    : plugin.msg("&c" + plugin.economy().unavailableReason()));
        }
        return true;
    }

    /**
     * Sends one line per subcommand, each prefixed with the label as typed, so an alias shows up
     * in the help. The list is written out here and is not built from SUBCOMMANDS.
     */
    private void usage(CommandSender sender, String label) {
        sender.sendMessage(plugin.msg("&bGalbeLix commands:"));
        for (String line : List.of("guide &7- the factory guide", "shop &7- buy machines", "buy <machine> &7- buy one machine",
                "recipes &7- every machine's recipes", "orders &7- deliver to open orders",
                "order create <item> <amount> <price> &7- pay up front for items", "order claimall &7- collect delivered items",
                "order cancel <id> &7- close your order and get the rest back", "stats &7- your factory level and limits",
                "balance &7- your money", "admin &7- free machines (admin)", "reload &7- reload the files (admin)")) {
            sender.sendMessage(plugin.msg("&f/" + label + " " + line));
        }
    }

    /**
     * Follows the shop's buy button; storage types are not sold, so they read as unknown.
     */
    private void buy(Player player, String label, String[] args) {
        // The checks run in this order: missing argument, unknown or storage type, economy state,
        // then the charge. No money moves unless every earlier check has passed.
        if (args.length < 2) {
            player.sendMessage(plugin.msg("&cUse /" + label + " buy <machine>."));
            return;
        }
        MachineType type = plugin.machines().type(args[1]);
        if (type == null || type.category() == MachineCategory.STORAGE) {
            player.sendMessage(plugin.msg("unknown-machine").replace("%machine%", args[1]));
            return;
        }
        if (!plugin.economy().ready()) {
            player.sendMessage(plugin.msg("&cCannot buy: " + plugin.economy().unavailableReason()));
            return;
        }
        // The price comes from the shop menu's own pricing, so the command and the shop button
        // charge the same, for example $300 for the furnace.
        double price = plugin.guis().shopPrice(type);
        plugin.economy().ensurePlayer(player);
        // When take returns false, no item is given and the message names the full price, for
        // example "You need $1500 for that." for a 1500 machine at a balance of 1000.
        if (!plugin.economy().take(player.getUniqueId(), price)) {
            player.sendMessage(plugin.msg("not-enough-money").replace("%amount%", plugin.guis().format(price)));
            return;
        }
        // What does not fit is dropped at the player's feet, as the shop does.
        for (ItemStack rest : player.getInventory().addItem(plugin.items().machineItem(type, 1)).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), rest);
        }
        // strip removes the display name's colour codes so the message's own colours apply around
        // it.
        player.sendMessage(plugin.msg("bought").replace("%item%", Texts.strip(type.displayName())).replace("%price%", plugin.guis().format(price)));
    }

    private void order(Player player, String label, String[] args) {
        // A missing action becomes the empty string, which matches no branch and reaches the usage
        // line. Each branch also checks its own argument count, so "cancel" without an id gets the
        // usage line rather than an index error.
        String action = args.length < 2 ? "" : args[1].toLowerCase(Locale.ROOT);
        if (action.equals("claimall")) {
            player.sendMessage(plugin.msg("&aClaimed &f" + plugin.orders().claimAll(player) + " &aitems."));
        } else if (action.equals("cancel") && args.length >= 3) {
            // A non-numeric id becomes 0 through parseInt, and both the lookup and cancel receive
            // that 0.
            int id = parseInt(args[2]);
            FactoryOrder order = plugin.orders().order(id);
            // cancel refunds only an open order, so the refund is read before it runs.
            double refund = order == null || order.closed() ? 0 : order.remainingEscrow();
            // The failure message echoes args[2] as typed rather than the parsed id, so "abc"
            // shows as #abc. A second cancel of a closed order that succeeds reports $0, because
            // the refund above is 0.
            player.sendMessage(plugin.orders().cancel(player, id)
                    ? plugin.msg("&aOrder &f#" + id + " &ais cancelled; &f$" + plugin.guis().format(refund) + " &ais refunded.")
                    : plugin.msg("&cOrder &f#" + args[2] + " &cwas not cancelled: it is not yours, does not exist, or the economy is not ready."));
        } else if (action.equals("create") && args.length >= 5) {
            create(player, args);
        } else {
            player.sendMessage(plugin.msg("&cUse /" + label + " order create <item> <amount> <price>, /" + label + " order claimall or /" + label + " order cancel <id>."));
        }
    }

    private void create(Player player, String[] args) {
        // matchMaterial ignores case, so "cobblestone" finds COBBLESTONE. Null means no such
        // material, for example "blorp".
        Material material = Material.matchMaterial(args[2]);
        if (material == null) {
            player.sendMessage(plugin.msg("&cUnknown item: &f" + args[2] + "&c."));
            return;
        }
        // "ten" and "0" both land in the refusal below, because parseInt turns "ten" into 0; one
        // message covers non-numbers and non-positive amounts.
        int amount = parseInt(args[3]);
        if (amount <= 0) {
            player.sendMessage(plugin.msg("&cThe amount must be a whole number above 0."));
            return;
        }
        double price;
        // An unparseable price becomes 0, so it meets the same refusal as zero or a negative
        // price.
        try { price = Double.parseDouble(args[4]); } catch (NumberFormatException ex) { price = 0; }
        // Written as !(price > 0) so that NaN, which fails every comparison and parses as a double
        // from "NaN", is refused too.
        if (!(price > 0)) {
            player.sendMessage(plugin.msg("&cThe price must be a number above 0."));
            return;
        }
        // price is the total paid up front for all the items, not a per-item price. create returns
        // null when it refuses.
        FactoryOrder order = plugin.orders().create(player, material, amount, price);
        if (order != null) {
            player.sendMessage(plugin.msg("&aOrder &f#" + order.id() + " &acreated: &f" + amount + "x " + plugin.orders().nice(material) + " &afor &f$" + plugin.guis().format(price) + "&a."));
            return;
        }
        // create gives no reason, so the command names the one that holds, in create's own order.
        double minimum = plugin.getConfig().getDouble("orders.minimum-price-per-item", 0.01);
        // For a price of 0.05 over 10 items, 0.005 per item is below the default 0.01, so the
        // minimum is named. Lack of money is reported only when the economy is ready and the
        // minimum holds.
        if (!plugin.economy().ready()) player.sendMessage(plugin.msg("&cCannot create the order: " + plugin.economy().unavailableReason()));
        else if (price / amount < minimum) player.sendMessage(plugin.msg("&cThe price per item must be at least &f$" + plugin.guis().format(minimum) + "&c."));
        else player.sendMessage(plugin.msg("not-enough-money").replace("%amount%", plugin.guis().format(price)));
    }

    /**
     * The level, figures and limits come from the stats store, but the counts of placed machines
     * are made here by walking every placed machine on the server.
     */
    private void stats(Player player) {
        var stats = plugin.stats();
        var id = player.getUniqueId();
        int sources = 0;
        int machines = 0;
        // Counted as placement counts them: a machine whose type is gone counts toward neither.
        for (PlacedMachine machine : plugin.machines().placedMachines().values()) {
            MachineType type = plugin.machines().type(machine.machineId());
            // Only the caller's machines count. Sources are tallied apart from every other
            // category, storage included, matching the two limits shown below.
            if (type == null || !machine.owner().equals(id)) continue;
            if (type.category() == MachineCategory.SOURCE) sources++; else machines++;
        }
        player.sendMessage(plugin.msg("&bFactory level &f" + stats.level(id) + " &7(" + plugin.guis().format(stats.xp(id)) + " XP)"));
        player.sendMessage(plugin.msg("&7Items sold: &f" + stats.itemsSold(id) + " &7Items processed: &f" + stats.itemsProcessed(id)
                + " &7Money earned: &a$" + plugin.guis().format(stats.moneyEarned(id))));
        player.sendMessage(plugin.msg("&7Sources: &f" + sources + "&8/&f" + stats.sourceLimit(id) + " &7Machines: &f" + machines + "&8/&f" + stats.machineLimit(id)));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        // Suggestions are given only for the first argument, the buy machine and the order action.
        // Other positions get an empty list, not null, so Bukkit offers no player names.
        if (args.length == 1) options.addAll(SUBCOMMANDS);
        else if (args.length == 2 && args[0].equalsIgnoreCase("buy")) {
            // Storage types are left out, as buy refuses them.
            for (MachineType type : plugin.machines().types()) if (type.category() != MachineCategory.STORAGE) options.add(type.id());
        } else if (args.length == 2 && args[0].equalsIgnoreCase("order")) options.addAll(List.of("create", "claimall", "cancel"));
        // The last argument is the one being typed. After "buy " it is empty, which every option
        // starts with, so all options remain; "b" keeps buy and balance.
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(typed));
        return options;
    }

    /**
     * Text that does not parse becomes 0, which every caller refuses.
     */
    private int parseInt(String raw) {
        try { return Integer.parseInt(raw); } catch (NumberFormatException ex) { return 0; }
    }
}
