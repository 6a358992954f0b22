// Stand-in for the Bukkit API's Player: a name, a UUID, permissions (an operator holds all), sneaking, a
// facing, a 36-slot inventory and the menu view open on top of it.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player extends HumanEntity implements OfflinePlayer, CommandSender, InventoryHolder {
    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory crafting = new Inventory(this, 5, "Crafting");
    private InventoryView view = new InventoryView(crafting, inventory);
    private ItemStack cursor;
    private boolean op;
    private boolean sneaking;
    private BlockFace facing = BlockFace.NORTH;

    public Player(String name, UUID uuid, Location location) {
        super(location);
        this.name = name;
        this.uuid = uuid;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uuid; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    /** No permissions plugin here: an operator holds every permission, and others none. */
    public boolean hasPermission(String permission) { return op; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public BlockFace getFacing() { return facing; }
    public boolean isOnline() { return Bukkit.getOnlinePlayers().contains(this); }
    public PlayerInventory getInventory() { return inventory; }
    public InventoryView getOpenInventory() { return view; }
    public ItemStack getItemOnCursor() { return cursor; }
    public void setItemOnCursor(ItemStack item) { cursor = item; }
    public void sendMessage(String message) { Bukkit.getServer().print("[" + name + "] " + message); }

    public InventoryView openInventory(Inventory top) {
        view = new InventoryView(top, inventory);
        return view;
    }

    /** With no menu open, the top inventory is the player's own crafting grid, never null. */
    public void closeInventory() { view = new InventoryView(crafting, inventory); }

    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double speed) {
        location.getWorld().count("particle " + particle);
    }
}
