// Stand-in for the Bukkit API's Block: a type, block data with a facing where the type has one, and the live
// inventory of a container block, whose holder is the block's state.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.inventory.Inventory;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private BlockData data = new BlockData() {};
    private BlockState state = new BlockState(this);

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return type; }
    public BlockData getBlockData() { return data; }
    public void setBlockData(BlockData data, boolean applyPhysics) { this.data = data; }
    public BlockState getState() { return state; }
    public Block getRelative(BlockFace face) { return getRelative(face, 1); }

    public Block getRelative(BlockFace face, int distance) {
        return world.getBlockAt(x + face.getModX() * distance, y + face.getModY() * distance, z + face.getModZ() * distance);
    }

    /** A new type starts with fresh data and, for a container, an empty inventory; a hopper faces down. */
    public void setType(Material type) {
        this.type = type;
        data = type.isDirectional() ? new Facing(type == Material.HOPPER ? BlockFace.DOWN : BlockFace.NORTH) : new BlockData() {};
        if (type == Material.HOPPER) state = new Hopper(this);
        else if (type.containerSlots() > 0) state = new Container(this);
        else state = new BlockState(this);
    }

    /** Stand-in only: the container's inventory, or null. */
    public Inventory inventory() { return state instanceof Container container ? container.getInventory() : null; }

    private static class Facing implements Directional {
        private BlockFace facing;

        Facing(BlockFace facing) { this.facing = facing; }

        public BlockFace getFacing() { return facing; }
        public void setFacing(BlockFace facing) { this.facing = facing; }
    }
}
