// Stand-in for the Bukkit API's Hopper: the state of a hopper block.
package org.bukkit.block;

public class Hopper extends Container {
    public Hopper(Block block) { super(block); }
}
