/*
 * Immutable recipe tied to a machine id, holding material input counts, a list of weighted
 * outputs, an optional custom output string and a processing time in seconds.
 */
package com.galbelix.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;

public class Recipe {
    private final String id;
    private final String machineId;
    private final Map<Material, Integer> input;
    private final List<WeightedOutput> outputs;
    private final String customOutput;
    private final int processSeconds;

    public Recipe(String id, String machineId, Map<Material, Integer> input, List<WeightedOutput> outputs, String customOutput, int processSeconds) {
        this.id = id;
        this.machineId = machineId;
        // The input is copied before wrapping, so later edits to the caller's map do not reach the
        // recipe, and entry order is kept.
        this.input = Collections.unmodifiableMap(new LinkedHashMap<>(input));
        // Wrapped without copying: this is a read-only view over the caller's list, and changes
        // made to that list remain visible.
        this.outputs = Collections.unmodifiableList(outputs);
        this.customOutput = customOutput;
        this.processSeconds = processSeconds;
    }

    public String id() { return id; }
    public String machineId() { return machineId; }
    public Map<Material, Integer> input() { return input; }
    public List<WeightedOutput> outputs() { return outputs; }
    public String customOutput() { return customOutput; }
    public int processSeconds() { return processSeconds; }
}
