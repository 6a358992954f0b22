package com.galbelix;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import com.galbelix.model.MachineType;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs the plugin on the stand-in server, on a fresh data folder, and drives it with the same
 * action lines as the server's console.
 */
abstract class ServerHarness {
    @TempDir
    Path folder;
    StandInServer server;
    String startup;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeEach
    void start() throws Exception {
        start(true);
    }

    void start(boolean vault) throws Exception {
        out.reset();
        server = new StandInServer(folder.toFile(), vault, new PrintStream(out, true, StandardCharsets.UTF_8));
        startup = out.toString(StandardCharsets.UTF_8);
    }

    /** Disables the plugin and enables it again on the same data folder; the economy starts empty. */
    void restart() throws Exception {
        server.stop();
        start(true);
    }

    /** Runs action lines and returns what they printed. */
    String run(String... lines) {
        out.reset();
        for (String line : lines) server.run(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    GalbeLixPlugin plugin() {
        return (GalbeLixPlugin) server.plugin();
    }

    double balance(String name) {
        return server.economy().getBalance(server.player(name));
    }

    /** Sets paths and values in a data-folder file, then reloads the plugin as an admin would. */
    String set(String file, Object... pathsAndValues) throws Exception {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(folder.resolve(file).toFile());
        for (int i = 0; i < pathsAndValues.length; i += 2) yaml.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        yaml.save(folder.resolve(file).toFile());
        return run("cmd console factory reload");
    }

    /** Gets a machine from the admin menu, holds it and places it; the admin right is lent for the menu. */
    String place(String name, String machineId, String xyz) {
        Player player = server.player(name);
        boolean op = player.isOp();
        player.setOp(true);
        List<String> ids = plugin().machines().types().stream().map(MachineType::id).toList();
        run("cmd " + name + " factory admin", "click " + name + " " + (10 + ids.indexOf(machineId)));
        player.setOp(op);
        player.closeInventory();
        for (int slot = 0; slot < 36; slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (item != null && item.hasItemMeta() && machineId.equals(item.getItemMeta().getPersistentDataContainer().get(plugin().items().machineKey(), PersistentDataType.STRING))) {
                player.getInventory().setHeldItemSlot(slot);
            }
        }
        return run("place " + name + " " + xyz);
    }
}
