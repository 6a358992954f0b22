/*
 * Tags an inventory with a type string and a data string so it can be recognised by its holder.
 * getInventory returns null.
 */
package com.galbelix.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class FactoryGuiHolder implements InventoryHolder {
    private final String type;
    private final String data;

    public FactoryGuiHolder(String type, String data) {
        this.type = type;
        this.data = data;
    }

    public String type() {
        return type;
    }

    public String data() {
        return data;
    }

    @Override
    public Inventory getInventory() {
        return null;
    }
}
