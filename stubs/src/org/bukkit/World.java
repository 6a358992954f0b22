// Stand-in for the Bukkit API's World: an empty world of blocks, entities and dropped items. It spawns no
// particle and plays no sound; it counts them by kind, so the stand-in server can report them.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final Map<String, Block> blocks = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<String, Integer> effects = new TreeMap<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + "," + y + "," + z, key -> new Block(this, x, y, z));
    }

    /** Players are entities too; removed and dead entities leave the list. */
    public List<Entity> getEntities() {
        entities.removeIf(entity -> !entity.isValid());
        List<Entity> all = new ArrayList<>(entities);
        for (var player : Bukkit.getOnlinePlayers()) if (player.getWorld() == this) all.add(player);
        return all;
    }

    public Item dropItemNaturally(Location location, ItemStack item) { return addEntity(new Item(location, item.clone())); }

    public void spawnParticle(Particle particle, Location location, int count) { count("particle " + particle); }

    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double speed) {
        count("particle " + particle);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) { count("sound " + sound); }

    /** Stand-in only: the world's blocks, adding entities, and the particles and sounds counted since the last call. */
    public Collection<Block> blocks() { return new ArrayList<>(blocks.values()); }
    public <T extends Entity> T addEntity(T entity) { entities.add(entity); return entity; }
    public void count(String effect) { effects.merge(effect, 1, Integer::sum); }

    public Map<String, Integer> takeEffects() {
        Map<String, Integer> taken = new TreeMap<>(effects);
        effects.clear();
        return taken;
    }
}
