// Stand-in for the Bukkit API's Server: holds the worlds, players and managers of the stand-in server.
package org.bukkit;

import java.io.PrintStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final PrintStream out;

    public Server(PrintStream out) { this.out = out; }

    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public World getWorld(String name) { return worlds.get(name); }
    public World createWorld(String name) { return worlds.computeIfAbsent(name, World::new); }
    public Collection<Player> getOnlinePlayers() { return players.values(); }
    public void addPlayer(Player player) { players.put(player.getUniqueId(), player); }

    /** A player the server has never seen has no name, as on the real server. */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = players.get(id);
        if (player != null) return player;
        return new OfflinePlayer() {
            public UUID getUniqueId() { return id; }
            public String getName() { return null; }
        };
    }

    /** The console: chat, command answers and log lines all print here, colour codes removed. */
    public void print(String line) { out.println(line.replaceAll("\u00a7.", "")); }
}
