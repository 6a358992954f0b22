/*
 * Runs the factory plugin's lifecycle. On enable it loads the config files, builds the managers,
 * loads machines and orders, wires the factory command and the machine listener, and starts
 * repeating scheduler tasks for machine ticks, periodic saves, optional GUI refresh and order
 * expiry. Disable and reload both cancel those tasks through the stored task ids and save
 * machines, orders and stats. Reload then rereads configs and data and starts the tasks again. The
 * managers are reached through the accessor methods at the end.
 */
package com.galbelix;

import com.galbelix.command.FactoryCommand;
import com.galbelix.gui.GuiManager;
import com.galbelix.listener.MachineListener;
import com.galbelix.manager.ConfigManager;
import com.galbelix.manager.EconomyManager;
import com.galbelix.manager.ItemFactory;
import com.galbelix.manager.MachineManager;
import com.galbelix.manager.OrderManager;
import com.galbelix.manager.StarterManager;
import com.galbelix.manager.StatsManager;
import com.galbelix.util.Texts;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public class GalbeLixPlugin extends JavaPlugin {
    private ConfigManager configs;
    private EconomyManager economy;
    private ItemFactory items;
    private MachineManager machines;
    private GuiManager guis;
    private StarterManager starter;
    private OrderManager orders;
    private StatsManager stats;
    /**
     * A value of -1 means no task is scheduled. The GUI id stays -1 when live refresh is turned
     * off.
     */
    private int machineTaskId = -1;
    private int saveTaskId = -1;
    private int guiTaskId = -1;
    private int orderTaskId = -1;

    @Override
    public void onEnable() {
        configs = new ConfigManager(this);
        // Configs are loaded before any other manager is built. Machines and orders are loaded
        // only after every manager exists.
        configs.loadAll();
        economy = new EconomyManager(this);
        items = new ItemFactory(this);
        stats = new StatsManager(this);
        orders = new OrderManager(this);
        machines = new MachineManager(this);
        guis = new GuiManager(this);
        starter = new StarterManager(this);
        machines.loadAll();
        orders.load();
        FactoryCommand command = new FactoryCommand(this);
        PluginCommand pluginCommand = getCommand("factory");
        // Bukkit returns null when the command is not declared in plugin.yml, so the executor and
        // tab completer are only set when it exists.
        if (pluginCommand != null) {
            pluginCommand.setExecutor(command);
            pluginCommand.setTabCompleter(command);
        }
        Bukkit.getPluginManager().registerEvents(new MachineListener(this), this);
        startTasks();
        getLogger().info("GalbeLix enabled with " + machines.types().size() + " machine types and " + machines.recipes().size() + " recipes.");
    }

    @Override
    public void onDisable() {
        // These fields are null if onEnable never got far enough to create them, so each save is
        // guarded.
        if (machines != null) {
            machines.savePlacedMachines();
        }
        if (orders != null) {
            orders.save();
        }
        if (stats != null) {
            stats.save();
        }
        if (machineTaskId != -1) {
            Bukkit.getScheduler().cancelTask(machineTaskId);
        }
        if (saveTaskId != -1) {
            Bukkit.getScheduler().cancelTask(saveTaskId);
        }
        if (guiTaskId != -1) {
            Bukkit.getScheduler().cancelTask(guiTaskId);
        }
        if (orderTaskId != -1) {
            Bukkit.getScheduler().cancelTask(orderTaskId);
        }
        // The ids are reset so that a later reload or disable does not cancel ids that are no
        // longer valid.
        machineTaskId = -1;
        saveTaskId = -1;
        guiTaskId = -1;
        orderTaskId = -1;
    }

    /**
     * Cancels all tasks first so none runs against half-reloaded state. It then saves, rereads,
     * and restarts the tasks with the new config values.
     */
    public void reloadFactory() {
        if (machineTaskId != -1) {
            Bukkit.getScheduler().cancelTask(machineTaskId);
        }
        if (saveTaskId != -1) {
            Bukkit.getScheduler().cancelTask(saveTaskId);
        }
        if (guiTaskId != -1) {
            Bukkit.getScheduler().cancelTask(guiTaskId);
        }
        if (orderTaskId != -1) {
            Bukkit.getScheduler().cancelTask(orderTaskId);
        }
        machineTaskId = -1;
        saveTaskId = -1;
        guiTaskId = -1;
        orderTaskId = -1;
        // Placing a machine or gaining stats saves nothing, so what changed since the last save is
        // written before the files are read back.
        machines.savePlacedMachines();
        orders.save();
        stats.save();
        configs.reloadAll();
        economy.reload();
        machines.loadAll();
        orders.load();
        startTasks();
    }

    private void startTasks() {
        // This interval is in ticks, with a floor of 1. Each timer's first run comes after one
        // full interval, because the delay equals the period.
        long interval = Math.max(1L, getConfig().getLong("processing.tick-interval", 20L));
        machineTaskId = Bukkit.getScheduler().runTaskTimer(this, () -> machines.tick(), interval, interval).getTaskId();
        // Converts seconds to ticks at 20 per second. The default of 60 gives 1200 ticks, and any
        // value under 10 is raised to 10, giving 200 ticks.
        long saveInterval = Math.max(10L, getConfig().getLong("processing.save-interval-seconds", 60L)) * 20L;
        saveTaskId = Bukkit.getScheduler().runTaskTimer(this, () -> {
            machines.savePlacedMachines();
            orders.save();
            stats.save();
        }, saveInterval, saveInterval).getTaskId();
        if (getConfig().getBoolean("gui.live-refresh-enabled", true)) {
            // Refresh runs no more often than every 5 ticks. The default is 10.
            long guiInterval = Math.max(5L, getConfig().getLong("gui.live-refresh-ticks", 10L));
            guiTaskId = Bukkit.getScheduler().runTaskTimer(this, () -> guis.refreshOpenMachineGuis(), guiInterval, guiInterval).getTaskId();
        }
        // The default of 300 seconds gives 6000 ticks. The floor of 60 seconds gives 1200 ticks.
        long orderInterval = Math.max(60L, getConfig().getLong("orders.expire-check-seconds", 300L)) * 20L;
        orderTaskId = Bukkit.getScheduler().runTaskTimer(this, () -> orders.expireOrders(), orderInterval, orderInterval).getTaskId();
    }

    /**
     * Treats the argument as a messages.yml path and falls back to the argument itself. For
     * example, an unknown "Done" becomes prefix + "Done" before being passed to Texts.color.
     */
    public String msg(String pathOrRaw) {
        String prefix = configs.get("messages.yml").getString("prefix", "&8[&bGalbeLix&8] ");
        String value = configs.get("messages.yml").getString(pathOrRaw, pathOrRaw);
        return Texts.color(prefix + value);
    }

    public ConfigManager configs() {
        return configs;
    }

    public EconomyManager economy() {
        return economy;
    }

    public ItemFactory items() {
        return items;
    }

    public MachineManager machines() {
        return machines;
    }

    public GuiManager guis() {
        return guis;
    }

    public StarterManager starter() {
        return starter;
    }

    public OrderManager orders() {
        return orders;
    }

    public StatsManager stats() {
        return stats;
    }
}
