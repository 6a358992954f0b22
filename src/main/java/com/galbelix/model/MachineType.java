/*
 * Immutable definition of one kind of machine: its id, display name, representing block, category
 * and price, three capacity figures, maximum level, base range and interval, and a source material
 * with an amount. Every field is set once by the constructor and returned unchanged by a
 * same-named accessor. No validation or defaults are applied, so whoever builds these must supply
 * consistent values.
 */
package com.galbelix.model;

import org.bukkit.Material;

public class MachineType {
    private final String id;
    private final String displayName;
    private final Material block;
    private final MachineCategory category;
    private final double price;
    /**
     * Input, output and storage capacities are held independently; nothing here checks or relates
     * them.
     */
    private final int inputCapacity;
    private final int outputCapacity;
    private final int storageCapacity;
    private final int maxLevel;
    /**
     * Base values only; no level scaling happens in this class, so their accessors return the
     * constructor arguments as given.
     */
    private final int baseRange;
    private final int baseIntervalSeconds;
    private final Material sourceOutput;
    private final int sourceAmount;

    /**
     * Arguments map in order onto the fields. Several adjacent parameters are int, so swapping two
     * of them still compiles and only shows up as wrong numbers at run time.
     */
    public MachineType(String id, String displayName, Material block, MachineCategory category, double price,
                       int inputCapacity, int outputCapacity, int storageCapacity, int maxLevel, int baseRange,
                       int baseIntervalSeconds, Material sourceOutput, int sourceAmount) {
        this.id = id;
        this.displayName = displayName;
        this.block = block;
        this.category = category;
        this.price = price;
        this.inputCapacity = inputCapacity;
        this.outputCapacity = outputCapacity;
        this.storageCapacity = storageCapacity;
        this.maxLevel = maxLevel;
        this.baseRange = baseRange;
        this.baseIntervalSeconds = baseIntervalSeconds;
        this.sourceOutput = sourceOutput;
        this.sourceAmount = sourceAmount;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public Material block() {
        return block;
    }

    public MachineCategory category() {
        return category;
    }

    public double price() {
        return price;
    }

    public int inputCapacity() {
        return inputCapacity;
    }

    public int outputCapacity() {
        return outputCapacity;
    }

    public int storageCapacity() {
        return storageCapacity;
    }

    public int maxLevel() {
        return maxLevel;
    }

    public int baseRange() {
        return baseRange;
    }

    public int baseIntervalSeconds() {
        return baseIntervalSeconds;
    }

    public Material sourceOutput() {
        return sourceOutput;
    }

    public int sourceAmount() {
        return sourceAmount;
    }
}
