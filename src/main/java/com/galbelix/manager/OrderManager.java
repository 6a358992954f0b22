/*
 * Keeps buy orders in an insertion-ordered map keyed by id, mirrors them to orders.yml, and moves
 * money and items as orders run. create takes the full price from the buyer up front. deliver pays
 * workers per accepted item out of that price, and claim moves delivered items into the buyer's
 * inventory. cancel or expireOrders refunds what the order still holds and closes it. Each
 * mutating call rewrites the whole order section from the map, so load must run first or saving
 * would replace the stored orders with only those created since.
 */
package com.galbelix.manager;

import com.galbelix.GalbeLixPlugin;
import com.galbelix.model.FactoryOrder;
import com.galbelix.util.InventoryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class OrderManager {
    private final GalbeLixPlugin plugin;
    /**
     * Keyed by order id; LinkedHashMap keeps load and creation order, which allOrders exposes
     * directly as a live view.
     */
    private final Map<Integer, FactoryOrder> orders = new LinkedHashMap<>();
    /**
     * Next id to hand out; load raises it past every loaded id so new orders never reuse one.
     */
    private int nextId = 1;

    public OrderManager(GalbeLixPlugin plugin) { this.plugin = plugin; }

    public void load() {
        // Clearing first makes load a full reload rather than a merge with orders already in
        // memory.
        orders.clear();
        FileConfiguration cfg = file();
        // Starts from the stored counter (at least 1); the loop below bumps it further, e.g.
        // next-id 3 with a stored order 7 ends at 8.
        nextId = Math.max(1, cfg.getInt("next-id", 1));
        ConfigurationSection root = cfg.getConfigurationSection("orders");
        if (root == null) return;
        // Each key is an order id; a non-numeric key or a malformed buyer UUID throws, is logged
        // and skips only that order, while an unknown material is skipped without a log.
        for (String key : root.getKeys(false)) {
            try {
                int id = Integer.parseInt(key);
                ConfigurationSection sec = root.getConfigurationSection(key);
                if (sec == null) continue;
                UUID buyer = UUID.fromString(sec.getString("buyer", new UUID(0,0).toString()));
                Material material = Material.matchMaterial(sec.getString("material", "STONE"));
                if (material == null) continue;
                // Missing timestamps default to the load time, so an order stored without
                // expires-at gets closed by expireOrders on its next run.
                FactoryOrder order = new FactoryOrder(id, buyer, sec.getString("buyer-name", buyer.toString()), material,
                        sec.getInt("requested", 1), sec.getDouble("total-price", 0), sec.getLong("created-at", System.currentTimeMillis()), sec.getLong("expires-at", System.currentTimeMillis()));
                order.deliveredAmount(sec.getInt("delivered", 0));
                order.claimedAmount(sec.getInt("claimed", 0));
                order.paidOut(sec.getDouble("paid-out", 0));
                order.closed(sec.getBoolean("closed", false));
                orders.put(id, order);
                if (id >= nextId) nextId = id + 1;
            } catch (Exception ex) { plugin.getLogger().warning("Could not load order " + key + ": " + ex.getMessage()); }
        }
    }

    public void save() {
        FileConfiguration cfg = file();
        // Removing the whole section before rewriting drops entries for orders no longer in the
        // map.
        cfg.set("orders", null);
        cfg.set("next-id", nextId);
        for (FactoryOrder order : orders.values()) {
            String path = "orders." + order.id();
            cfg.set(path + ".buyer", order.buyer().toString());
            cfg.set(path + ".buyer-name", order.buyerName());
            cfg.set(path + ".material", order.material().name());
            cfg.set(path + ".requested", order.requestedAmount());
            cfg.set(path + ".delivered", order.deliveredAmount());
            cfg.set(path + ".claimed", order.claimedAmount());
            cfg.set(path + ".total-price", order.totalPrice());
            cfg.set(path + ".paid-out", order.paidOut());
            cfg.set(path + ".created-at", order.createdAtMillis());
            cfg.set(path + ".expires-at", order.expiresAtMillis());
            cfg.set(path + ".closed", order.closed());
        }
        plugin.configs().save("orders.yml");
    }

    public FactoryOrder create(Player buyer, Material material, int amount, double totalPrice) {
        // Null arguments or a non-positive amount or price yield null rather than an exception, so
        // callers must check for null.
        if (buyer == null || material == null || amount <= 0 || totalPrice <= 0) return null;
        if (!plugin.economy().ready()) return null;
        double minimumUnit = plugin.getConfig().getDouble("orders.minimum-price-per-item", 0.01);
        // Rejects orders whose per-item price is under the configured floor, e.g. 5.0 for 1000
        // items is 0.005 and fails against the 0.01 default.
        if (totalPrice / amount < minimumUnit) return null;
        // The full price is taken before the order exists; if the withdrawal fails nothing is
        // created and nextId is not consumed.
        if (!plugin.economy().take(buyer.getUniqueId(), totalPrice)) return null;
        long now = System.currentTimeMillis();
        // Expiry is at least one hour; 24 hours puts the deadline 86,400,000 ms after now.
        long hours = Math.max(1, plugin.getConfig().getLong("orders.expire-hours", 24));
        FactoryOrder order = new FactoryOrder(nextId++, buyer.getUniqueId(), buyer.getName(), material, amount, totalPrice, now, now + hours * 60L * 60L * 1000L);
        orders.put(order.id(), order);
        save();
        return order;
    }

    public DeliveryResult deliverFromInventory(Player worker, int orderId, int requestedAmount) {
        FactoryOrder order = orders.get(orderId);
        if (order == null) return DeliveryResult.fail("Order not found.");
        // Clamps the request to at least 1 and to what the worker carries, e.g. asking 64 with 20
        // in the inventory offers 20; with none carried the amount is 0 and deliver answers
        // Nothing to deliver.
        int amount = Math.min(Math.max(1, requestedAmount), InventoryUtil.count(worker.getInventory(), order.material()));
        // Payment and bookkeeping happen in deliver; items are removed afterward and only in the
        // accepted count, so a partial acceptance leaves the rest in the inventory.
        DeliveryResult result = deliver(worker.getUniqueId(), orderId, order.material(), amount);
        if (result.accepted() > 0) InventoryUtil.remove(worker.getInventory(), order.material(), result.accepted());
        return result;
    }

    /**
     * Checks run in order (order exists, economy ready, still accepting, right material, something
     * left to fill) and the first failing one supplies the message.
     */
    public DeliveryResult deliver(UUID worker, int orderId, Material material, int amount) {
        FactoryOrder order = orders.get(orderId);
        if (order == null) return DeliveryResult.fail("Order not found.");
        if (!plugin.economy().ready()) return DeliveryResult.fail("Vault economy is not ready.");
        long now = System.currentTimeMillis();
        if (!order.accepting(now)) return DeliveryResult.fail("Order is not accepting items.");
        if (material != order.material()) return DeliveryResult.fail("Wrong item. This order wants " + nice(order.material()) + ".");
        // Caps the amount at what the order still needs, e.g. 30 offered against 20 remaining
        // accepts 20; negative amounts become 0.
        int accepted = Math.min(Math.max(0, amount), order.remainingAmount());
        if (accepted <= 0) return DeliveryResult.fail("Nothing to deliver.");
        double pay = accepted * order.unitPrice();
        plugin.economy().add(worker, pay);
        order.deliveredAmount(order.deliveredAmount() + accepted);
        order.paidOut(order.paidOut() + pay);
        // Reaching the requested total closes the order here rather than waiting for expiry.
        if (order.fulfilled()) order.closed(true);
        // Stats are recorded and both files saved only after the payment and order counters are
        // updated.
        plugin.stats().recordOrderDelivery(worker, material, accepted, pay);
        save();
        plugin.stats().save();
        return DeliveryResult.ok(accepted, pay, order);
    }

    /**
     * Claims only items already delivered and not yet claimed; maxAmount 0 or below means all of
     * them.
     */
    public ClaimResult claim(Player buyer, int orderId, int maxAmount) {
        FactoryOrder order = orders.get(orderId);
        if (order == null) return ClaimResult.fail("Order not found.");
        if (!order.buyer().equals(buyer.getUniqueId())) return ClaimResult.fail("That order is not yours.");
        int claimable = order.unclaimedAmount();
        int wanted = maxAmount <= 0 ? claimable : Math.min(maxAmount, claimable);
        if (wanted <= 0) return ClaimResult.fail("No items to claim.");
        // InventoryUtil.add returns how many actually fit, and only that count is marked claimed,
        // so items that don't fit stay claimable later.
        int moved = InventoryUtil.add(buyer.getInventory(), order.material(), wanted);
        if (moved <= 0) return ClaimResult.fail("Your inventory is full.");
        order.claimedAmount(order.claimedAmount() + moved);
        save();
        return ClaimResult.ok(moved, order);
    }

    /**
     * Runs claim with no limit over each of the buyer's orders, newest first, summing what moved;
     * failures such as a full inventory are simply skipped.
     */
    public int claimAll(Player buyer) {
        int total = 0;
        for (FactoryOrder order : myOrders(buyer.getUniqueId())) {
            ClaimResult result = claim(buyer, order.id(), 0);
            if (result.claimed() > 0) total += result.claimed();
        }
        return total;
    }

    public boolean cancel(Player requester, int orderId) {
        FactoryOrder order = orders.get(orderId);
        if (order == null) return false;
        // The buyer or anyone with galbelix.admin may cancel.
        if (!order.buyer().equals(requester.getUniqueId()) && !requester.hasPermission("galbelix.admin")) return false;
        // Already closed orders are re-closed without a refund; otherwise the unspent escrow goes
        // back to the buyer, and an unavailable economy aborts the cancel with the order still
        // open.
        if (!order.closed() && order.remainingEscrow() > 0) {
            if (!plugin.economy().ready()) return false;
            plugin.economy().add(order.buyer(), order.remainingEscrow());
            // Recording paidOut as the full price marks the whole escrow as accounted for once the
            // refund is made.
            order.paidOut(order.totalPrice());
        }
        order.closed(true);
        save();
        return true;
    }

    public void expireOrders() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (FactoryOrder order : orders.values()) {
            // Expired open orders are refunded and closed in one pass; if the economy is down the
            // order stays open and is retried on the next call.
            if (!order.closed() && now > order.expiresAtMillis()) {
                if (order.remainingEscrow() > 0) {
                    if (!plugin.economy().ready()) {
                        plugin.getLogger().warning("Order #" + order.id() + " expired but could not refund because Vault economy is unavailable.");
                        continue;
                    }
                    plugin.economy().add(order.buyer(), order.remainingEscrow());
                    order.paidOut(order.totalPrice());
                }
                order.closed(true);
                changed = true;
            }
        }
        // Writes only when at least one order was closed in this pass.
        if (changed) save();
    }

    public FactoryOrder order(int id) { return orders.get(id); }
    public Collection<FactoryOrder> allOrders() { return orders.values(); }

    /**
     * Orders whose accepting check passes right now, oldest created first.
     */
    public List<FactoryOrder> openOrders() {
        long now = System.currentTimeMillis();
        List<FactoryOrder> list = new ArrayList<>();
        for (FactoryOrder order : orders.values()) if (order.accepting(now)) list.add(order);
        list.sort(Comparator.comparing(FactoryOrder::createdAtMillis));
        return list;
    }

    public List<FactoryOrder> myOrders(UUID buyer) {
        List<FactoryOrder> list = new ArrayList<>();
        for (FactoryOrder order : orders.values()) if (order.buyer().equals(buyer)) list.add(order);
        // Newest order first, since ids grow with creation.
        list.sort(Comparator.comparingInt(FactoryOrder::id).reversed());
        return list;
    }

    public int openCount() { return openOrders().size(); }

    /**
     * Turns an enum name into display text, e.g. DIAMOND_ORE becomes Diamond ore.
     */
    public String nice(Material material) {
        String s = material.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private FileConfiguration file() { return plugin.configs().get("orders.yml"); }

    /**
     * Failure results carry zero amounts and a null order, so callers should test success before
     * reading order.
     */
    public record DeliveryResult(boolean success, int accepted, double paid, FactoryOrder order, String message) {
        public static DeliveryResult ok(int accepted, double paid, FactoryOrder order) { return new DeliveryResult(true, accepted, paid, order, "Delivered."); }
        public static DeliveryResult fail(String message) { return new DeliveryResult(false, 0, 0, null, message); }
    }

    /**
     * Same shape as DeliveryResult: a failure has claimed 0 and a null order.
     */
    public record ClaimResult(boolean success, int claimed, FactoryOrder order, String message) {
        public static ClaimResult ok(int claimed, FactoryOrder order) { return new ClaimResult(true, claimed, order, "Claimed."); }
        public static ClaimResult fail(String message) { return new ClaimResult(false, 0, null, message); }
    }
}
