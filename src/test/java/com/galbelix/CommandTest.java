/*
 * Drives /factory through text commands on a simulated server and checks the replies, balances,
 * inventories, drops and open menus. The balance assertions take 1000 as a new player's money.
 * Each subcommand is covered on its success path and its refusals.
 */
package com.galbelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class CommandTest extends ServerHarness {
    @Test
    void noOrUnknownArgumentListsTheSubcommands() {
        run("join alice");
        // A bare /factory and an unknown subcommand both reach the usage list; one line from it is
        // enough to show that.
        assertTrue(run("cmd alice factory").contains("/factory order create <item> <amount> <price>"));
        assertTrue(run("cmd alice factory dance").contains("/factory buy <machine>"));
    }

    @ParameterizedTest
    @CsvSource({"guide, Factory Guide", "shop, Factory Shop", "recipes, Recipe Map", "orders, Open Player Orders"})
    void menuSubcommandsOpenTheirMenu(String sub, String title) {
        run("join alice", "cmd alice factory " + sub);
        assertTrue(run("menu alice").startsWith(title));
    }

    @Test
    void buyTakesTheShopPriceAndGivesTheMachine() {
        run("join alice");
        // 1000 less the furnace's 300 leaves 700.
        assertTrue(run("cmd alice factory buy furnace").contains("Bought Factory Furnace for $300."));
        assertEquals(700, balance("alice"));
        assertTrue(run("inv alice").contains("FURNACE x1 Factory Furnace"));
    }

    @Test
    void buyRefusesUnknownAndUnlistedMachinesAndTooLittleMoney() {
        run("join alice");
        assertTrue(run("cmd alice factory buy rocket").contains("Unknown machine: rocket."));
        // storage_barrel exists, but as a storage type, so buy reports it as unknown like a
        // missing one.
        assertTrue(run("cmd alice factory buy storage_barrel").contains("Unknown machine: storage_barrel."));
        assertTrue(run("cmd alice factory buy auto_killer").contains("You need $1500 for that."));
        assertEquals(1000, balance("alice"));
        assertFalse(run("inv alice").contains("Auto Killer"));
    }

    @Test
    void buyDropsTheMachineWhenTheInventoryIsFull() {
        // 2304 dirt is 36 stacks of 64, enough to fill every main inventory slot, so the bought
        // machine goes to the ground.
        run("join alice", "give alice DIRT 2304", "cmd alice factory buy furnace");
        assertTrue(run("drops").contains("FURNACE x1 Factory Furnace"));
    }

    @Test
    void orderCreateTakesTheMoneyAndNamesTheOrder() {
        run("join alice");
        // The full 50 leaves the balance at creation, taking 1000 to 950.
        assertTrue(run("cmd alice factory order create cobblestone 10 50").contains("Order #1 created: 10x Cobblestone for $50."));
        assertEquals(950, balance("alice"));
    }

    @Test
    void orderCreateRefusesBadArgumentsWithTheirOwnMessage() {
        run("join alice");
        assertTrue(run("cmd alice factory order create blorp 10 50").contains("Unknown item: blorp."));
        assertTrue(run("cmd alice factory order create stone ten 50").contains("The amount must be a whole number above 0."));
        assertTrue(run("cmd alice factory order create stone 0 50").contains("The amount must be a whole number above 0."));
        assertTrue(run("cmd alice factory order create stone 10 -5").contains("The price must be a number above 0."));
        // 0.05 over 10 items is 0.005 each, below the 0.01 minimum.
        assertTrue(run("cmd alice factory order create stone 10 0.05").contains("The price per item must be at least $0.01."));
        // 5000 passes every check but money, so the fallback names the not-enough-money message.
        assertTrue(run("cmd alice factory order create stone 10 5000").contains("You need $5000 for that."));
        assertTrue(run("cmd alice factory order").contains("/factory order claimall"));
        // None of the refused attempts moved money.
        assertEquals(1000, balance("alice"));
    }

    @Test
    void orderClaimallCollectsTheDeliveredItems() {
        run("join alice", "join bob", "cmd alice factory order create cobblestone 10 50",
                "give bob COBBLESTONE 10", "cmd bob factory orders", "click bob 10");
        assertTrue(run("cmd alice factory order claimall").contains("Claimed 10 items."));
        assertTrue(run("inv alice").contains("COBBLESTONE x10"));
    }

    @Test
    void orderCancelRefundsOnlyTheBuyer() {
        run("join alice", "join bob", "cmd alice factory order create cobblestone 10 50");
        // Only the order's creator may cancel it.
        assertTrue(run("cmd bob factory order cancel 1").contains("Order #1 was not cancelled"));
        assertTrue(run("cmd alice factory order cancel 1").contains("Order #1 is cancelled; $50 is refunded."));
        assertEquals(1000, balance("alice"));
        // Cancelling again still reads as done, but the refund is 0 because the order is already
        // closed.
        assertTrue(run("cmd alice factory order cancel 1").contains("Order #1 is cancelled; $0 is refunded."));
    }

    @Test
    void statsShowLevelFiguresAndLimits() {
        // One placed source gives a count of 1 source and 0 other machines.
        run("join alice", "hold alice 0", "place alice 0 64 0");
        String stats = run("cmd alice factory stats");
        assertTrue(stats.contains("Factory level 0 (0 XP)") && stats.contains("Items sold: 0 Items processed: 0 Money earned: $0"), stats);
        // At level 0 the limits are 10 sources and 100 machines.
        assertTrue(stats.contains("Sources: 1/10 Machines: 0/100"), stats);
    }

    @Test
    void balanceNamesTheEconomy() {
        run("join alice");
        assertTrue(run("cmd alice factory balance").contains("Balance: $1000 (Vault (MemoryEconomy))"));
    }

    @Test
    void adminAndReloadNeedThePermission() {
        run("join alice", "join root op");
        assertTrue(run("cmd alice factory admin").contains("You do not have permission to do that."));
        assertTrue(run("cmd alice factory reload").contains("You do not have permission to do that."));
        run("cmd root factory admin");
        assertTrue(run("menu root").startsWith("Admin Machine Menu"));
    }

    @Test
    void consoleReloadsButCannotOpenMenus() {
        // The default files give 7 machine types and 3 recipes.
        assertTrue(run("cmd console factory reload").contains("GalbeLix reloaded: 7 machine types, 3 recipes."));
        assertTrue(run("cmd console factory shop").contains("/factory shop can only be used by a player."));
    }

    @Test
    void aMachinePlacedJustBeforeReloadStaysAMachine() {
        // A machine placed just before a reload still opens its menu afterwards, so its placed
        // record outlives the reload.
        run("join alice", "hold alice 1", "place alice 0 64 0", "cmd console factory reload", "use alice 0 64 0");
        assertTrue(run("menu alice").startsWith("Factory: Auto Miner"));
    }

    @Test
    void tabCompletesSubcommandsMachinesAndOrderActions() {
        run("join alice");
        assertEquals("buy balance\n", run("tab alice factory b"));
        // The order follows the types list and leaves out the storage type. The trailing space
        // makes the typed part empty, so every option appears.
        assertEquals("cobblestone_source auto_miner auto_killer furnace seller order_board\n", run("tab alice factory buy "));
        assertEquals("create claimall cancel\n", run("tab alice factory order "));
    }
}
