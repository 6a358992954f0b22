// Stand-in for the Bukkit API's Container: the state of a block with an inventory, which it holds.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Container extends BlockState implements InventoryHolder {
    private final Inventory inventory;

    public Container(Block block) {
        super(block);
        inventory = new Inventory(this, block.getType().containerSlots(), block.getType().name());
    }

    @Override
    public Inventory getInventory() { return inventory; }
}
