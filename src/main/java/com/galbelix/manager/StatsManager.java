/*
 * Keeps per-player counters and XP in stats.yml under players.<uuid>.<key>, and turns XP into a
 * factory level that sets source and machine limits. The record methods only change the loaded
 * configuration, so callers must call save afterward, as order delivery does.
 */
package com.galbelix.manager;

import com.galbelix.GalbeLixPlugin;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class StatsManager {
    private final GalbeLixPlugin plugin;
    public StatsManager(GalbeLixPlugin plugin) { this.plugin = plugin; }
    private FileConfiguration data() { return plugin.configs().get("stats.yml"); }

    /**
     * Each processed item adds the processed-item XP rate, 0.05 by default, so 200 items give 10
     * XP.
     */
    public void recordProcessed(UUID uuid, int amount) {
        if (uuid == null || amount <= 0) return;
        add(uuid, "items-processed", amount);
        add(uuid, "xp", amount * plugin.getConfig().getDouble("factory-level.xp.processed-item", 0.05));
    }

    public void recordSold(UUID uuid, Material material, int amount, double earned) {
        if (uuid == null || amount <= 0) return;
        add(uuid, "items-sold", amount);
        add(uuid, "money-earned", earned);
        // XP is the larger of the value-based and count-based amounts, not their sum: 100 items
        // earning 50 give max(10, 1) = 10 at the defaults.
        double valueXp = earned * plugin.getConfig().getDouble("factory-level.xp.money-earned", 0.02);
        double itemXp = amount * plugin.getConfig().getDouble("factory-level.xp.sold-item", 0.10);
        add(uuid, "xp", Math.max(itemXp, valueXp));
    }

    /**
     * Counts filled items under orders-filled and then also as a sale, so deliveries raise
     * items-sold, money-earned and XP.
     */
    public void recordOrderDelivery(UUID uuid, Material material, int amount, double paid) {
        if (uuid == null || amount <= 0) return;
        add(uuid, "orders-filled", amount);
        recordSold(uuid, material, amount, paid);
    }

    public double xp(UUID uuid) { return data().getDouble(path(uuid, "xp"), 0.0); }
    public long itemsSold(UUID uuid) { return data().getLong(path(uuid, "items-sold"), 0); }
    public long itemsProcessed(UUID uuid) { return data().getLong(path(uuid, "items-processed"), 0); }
    public double moneyEarned(UUID uuid) { return data().getDouble(path(uuid, "money-earned"), 0.0); }

    /**
     * With a thresholds section, the level is the highest numeric key whose XP threshold is met,
     * or 0 if none is; non-numeric keys are ignored.
     */
    public int level(UUID uuid) {
        double xp = xp(uuid);
        ConfigurationSection thresholds = plugin.getConfig().getConfigurationSection("factory-level.thresholds");
        int best = 0;
        if (thresholds != null) {
            for (String key : thresholds.getKeys(false)) {
                try { int level = Integer.parseInt(key); if (xp >= thresholds.getDouble(key) && level > best) best = level; } catch (NumberFormatException ignored) {}
            }
            return best;
        }
        // Without thresholds, one level per 10,000 XP clamped to 0..10, e.g. 25,000 XP is level 2.
        int calculated = (int) Math.floor(xp / 10000.0);
        return Math.max(0, Math.min(10, calculated));
    }

    /**
     * Base plus per-level bonus, capped: at the defaults level 3 allows 40 sources, and level 5
     * would give 60 but is capped at 50.
     */
    public int sourceLimit(UUID uuid) { int level = level(uuid); int base = plugin.getConfig().getInt("factory-level.limits.sources.base", 10); int perLevel = plugin.getConfig().getInt("factory-level.limits.sources.per-level", 10); int max = plugin.getConfig().getInt("factory-level.limits.sources.max", 50); return Math.min(max, base + (level * perLevel)); }
    /**
     * Same formula with defaults 100, 25 and 350, so level 10 reaches exactly the 350 cap.
     */
    public int machineLimit(UUID uuid) { int level = level(uuid); int base = plugin.getConfig().getInt("factory-level.limits.machines.base", 100); int perLevel = plugin.getConfig().getInt("factory-level.limits.machines.per-level", 25); int max = plugin.getConfig().getInt("factory-level.limits.machines.max", 350); return Math.min(max, base + (level * perLevel)); }

    public void save() { plugin.configs().save("stats.yml"); }
    /**
     * Adds to the stored value as a double, treating a missing entry as 0, so counters are stored
     * as doubles too.
     */
    private void add(UUID uuid, String key, double add) { String path = path(uuid, key); data().set(path, data().getDouble(path, 0.0) + add); }
    private String path(UUID uuid, String key) { return "players." + uuid + "." + key; }
}
