package com.galbelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class OrderTest extends ServerHarness {
    @Test
    void aWorkerDeliversFromTheInventoryAndOnlyTheDeliveredItemsLeaveIt() {
        // The order asks 10 cobblestone for $50, so each item pays $5; bob carries only 4 loose
        // cobblestone, so this delivery is capped by what he holds.
        run("join alice", "join bob", "cmd alice factory order create cobblestone 10 50", "give bob COBBLESTONE 4", "cmd bob factory orders");
        // 4 × $5 = $20, so bob's starting $1000 becomes $1020.
        assertTrue(run("click bob 10").contains("Delivered 4 items for $20."));
        assertEquals(1020, balance("bob"));
        String items = run("inv bob");
        // The regex matches any bare cobblestone stack line, so it fails if loose cobblestone is
        // left, while the starter's Cobblestone Source item must stay.
        assertTrue(items.contains("COBBLESTONE x1 Cobblestone Source") && !items.matches("(?s).*COBBLESTONE x\\d+\n.*"), items);

        run("give bob COBBLESTONE 10");
        // The order now lacks only 10 − 4 = 6, so of the 10 given, 6 go for 6 × $5 = $30 and 4
        // stay with bob.
        assertTrue(run("click bob 10").contains("Delivered 6 items for $30."));
        assertTrue(run("inv bob").contains("COBBLESTONE x4\n"));
    }

    /** Bob delivers to alice's order for 10 cobblestone; then alice opens My Orders on her order board. */
    private void deliverThenOpenMyOrders(int delivered, String... before) {
        run("join alice op", "join bob", "cmd alice factory order create cobblestone 10 50", "give bob COBBLESTONE " + delivered, "cmd bob factory orders", "click bob 10");
        place("alice", "order_board", "0 64 0");
        // These lines run after the delivery but before alice opens My Orders, so a test can fill
        // her inventory first.
        run(before);
        run("use alice 0 64 0", "click alice 24");
    }

    @Test
    void myOrdersClaimsTheDeliveredItems() {
        deliverThenOpenMyOrders(3);
        assertTrue(run("menu alice").startsWith("My Orders"));
        assertTrue(run("click alice 10").contains("Claimed 3 items."));
        assertTrue(run("inv alice").contains("COBBLESTONE x3"));
    }

    @Test
    void aBuyerWithAFullInventoryClaimsNothing() {
        // 36 slots × 64 = 2304 dirt fills every storage slot, so none of the 10 cobblestone fits.
        deliverThenOpenMyOrders(10, "give alice DIRT 2304");
        assertTrue(run("click alice 10").contains("Your inventory is full."));
        assertTrue(run("menu alice").contains("Unclaimed: 10"));
        // A failed claim leaves the claimed count at 0, so the items stay claimable.
        assertEquals(0, plugin().orders().order(1).claimedAmount());
    }

    @Test
    void anOrderBoardDeliversMatchingItemsFromAHopperAndPaysItsOwner() {
        run("join alice", "join bob op", "cmd alice factory order create cobblestone 10 50");
        place("bob", "order_board", "0 64 0");
        run("use bob 0 64 0", "click bob 22");
        assertTrue(run("click bob 10").contains("Order Board is now working on order #1."));
        // The hopper sits above the board and faces into it, holding 6 cobblestone and 3 dirt;
        // after 20 ticks only the matching items have moved.
        run("setblock 0 65 0 HOPPER DOWN", "fill 0 65 0 COBBLESTONE 6", "fill 0 65 0 DIRT 3", "tick 20");
        // Bob owns the board, so 6 × $5 = $30 is added to his $1000.
        assertEquals(1030, balance("bob"));
        assertEquals("HOPPER facing DOWN holds DIRT x3;\n", run("block 0 65 0"));
    }

    @Test
    void anOrderPastItsExpiryClosesAndRefundsTheBuyer() throws Exception {
        run("join alice", "cmd alice factory order create cobblestone 10 50");
        server.stop();
        YamlConfiguration orders = YamlConfiguration.loadConfiguration(folder.resolve("orders.yml").toFile());
        // The expiry is set one second in the past while the server is stopped, so the order is
        // already overdue when loaded.
        orders.set("orders.1.expires-at", System.currentTimeMillis() - 1000);
        orders.save(folder.resolve("orders.yml").toFile());
        start(true);
        // After the restart the economy is empty and the starter is not given again, so a balance
        // of 0 means no refund has come by tick 5999.
        run("join alice", "tick 5999");
        assertEquals(0, balance("alice"));
        run("tick 1");
        // The whole $50 returns, since nothing was delivered, and only once tick 6000 is reached.
        assertEquals(50, balance("alice"));
        assertTrue(plugin().orders().order(1).closed());
    }
}
