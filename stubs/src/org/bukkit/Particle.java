// Stand-in for the Bukkit API's Particle: the particles that GalbeLix and its effects.yml name.
package org.bukkit;

public enum Particle {
    HAPPY_VILLAGER, DAMAGE_INDICATOR, CRIT, FLAME, SMOKE, CLOUD, END_ROD, ENCHANT
}
