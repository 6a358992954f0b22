/*
 * Connects factory machines to blocks, players and menus through Bukkit events. Placing an item
 * tagged with a machine id registers a machine after per-player limits and a facing are worked
 * out, while breaking the block or the menu's pickup action unregisters it and hands the item
 * back. Right-clicking a registered block opens its machine menu; every click in a menu whose top
 * inventory belongs to a FactoryGuiHolder is cancelled and routed by the holder's type string to a
 * handler that reads an action string stored on the clicked item. Ownership is checked with the
 * same config flag and admin bypass when breaking, interacting and acting in the machine menu.
 * Automatic item transfers into or out of a registered machine block are blocked.
 */
package com.galbelix.listener;

import com.galbelix.GalbeLixPlugin;
import com.galbelix.gui.FactoryGuiHolder;
import com.galbelix.model.FactoryOrder;
import com.galbelix.model.MachineCategory;
import com.galbelix.model.MachineType;
import com.galbelix.model.PlacedMachine;
import com.galbelix.model.Recipe;
import com.galbelix.util.LocationKey;
import com.galbelix.util.Texts;

import java.util.HashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class MachineListener implements Listener {
    /**
     * Every call goes through the plugin's services (machines, economy, GUIs, items, orders,
     * stats) rather than holding state here.
     */
    private final GalbeLixPlugin plugin;

    public MachineListener(GalbeLixPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Ensures an economy record on every join, then gives the starter kit at most once per player
     * unless config turns the feature off (default on).
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        plugin.economy().ensurePlayer(player);
        if (!plugin.getConfig().getBoolean("starter.give-on-first-join", true)) return;
        if (plugin.economy().hasStarter(player.getUniqueId())) return;
        plugin.starter().giveStarter(player);
        // Marking after giving means a player whose kit was handed out will not get another on
        // later joins.
        plugin.economy().markStarter(player.getUniqueId());
    }

    /**
     * HIGHEST with ignoreCancelled runs after lower-priority listeners and skips placements they
     * already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        ItemStack hand = event.getItemInHand();
        if (hand == null || !hand.hasItemMeta()) return;

        ItemMeta meta = hand.getItemMeta();
        String machineId = meta.getPersistentDataContainer().get(plugin.items().machineKey(), PersistentDataType.STRING);
        // Only items carrying a string under the machine key are machines; everything else places
        // normally.
        if (machineId == null) return;

        MachineType type = plugin.machines().type(machineId);
        if (type == null) {
            // A tagged item whose id no longer resolves is cancelled so it is not placed as an
            // ordinary block.
            event.setCancelled(true);
            event.getPlayer().sendMessage(plugin.msg("unknown-machine").replace("%machine%", machineId));
            return;
        }

        Player player = event.getPlayer();
        if (!canPlaceMore(player, type)) {
            event.setCancelled(true);
            return;
        }
        BlockFace facing = resolveFacing(event.getBlockPlaced(), player);
        boolean placed = plugin.machines().placeMachine(player, event.getBlockPlaced().getLocation(), machineId, facing);
        // If the registry refuses the spot, cancelling removes the block and leaves the item in
        // hand.
        if (!placed) {
            event.setCancelled(true);
            return;
        }
        plugin.machines().playEffect(machineId, event.getBlockPlaced().getLocation());
        player.sendMessage(plugin.msg("machine-placed").replace("%machine%", Texts.strip(type.displayName())));
    }

    /**
     * Counts the player's placed machines in two buckets, sources and everything else, and
     * compares the bucket the new type belongs to against its own limit. Machines whose type no
     * longer resolves count in neither bucket. Example: source limit 3 and three owned sources
     * gives 3 >= 3, so a fourth source is refused, while a non-source is still judged only against
     * the machine limit. Admins skip both limits.
     */
    private boolean canPlaceMore(Player player, MachineType type) {
        if (player.hasPermission("galbelix.admin")) return true;
        long sources = plugin.machines().placedMachines().values().stream()
                .filter(m -> m.owner().equals(player.getUniqueId()))
                .filter(m -> { var t = plugin.machines().type(m.machineId()); return t != null && t.category() == MachineCategory.SOURCE; })
                .count();
        long machines = plugin.machines().placedMachines().values().stream()
                .filter(m -> m.owner().equals(player.getUniqueId()))
                .filter(m -> { var t = plugin.machines().type(m.machineId()); return t != null && t.category() != MachineCategory.SOURCE; })
                .count();
        if (type.category() == MachineCategory.SOURCE && sources >= plugin.stats().sourceLimit(player.getUniqueId())) {
            player.sendMessage(plugin.msg("&cSource limit reached. Sell items to level your factory."));
            return false;
        }
        if (type.category() != MachineCategory.SOURCE && machines >= plugin.stats().machineLimit(player.getUniqueId())) {
            player.sendMessage(plugin.msg("&cMachine limit reached. Sell items to level your factory."));
            return false;
        }
        return true;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        PlacedMachine machine = plugin.machines().machineAt(event.getBlock().getLocation());
        if (machine == null) return;
        Player player = event.getPlayer();
        // Protection defaults to on; when enabled, only the owner or an admin may break the block.
        if (plugin.getConfig().getBoolean("protection.enabled", true)
                && !machine.owner().equals(player.getUniqueId())
                && !player.hasPermission("galbelix.admin")) {
            event.setCancelled(true);
            player.sendMessage(plugin.msg("&cYou do not own this factory block."));
            return;
        }

        MachineType type = plugin.machines().type(machine.machineId());
        // Vanilla drops are suppressed so the only thing returned is the tagged machine item, and
        // nothing is given if the type is unknown.
        event.setDropItems(false);
        if (type != null) giveOrDrop(player, plugin.items().machineItem(type, 1));
        plugin.machines().removeMachine(event.getBlock().getLocation(), true);
        // Falls back to the raw stored id in the message when the type cannot be resolved.
        player.sendMessage(plugin.msg("machine-picked-up").replace("%machine%", type == null ? machine.machineId() : Texts.strip(type.displayName())));
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Only the main-hand event is handled, so one right-click does not open the menu twice.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        if (block == null) return;
        PlacedMachine machine = plugin.machines().machineAt(block.getLocation());
        if (machine == null) return;

        ItemStack held = event.getItem();
        boolean holdingPlaceableBlock = held != null && held.getType() != Material.AIR && held.getType().isBlock();
        // Sneaking with a placeable block lets the player build against the machine instead of
        // opening its menu.
        if (event.getPlayer().isSneaking() && holdingPlaceableBlock) return;

        if (plugin.getConfig().getBoolean("protection.enabled", true)
                && !machine.owner().equals(event.getPlayer().getUniqueId())
                && !event.getPlayer().hasPermission("galbelix.admin")) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(plugin.msg("&cYou do not own this factory block."));
            return;
        }

        // Cancelling stops the block's own vanilla use from running alongside the menu.
        event.setCancelled(true);
        plugin.guis().openMachine(event.getPlayer(), machine);
    }

    /**
     * Uses the placed block's own horizontal facing when it has one; otherwise the machine faces
     * back toward the player. Example: a player facing east places a non-directional block, so the
     * machine faces west. A vertical block facing falls through to the player-based rule.
     */
    private BlockFace resolveFacing(Block block, Player player) {
        var data = block.getBlockData();
        if (data instanceof Directional directional) {
            BlockFace face = horizontal(directional.getFacing());
            if (face != null) return face;
        }
        // Without a directional block, the machine faces back toward the player
        BlockFace face = horizontal(player.getFacing());
        return face == null ? BlockFace.NORTH : face.getOppositeFace();
    }

    /**
     * Keeps the four cardinal faces and returns null for up, down and any other face, which
     * callers treat as no usable direction.
     */
    private BlockFace horizontal(BlockFace face) {
        if (face == BlockFace.NORTH || face == BlockFace.SOUTH || face == BlockFace.EAST || face == BlockFace.WEST) return face;
        return null;
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryMove(InventoryMoveItemEvent event) {
        // Either side being a machine block cancels the transfer, so nothing is pushed into or
        // pulled out of a machine automatically.
        if (isRegisteredMachineHolder(event.getSource().getHolder()) || isRegisteredMachineHolder(event.getDestination().getHolder())) {
            event.setCancelled(true);
        }
    }

    private boolean isRegisteredMachineHolder(InventoryHolder holder) {
        // Only block-backed holders can be machines; any other holder returns false.
        if (holder instanceof BlockState state) {
            return plugin.machines().machineAt(state.getLocation()) != null;
        }
        return false;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        InventoryHolder holder = top.getHolder();
        // Only menus built on FactoryGuiHolder are handled; the check uses the top inventory, so
        // clicks in the player's own lower inventory are also cancelled while such a menu is open.
        if (!(holder instanceof FactoryGuiHolder guiHolder)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;

        ItemStack clicked = event.getCurrentItem();
        // Items with no action tag are decoration and do nothing.
        if (clicked == null || clicked.getType() == Material.AIR || !clicked.hasItemMeta()) return;
        String action = clicked.getItemMeta().getPersistentDataContainer().get(plugin.guis().actionKey(), PersistentDataType.STRING);
        if (action == null) return;

        // The holder's type picks the handler; an unrecognised type leaves the click cancelled
        // with no action.
        switch (guiHolder.type()) {
            case "shop" -> handleShop(player, action);
            case "admin_shop" -> handleAdminShop(player, action);
            case "guide" -> handleGuide(player, action);
            case "recipes" -> handleRecipes(player, action);
            case "machine" -> handleMachine(player, guiHolder.data(), action);
            case "recipe_select" -> handleRecipeSelect(player, guiHolder.data(), action);
            case "orders" -> handleOrders(player, guiHolder.data(), action);
        }
    }

    /**
     * Guide buttons only navigate; the orders board opens at page 0 with no board location.
     */
    private void handleGuide(Player player, String action) {
        if (action.equals("open_shop")) {
            plugin.guis().openShop(player);
        } else if (action.equals("open_recipes")) {
            plugin.guis().openRecipes(player);
        } else if (action.equals("open_orders")) {
            plugin.guis().openOrders(player, 0, null);
        }
    }

    private void handleRecipes(Player player, String action) {
        // A malformed page number falls back to page 0 through parsePage.
        if (action.startsWith("recipes_tree:")) {
            plugin.guis().openRecipeTree(player, parsePage(action.substring("recipes_tree:".length())));
            return;
        }
        if (action.startsWith("recipes_machine:")) {
            // Expects "recipes_machine:<machine>:<page>", as addRecipeNav and the recipe map write it.
            String[] parts = action.split(":");
            if (parts.length < 3) return;
            int page = parsePage(parts[2]);
            plugin.guis().openMachineRecipes(player, parts[1], page);
        }
    }

    private void handleRecipeSelect(Player player, String data, String action) {
        // Holder data is the location key, optionally followed by a pipe and more text; only the
        // part before the first pipe is used.
        String[] dataParts = data.split("\\|", 2);
        Location loc = LocationKey.from(dataParts[0]);
        if (loc == null) return;
        PlacedMachine machine = plugin.machines().machineAt(loc);
        // If the machine was removed while the menu was open, the menu closes instead of acting on
        // a missing machine.
        if (machine == null) {
            player.closeInventory();
            return;
        }

        if (action.equals("back_machine")) {
            plugin.guis().openMachine(player, machine);
            return;
        }
        if (action.startsWith("recipe_select_page:")) {
            plugin.guis().openRecipeSelect(player, machine, parsePage(action.substring("recipe_select_page:".length())));
            return;
        }
        if (action.startsWith("lock_recipe:")) {
            String recipeId = action.substring("lock_recipe:".length());
            Recipe recipe = plugin.machines().recipe(recipeId);
            // The recipe must exist and belong to this machine's type, compared
            // case-insensitively; otherwise the click is ignored.
            if (recipe == null || !recipe.machineId().equalsIgnoreCase(machine.machineId())) return;
            machine.selectedRecipeId(recipeId);
            // Clearing the active recipe and remaining ticks makes the machine start over under
            // the newly locked recipe rather than finish the old one.
            machine.activeRecipeId(null);
            machine.remainingTicks(0);
            plugin.machines().savePlacedMachines();
            player.sendMessage(plugin.msg("&aRecipe locked to &f" + recipe.id() + "&a."));
            plugin.guis().openMachine(player, machine);
        }
    }

    private void handleOrders(Player player, String data, String action) {
        if (action.equals("orders_open") || action.equals("orders_home")) {
            plugin.guis().openOrders(player, 0, null);
            return;
        }
        // Board-context data looks like "board|K|x"; the key is the text between the prefix and
        // the last pipe, K in this example.
        if (action.equals("back_machine") && data.startsWith("board|")) {
            String locKey = data.substring("board|".length(), data.lastIndexOf('|'));
            Location loc = LocationKey.from(locKey);
            if (loc != null) {
                PlacedMachine machine = plugin.machines().machineAt(loc);
                if (machine != null) plugin.guis().openMachine(player, machine);
            }
            return;
        }
        if (action.startsWith("orders_page:")) {
            int page = parsePage(action.substring("orders_page:".length()));
            // Keeping the board key while paging keeps the view tied to the same board; outside a
            // board it stays null.
            String board = data.startsWith("board|")
                    ? data.substring("board|".length(), data.lastIndexOf('|'))
                    : null;
            plugin.guis().openOrders(player, page, board);
            return;
        }
        if (action.startsWith("orders_my_page:")) {
            plugin.guis().openMyOrders(player, parsePage(action.substring("orders_my_page:".length())));
            return;
        }
        if (action.startsWith("order_deliver:")) {
            // Order ids go through parsePage, so a malformed id becomes 0.
            int id = parsePage(action.substring("order_deliver:".length()));
            // Integer.MAX_VALUE passes no cap of its own, leaving the amount to what
            // deliverFromInventory accepts from the inventory.
            var result = plugin.orders().deliverFromInventory(player, id, Integer.MAX_VALUE);
            if (result.accepted() > 0) {
                player.sendMessage(plugin.msg("&aDelivered &f" + result.accepted() + " &aitems for &f$" + plugin.guis().format(result.paid()) + "&a."));
            } else {
                player.sendMessage(plugin.msg("&c" + result.message()));
            }
            // After any delivery attempt the general board reopens at page 0, whatever page or
            // board was showing.
            plugin.guis().openOrders(player, 0, null);
            return;
        }
        if (action.startsWith("order_claim:")) {
            int id = parsePage(action.substring("order_claim:".length()));
            var result = plugin.orders().claim(player, id, 0);
            if (result.claimed() > 0) {
                player.sendMessage(plugin.msg("&aClaimed &f" + result.claimed() + " &aitems."));
            } else {
                player.sendMessage(plugin.msg("&c" + result.message()));
            }
            plugin.guis().openMyOrders(player, 0);
            return;
        }
        if (action.startsWith("board_select_order:")) {
            int id = parsePage(action.substring("board_select_order:".length()));
            // Selecting an order needs board-context data and a machine still at that location;
            // any failure quietly ignores the click.
            if (!data.startsWith("board|")) return;
            String locKey = data.substring("board|".length(), data.lastIndexOf('|'));
            Location loc = LocationKey.from(locKey);
            if (loc == null) return;
            PlacedMachine machine = plugin.machines().machineAt(loc);
            if (machine == null) return;
            FactoryOrder order = plugin.orders().order(id);
            // The order must exist and still be accepting at the current time.
            if (order == null || !order.accepting(System.currentTimeMillis())) {
                player.sendMessage(plugin.msg("&cThat order is not open."));
                return;
            }
            machine.selectedOrderId(id);
            plugin.machines().savePlacedMachines();
            player.sendMessage(plugin.msg("&aOrder Board is now working on order &f#" + id + "&a."));
            plugin.guis().openMachine(player, machine);
        }
    }

    private void handleAdminShop(Player player, String action) {
        // The permission is checked on every click, so holding the menu open does not outlast
        // losing the permission.
        if (!player.hasPermission("galbelix.admin")) {
            player.sendMessage(plugin.msg("no-permission"));
            return;
        }
        if (!action.startsWith("admin_give:")) return;
        String id = action.substring("admin_give:".length());
        MachineType type = plugin.machines().type(id);
        if (type == null) {
            player.sendMessage(plugin.msg("unknown-machine").replace("%machine%", id));
            return;
        }
        giveOrDrop(player, plugin.items().machineItem(type, 1));
        player.sendMessage(plugin.msg("&aGave &f" + Texts.strip(type.displayName()) + "&a."));
    }

    private void handleShop(Player player, String action) {
        if (action.equals("shop_home")) {
            plugin.guis().openShop(player);
            return;
        }
        if (action.equals("open_recipes")) {
            plugin.guis().openRecipes(player);
            return;
        }
        if (action.startsWith("shop_category:")) {
            String[] parts = action.split(":");
            if (parts.length < 3) return;
            plugin.guis().openShopCategory(player, parts[1], parsePage(parts[2]));
            return;
        }
        // Buy actions look like "buy:<id>:<price>[:<category>[:<page>]]". Example:
        // "buy:drill:250:mining:1" charges 250 and reopens category mining at page 1, while
        // "buy:drill:250" reopens "all" at page 0. The price comes from the action string, not
        // from the machine type.
        if (!action.startsWith("buy:")) return;
        String[] parts = action.split(":");
        if (parts.length < 3) return;
        String id = parts[1];
        double price;
        // An unparsable price aborts the purchase without a message.
        try { price = Double.parseDouble(parts[2]); } catch (NumberFormatException ex) { return; }
        String reopenCategory = parts.length >= 4 ? parts[3] : "all";
        int reopenPage = parts.length >= 5 ? parsePage(parts[4]) : 0;

        MachineType type = plugin.machines().type(id);
        if (type == null) {
            player.sendMessage(plugin.msg("unknown-machine").replace("%machine%", id));
            return;
        }
        if (!plugin.economy().ready()) {
            player.sendMessage(plugin.msg("&cCannot buy: Vault + EssentialsX Economy is required."));
            return;
        }

        plugin.economy().ensurePlayer(player);
        // Money is taken before the item is given; if take fails nothing is handed out.
        if (!plugin.economy().take(player.getUniqueId(), price)) {
            player.sendMessage(plugin.msg("not-enough-money").replace("%amount%", plugin.guis().format(price)));
            return;
        }
        giveOrDrop(player, plugin.items().machineItem(type, 1));
        player.sendMessage(plugin.msg("bought")
                .replace("%item%", Texts.strip(type.displayName()))
                .replace("%price%", plugin.guis().format(price)));
        plugin.guis().openShopCategory(player, reopenCategory, reopenPage);
    }

    /**
     * The holder data here is the machine's location key alone.
     */
    private void handleMachine(Player player, String locationKey, String action) {
        Location loc = LocationKey.from(locationKey);
        if (loc == null) return;
        PlacedMachine machine = plugin.machines().machineAt(loc);
        if (machine == null) {
            player.closeInventory();
            return;
        }
        MachineType type = plugin.machines().type(machine.machineId());
        if (type == null) return;
        // Ownership is checked again for each click, so actions stay limited to the owner or an
        // admin while the menu is open.
        if (plugin.getConfig().getBoolean("protection.enabled", true)
                && !machine.owner().equals(player.getUniqueId())
                && !player.hasPermission("galbelix.admin")) {
            player.sendMessage(plugin.msg("&cYou do not own this factory block."));
            return;
        }

        switch (action) {
            case "upgrade" -> {
                boolean upgraded = plugin.machines().upgrade(player, machine);
                if (!upgraded) player.sendMessage(plugin.msg("&cCannot upgrade. Check money or max level."));
                plugin.guis().openMachine(player, machine);
            }
            case "toggle" -> {
                // Toggling saves right away so the enabled state survives a reload.
                machine.enabled(!machine.enabled());
                plugin.machines().savePlacedMachines();
                plugin.guis().openMachine(player, machine);
            }
            case "rotate" -> {
                plugin.machines().rotateMachine(machine);
                plugin.guis().openMachine(player, machine);
            }
            // Showing the area does not reopen the menu.
            case "area" -> plugin.machines().showMiningArea(player, machine);
            case "recipe_select" -> plugin.guis().openRecipeSelect(player, machine, 0);
            case "orders_board" -> plugin.guis().openOrders(player, 0, machine.locationKey());
            case "orders_my" -> plugin.guis().openMyOrders(player, 0);
            case "pickup" -> {
                // The menu closes first; then the item is given, the block cleared and the
                // registry entry removed, in that order.
                player.closeInventory();
                giveOrDrop(player, plugin.items().machineItem(type, 1));
                loc.getBlock().setType(Material.AIR);
                plugin.machines().removeMachine(loc, true);
                player.sendMessage(plugin.msg("machine-picked-up").replace("%machine%", Texts.strip(type.displayName())));
            }
        }
    }

    /**
     * Any non-integer text becomes 0; negative numbers pass through unchanged. It also parses
     * order ids.
     */
    private int parsePage(String raw) {
        try { return Integer.parseInt(raw); }
        catch (NumberFormatException ex) { return 0; }
    }

    private void giveOrDrop(Player player, ItemStack item) {
        // addItem returns whatever did not fit; each leftover stack is dropped at the player's
        // feet so nothing is lost to a full inventory.
        HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(item);
        for (ItemStack stack : leftover.values()) player.getWorld().dropItemNaturally(player.getLocation(), stack);
    }
}
