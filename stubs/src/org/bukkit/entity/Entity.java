// Stand-in for the Bukkit API's Entity: a type at a location, until it is removed.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final EntityType type;
    private final Location location;
    private boolean removed;

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location.clone();
    }

    public EntityType getType() { return type; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public void remove() { removed = true; }
    public boolean isDead() { return false; }
    public boolean isValid() { return !removed && !isDead(); }
}
