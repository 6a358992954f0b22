/*
 * Checks the first start and a player's first join. Enabling on an empty data folder copies all
 * eight bundled YAML files and loads the machine types and recipes. Only the first join hands out
 * the starter kit and $1000.
 */
package com.galbelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class StartupTest extends ServerHarness {
    @Test
    void enablesOnAFreshFolderAndCopiesTheBundledFiles() {
        assertTrue(startup.contains("GalbeLix enabled with 7 machine types and 3 recipes."), startup);
        for (String file : List.of("config.yml", "machines.yml", "recipes.yml", "shop.yml", "starter.yml", "sell-prices.yml", "messages.yml", "effects.yml")) {
            assertTrue(Files.exists(folder.resolve(file)), file);
        }
    }

    @Test
    void firstJoinGivesTheStarterAndASecondJoinNothing() {
        assertTrue(run("join alice").contains("Your starter kit is in your inventory."));
        String kit = run("inv alice");
        assertTrue(kit.contains("ID: cobblestone_source") && kit.contains("ID: auto_miner") && kit.contains("HOPPER x2") && kit.contains("Factory Guide"), kit);
        assertEquals(1000, balance("alice"));

        // A second join leaves the printed inventory and the balance exactly as after the first,
        // so nothing is given twice.
        assertFalse(run("join alice").contains("starter kit"));
        assertEquals(kit, run("inv alice"));
        assertEquals(1000, balance("alice"));
    }
}
