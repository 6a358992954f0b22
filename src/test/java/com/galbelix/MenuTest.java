/*
 * Exercises the menus and block handling through the same text commands. It covers placing,
 * refusing and breaking machine blocks, and owner-only access. In the machine menu it covers
 * upgrade, pause, rotate, area preview, recipe selection and pick-up. It also covers the shop's
 * categories and pages, the admin menu, the guide buttons, recipe pages, cancelled clicks and
 * blocked vanilla hopper transfers. Several tests change a config file before the action they
 * check.
 */
package com.galbelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class MenuTest extends ServerHarness {
    @Test
    void placingAMachineItemRegistersAMachine() {
        run("join alice op");
        // A machine item placed as a block becomes a machine, shown by its menu opening.
        assertTrue(place("alice", "furnace", "0 64 0").contains("Placed Factory Furnace."));
        run("use alice 0 64 0");
        assertTrue(run("menu alice").startsWith("Factory: Factory Furnace"));
    }

    @Test
    void aTaggedItemWithAnUnknownIdIsRefused() throws Exception {
        run("join alice op", "cmd alice factory buy furnace", "hold alice 4");
        set("machines.yml", "machines.furnace", null);
        assertTrue(run("place alice 0 64 0").contains("Unknown machine: furnace."));
        assertTrue(run("block 0 64 0").startsWith("AIR"));
        // The refused item stays in held slot 4.
        assertTrue(run("inv alice").contains("4 FURNACE x1 Factory Furnace"));
    }

    @Test
    void placingPastTheLevelLimitIsRefusedExceptForAdmins() throws Exception {
        run("join bob", "join root op");
        set("config.yml", "factory-level.limits.sources.base", 1, "factory-level.limits.machines.base", 1);
        place("bob", "cobblestone_source", "0 64 0");
        assertTrue(place("bob", "cobblestone_source", "1 64 0").contains("Source limit reached."));
        assertTrue(run("block 1 64 0").startsWith("AIR"));
        place("bob", "furnace", "2 64 0");
        // The furnace already filled the machine limit, so the seller is refused.
        assertTrue(place("bob", "seller", "3 64 0").contains("Machine limit reached."));
        place("root", "cobblestone_source", "4 64 0");
        // The op places a second source past the same limit.
        assertTrue(place("root", "cobblestone_source", "5 64 0").contains("Placed Cobblestone Source."));
    }

    @Test
    void breakingYourMachineGivesItBackAndDropsItsContents() {
        run("join alice op", "join bob");
        place("alice", "storage_barrel", "0 64 0");
        run("setblock 0 65 0 HOPPER DOWN", "fill 0 65 0 STONE 5", "tick 20");
        // Anyone but the owner is refused, and the block stays.
        assertTrue(run("break bob 0 64 0").contains("You do not own this factory block."));
        assertTrue(run("block 0 64 0").startsWith("BARREL"));

        assertTrue(run("break alice 0 64 0").contains("Picked up Storage Barrel."));
        assertTrue(run("inv alice").contains("BARREL x1 Storage Barrel"));
        // The five stored stone drop at the block rather than going to the owner.
        assertEquals("STONE x5 at 0 64 0\n", run("drops"));
    }

    @Test
    void rightClickOpensTheMenuForTheOwnerOnly() {
        run("join alice op", "join bob");
        place("alice", "furnace", "0 64 0");
        assertTrue(run("use bob 0 64 0").contains("You do not own this factory block."));
        // The non-owner is left with the default crafting view, so no machine menu opened.
        assertTrue(run("menu bob").startsWith("Crafting"));
        // Sneaking while holding item 2 lets the owner place a hopper against the machine instead
        // of opening its menu.
        run("hold alice 2", "sneak alice on", "use alice 0 64 0");
        assertTrue(run("menu alice").startsWith("Crafting"));
        assertTrue(run("block 0 65 0").startsWith("HOPPER"));
    }

    @Test
    void upgradeTakesTheMoneyAndStopsWithoutMoneyOrAtTheTop() {
        run("join alice op");
        place("alice", "furnace", "0 64 0");
        run("use alice 0 64 0", "click alice 14");
        // The upgrade takes 500 of 1000 and lifts the level to 2 of 10; the next click fails for
        // lack of money.
        assertEquals(500, balance("alice"));
        assertTrue(run("menu alice").contains("Level: 2/10"));
        assertTrue(run("click alice 14").contains("Cannot upgrade. Check money or max level."));
        place("alice", "cobblestone_source", "2 64 0");
        run("use alice 2 64 0");
        // The source's upgrade is refused as well, and the balance does not change.
        assertTrue(run("click alice 14").contains("Cannot upgrade."));
        assertEquals(500, balance("alice"));
    }

    @Test
    void pauseStopsTheMachinesWorkAndStartResumesIt() {
        run("join alice op");
        place("alice", "furnace", "0 64 0");
        run("setblock 0 65 0 HOPPER DOWN", "fill 0 65 0 COBBLESTONE 1", "setblock 0 63 0 HOPPER", "use alice 0 64 0", "click alice 16");
        assertTrue(run("menu alice").contains("Status: Paused"));
        run("tick 200");
        // While paused for 200 ticks, the machine makes nothing.
        assertEquals("HOPPER facing DOWN holds\n", run("block 0 63 0"));
        run("click alice 16", "tick 200");
        // Once started again, it finishes the one stone.
        assertEquals("HOPPER facing DOWN holds STONE x1;\n", run("block 0 63 0"));
    }

    @Test
    void rotateTurnsTheBlock() {
        run("join alice op");
        place("alice", "furnace", "0 64 0");
        run("use alice 0 64 0", "click alice 18");
        // The block's facing turns to WEST, and the menu shows the same.
        assertEquals("FURNACE facing WEST\n", run("block 0 64 0").replaceAll(" holds.*", ""));
        assertTrue(run("menu alice").contains("Facing: WEST"));
    }

    @Test
    void showAreaDrawsParticlesUnlessThePreviewIsOff() throws Exception {
        run("join alice op");
        place("alice", "auto_miner", "0 64 0");
        run("use alice 0 64 0");
        // Slot 31 of the miner's menu shows its area for 8 seconds, with particles already present
        // after 5 ticks.
        assertTrue(run("click alice 31").contains("Showing the area for 8 seconds."));
        assertTrue(run("tick 5").contains("particle HAPPY_VILLAGER"));
        set("effects.yml", "effects.area-preview-enabled", false);
        run("use alice 0 64 0");
        // With the preview switched off in effects.yml, the same button only answers with a
        // message.
        assertTrue(run("click alice 31").contains("Area preview is disabled."));
    }

    @Test
    void selectRecipeLocksItAndDropsTheCraftInProgress() {
        run("join alice op");
        place("alice", "furnace", "0 64 0");
        run("setblock 0 65 0 HOPPER DOWN", "fill 0 65 0 COBBLESTONE 1", "tick 20", "use alice 0 64 0");
        // Taking one cobblestone starts furnace_stone, so a craft is under way when the recipe
        // changes.
        assertTrue(run("menu alice").contains("Recipe: furnace_stone"));
        run("click alice 31");
        assertTrue(run("menu alice").startsWith("Select Recipe: Factory Furnace"));
        // In the furnace's menu slot 31 opens recipe selection, where slot 11 is furnace_iron.
        assertTrue(run("click alice 11").contains("Recipe locked to furnace_iron."));
        String menu = run("menu alice");
        // The menu shows the lock, the new recipe id and an Idle status in slot 22.
        assertTrue(menu.contains("Recipe Locked") && menu.contains("ID: furnace_iron") && menu.contains("22 GRAY_DYE x1 Idle"), menu);
    }

    @Test
    void pickUpClearsTheBlockAndGivesEverythingBack() {
        run("join alice op");
        place("alice", "furnace", "0 64 0");
        // Three iron ore enter from above before that hopper is removed; four cobblestone then
        // come in from the side.
        run("setblock 0 65 0 HOPPER DOWN", "fill 0 65 0 IRON_ORE 3", "setblock 0 65 0 AIR", "use alice 0 64 0");
        run("setblock 1 64 0 HOPPER WEST", "fill 1 64 0 COBBLESTONE 4", "tick 20", "click alice 49");
        assertTrue(run("block 0 64 0").startsWith("AIR"));
        assertTrue(run("inv alice").contains("FURNACE x1 Factory Furnace"));
        // Pick-up removes the block, gives the machine item back, drops 3 cobblestone at the block
        // and closes the menu.
        assertEquals("COBBLESTONE x3 at 0 64 0\n", run("drops"));
        assertTrue(run("menu alice").startsWith("Crafting"));
    }

    @Test
    void shopCategoriesBackAndBuying() {
        run("join alice", "cmd alice factory shop", "click alice 12");
        String category = run("menu alice");
        // Slot 12 of the shop opens the starter category, where slot 11 is the furnace.
        assertTrue(category.startsWith("Shop: Starter & Automation") && category.contains("11 FURNACE x1 Factory Furnace"), category);
        assertTrue(run("click alice 11").contains("Bought Factory Furnace for $300."));
        assertEquals(700, balance("alice"));
        // Slot 10 costs 750, more than the 700 left, so the balance stays.
        assertTrue(run("click alice 10").contains("You need $750 for that."));
        assertEquals(700, balance("alice"));
        // Slot 45 returns to the shop's main menu.
        run("click alice 45");
        assertTrue(run("menu alice").startsWith("Factory Shop"));
    }

    @Test
    void shopPagesOverManyMachines() throws Exception {
        Object[] sources = new Object[60];
        for (int i = 0; i < 30; i++) {
            // The letter plus the index makes each of the 30 source ids distinct.
            sources[2 * i] = "machines.extra_source_" + (char) ('a' + i % 26) + i;
            sources[2 * i + 1] = java.util.Map.of("category", "SOURCE", "block", "STONE", "price", 1);
        }
        set("machines.yml", sources);
        run("join alice", "cmd alice factory shop", "click alice 10");
        // 30 types need two pages; slot 50 turns forward and slot 48 back.
        assertTrue(run("menu alice").contains("Page: 1/2"));
        run("click alice 50");
        assertTrue(run("menu alice").contains("Page: 2/2"));
        run("click alice 48");
        assertTrue(run("menu alice").contains("Page: 1/2"));
    }

    @Test
    void adminMenuGivesMachinesFreeToAdminsOnly() {
        run("join alice op", "cmd alice factory admin");
        assertTrue(run("click alice 13").contains("Gave Factory Furnace."));
        assertEquals(1000, balance("alice"));
        // Losing op while the menu is open makes the next click fail, so permission is checked on
        // each click, not only when the menu opens.
        server.player("alice").setOp(false);
        assertTrue(run("click alice 14").contains("You do not have permission to do that."));
        assertFalse(run("inv alice").contains("Storage Barrel"));
    }

    @Test
    void adminMenuPastTwentyEightTypesKeepsEachOnItsOwnSlot() throws Exception {
        StringBuilder machines = new StringBuilder("machines:\n");
        // 29 types, one more than 28.
        for (int i = 1; i <= 29; i++) machines.append("  m").append(i).append(": {display-name: M").append(i).append("}\n");
        Files.writeString(folder.resolve("machines.yml"), machines);
        run("cmd console factory reload", "join alice op", "cmd alice factory admin");
        // M23 sits at slot 38 and M29 at slot 44, each on its own slot.
        assertTrue(run("click alice 38").contains("Gave M23."));
        assertTrue(run("click alice 44").contains("Gave M29."));
    }

    @Test
    void guideButtonsOpenTheShopRecipesAndOrders() {
        // Guide slots 30, 28 and 32 open the shop, recipes and orders.
        run("join alice", "cmd alice factory guide", "click alice 30");
        assertTrue(run("menu alice").startsWith("Factory Shop"));
        run("cmd alice factory guide", "click alice 28");
        assertTrue(run("menu alice").startsWith("Recipe Map"));
        run("cmd alice factory guide", "click alice 32");
        assertTrue(run("menu alice").startsWith("Open Player Orders"));
    }

    @Test
    void recipePagesTurnBothWays() throws Exception {
        StringBuilder recipes = new StringBuilder("recipes:\n");
        for (int i = 1; i <= 15; i++) {
            // Fifteen recipes for one machine, each with a different cobblestone amount so each
            // page can be told apart.
            recipes.append("  r").append(i).append(":\n    machine: furnace\n    input: {COBBLESTONE: ").append(i)
                    .append("}\n    output: {STONE: 1}\n");
        }
        Files.writeString(folder.resolve("recipes.yml"), recipes);
        run("cmd console factory reload", "join alice", "cmd alice factory recipes", "click alice 12");
        assertTrue(run("menu alice").startsWith("Recipes: Factory Furnace"));
        run("click alice 50");
        // Slot 50 reaches the page with recipe 15; slot 48 goes back to recipe 1.
        assertTrue(run("menu alice").contains("Recipe 15: 15x Cobblestone"));
        run("click alice 48");
        assertTrue(run("menu alice").contains("Recipe 1: 1x Cobblestone"));
    }

    @Test
    void everyClickInAPluginMenuIsCancelled() {
        run("join alice", "cmd alice factory shop");
        String items = run("inv alice");
        String menu = run("menu alice");
        // Clicks in the menu and beyond its top part change neither the player's inventory nor the
        // menu.
        run("click alice 4", "click alice 54", "click alice 57");
        assertEquals(items, run("inv alice"));
        assertEquals(menu, run("menu alice"));
    }

    @Test
    void vanillaHoppersDoNotMoveItemsIntoOrOutOfMachines() {
        run("join alice op");
        place("alice", "furnace", "0 64 0");
        run("setblock 0 65 0 HOPPER DOWN", "fill 0 65 0 DIRT 2", "fill 0 64 0 IRON_INGOT 2", "setblock 0 63 0 HOPPER");
        run("setblock 5 65 0 HOPPER DOWN", "fill 5 65 0 DIRT 2", "setblock 5 64 0 FURNACE", "tick 16");
        // Dirt stays in the hopper above the machine, and iron ingots inside it never reach the
        // hopper below, while a plain furnace takes the same dirt from its hopper.
        assertEquals("HOPPER facing DOWN holds DIRT x2;\n", run("block 0 65 0"));
        assertEquals("HOPPER facing DOWN holds\n", run("block 0 63 0"));
        assertEquals("FURNACE facing NORTH holds DIRT x2;\n", run("block 5 64 0"));
    }
}
