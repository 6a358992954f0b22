/*
 * Builds the plugin's own ItemStacks and tags them in the item's PersistentDataContainer, so they
 * can be recognised later whatever their display name. Machine items carry the machine type id
 * under machine_id. Sell products carry a lower-cased id under custom_item_id, which customId
 * reads back. Names and lore use & colour codes converted by Texts.color. guideBook returns a
 * fixed written book of setup instructions.
 */
package com.galbelix.manager;

import com.galbelix.GalbeLixPlugin;
import com.galbelix.model.MachineType;
import com.galbelix.util.Texts;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class ItemFactory {
    private final GalbeLixPlugin plugin;
    private final NamespacedKey machineKey;
    private final NamespacedKey customItemKey;

    public ItemFactory(GalbeLixPlugin plugin) {
        this.plugin = plugin;
        // Both keys are namespaced to this plugin, and items already in worlds carry these exact
        // key names, so renaming them would leave those items untagged to readers.
        this.machineKey = new NamespacedKey(plugin, "machine_id");
        this.customItemKey = new NamespacedKey(plugin, "custom_item_id");
    }

    public NamespacedKey machineKey() { return machineKey; }
    public NamespacedKey customItemKey() { return customItemKey; }

    public String customId(ItemStack item) {
        // Returns null for a null item, an item without meta, or an item that lacks the tag.
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(customItemKey, PersistentDataType.STRING);
    }

    public ItemStack machineItem(MachineType type, int amount) {
        ItemStack item = new ItemStack(type.block(), amount);
        ItemMeta meta = item.getItemMeta();
        // getItemMeta is null for materials without meta, such as air, and then the item is
        // returned with no tag.
        if (meta != null) {
            meta.setDisplayName(Texts.color(type.displayName()));
            List<String> lore = new ArrayList<>();
            // The category is matched on its enum constant name: SOURCE gets source lore, and
            // every other category gets machine lore.
            lore.add(Texts.color(type.category().name().equals("SOURCE") ? "&7Factory source" : "&7Factory machine"));
            lore.add(Texts.color("&8ID: " + type.id()));
            lore.add(Texts.color("&ePlace to create this factory block."));
            meta.setLore(lore);
            meta.getPersistentDataContainer().set(machineKey, PersistentDataType.STRING, type.id());
            item.setItemMeta(meta);
        }
        return item;
    }

    public ItemStack customItem(String id, int amount) {
        // Matching is case-insensitive. Every listed crate id becomes a chest, machine_core
        // becomes redstone, and any other id falls back to paper.
        Material material = switch(id.toLowerCase()) {
            case "machine_core" -> Material.REDSTONE;
            case "stone_crate", "glass_crate", "wood_crate", "food_crate", "mob_drop_crate" -> Material.CHEST;
            case "redstone_parts_crate", "iron_parts_crate", "nether_goods_crate", "quartz_crate", "end_goods_crate" -> Material.CHEST;
            default -> Material.PAPER;
        };
        ItemStack item = new ItemStack(material, amount);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(Texts.color(displayCustomName(id)));
            meta.setLore(List.of(Texts.color("&7Factory sell product"), Texts.color("&8ID: " + id)));
            // The tag is stored lower-cased so customId gives one canonical form, while the lore
            // line shows the id as it was passed in.
            meta.getPersistentDataContainer().set(customItemKey, PersistentDataType.STRING, id.toLowerCase());
            item.setItemMeta(meta);
        }
        return item;
    }

    public String displayCustomName(String id) {
        return switch(id.toLowerCase()) {
            case "machine_core" -> "&bMachine Core";
            case "stone_crate" -> "&7Stone Crate";
            case "glass_crate" -> "&fGlass Crate";
            case "wood_crate" -> "&6Wood Crate";
            case "food_crate" -> "&aFood Crate";
            case "mob_drop_crate" -> "&cMob Drop Crate";
            case "redstone_parts_crate" -> "&cRedstone Parts Crate";
            case "iron_parts_crate" -> "&fIron Parts Crate";
            case "nether_goods_crate" -> "&5Nether Goods Crate";
            case "quartz_crate" -> "&fQuartz Crate";
            case "end_goods_crate" -> "&dEnd Goods Crate";
            // Unknown ids become white text with underscores turned into spaces and case kept, so
            // copper_gear shows as copper gear.
            default -> "&f" + id.replace('_', ' ');
        };
    }

    public ItemStack guideBook() {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK, 1);
        // The cast relies on a written book's meta being a BookMeta.
        BookMeta meta = (BookMeta) book.getItemMeta();
        if (meta != null) {
            meta.setTitle(Texts.color("&bFactory Guide"));
            meta.setAuthor("GalbeLix");
            // Each addPage call adds one page, in order, and & codes in the text are converted to
            // colours.
            meta.addPage(Texts.color("&bGalbeLix 1.0\n\n&0Goal: build factories that make useful items and money.\n\n&0Use &1/factory guide&0 for the clean GUI guide."));
            meta.addPage(Texts.color("&bBasic Setup\n\n&01. Place a Source.\n&02. Place an Auto Miner nearby.\n&03. Click Show Box.\n&04. Use hoppers to move items."));
            meta.addPage(Texts.color("&bHoppers\n\n&0Hopper nozzle INTO a machine = input.\n\n&0Hopper BELOW a machine = output.\n\n&0Shift-place blocks against machines."));
            meta.addPage(Texts.color("&bRecipe Locking\n\n&0Open a machine, click Select Recipe, and choose what it should make.\n\n&0Hoppers will only feed that recipe."));
            meta.addPage(Texts.color("&bOrders\n\n&0Create: /factory order create <item> <amount> <price>\n\n&0Workers pick an order on an Order Board. Hoppers can then auto-deliver items and pay them."));
            meta.addPage(Texts.color("&bUseful Commands\n\n&0/factory shop\n&0/factory recipes\n&0/factory orders\n&0/factory stats\n&0/factory balance"));
            book.setItemMeta(meta);
        }
        return book;
    }
}
