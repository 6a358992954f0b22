/*
 * Builds the plugin's 54-slot chest menus: machine control panels, recipe locking, the shop and
 * admin menu, the guide, the recipe browser and player order lists. Each open method creates an
 * inventory with a FactoryGuiHolder. The holder carries a menu type and a data string, such as a
 * location key, a category or a page, that says what the menu shows. Every slot is first filled
 * with black panes, and chosen slots are then overwritten with icons. Clickable icons come from
 * action(), which stores an action string such as "buy:…" or "orders_page:1" under the
 * plugin-scoped "gui_action" key. List menus page the same way: the requested page is clamped to
 * the valid range, and the Previous/Next arrows in slots 48 and 50 carry the neighbouring page
 * number.
 */
package com.galbelix.gui;

import com.galbelix.GalbeLixPlugin;
import com.galbelix.model.FactoryOrder;
import com.galbelix.model.MachineCategory;
import com.galbelix.model.MachineType;
import com.galbelix.model.PlacedMachine;
import com.galbelix.model.Recipe;
import com.galbelix.model.WeightedOutput;
import com.galbelix.util.LocationKey;
import com.galbelix.util.Texts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Builds every GalbeLix chest menu. Each uses a 54-slot inventory with a holder type and data
 * string that identify it, and every clickable icon carries an action string.
 */
public class GuiManager {
  // Non-border slots only, so every row keeps black pane borders.
  private static final int[] CONTENT_SLOTS = {
      10, 11, 12, 13, 14, 15, 16,
      19, 20, 21, 22, 23, 24, 25,
      28, 29, 30, 31, 32, 33, 34,
      37, 38, 39, 40, 41, 42, 43
  };
  // Recipe selector uses three rows (21 slots).
  private static final int[] RECIPE_SLOTS = {
      10, 11, 12, 13, 14, 15, 16,
      19, 20, 21, 22, 23, 24, 25,
      28, 29, 30, 31, 32, 33, 34
  };

  /**
   * Every lookup goes through this: machine types, placed machines, recipes, orders, economy,
   * custom item names, the shop.yml config and the main config.
   */
  private final GalbeLixPlugin plugin;
  private final NamespacedKey actionKey;

  /**
   * The key is namespaced to the plugin with the name "gui_action". action() tags icons under this
   * instance, and actionKey() hands out the same one.
   */
  public GuiManager(GalbeLixPlugin plugin) {
    this.plugin = plugin;
    this.actionKey = new NamespacedKey(plugin, "gui_action");
  }

  /**
   * Exposes the key that action() writes under, so an icon's action string can be read back with
   * the same namespace and name.
   */
  public NamespacedKey actionKey() { return actionKey; }

  /**
   * Opens a new control panel for one placed machine. The holder type "machine", with the
   * machine's location key as data, is what refreshOpenMachineGuis later matches on. If the
   * machine's id no longer resolves to a type, nothing opens.
   */
  public void openMachine(Player player, PlacedMachine machine) {
    MachineType type = plugin.machines().type(machine.machineId());
    if (type == null) return;
    Inventory inv = Bukkit.createInventory(new FactoryGuiHolder("machine", machine.locationKey()), 54,
        Texts.color("&8Factory: &f" + Texts.strip(type.displayName())));
    drawMachine(player, inv, machine);
    player.openInventory(inv);
  }

  /**
   * Walks every online player and redraws any open machine panel into the inventory they already
   * have open, so the view updates without reopening. The location key is parsed back from the
   * holder data. If no machine exists there any more, the player's menu is closed rather than left
   * showing old contents.
   */
  public void refreshOpenMachineGuis() {
    for (Player player : Bukkit.getOnlinePlayers()) {
      Inventory top = player.getOpenInventory().getTopInventory();
      // Only the "machine" holder type is redrawn here. Every other menu, including the recipe
      // selector that also stores a location key, is left as it is.
      if (!(top.getHolder() instanceof FactoryGuiHolder holder)) continue;
      if (!holder.type().equals("machine")) continue;
      PlacedMachine machine = plugin.machines().machineAt(LocationKey.from(holder.data()));
      if (machine == null) {
        player.closeInventory();
        continue;
      }
      drawMachine(player, top, machine);
    }
  }

  /**
   * Shared by openMachine and refreshOpenMachineGuis. It lays out the header and the control row
   * (slots 4 to 18), then the slots that depend on the category, then Pick Up at 49. An unknown
   * type returns before anything is touched.
   */
  private void drawMachine(Player player, Inventory inv, PlacedMachine machine) {
    MachineType type = plugin.machines().type(machine.machineId());
    if (type == null) return;
    // Resets every slot to a pane first. A redraw into an already open inventory therefore starts
    // from a blank layout, and no icon from the last draw survives in a slot the new layout leaves
    // empty.
    fill(inv);

    // Stored totals are computed once per draw and reused by whichever storage icon the category
    // branch shows.
    int storedOutput = plugin.machines().totalOutput(machine);
    int storedInput = plugin.machines().totalInput(machine);
    // Miner and killer capacities are computed from the placed machine as well as its type. Every
    // other category uses the type-only output capacity.
    int outputCap = type.category() == MachineCategory.MINER
        ? plugin.machines().minerCapacityFor(type, machine)
        : type.category() == MachineCategory.KILLER
        ? plugin.machines().killerCapacityFor(type, machine)
        : plugin.machines().outputCapacityFor(type);
    int inputCap = plugin.machines().inputCapacityFor(type);
    double upgradeCost = plugin.machines().upgradeCost(machine);

    // Header icon. The owner line resolves the stored owner id through the offline-player lookup,
    // so it shows a name even when the owner is offline.
    inv.setItem(4, item(type.block(), type.displayName(), List.of(
        "&7ID: &f" + type.id(),
        "&7Type: &f" + niceCategory(type.category()),
        "&7Level: &f" + machine.level() + "&8/&f" + type.maxLevel(),
        "&7Facing: &f" + machine.facing().name(),
        "&7Owner: &f" + Bukkit.getOfflinePlayer(machine.owner()).getName(),
        "&7Status: " + (machine.enabled() ? "&aRunning" : "&cPaused")
    )));

    inv.setItem(10, statusIcon(machine, type));
    inv.setItem(12, speedIcon(machine, type));
    inv.setItem(14, action(Material.SUGAR, "&eUpgrade", "upgrade", List.of(
        "&7Cost: &a$" + format(upgradeCost),
        upgradeLine(type),
        "&eClick to upgrade."
    )));
    // The toggle shows what a click will do: a torch labelled Pause while running, a lever
    // labelled Start while paused. Both carry the same "toggle" action.
    inv.setItem(16, action(machine.enabled() ? Material.REDSTONE_TORCH : Material.LEVER,
        machine.enabled() ? "&cPause" : "&aStart", "toggle", List.of("&7Turns this machine on or off.")));
    inv.setItem(18, action(Material.COMPASS, "&bRotate", "rotate", List.of(
        "&7Current: &f" + machine.facing().name(),
        "&7Used by Auto Killer and future directional machines."
    )));

    // Slot 22 is the centre of the category area, and each branch puts its main icon there. Slot
    // 31 below holds a secondary button or an info icon. Miners show collected output against
    // their machine-dependent capacity.
    if (type.category() == MachineCategory.MINER) {
      inv.setItem(22, storageIcon("&bCollected Items", machine.output(), machine.customOutput(), storedOutput, outputCap,
          List.of("&7No input needed.", "&7It collects from its preview area.")));
      inv.setItem(31, action(Material.LIME_DYE, "&aShow Mining Box", "area", List.of("&7Shows the green particle area.")));
    } else if (type.category() == MachineCategory.KILLER) {
      inv.setItem(20, killerDamageIcon(machine, type));
      inv.setItem(22, storageIcon("&cMob Drops", machine.output(), machine.customOutput(), storedOutput, outputCap,
          List.of("&7Mobs take damage, not instant death.", "&7Drops stay here until moved.")));
      // The kill-area size is read from three config keys, each defaulting to 2, so an unset
      // config displays 2x2x2.
      inv.setItem(24, item(Material.SKELETON_SKULL, "&cKill Area", List.of(
          "&7Area: &f" + plugin.getConfig().getInt("auto-killer.area-width", 2) + "x" + plugin.getConfig().getInt("auto-killer.area-height", 2) + "x" + plugin.getConfig().getInt("auto-killer.area-depth", 2),
          "&7Position: &fIn front of the block",
          "&7Facing: &f" + machine.facing().name()
      )));
      inv.setItem(31, action(Material.LIME_DYE, "&aShow Front Kill Box", "area", List.of("&7Shows the damage box in front.")));
    } else if (type.category() == MachineCategory.SELLER) {
      // Sellers show their input buffer, not output, because items waiting to be sold are held as
      // input. The Economy icon shows the viewing player's balance, not the owner's.
      inv.setItem(22, storageIcon("&eItems To Sell", machine.input(), machine.customInput(), storedInput, inputCap,
          List.of("&7Items are sold through Vault/EssentialsX.", "&7Put items in with hoppers.")));
      inv.setItem(31, item(Material.EMERALD, "&aEconomy", List.of(
          "&7Mode: &f" + plugin.economy().economyName(),
          "&7Balance: &a$" + format(plugin.economy().balance(player.getUniqueId()))
      )));
    } else if (type.category() == MachineCategory.ORDER_BOARD) {
      // If the selected id does not resolve to an order, the result is null, which
      // orderBoardSelectedIcon shows as "No Order Selected".
      FactoryOrder selected = plugin.orders().order(machine.selectedOrderId());
      inv.setItem(20, orderBoardSelectedIcon(selected));
      inv.setItem(22, action(Material.LECTERN, "&bPick Work Order", "orders_board", List.of(
          "&7Choose which player order this board should fill.",
          "&7Hoppers pointing into this block will auto-deliver."
      )));
      inv.setItem(24, action(Material.CHEST, "&aClaim My Order Items", "orders_my", List.of(
          "&7Claim items delivered to orders you created."
      )));
      inv.setItem(31, item(Material.HOPPER, "&eAutomatic Delivery", List.of(
          "&7After picking an order, point a hopper into this block.",
          "&7Matching items are delivered and you are paid per item.",
          "&7Wrong items stay in the hopper."
      )));
    } else if (type.category() == MachineCategory.SOURCE) {
      // Sources have no storage. When the type has no configured source output, the lore falls
      // back to generic text.
      inv.setItem(22, item(type.block(), "&bMaterial Source", List.of(
          "&7Output: &f" + (type.sourceOutput() == null ? "Configured source" : nice(type.sourceOutput())),
          "&7Auto Miners can collect from this source.",
          "&7Looks like a normal block but has small effects."
      )));
    } else {
      // This last branch covers processors and any category not handled above. A null selected id
      // skips the lookup, and an id that no longer maps to a recipe also gives null; both are
      // shown as Auto/None.
      Recipe selected = machine.selectedRecipeId() == null ? null : plugin.machines().recipe(machine.selectedRecipeId());
      inv.setItem(19, selectedRecipeIcon(type, selected));
      inv.setItem(20, storageIcon("&bInput", machine.input(), machine.customInput(), storedInput, inputCap,
          List.of("&7Only selected recipe inputs are accepted.")));
      inv.setItem(22, progressIcon(machine));
      inv.setItem(24, storageIcon("&aOutput", machine.output(), machine.customOutput(), storedOutput, outputCap,
          List.of("&7Finished items waiting to leave.")));
      inv.setItem(31, action(Material.KNOWLEDGE_BOOK, "&bSelect Recipe", "recipe_select", List.of(
          "&7Lock this machine to one recipe.",
          "&7This keeps hopper automation clean.",
          "&eClick to choose."
      )));
    }

    // Pick Up is placed for every category, in the bottom-centre slot.
    inv.setItem(49, action(Material.BARRIER, "&cPick Up", "pickup", List.of(
        "&7Returns the machine/source item.",
        "&7Stored items drop safely."
    )));
  }

  /**
   * Shows the order a board is working on. Status is checked against the current time, so the same
   * order can read Open on one redraw and Closed on a later one.
   */
  private ItemStack orderBoardSelectedIcon(FactoryOrder order) {
    if (order == null) {
      return item(Material.PAPER, "&eNo Order Selected", List.of("&7Click Pick Work Order first.", "&7Then automate delivery with hoppers."));
    }
    return item(order.material(), "&aWorking Order #" + order.id(), List.of(
        "&7Buyer: &f" + order.buyerName(),
        "&7Item: &f" + nice(order.material()),
        "&7Remaining: &f" + order.remainingAmount() + "&8/&f" + order.requestedAmount(),
        "&7Pay/item: &a$" + format(order.unitPrice()),
        "&7Status: " + (order.accepting(System.currentTimeMillis()) ? "&aOpen" : "&cClosed")
    ));
  }

  /**
   * A null recipe means no lock, and the icon explains auto mode. Otherwise it summarises the
   * locked recipe, using its first output material as the icon.
   */
  private ItemStack selectedRecipeIcon(MachineType type, Recipe selected) {
    if (selected == null) {
      return item(Material.BOOK, "&eRecipe: Auto/None", List.of(
          "&7No recipe is locked yet.",
          "&7Click Select Recipe to pick one.",
          "&8Auto mode picks the best matching recipe."
      ));
    }
    return item(recipeIcon(selected), "&aRecipe Locked", List.of(
        "&7Input: &f" + inputSummary(selected),
        "&7Output: &a" + outputSummary(selected),
        "&7Time: &f" + selected.processSeconds() + "s",
        "&8ID: " + selected.id()
    ));
  }

  /**
   * Worked example: damage 4 with a 10-tick interval gives 0.5 s between hits and 8 DPS. The 0.05
   * s floor stops a zero or negative interval from dividing by zero or going negative; an interval
   * of 0 is treated as one hit per 0.05 s, which is damage × 20.
   */
  private ItemStack killerDamageIcon(PlacedMachine machine, MachineType type) {
    double damage = plugin.machines().killerDamageFor(type, machine);
    int interval = plugin.machines().killerIntervalTicksFor(type, machine);
    double dps = damage / Math.max(0.05, interval / 20.0);
    return item(Material.IRON_SWORD, "&cDamage", List.of(
        "&7Damage/hit: &f" + format(damage) + " HP",
        "&7Hit speed: &f" + format(interval / 20.0) + "s",
        "&7Approx DPS: &f" + format(dps),
        "&7Upgrade to increase damage."
    ));
  }

  /**
   * Both timers are shown in whole seconds rounded up by seconds(), so any tick count from 1 to 20
   * displays as 1s.
   */
  private ItemStack statusIcon(PlacedMachine machine, MachineType type) {
    return item(machine.enabled() ? Material.LIME_CONCRETE : Material.RED_CONCRETE,
        machine.enabled() ? "&aRunning" : "&cPaused",
        List.of(
            "&7Cooldown: &f" + seconds(machine.cooldownTicks()) + "s",
            "&7Active recipe time: &f" + seconds(machine.remainingTicks()) + "s"
        ));
  }

  /**
   * Only miners and killers get the extra line explaining what their levels improve. Every
   * category gets the level line and the generic line.
   */
  private ItemStack speedIcon(PlacedMachine machine, MachineType type) {
    List<String> lore = new ArrayList<>();
    lore.add("&7Level: &f" + machine.level() + "&8/&f" + type.maxLevel());
    if (type.category() == MachineCategory.MINER) lore.add("&7Range improves every 3 levels.");
    if (type.category() == MachineCategory.KILLER) lore.add("&7Damage improves every level.");
    lore.add("&7Higher level = faster/better machine.");
    return item(Material.CLOCK, "&bMachine Stats", lore);
  }

  /**
   * Any category other than miner, killer or seller falls through to the processing-speed line.
   */
  private String upgradeLine(MachineType type) {
    if (type.category() == MachineCategory.MINER) return "&7Improves speed, range, and storage.";
    if (type.category() == MachineCategory.KILLER) return "&7Improves damage, speed, and loot storage.";
    if (type.category() == MachineCategory.SELLER) return "&7Improves sell buffer size.";
    return "&7Improves processing speed.";
  }

  /**
   * Idle when the active recipe id is null or blank. When the id is set but no longer maps to a
   * recipe, the raw id is still shown, so a stale id stays visible.
   */
  private ItemStack progressIcon(PlacedMachine machine) {
    if (machine.activeRecipeId() == null || machine.activeRecipeId().isBlank()) {
      return item(Material.GRAY_DYE, "&7Idle", List.of("&7Waiting for valid input/output space."));
    }
    Recipe recipe = plugin.machines().recipe(machine.activeRecipeId());
    return item(Material.YELLOW_DYE, "&eProcessing", List.of(
        "&7Recipe: &f" + (recipe == null ? machine.activeRecipeId() : recipe.id()),
        "&7Time left: &f" + seconds(machine.remainingTicks()) + "s"
    ));
  }

  // -----------------------------
  // Recipe selection/locking
  // -----------------------------
  public void openRecipeSelect(Player player, PlacedMachine machine, int page) {
    // Recipe selector for one machine, showing 21 recipes per page in three rows. The holder data
    // joins the machine's location key and the clamped page with "|".
    MachineType type = plugin.machines().type(machine.machineId());
    if (type == null) return;
    List<Recipe> recipes = plugin.machines().recipesForMachine(type.id());
    int perPage = RECIPE_SLOTS.length;
    // Worked example: 45 recipes at 21 per page gives ceil(45/21) = 3 pages. A request for page 7
    // is clamped to 2, and a negative page to 0. With no recipes, totalPages is still 1, so the
    // label reads 1/1.
    int totalPages = Math.max(1, (int) Math.ceil(recipes.size() / (double) perPage));
    int safePage = Math.max(0, Math.min(page, totalPages - 1));
    Inventory inv = Bukkit.createInventory(new FactoryGuiHolder("recipe_select", machine.locationKey() + "|" + safePage), 54,
        Texts.color("&8Select Recipe: &f" + Texts.strip(type.displayName())));
    fill(inv);
    inv.setItem(4, item(type.block(), "&bRecipe Locking", List.of(
        "&7Pick what this machine should make.",
        "&7Hoppers will only insert items for that recipe.",
        "&7Page: &f" + (safePage + 1) + "&8/&f" + totalPages
    )));
    inv.setItem(45, action(Material.ARROW, "&7Back", "back_machine", List.of("&7Return to the machine.")));

    // The loop below adds nothing for an empty list, so this barrier in slot 22 stays visible.
    if (recipes.isEmpty()) {
      inv.setItem(22, item(Material.BARRIER, "&cNo recipes", List.of("&7This machine has no recipes.")));
    }
    int start = safePage * perPage;
    for (int i = 0; i < RECIPE_SLOTS.length; i++) {
      int index = start + i;
      if (index >= recipes.size()) break;
      Recipe recipe = recipes.get(index);
      // The currently locked recipe is drawn as lime dye with a "Selected" title. Every icon's
      // action is "lock_recipe:" followed by the recipe id.
      boolean selected = recipe.id().equals(machine.selectedRecipeId());
      inv.setItem(RECIPE_SLOTS[i], action(selected ? Material.LIME_DYE : recipeIcon(recipe),
          (selected ? "&aSelected: &f" : "&b") + inputSummary(recipe) + " &7-> &a" + outputSummary(recipe),
          "lock_recipe:" + recipe.id(), recipeLore(recipe, selected)));
    }
    // Each arrow appears only when that neighbouring page exists. The page label in slot 49 is
    // always shown.
    if (safePage > 0) inv.setItem(48, action(Material.ARROW, "&ePrevious", "recipe_select_page:" + (safePage - 1), List.of("&7Previous page.")));
    inv.setItem(49, item(Material.MAP, "&7Page", List.of("&f" + (safePage + 1) + "&8/&f" + totalPages)));
    if (safePage + 1 < totalPages) inv.setItem(50, action(Material.ARROW, "&eNext", "recipe_select_page:" + (safePage + 1), List.of("&7Next page.")));
    player.openInventory(inv);
  }

  /**
   * Shared by the selector and by recipeCard, which always passes false. It lists inputs one per
   * line, then outputs with their chance suffix, and then a custom output using its display name
   * with colours kept.
   */
  private List<String> recipeLore(Recipe recipe, boolean selected) {
    List<String> lore = new ArrayList<>();
    lore.add(selected ? "&aThis recipe is currently locked." : "&eClick to lock this recipe.");
    lore.add(" ");
    lore.add("&7Input:");
    for (Map.Entry<Material, Integer> input : recipe.input().entrySet()) {
      lore.add("&8- &f" + input.getValue() + "x " + nice(input.getKey()));
    }
    lore.add(" ");
    lore.add("&7Output:");
    for (WeightedOutput out : recipe.outputs()) {
      lore.add("&8- &a" + out.amount() + "x " + nice(out.material()) + chanceText(out));
    }
    if (recipe.customOutput() != null && !recipe.customOutput().isBlank()) {
      lore.add("&8- " + plugin.items().displayCustomName(recipe.customOutput()));
    }
    lore.add(" ");
    lore.add("&7Time: &f" + recipe.processSeconds() + "s");
    lore.add("&8ID: " + recipe.id());
    return lore;
  }

  // -----------------------------
  // Shop / economy
  // -----------------------------
  public void openShop(Player player) {
    // Shop home, with holder data "home". Each category button opens page 0 of its category, and
    // the header repeats the balance, economy name and raw config multiplier.
    Inventory inv = Bukkit.createInventory(new FactoryGuiHolder("shop", "home"), 54, Texts.color("&8Factory Shop"));
    fill(inv);
    inv.setItem(4, item(Material.EMERALD, "&aFactory Shop", List.of(
        "&7Money: &a$" + format(plugin.economy().balance(player.getUniqueId())),
        "&7Economy: &f" + plugin.economy().economyName(),
        "&7Price Multiplier: &fx" + format(plugin.getConfig().getDouble("economy.global-price-multiplier", 1.0))
    )));
    // These category strings must equal what shopCategory returns, compared ignoring case, or that
    // category page lists nothing. "all" lists every buyable type.
    setCategory(inv, 10, "sources", "&bMaterial Sources", Material.COBBLESTONE, "Buy expensive factory sources.");
    setCategory(inv, 12, "starter", "&bStarter & Automation", Material.DISPENSER, "Auto Miner and starter machines.");
    setCategory(inv, 14, "processing", "&6Processing", Material.FURNACE, "Smelting, cutting, washing, pressing.");
    setCategory(inv, 16, "advanced", "&dAdvanced Automation", Material.CRAFTER, "Sawmill, packer, redstone, mob processing.");
    setCategory(inv, 29, "selling", "&aSelling & Orders", Material.EMERALD_BLOCK, "Seller and Order Board.");
    setCategory(inv, 31, "all", "&fAll Buyable Blocks", Material.NETHER_STAR, "Everything in one list.");
    inv.setItem(33, action(Material.KNOWLEDGE_BOOK, "&bRecipes", "open_recipes", List.of("&7Open recipe browser.")));
    player.openInventory(inv);
  }

  /**
   * The action is "shop_category:<category>:0", so the category always opens at its first page.
   */
  private void setCategory(Inventory inv, int slot, String category, String name, Material icon, String desc) {
    inv.setItem(slot, action(icon, name, "shop_category:" + category + ":0", List.of("&7" + desc, "&eClick to open.")));
  }

  /**
   * One shop category, 28 entries per page, with holder data "category:<category>:<page>". Each
   * entry's price is computed by shopPrice when the menu is drawn and written into its buy action.
   */
  public void openShopCategory(Player player, String category, int page) {
    List<MachineType> entries = shopEntriesFor(category);
    int totalPages = Math.max(1, (int) Math.ceil(entries.size() / (double) CONTENT_SLOTS.length));
    int safePage = Math.max(0, Math.min(page, totalPages - 1));
    Inventory inv = Bukkit.createInventory(new FactoryGuiHolder("shop", "category:" + category + ":" + safePage), 54,
        Texts.color("&8Shop: &f" + cleanShopCategory(category)));
    fill(inv);
    inv.setItem(4, item(shopCategoryIcon(category), "&b" + cleanShopCategory(category), List.of(
        "&7Page: &f" + (safePage + 1) + "&8/&f" + totalPages,
        "&7Balance: &a$" + format(plugin.economy().balance(player.getUniqueId()))
    )));
    inv.setItem(45, action(Material.ARROW, "&7Back", "shop_home", List.of("&7Back to categories.")));

    // The first entry index is the page times 28; page 1 starts at entry 28.
    int start = safePage * CONTENT_SLOTS.length;
    for (int i = 0; i < CONTENT_SLOTS.length; i++) {
      int index = start + i;
      if (index >= entries.size()) break;
      MachineType type = entries.get(index);
      setShopMachine(inv, CONTENT_SLOTS[i], type, shopPrice(type), false, category, safePage);
    }
    if (safePage > 0) inv.setItem(48, action(Material.ARROW, "&ePrevious", "shop_category:" + category + ":" + (safePage - 1), List.of("&7Previous page.")));
    inv.setItem(49, item(Material.MAP, "&7Page", List.of("&f" + (safePage + 1) + "&8/&f" + totalPages)));
    if (safePage + 1 < totalPages) inv.setItem(50, action(Material.ARROW, "&eNext", "shop_category:" + category + ":" + (safePage + 1), List.of("&7Next page.")));
    player.openInventory(inv);
  }

  /**
   * Lists every type in the order of types(), with no paging and no buyable filter, so storage
   * types appear here but never in the paid shop. Each icon's action is "admin_give:<id>".
   */
  public void openAdminShop(Player player) {
    Inventory inv = Bukkit.createInventory(new FactoryGuiHolder("admin_shop", ""), 54, Texts.color("&8Admin Machine Menu"));
    fill(inv);
    inv.setItem(4, item(Material.COMMAND_BLOCK, "&cAdmin Machine Menu", List.of(
        "&7Click any machine/source to get it for free.",
        "&8Permission: galbelix.admin"
    )));
    int added = 0;
    for (MachineType type : plugin.machines().types()) {
      // Past the 28 content slots, the slot becomes 16 + index: slot 44, then the bottom row. The
      // loop therefore stops once that reaches 54, at the 39th type.
      int slot = nextContentSlot(added++);
      if (slot >= inv.getSize()) break;
      setShopMachine(inv, slot, type, 0, true, "all", 0);
    }
    player.openInventory(inv);
  }

  /**
   * A null category or "all" matches every buyable type. Results are sorted by shopOrder rank, and
   * ids of equal rank are sorted alphabetically ignoring case.
   */
  private List<MachineType> shopEntriesFor(String category) {
    List<MachineType> list = new ArrayList<>();
    for (MachineType type : plugin.machines().types()) {
      if (!isBuyableMachine(type)) continue;
      if (category == null || category.equalsIgnoreCase("all") || shopCategory(type).equalsIgnoreCase(category)) {
        list.add(type);
      }
    }
    list.sort(Comparator.comparingInt(this::shopOrder).thenComparing(MachineType::id, String.CASE_INSENSITIVE_ORDER));
    return list;
  }

  /**
   * Only null and STORAGE types are excluded. Every other category can be bought.
   */
  private boolean isBuyableMachine(MachineType type) {
    return type != null && type.category() != MachineCategory.STORAGE;
  }

  /**
   * Checks run top to bottom and the first match wins. A SOURCE therefore ranks 0 whatever its id,
   * and an id containing both "order" and "seller" ranks 15, not 25. Ids with no keyword get 200
   * and sort last.
   */
  private int shopOrder(MachineType type) {
    String id = type.id().toLowerCase(Locale.ROOT);
    if (type.category() == MachineCategory.SOURCE) return 0;
    if (id.contains("miner")) return 10;
    if (id.contains("order")) return 15;
    if (id.equals("furnace")) return 20;
    if (id.contains("seller")) return 25;
    if (id.contains("blast")) return 30;
    if (id.contains("stonecutter")) return 40;
    if (id.contains("grindstone")) return 50;
    if (id.contains("washer")) return 60;
    if (id.contains("press")) return 70;
    if (id.contains("sawmill")) return 80;
    if (id.contains("packing")) return 90;
    if (id.contains("redstone")) return 100;
    if (id.contains("killer")) return 110;
    return 200;
  }

  /**
   * The first match wins. The MINER category or the exact id "furnace" means starter. The keyword
   * list or KILLER comes before the PROCESSOR check, so a processor whose id contains "smoker"
   * goes to advanced. Categories reaching the end also fall to advanced.
   */
  private String shopCategory(MachineType type) {
    String id = type.id().toLowerCase(Locale.ROOT);
    if (type.category() == MachineCategory.SOURCE) return "sources";
    if (type.category() == MachineCategory.SELLER || type.category() == MachineCategory.ORDER_BOARD) return "selling";
    if (type.category() == MachineCategory.MINER || id.equals("furnace")) return "starter";
    if (id.contains("sawmill") || id.contains("packing") || id.contains("redstone") || id.contains("mob") || id.contains("smoker") || id.contains("kiln") || id.contains("composter") || type.category() == MachineCategory.KILLER) return "advanced";
    if (type.category() == MachineCategory.PROCESSOR) return "processing";
    return "advanced";
  }

  /**
   * Known keys get fixed titles, null reads "All", and anything else goes through niceText; for
   * example "ore_stuff" becomes "Ore stuff".
   */
  private String cleanShopCategory(String category) {
    if (category == null) return "All";
    return switch (category.toLowerCase(Locale.ROOT)) {
      case "sources" -> "Material Sources";
      case "starter" -> "Starter & Automation";
      case "processing" -> "Processing Machines";
      case "advanced" -> "Advanced Automation";
      case "selling" -> "Selling & Orders";
      case "all" -> "All Buyable Blocks";
      default -> niceText(category);
    };
  }

  /**
   * "all", null and unknown keys all use the nether star.
   */
  private Material shopCategoryIcon(String category) {
    if (category == null) return Material.NETHER_STAR;
    return switch (category.toLowerCase(Locale.ROOT)) {
      case "sources" -> Material.COBBLESTONE;
      case "starter" -> Material.DISPENSER;
      case "processing" -> Material.FURNACE;
      case "advanced" -> Material.CRAFTER;
      case "selling" -> Material.EMERALD_BLOCK;
      default -> Material.NETHER_STAR;
    };
  }

  /**
   * Each child key of shop.items is checked, and its ".id" defaults to the key name itself, so an
   * entry named after the type id needs no id field. The first match wins, and a missing price
   * there falls back to type.price(). Worked example: a type price of 100, an override of 80 and a
   * multiplier of 1.5 give 120. A negative multiplier is clamped to 0, which makes every price 0.
   */
  public double shopPrice(MachineType type) {
    double base = type.price();
    ConfigurationSection items = plugin.configs().get("shop.yml").getConfigurationSection("shop.items");
    if (items != null) {
      for (String key : items.getKeys(false)) {
        String id = items.getString(key + ".id", key);
        if (id.equalsIgnoreCase(type.id())) {
          base = items.getDouble(key + ".price", type.price());
          break;
        }
      }
    }
    return base * Math.max(0.0, plugin.getConfig().getDouble("economy.global-price-multiplier", 1.0));
  }

  /**
   * A paid icon's action is "buy:<id>:<price>:<category>:<page>", with the price in Java's double
   * form, such as 120.0. Admin mode writes only "admin_give:<id>" and ignores price, category and
   * page.
   */
  private void setShopMachine(Inventory inv, int slot, MachineType type, double price, boolean adminMode, String category, int page) {
    String action = adminMode ? "admin_give:" + type.id() : "buy:" + type.id() + ":" + price + ":" + category + ":" + page;
    List<String> lore = new ArrayList<>();
    lore.add("&7ID: &f" + type.id());
    lore.add("&7Type: &f" + niceCategory(type.category()));
    lore.add("&7Role: &f" + roleFor(type.id(), type.category()));
    if (adminMode) {
      lore.add("&7Cost: &aFREE &8(admin)");
      lore.add("&eClick to receive one.");
    } else {
      lore.add("&7Price: &a$" + format(price));
      lore.add("&7Economy: &f" + plugin.economy().economyName());
      lore.add(" ");
      lore.add("&eClick to buy one.");
      lore.add("&8Command: /factory buy " + type.id());
    }
    inv.setItem(slot, action(type.block(), type.displayName(), action, lore));
  }

  // -----------------------------
  // Guide / recipes / orders
  // -----------------------------
  public void openGuide(Player player) {
    // Static help page with four info tiles. The three action buttons lead to the recipe browser,
    // the shop and the order list.
    Inventory inv = Bukkit.createInventory(new FactoryGuiHolder("guide", ""), 54, Texts.color("&8Factory Guide"));
    fill(inv);
    inv.setItem(10, item(Material.COBBLESTONE, "&b1. Sources", List.of(
        "&7Sources look like normal blocks.",
        "&7Buy them in /factory shop.",
        "&7Auto Miners collect from nearby sources."
    )));
    inv.setItem(12, item(Material.HOPPER, "&b2. Hoppers", List.of(
        "&7Nozzle into machine = input.",
        "&7Hopper below = output.",
        "&7Order Boards accept hopper input too."
    )));
    inv.setItem(14, item(Material.KNOWLEDGE_BOOK, "&b3. Recipe Locking", List.of(
        "&7Open a processor machine.",
        "&7Click Select Recipe.",
        "&7The machine only accepts that recipe's inputs."
    )));
    inv.setItem(16, item(Material.LECTERN, "&b4. Player Orders", List.of(
        "&7Create with command.",
        "&7Workers pick orders on Order Boards.",
        "&7Hoppers can auto-deliver and pay workers."
    )));
    inv.setItem(28, action(Material.KNOWLEDGE_BOOK, "&aRecipes", "open_recipes", List.of("&7View every machine recipe.")));
    inv.setItem(30, action(Material.EMERALD, "&aShop", "open_shop", List.of("&7Buy machines and sources.")));
    inv.setItem(32, action(Material.LECTERN, "&aOrders", "open_orders", List.of("&7Open player order list.")));
    inv.setItem(34, item(Material.EXPERIENCE_BOTTLE, "&bFactory Level", List.of(
        "&7Level rises mostly from selling items.",
        "&7Higher level = more source/machine limit."
    )));
    player.openInventory(inv);
  }

  /**
   * Entry point to the recipe browser, always opening the map at page 0.
   */
  public void openRecipes(Player player) {
    openRecipeTree(player, 0);
  }

  /**
   * One icon per machine id, 28 per page, sorted by machineTreeOrder rank and then by id ignoring
   * case. Each icon opens "recipes_machine:<id>:0".
   */
  public void openRecipeTree(Player player, int page) {
    Map<String, List<Recipe>> byMachine = recipesByMachine();
    List<String> machineIds = new ArrayList<>(byMachine.keySet());
    machineIds.sort(Comparator.comparingInt(this::machineTreeOrder).thenComparing(String::compareToIgnoreCase));
    int totalPages = Math.max(1, (int) Math.ceil(machineIds.size() / (double) CONTENT_SLOTS.length));
    int safePage = Math.max(0, Math.min(page, totalPages - 1));
    Inventory inv = Bukkit.createInventory(new FactoryGuiHolder("recipes", "tree:" + safePage), 54,
        Texts.color("&8Recipe Map &7(" + (safePage + 1) + "/" + totalPages + ")"));
    fill(inv);
    inv.setItem(4, item(Material.NETHER_STAR, "&bRecipe Map", List.of(
        "&7Click a machine to see all recipes for that machine.",
        "&7This is only a visual map, not an unlock tree."
    )));
    int start = safePage * CONTENT_SLOTS.length;
    for (int i = 0; i < CONTENT_SLOTS.length; i++) {
      int index = start + i;
      if (index >= machineIds.size()) break;
      String machineId = machineIds.get(index);
      MachineType type = plugin.machines().type(machineId);
      // Ids that come only from recipes and match no machine type are skipped, and their slot
      // keeps its pane.
      if (type == null) continue;
      List<Recipe> recipes = byMachine.get(machineId);
      inv.setItem(CONTENT_SLOTS[i], action(type.block(), treeTitle(type, index), "recipes_machine:" + machineId + ":0", machineTreeLore(type, recipes)));
    }
    addRecipeNav(inv, safePage, totalPages, "recipes_tree:");
    player.openInventory(inv);
  }

  /**
   * An unknown machine id falls back to the recipe map. Recipes are shown 14 per page across two
   * rows, numbered from 1 over the whole list.
   */
  public void openMachineRecipes(Player player, String machineId, int page) {
    MachineType type = plugin.machines().type(machineId);
    if (type == null) {
      openRecipeTree(player, 0);
      return;
    }
    List<Recipe> all = plugin.machines().recipesForMachine(machineId);
    int perPage = 14;
    int totalPages = Math.max(1, (int) Math.ceil(all.size() / (double) perPage));
    int safePage = Math.max(0, Math.min(page, totalPages - 1));
    Inventory inv = Bukkit.createInventory(new FactoryGuiHolder("recipes", "machine:" + machineId + ":" + safePage), 54,
        Texts.color("&8Recipes: &f" + Texts.strip(type.displayName())));
    fill(inv);
    inv.setItem(4, item(type.block(), type.displayName(), List.of(
        "&7Machine ID: &f" + type.id(),
        "&7Recipes: &f" + all.size(),
        "&7Use machine GUI to lock one of these recipes."
    )));
    inv.setItem(45, action(Material.ARROW, "&7Back", "recipes_tree:0", List.of("&7Back to recipe map.")));
    int[] slots = {10,11,12,13,14,15,16,19,20,21,22,23,24,25};
    int start = safePage * perPage;
    for (int i = 0; i < slots.length; i++) {
      int index = start + i;
      if (index >= all.size()) break;
      inv.setItem(slots[i], recipeCard(all.get(index), index + 1));
    }
    // Slot 22 is among the 14 recipe slots, but the barrier is placed only when the list is empty,
    // so it never covers a recipe.
    if (all.isEmpty()) inv.setItem(22, item(Material.BARRIER, "&7No recipes", List.of("&7This is a utility machine.")));
    // Navigation actions are "recipes_machine:<id>:<page>", so paging stays on this machine.
    addRecipeNav(inv, safePage, totalPages, "recipes_machine:" + machineId + ":");
    player.openInventory(inv);
  }

  /**
   * Two modes, chosen by boardLocationKey. If it is null or blank, clicking delivers
   * ("order_deliver:<id>"), Back goes to "orders_home", and the holder data is "open|<page>".
   * Otherwise clicking picks the board's order ("board_select_order:<id>"), Back returns to the
   * machine, and the holder data is "board|<key>|<page>".
   */
  public void openOrders(Player player, int page, String boardLocationKey) {
    List<FactoryOrder> orders = plugin.orders().openOrders();
    int perPage = CONTENT_SLOTS.length;
    int totalPages = Math.max(1, (int) Math.ceil(orders.size() / (double) perPage));
    int safePage = Math.max(0, Math.min(page, totalPages - 1));
    String holderData = (boardLocationKey == null || boardLocationKey.isBlank() ? "open" : "board|" + boardLocationKey) + "|" + safePage;
    Inventory inv = Bukkit.createInventory(new FactoryGuiHolder("orders", holderData), 54,
        Texts.color("&8Open Player Orders"));
    fill(inv);
    inv.setItem(4, item(Material.LECTERN, "&bOpen Orders", List.of(
        "&7Click an order to " + (boardLocationKey == null || boardLocationKey.isBlank() ? "deliver from inventory." : "select it for this Order Board."),
        "&7Open orders: &f" + orders.size()
    )));
    inv.setItem(45, action(Material.ARROW, "&7Back", (boardLocationKey == null || boardLocationKey.isBlank() ? "orders_home" : "back_machine"), List.of("&7Go back.")));
    int start = safePage * perPage;
    for (int i = 0; i < CONTENT_SLOTS.length; i++) {
      int index = start + i;
      if (index >= orders.size()) break;
      FactoryOrder order = orders.get(index);
      String action = (boardLocationKey == null || boardLocationKey.isBlank()) ? "order_deliver:" + order.id() : "board_select_order:" + order.id();
      inv.setItem(CONTENT_SLOTS[i], action(order.material(), "&aOrder #" + order.id() + " &7- &f" + nice(order.material()), action, orderLore(order, true)));
    }
    // The page actions carry only the page number, not the board key.
    if (safePage > 0) inv.setItem(48, action(Material.ARROW, "&ePrevious", "orders_page:" + (safePage - 1), List.of("&7Previous page.")));
    inv.setItem(49, item(Material.MAP, "&7Page", List.of("&f" + (safePage + 1) + "&8/&f" + totalPages)));
    if (safePage + 1 < totalPages) inv.setItem(50, action(Material.ARROW, "&eNext", "orders_page:" + (safePage + 1), List.of("&7Next page.")));
    player.openInventory(inv);
  }

  /**
   * Lists only the orders returned for this player's id. Each icon's action is "order_claim:<id>",
   * the holder data is "my|<page>", and the left button switches to the open-order list.
   */
  public void openMyOrders(Player player, int page) {
    List<FactoryOrder> orders = plugin.orders().myOrders(player.getUniqueId());
    int perPage = CONTENT_SLOTS.length;
    int totalPages = Math.max(1, (int) Math.ceil(orders.size() / (double) perPage));
    int safePage = Math.max(0, Math.min(page, totalPages - 1));
    Inventory inv = Bukkit.createInventory(new FactoryGuiHolder("orders", "my|" + safePage), 54,
        Texts.color("&8My Orders"));
    fill(inv);
    inv.setItem(4, item(Material.CHEST, "&bMy Orders", List.of(
        "&7Click an order to claim delivered items.",
        "&7Use &f/factory order claimall &7too."
    )));
    inv.setItem(45, action(Material.ARROW, "&7Open Orders", "orders_open", List.of("&7View open orders.")));
    int start = safePage * perPage;
    for (int i = 0; i < CONTENT_SLOTS.length; i++) {
      int index = start + i;
      if (index >= orders.size()) break;
      FactoryOrder order = orders.get(index);
      inv.setItem(CONTENT_SLOTS[i], action(order.material(), "&bOrder #" + order.id() + " &7- &f" + nice(order.material()), "order_claim:" + order.id(), orderLore(order, false)));
    }
    if (safePage > 0) inv.setItem(48, action(Material.ARROW, "&ePrevious", "orders_my_page:" + (safePage - 1), List.of("&7Previous page.")));
    inv.setItem(49, item(Material.MAP, "&7Page", List.of("&f" + (safePage + 1) + "&8/&f" + totalPages)));
    if (safePage + 1 < totalPages) inv.setItem(50, action(Material.ARROW, "&eNext", "orders_my_page:" + (safePage + 1), List.of("&7Next page.")));
    player.openInventory(inv);
  }

  /**
   * Shared by both order lists. The last line depends on workerView, and Status is evaluated
   * against the current time.
   */
  private List<String> orderLore(FactoryOrder order, boolean workerView) {
    List<String> lore = new ArrayList<>();
    lore.add("&7Buyer: &f" + order.buyerName());
    lore.add("&7Wanted: &f" + order.requestedAmount() + "x " + nice(order.material()));
    lore.add("&7Delivered: &f" + order.deliveredAmount() + "&8/&f" + order.requestedAmount());
    lore.add("&7Remaining: &f" + order.remainingAmount());
    lore.add("&7Pay/item: &a$" + format(order.unitPrice()));
    lore.add("&7Total Pay: &a$" + format(order.totalPrice()));
    lore.add("&7Unclaimed: &f" + order.unclaimedAmount());
    lore.add("&7Status: " + (order.accepting(System.currentTimeMillis()) ? "&aOpen" : "&cClosed"));
    lore.add(" ");
    lore.add(workerView ? "&eClick to deliver from inventory/select for board." : "&eClick to claim delivered items.");
    return lore;
  }

  /**
   * The page number is appended straight to the prefix, so "recipes_tree:" with next page 2 gives
   * "recipes_tree:2".
   */
  private void addRecipeNav(Inventory inv, int page, int totalPages, String actionPrefix) {
    if (page > 0) inv.setItem(48, action(Material.ARROW, "&ePrevious Page", actionPrefix + (page - 1), List.of("&7Go back one page.")));
    inv.setItem(49, item(Material.MAP, "&7Page", List.of("&f" + (page + 1) + "&8/&f" + totalPages)));
    if (page + 1 < totalPages) inv.setItem(50, action(Material.ARROW, "&eNext Page", actionPrefix + (page + 1), List.of("&7Go forward one page.")));
  }

  /**
   * The map is first filled with an empty list for every non-source, non-storage type, so machines
   * with no recipes still get an entry, in types() order. Recipes are then appended. A recipe
   * whose machine id has no entry creates one, which the map page then skips when no type matches.
   */
  private Map<String, List<Recipe>> recipesByMachine() {
    Map<String, List<Recipe>> byMachine = new LinkedHashMap<>();
    for (MachineType type : plugin.machines().types()) {
      if (type.category() == MachineCategory.SOURCE || type.category() == MachineCategory.STORAGE) continue;
      byMachine.put(type.id(), new ArrayList<>());
    }
    for (Recipe recipe : plugin.machines().recipes()) {
      byMachine.computeIfAbsent(recipe.machineId(), id -> new ArrayList<>()).add(recipe);
    }
    return byMachine;
  }

  /**
   * Ranks 0 to 5 get a coloured circled number. Ranks 6, 7 and 9 share a green bullet.
   */
  private String treeTitle(MachineType type, int index) {
    String prefix = switch (machineTreeOrder(type.id())) {
      case 0 -> "&b\u2460 ";
      case 1 -> "&c\u2461 ";
      case 2 -> "&6\u2462 ";
      case 3 -> "&f\u2463 ";
      case 4 -> "&7\u2464 ";
      case 5 -> "&9\u2465 ";
      default -> "&a\u2022 ";
    };
    return prefix + Texts.strip(type.displayName());
  }

  /**
   * Shows at most five recipe lines. For example, 8 recipes give 5 lines plus "+ 3 more
   * recipes...". An empty list gives the utility line instead.
   */
  private List<String> machineTreeLore(MachineType type, List<Recipe> recipes) {
    List<String> lore = new ArrayList<>();
    lore.add("&7Role: &f" + roleFor(type.id(), type.category()));
    lore.add("&7Recipes: &f" + recipes.size());
    lore.add(" ");
    int shown = 0;
    for (Recipe recipe : recipes) {
      if (shown >= 5) break;
      lore.add("&8- &f" + inputSummary(recipe) + " &7-> &a" + outputSummary(recipe));
      shown++;
    }
    if (recipes.size() > shown) lore.add("&8+ " + (recipes.size() - shown) + " more recipes...");
    if (recipes.isEmpty()) lore.add("&8- &7Utility machine.");
    lore.add(" ");
    lore.add("&eClick to open recipe page.");
    return lore;
  }

  /**
   * The first match wins, so an id containing both "mob" and "killer" ranks 1, not 6. Seller and
   * order ids rank 9, placing them after unmatched ids, which rank 7.
   */
  private int machineTreeOrder(String id) {
    String key = id.toLowerCase(Locale.ROOT);
    if (key.contains("miner")) return 0;
    if (key.contains("killer")) return 1;
    if (key.equals("furnace") || key.contains("blast") || key.contains("smoker") || key.contains("kiln")) return 2;
    if (key.contains("stonecutter") || key.contains("sawmill")) return 3;
    if (key.contains("grindstone") || key.contains("washer") || key.contains("composter")) return 4;
    if (key.contains("press") || key.contains("packing")) return 5;
    if (key.contains("smithing") || key.contains("redstone") || key.contains("crafter") || key.contains("mob")) return 6;
    if (key.contains("seller") || key.contains("order")) return 9;
    return 7;
  }

  /**
   * The category checks come before the id keywords, and the first keyword match wins. Ids
   * matching nothing read "Factory processing".
   */
  private String roleFor(String id, MachineCategory category) {
    String key = id.toLowerCase(Locale.ROOT);
    if (category == MachineCategory.SOURCE) return "Material source for Auto Miners";
    if (category == MachineCategory.ORDER_BOARD) return "Player order automation board";
    if (key.contains("miner")) return "Collects from source blocks";
    if (key.contains("killer")) return "Damages mobs in front box";
    if (key.equals("furnace")) return "Basic smelting";
    if (key.contains("blast")) return "Fast metal smelting";
    if (key.contains("stonecutter")) return "Stone products";
    if (key.contains("sawmill")) return "Wood products";
    if (key.contains("grindstone")) return "Crushing/grinding";
    if (key.contains("washer")) return "Washes gravel/dust";
    if (key.contains("press")) return "Compresses items";
    if (key.contains("packing")) return "Makes sell crates";
    if (key.contains("redstone")) return "Redstone parts";
    if (key.contains("composter")) return "Farming/bonemeal";
    if (key.contains("smoker")) return "Food automation";
    if (key.contains("kiln")) return "Glass/clay/bricks";
    if (key.contains("mob")) return "Mob drop processing";
    if (key.contains("seller")) return "Sells valid items";
    return "Factory processing";
  }

  /**
   * The number is the recipe's 1-based position in the machine's full list; index 14 on page 1
   * becomes "Recipe 15".
   */
  private ItemStack recipeCard(Recipe recipe, int number) {
    return item(recipeIcon(recipe), "&bRecipe " + number + ": &f" + inputSummary(recipe) + " &7-> &a" + outputSummary(recipe), recipeLore(recipe, false));
  }

  /**
   * Uses the first weighted output's material, or a chest when the recipe has no vanilla outputs.
   */
  private Material recipeIcon(Recipe recipe) {
    return recipe.outputs().isEmpty() ? Material.CHEST : recipe.outputs().get(0).material();
  }

  /**
   * A chance of 100 or more adds nothing. A chance of 25 adds " (25%)", and 12.5 adds " (12.50%)"
   * through format().
   */
  private String chanceText(WeightedOutput out) {
    return out.chance() >= 100.0 ? "" : " &8(" + format(out.chance()) + "%)";
  }

  // -----------------------------
  // Item helpers
  // -----------------------------
  public ItemStack action(Material material, String name, String action, List<String> lore) {
    // Builds the icon with item() and then stores the action string in its persistent data under
    // actionKey. If the item has no meta, it is returned untagged.
    ItemStack item = item(material, name, lore);
    ItemMeta meta = item.getItemMeta();
    if (meta != null) {
      meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
      item.setItemMeta(meta);
    }
    return item;
  }

  public ItemStack item(Material material, String name, List<String> lore) {
    // A null material becomes stone. The lore list is iterated, so it must not be null, and an
    // empty list gives an item with no lore lines. The name and every lore line pass through
    // Texts.color.
    ItemStack item = new ItemStack(material == null ? Material.STONE : material);
    ItemMeta meta = item.getItemMeta();
    if (meta != null) {
      meta.setDisplayName(Texts.color(name));
      List<String> colored = new ArrayList<>();
      for (String line : lore) colored.add(Texts.color(line));
      meta.setLore(colored);
      item.setItemMeta(meta);
    }
    return item;
  }

  /**
   * Shows at most eight item types, vanilla first and then custom. Worked example: 6 vanilla and 5
   * custom types show all 6 vanilla, 2 custom and "+ 3 more item types...". The icon turns red
   * when total reaches capacity, which includes an empty store with capacity 0.
   */
  private ItemStack storageIcon(String name, Map<Material, Integer> vanilla, Map<String, Integer> custom, int total, int capacity, List<String> extraLore) {
    List<String> lore = new ArrayList<>();
    lore.add("&7Stored: &f" + total + "&8/&f" + capacity);
    lore.add(progressBar(total, capacity));
    lore.add(" ");
    if (vanilla.isEmpty() && custom.isEmpty()) lore.add("&8Empty");
    int shown = 0;
    for (Map.Entry<Material, Integer> entry : vanilla.entrySet()) {
      if (shown >= 8) break;
      lore.add("&8- &f" + entry.getValue() + "x " + nice(entry.getKey()));
      shown++;
    }
    for (Map.Entry<String, Integer> entry : custom.entrySet()) {
      if (shown >= 8) break;
      lore.add("&8- &d" + entry.getValue() + "x " + Texts.strip(plugin.items().displayCustomName(entry.getKey())));
      shown++;
    }
    int hidden = Math.max(0, vanilla.size() + custom.size() - shown);
    if (hidden > 0) lore.add("&8+ " + hidden + " more item types...");
    if (!extraLore.isEmpty()) { lore.add(" "); lore.addAll(extraLore); }
    return item(total >= capacity ? Material.REDSTONE_BLOCK : Material.CHEST, name, lore);
  }

  /**
   * Draws a 14-segment bar. For example, 50 of 100 gives round(7.0) = 7 green segments, 150 of 100
   * is capped at 14, and 1 of 100 rounds to 0. A capacity of 0 or less draws all grey.
   */
  private String progressBar(int current, int max) {
    int bars = 14;
    int filled = max <= 0 ? 0 : (int) Math.round((Math.min(current, max) / (double) max) * bars);
    StringBuilder sb = new StringBuilder("&8[");
    for (int i = 0; i < bars; i++) sb.append(i < filled ? "&a|" : "&7|");
    sb.append("&8]");
    return sb.toString();
  }

  /**
   * The first 28 indexes map to CONTENT_SLOTS. From index 28 onward the slot is 16 + index, so
   * those icons overwrite border panes.
   */
  private int nextContentSlot(int index) {
    if (index < CONTENT_SLOTS.length) return CONTENT_SLOTS[index];
    return 16 + index;
  }

  /**
   * Converts ticks to seconds, rounding up and clamping at zero. For example, 21 ticks gives
   * ceil(1.05) = 2, and any negative value gives 0.
   */
  private int seconds(int ticks) { return Math.max(0, (int) Math.ceil(ticks / 20.0)); }

  /**
   * Each slot gets a blank-named black pane, so slots a menu never sets stay borders.
   */
  private void fill(Inventory inv) {
    ItemStack pane = item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
    for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, pane);
  }

  /**
   * Values within 0.0001 of a whole number print without decimals, so 12.00003 gives "12". Others
   * print with two decimals, so 12.5 gives "12.50". Locale.US keeps the decimal point a dot
   * whatever the server locale.
   */
  public String format(double value) {
    if (Math.abs(value - Math.rint(value)) < 0.0001) return String.valueOf((long) Math.rint(value));
    return String.format(Locale.US, "%.2f", value);
  }

  /**
   * Joins each input as "amount x name" with " + ", for example "2x Iron ore + 1x Coal", in the
   * map's iteration order. An empty input map reads "Nothing".
   */
  private String inputSummary(Recipe recipe) {
    List<String> parts = new ArrayList<>();
    for (Map.Entry<Material, Integer> input : recipe.input().entrySet()) parts.add(input.getValue() + "x " + nice(input.getKey()));
    return parts.isEmpty() ? "Nothing" : String.join(" + ", parts);
  }

  /**
   * Joins the outputs with " / ", ignoring chances, and adds the custom output's colour-stripped
   * name. With neither, it reads "Nothing".
   */
  private String outputSummary(Recipe recipe) {
    List<String> parts = new ArrayList<>();
    for (WeightedOutput out : recipe.outputs()) parts.add(out.amount() + "x " + nice(out.material()));
    if (recipe.customOutput() != null && !recipe.customOutput().isBlank()) parts.add(Texts.strip(plugin.items().displayCustomName(recipe.customOutput())));
    return parts.isEmpty() ? "Nothing" : String.join(" / ", parts);
  }

  /**
   * Lowercases the enum name, turns underscores into spaces and capitalises the first letter, so
   * IRON_INGOT gives "Iron ingot".
   */
  private String nice(Material material) {
    String lower = material.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
  }

  /**
   * Applies the same formatting as nice() to any string. Null or blank input gives "Factory",
   * which also avoids charAt(0) on an empty string.
   */
  private String niceText(String raw) {
    if (raw == null || raw.isBlank()) return "Factory";
    String lower = raw.toLowerCase(Locale.ROOT).replace('_', ' ');
    return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
  }

  /**
   * A null category reads "Machine". Otherwise the enum name is formatted, so ORDER_BOARD gives
   * "Order board".
   */
  private String niceCategory(MachineCategory category) {
    if (category == null) return "Machine";
    return niceText(category.name());
  }
}
