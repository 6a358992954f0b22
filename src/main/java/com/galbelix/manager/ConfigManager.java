/*
 * Loads a fixed list of YAML files from the plugin data folder into a cache keyed by file name,
 * and writes them back on request. Bundled files are copied from the plugin jar when missing,
 * while data files are created empty. get and save look up both maps by the exact name given to
 * load. reloadAll empties both maps before loading again, so objects returned by an earlier get
 * are no longer the ones the cache holds.
 */
package com.galbelix.manager;

import com.galbelix.GalbeLixPlugin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {
    private final GalbeLixPlugin plugin;
    private final Map<String, FileConfiguration> configs = new HashMap<>();
    private final Map<String, File> files = new HashMap<>();

    public ConfigManager(GalbeLixPlugin plugin) { this.plugin = plugin; }

    public void loadAll() {
        plugin.saveDefaultConfig();
        load("machines.yml");
        load("recipes.yml");
        load("shop.yml");
        load("starter.yml");
        load("sell-prices.yml");
        load("messages.yml");
        load("effects.yml");
        // false marks runtime data files with no bundled default, so a missing one is created
        // empty instead of copied from the jar.
        load("machines-data.yml", false);
        load("players.yml", false);
        load("orders.yml", false);
        load("stats.yml", false);
    }

    public void reloadAll() {
        plugin.reloadConfig();
        configs.clear(); files.clear();
        loadAll();
    }

    public FileConfiguration get(String name) { return configs.get(name); }
    public void save(String name) {
        FileConfiguration c = configs.get(name); File f = files.get(name);
        // Names that were never loaded are ignored silently, and a failed write is only logged.
        if (c == null || f == null) return;
        try { c.save(f); } catch (IOException ex) { plugin.getLogger().warning("Could not save " + name + ": " + ex.getMessage()); }
    }

    private void load(String name) { load(name, true); }

    private void load(String name, boolean requiredResource) {
        File file = new File(plugin.getDataFolder(), name);
        if (!file.exists()) {
            // The false flag keeps saveResource from overwriting a file, though this branch runs
            // only when none exists.
            if (requiredResource) plugin.saveResource(name, false);
            else {
                try {
                    // The folder is created first because createNewFile fails when the parent
                    // directory is missing.
                    if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
                    file.createNewFile();
                } catch (IOException ex) { plugin.getLogger().warning("Could not create " + name + ": " + ex.getMessage()); }
            }
        }
        files.put(name, file);
        configs.put(name, YamlConfiguration.loadConfiguration(file));
    }
}
