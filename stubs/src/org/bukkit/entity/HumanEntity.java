// Stand-in for the Bukkit API's HumanEntity, what a menu click names as the clicker.
package org.bukkit.entity;

import org.bukkit.Location;

public class HumanEntity extends LivingEntity {
    public HumanEntity(Location location) { super(EntityType.PLAYER, location, 20); }
}
