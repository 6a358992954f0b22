package com.galbelix.model;

import org.bukkit.Material;

/**
 * One output of a recipe: amount of material, made when a roll passes chance, a percentage where
 * 100 or more always passes.
 */
public record WeightedOutput(Material material, int amount, double chance) {
}
