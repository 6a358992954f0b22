/*
 * Runs placed machines over simulated ticks and checks what they do in the world. It covers source
 * particles, miner collection and capacity, killer damage and drops, processor timing and inputs,
 * chance outputs, storage filling and draining, seller payment and stats, and live menu refresh.
 * Hoppers above feed a machine, and hoppers below receive its output.
 */
package com.galbelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import com.galbelix.util.InventoryUtil;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

class MachineWorkTest extends ServerHarness {
    @Test
    void aSourceShowsItsParticlesOnlyWhileAirIsAbove() {
        run("join alice op");
        place("alice", "cobblestone_source", "0 64 0");
        // Particles show while the block above the source is air; stone above it stops them over
        // the next 200 ticks.
        assertTrue(run("tick 100").contains("particle HAPPY_VILLAGER"));
        run("setblock 0 65 0 STONE");
        assertFalse(run("tick 200").contains("particle HAPPY_VILLAGER"));
    }

    @Test
    void anAutoMinerCollectsUpToItsCapacityAndAHopperBelowDrainsIt() throws Exception {
        run("join alice op");
        set("machines.yml", "machines.auto_miner.storage-capacity", 3);
        place("alice", "cobblestone_source", "0 64 0");
        place("alice", "auto_miner", "2 64 0");
        run("setblock 3 64 1 STONE", "setblock 9 64 0 STONE", "tick 20", "use alice 2 64 0");
        // After 20 ticks the miner holds 2 of 3; 400 more ticks reach the cap and go no further.
        assertTrue(run("menu alice").contains("Stored: 2/3"));
        run("tick 400");
        assertTrue(run("menu alice").contains("Stored: 3/3"));
        run("setblock 2 63 0 HOPPER", "tick 20");
        // The hopper under the miner takes all three stored items.
        assertEquals("HOPPER facing DOWN holds COBBLESTONE x3;\n", run("block 2 63 0"));
    }

    @Test
    void anAutoKillerHitsMobsInFrontKillsWithConfiguredDropsAndSparesPlayers() {
        run("join alice op");
        place("alice", "auto_killer", "0 64 -1");
        run("spawn ZOMBIE 1 64 1 2", "spawn ZOMBIE 0 64 3 2", "tick 20");
        // After 20 ticks the zombie at 1 64 1 is down to 0.5 while the one at 0 64 3 keeps its
        // full 2.0, so only one of the two is hit.
        assertEquals("ZOMBIE at 1 64 1 health 0.5\nZOMBIE at 0 64 3 health 2.0\n", run("entities"));
        run("tick 120");
        // 120 ticks later the hit zombie is gone and the other remains.
        assertEquals("ZOMBIE at 0 64 3 health 2.0\n", run("entities"));
        run("use alice 0 64 -1");
        assertTrue(run("menu alice").contains("2x Rotten flesh"));
        // No sweep sound over 400 ticks, and full health of 20, show the nearby player is never
        // struck.
        assertFalse(run("tick 400").contains("ENTITY_PLAYER_ATTACK_SWEEP"));
        assertEquals(20, server.player("alice").getHealth());
    }

    @Test
    void aProcessorTakesOnlyTheLockedInputsAndOutputsAfterItsTime() {
        run("join alice op");
        place("alice", "furnace", "0 64 0");
        // Three cobblestone and two iron ore go in above; after 100 ticks nothing has come out
        // yet.
        run("setblock 0 65 0 HOPPER DOWN", "fill 0 65 0 COBBLESTONE 3", "fill 0 65 0 IRON_ORE 2", "setblock 0 63 0 HOPPER", "tick 100");
        assertEquals("HOPPER facing DOWN holds\n", run("block 0 63 0"));
        run("tick 300");
        // After 300 more ticks, three stone have come out and the two iron ore are still in the
        // hopper above.
        assertEquals("HOPPER facing DOWN holds STONE x3;\n", run("block 0 63 0"));
        assertEquals("HOPPER facing DOWN holds IRON_ORE x2;\n", run("block 0 65 0"));
    }

    @Test
    void aChanceOutputComesOnlySometimesAndASureOneAlways() throws Exception {
        // The recipe turns one cobblestone into one stone every time, plus one flint at a 50
        // percent chance, in one second.
        Files.writeString(folder.resolve("recipes.yml"), "recipes:\n  flint:\n    machine: furnace\n    input: {COBBLESTONE: 1}\n"
                + "    output:\n      STONE: 1\n      FLINT: {amount: 1, chance: 50}\n    process-seconds: 1\n");
        run("cmd console factory reload", "join alice op");
        place("alice", "furnace", "0 64 0");
        // 1800 ticks is 90 seconds at 20 ticks a second, enough for all 40 one-second crafts.
        run("setblock 0 65 0 HOPPER DOWN", "fill 0 65 0 COBBLESTONE 40", "setblock 0 63 0 HOPPER", "tick 1800");
        Inventory below = server.world().getBlockAt(0, 63, 0).inventory();
        assertEquals(40, InventoryUtil.count(below, Material.STONE));
        int flint = InventoryUtil.count(below, Material.FLINT);
        // Any flint count strictly between 0 and 40 passes, so the check fails only if all 40
        // rolls went the same way.
        assertTrue(flint > 0 && flint < 40, "flint " + flint);
    }

    @Test
    void aStorageBlockFillsFromAHopperAndDrainsBelow() {
        run("join alice op");
        place("alice", "storage_barrel", "0 64 0");
        run("setblock 0 65 0 HOPPER DOWN", "fill 0 65 0 STONE 20", "tick 20", "use alice 0 64 0");
        String menu = run("menu alice");
        // After 20 ticks, 8 of the 20 stone have moved in; the output button is slot 24 and the
        // capacity is 1000.
        assertTrue(menu.contains("8x Stone") && menu.contains("24 CHEST x1 Output | Stored: 8/1000"), menu);
        run("setblock 0 63 0 HOPPER", "tick 60");
        // With a hopper below, all 20 stone, including those still above, end up beneath the
        // storage.
        assertEquals("HOPPER facing DOWN holds STONE x20;\n", run("block 0 63 0"));
        assertEquals("HOPPER facing DOWN holds\n", run("block 0 65 0"));
    }

    @Test
    void aSellerSellsPricedItemsPaysItsOwnerAndRecordsTheSale() {
        run("join alice op");
        place("alice", "seller", "0 64 0");
        run("setblock 0 65 0 HOPPER DOWN", "fill 0 65 0 COBBLESTONE 10", "fill 0 65 0 DIRT 5", "tick 40");
        // Ten cobblestone sell for 5 in total; dirt has no price and stays in the hopper.
        assertEquals(1005, balance("alice"));
        assertEquals("HOPPER facing DOWN holds DIRT x5;\n", run("block 0 65 0"));
        String stats = run("cmd alice factory stats");
        // The sale records 10 items sold, $5 earned and 1 XP.
        assertTrue(stats.contains("(1 XP)") && stats.contains("Items sold: 10") && stats.contains("Money earned: $5"), stats);
    }

    @Test
    void anOpenMachineMenuRefreshesAsTheMachineWorks() {
        run("join alice op");
        place("alice", "cobblestone_source", "0 64 0");
        place("alice", "auto_miner", "2 64 0");
        run("use alice 2 64 0");
        assertTrue(run("menu alice").contains("Stored: 0/1000"));
        run("tick 20");
        // The same open menu, read again after 20 ticks, shows the new stored count without being
        // reopened.
        assertTrue(run("menu alice").contains("Stored: 1/1000"));
    }
}
