/*
 * Checks that saved state outlasts a stop and a start on the same data folder. That state includes
 * placed machines with their stored items, orders and their deliveries, player stats, the starter
 * mark, recipe progress and timed saves. It also covers experience raising the factory level, a
 * saved machine whose world is not loaded, and a server without Vault, where money actions are
 * refused.
 */
package com.galbelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class PersistenceTest extends ServerHarness {
    @Test
    void machinesOrdersStatsAndTheStarterMarkSurviveARestart() throws Exception {
        run("join alice op", "join bob", "cmd alice factory order create cobblestone 10 50",
                "give bob COBBLESTONE 4", "cmd bob factory orders", "click bob 10");
        place("alice", "storage_barrel", "-3 64 -7");
        // The hopper above the barrel feeds it 8 stone within 20 ticks, so the barrel holds them
        // before the restart.
        run("setblock -3 65 -7 HOPPER DOWN", "fill -3 65 -7 STONE 8", "tick 20");
        restart();
        // Neither player may get the starter kit again, which shows the mark that they received it
        // was saved.
        assertFalse(run("join alice op", "join bob").contains("starter kit"));
        run("use alice -3 64 -7");
        assertTrue(run("menu alice").contains("8x Stone"));
        assertTrue(run("cmd bob factory stats").contains("Items sold: 4"));
        run("cmd alice factory orders");
        assertTrue(run("menu alice").contains("Delivered: 4/10"));
    }

    @Test
    void aRecipeInProgressFinishesAfterARestart() throws Exception {
        run("join alice op");
        place("alice", "furnace", "0 64 0");
        // The restart falls 40 ticks into the recipe; 200 ticks after it, the furnace's output
        // must hold the 1 item made.
        run("setblock 0 65 0 HOPPER DOWN", "fill 0 65 0 COBBLESTONE 1", "tick 40");
        restart();
        run("join alice", "tick 200", "use alice 0 64 0");
        assertTrue(run("menu alice").contains("Output | Stored: 1/100"));
    }

    @Test
    void aSavedMachineInAWorldThatIsNotLoadedIsSkippedAndTheRestWork() throws Exception {
        server.stop();
        Files.writeString(folder.resolve("machines-data.yml"), "machines:\n  gone,0,64,0: {id: storage_barrel}\n");
        start(true);
        run("join alice op");
        place("alice", "storage_barrel", "0 64 0");
        run("setblock 0 65 0 HOPPER DOWN", "fill 0 65 0 STONE 3", "tick 20");
        // An empty hopper shows the new barrel took all 3 stone, so the other machines still work
        // after the skip.
        assertEquals("HOPPER facing DOWN holds\n", run("block 0 65 0"));
    }

    @Test
    void theTimedSaveWritesMachinesAndOrders() throws Exception {
        run("join alice op", "cmd alice factory order create cobblestone 10 50");
        place("alice", "furnace", "-3 64 -7");
        // No command saves here; after 1200 ticks the timed save must already have written both
        // files.
        run("tick 1200");
        // Machines are saved under a world,x,y,z key.
        assertTrue(Files.readString(folder.resolve("machines-data.yml")).contains("world,-3,64,-7"));
        assertTrue(Files.readString(folder.resolve("orders.yml")).contains("material: COBBLESTONE"));
    }

    @Test
    void experienceFromSellingRaisesTheLevelAndTheLimits() throws Exception {
        set("config.yml", "factory-level.xp.sold-item", 10000);
        run("join alice op");
        place("alice", "seller", "0 64 0");
        assertTrue(run("cmd alice factory stats").contains("Factory level 0"));
        run("setblock 0 65 0 HOPPER DOWN", "fill 0 65 0 COBBLESTONE 1", "tick 20");
        String stats = run("cmd alice factory stats");
        // At level 1 the limits read 20 sources and 125 machines, and the placed seller counts as
        // 1 machine.
        assertTrue(stats.contains("Factory level 1") && stats.contains("Sources: 0/20 Machines: 1/125"), stats);
    }

    @Test
    void withoutVaultEveryMoneyActionIsRefused() throws Exception {
        // A second start on the same folder, with no Vault service, replaces the server made
        // before the test.
        start(false);
        run("join alice op");
        assertTrue(run("cmd alice factory balance").contains("Vault is not installed."));
        assertTrue(run("cmd alice factory buy furnace").contains("Cannot buy: Vault is not installed."));
        assertTrue(run("cmd alice factory order create stone 10 50").contains("Cannot create the order: Vault is not installed."));
        run("cmd alice factory shop");
        assertTrue(run("menu alice").contains("Economy: Vault Required (disabled)"));
        run("click alice 31");
        assertTrue(run("click alice 10").contains("Cannot buy: Vault + EssentialsX Economy is required."));
        place("alice", "furnace", "0 64 0");
        run("use alice 0 64 0");
        // Upgrading a placed machine is refused as well.
        assertTrue(run("click alice 14").contains("Cannot upgrade."));
    }
}
