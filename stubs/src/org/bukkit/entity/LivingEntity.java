// Stand-in for the Bukkit API's LivingEntity: health that damage takes, dead at zero.
package org.bukkit.entity;

import org.bukkit.Location;

public class LivingEntity extends Entity {
    private double health;

    public LivingEntity(EntityType type, Location location, double health) {
        super(type, location);
        this.health = health;
    }

    public double getHealth() { return health; }
    public void damage(double amount) { health = Math.max(0, health - amount); }

    @Override
    public boolean isDead() { return health <= 0; }
}
