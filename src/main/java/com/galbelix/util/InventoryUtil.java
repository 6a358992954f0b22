package com.galbelix.util;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Counts, takes and gives items of one material across a whole inventory. Only plain stacks count:
 * a machine item or a crate shares its material but is not that item.
 */
public final class InventoryUtil {
    private InventoryUtil() {}

    public static int count(Inventory inventory, Material material) {
        int total = 0;
        for (ItemStack item : inventory.getContents()) if (plain(item, material)) total += item.getAmount();
        return total;
    }

    /**
     * Takes from the first matching stacks onward; takes less when the inventory holds less.
     */
    public static void remove(Inventory inventory, Material material, int amount) {
        ItemStack[] contents = inventory.getContents();
        for (int i = 0; i < contents.length && amount > 0; i++) {
            if (!plain(contents[i], material)) continue;
            int taken = Math.min(amount, contents[i].getAmount());
            contents[i].setAmount(contents[i].getAmount() - taken);
            if (contents[i].getAmount() <= 0) contents[i] = null;
            amount -= taken;
        }
        inventory.setContents(contents);
    }

    /**
     * Gives in stacks no larger than the material's stack size and returns how many fitted.
     */
    public static int add(Inventory inventory, Material material, int amount) {
        int added = 0;
        while (added < amount) {
            int stack = Math.min(material.getMaxStackSize(), amount - added);
            int left = 0;
            for (ItemStack rest : inventory.addItem(new ItemStack(material, stack)).values()) left += rest.getAmount();
            added += stack - left;
            if (left > 0) break;
        }
        return added;
    }

    private static boolean plain(ItemStack item, Material material) {
        return item != null && item.getType() == material && !item.hasItemMeta();
    }
}
