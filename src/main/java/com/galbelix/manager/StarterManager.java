/*
 * Hands a player the starter kit described by the starter section of starter.yml: a money credit,
 * machine items by type id, plain items by material, and optionally a guide book, then sends the
 * starter message. Entries that don't resolve are skipped, so a bad line in the config drops only
 * that item.
 */
package com.galbelix.manager;

import com.galbelix.GalbeLixPlugin;
import com.galbelix.model.MachineType;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class StarterManager {
    private final GalbeLixPlugin plugin;

    public StarterManager(GalbeLixPlugin plugin) { this.plugin = plugin; }

    public void giveStarter(Player player) {
        ConfigurationSection cfg = plugin.configs().get("starter.yml").getConfigurationSection("starter");
        if (cfg == null) return;
        double money = cfg.getDouble("money", 0.0);
        // The money is skipped silently when the economy is not ready.
        if (money > 0 && plugin.economy().ready()) plugin.economy().add(player.getUniqueId(), money);
        // Each map needs an id naming a known machine type; unknown ids give nothing.
        if (cfg.isList("machines")) for (Object raw : cfg.getMapList("machines")) if (raw instanceof Map<?,?> map) {
            String id = String.valueOf(map.get("id"));
            int amount = readAmount(map.get("amount"));
            MachineType type = plugin.machines().type(id);
            if (type != null) player.getInventory().addItem(plugin.items().machineItem(type, amount));
        }
        if (cfg.isList("items")) for (Object raw : cfg.getMapList("items")) if (raw instanceof Map<?,?> map) {
            Material material = Material.matchMaterial(String.valueOf(map.get("material")));
            if (material == null) continue;
            player.getInventory().addItem(new ItemStack(material, readAmount(map.get("amount"))));
        }
        // The guide book switch is read from the main config, not from starter.yml.
        if (plugin.getConfig().getBoolean("starter.guide-book", true)) player.getInventory().addItem(plugin.items().guideBook());
        player.sendMessage(plugin.msg("starter"));
    }

    /**
     * Amounts default to 1: missing values, non-integer text such as 2.5, and values below 1 all
     * yield 1.
     */
    private int readAmount(Object amountObj) {
        if (amountObj == null) return 1;
        try { return Math.max(1, Integer.parseInt(String.valueOf(amountObj))); } catch (NumberFormatException ignored) { return 1; }
    }
}
