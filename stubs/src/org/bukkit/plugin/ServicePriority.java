// Stand-in for the Bukkit API's ServicePriority.
package org.bukkit.plugin;

public enum ServicePriority {
    Normal
}
