// Stand-in for the Bukkit API's EventPriority: NORMAL handlers run before HIGHEST.
package org.bukkit.event;

public enum EventPriority {
    NORMAL, HIGHEST
}
