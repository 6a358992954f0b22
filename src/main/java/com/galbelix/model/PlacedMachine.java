/*
 * Mutable state of one machine instance in the world, keyed by a location string, owned by a
 * player UUID and linked to its machine type by id. Besides level, an enabled flag and facing, it
 * keeps four insertion-ordered count maps: material-keyed and string-keyed items, each on the
 * input and output side. It also tracks the selected recipe and order, an active recipe and two
 * tick counters.
 */
package com.galbelix.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

public class PlacedMachine {
    private final String locationKey;
    private final UUID owner;
    private final String machineId;
    private int level;
    private boolean enabled;
    private BlockFace facing;
    /**
     * Accessors hand out these live maps, so callers add, change and remove counts in place;
     * LinkedHashMap keeps iteration in insertion order.
     */
    private final Map<Material, Integer> input = new LinkedHashMap<>();
    private final Map<Material, Integer> output = new LinkedHashMap<>();
    private final Map<String, Integer> customInput = new LinkedHashMap<>();
    private final Map<String, Integer> customOutput = new LinkedHashMap<>();
    private String selectedRecipeId;
    /**
     * Stays 0 until set, since it is a primitive int rather than a nullable id.
     */
    private int selectedOrderId;
    private String activeRecipeId;
    private int remainingTicks;
    private int cooldownTicks;

    /**
     * A new machine starts at level 1, enabled and facing NORTH, with null recipe ids and zeroed
     * order id and tick counters.
     */
    public PlacedMachine(String locationKey, UUID owner, String machineId) {
        this.locationKey = locationKey;
        this.owner = owner;
        this.machineId = machineId;
        this.level = 1;
        this.enabled = true;
        this.facing = BlockFace.NORTH;
    }

    public String locationKey() { return locationKey; }
    public UUID owner() { return owner; }
    public String machineId() { return machineId; }
    public int level() { return level; }
    /**
     * Unlike the FactoryOrder setters, level and the tick setters store values unclamped.
     */
    public void level(int level) { this.level = level; }
    public boolean enabled() { return enabled; }
    public void enabled(boolean enabled) { this.enabled = enabled; }
    /**
     * Null is mapped to NORTH in both getter and setter, so facing() never returns null.
     */
    public BlockFace facing() { return facing == null ? BlockFace.NORTH : facing; }
    public void facing(BlockFace facing) { this.facing = facing == null ? BlockFace.NORTH : facing; }
    public Map<Material, Integer> input() { return input; }
    public Map<Material, Integer> output() { return output; }
    public Map<String, Integer> customInput() { return customInput; }
    public Map<String, Integer> customOutput() { return customOutput; }
    public String selectedRecipeId() { return selectedRecipeId; }
    public void selectedRecipeId(String selectedRecipeId) { this.selectedRecipeId = selectedRecipeId; }
    public int selectedOrderId() { return selectedOrderId; }
    public void selectedOrderId(int selectedOrderId) { this.selectedOrderId = selectedOrderId; }
    public String activeRecipeId() { return activeRecipeId; }
    public void activeRecipeId(String activeRecipeId) { this.activeRecipeId = activeRecipeId; }
    public int remainingTicks() { return remainingTicks; }
    public void remainingTicks(int remainingTicks) { this.remainingTicks = remainingTicks; }
    public int cooldownTicks() { return cooldownTicks; }
    public void cooldownTicks(int cooldownTicks) { this.cooldownTicks = cooldownTicks; }
}
