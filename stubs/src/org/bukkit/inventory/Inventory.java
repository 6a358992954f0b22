// Stand-in for the Bukkit API's Inventory: slots of item stacks, a holder, and the title a menu opens with.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return slots.length; }
    public ItemStack getItem(int slot) { return slots[slot]; }
    public void setItem(int slot, ItemStack item) { slots[slot] = item; }
    public ItemStack[] getContents() { return slots.clone(); }
    public void setContents(ItemStack[] items) { System.arraycopy(items, 0, slots, 0, slots.length); }
    /** Stand-in only: the title given to Bukkit.createInventory. */
    public String title() { return title; }

    /** Tops up similar stacks first, then fills empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int left = items[i].getAmount();
            int max = items[i].getType().getMaxStackSize();
            for (ItemStack stack : slots) {
                if (left <= 0) break;
                if (stack == null || !stack.isSimilar(items[i]) || stack.getAmount() >= max) continue;
                int moved = Math.min(left, max - stack.getAmount());
                stack.setAmount(stack.getAmount() + moved);
                left -= moved;
            }
            for (int slot = 0; slot < slots.length && left > 0; slot++) {
                if (slots[slot] != null) continue;
                slots[slot] = items[i].clone();
                slots[slot].setAmount(Math.min(left, max));
                left -= slots[slot].getAmount();
            }
            if (left > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
