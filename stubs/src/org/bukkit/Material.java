// Stand-in for the Bukkit API's Material: the materials that GalbeLix and its YAML files name, plus a few
// plain blocks. Kind 0 is an item, 1 a block, 2 a block with a facing; slots > 0 makes a container block.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(1), STONE(1), COBBLESTONE(1), DIRT(1), SAND(1), GLASS(1), IRON_ORE(1),
    EMERALD_BLOCK(1), REDSTONE_BLOCK(1), LIME_CONCRETE(1), RED_CONCRETE(1), BARRIER(1), COMMAND_BLOCK(1),
    BLACK_STAINED_GLASS_PANE(1), REDSTONE_TORCH(1), LEVER(1), SKELETON_SKULL(1), CRAFTER(1, 9),
    HOPPER(2, 5), FURNACE(2, 3), CHEST(2, 27), BARREL(2, 27), DISPENSER(2, 9), OBSERVER(2), LECTERN(2),
    IRON_INGOT, IRON_NUGGET, FLINT, ROTTEN_FLESH, BONE, ARROW, BEEF, LEATHER, REDSTONE, EMERALD, PAPER,
    BOOK, SUGAR, CLOCK, COMPASS, MAP, NETHER_STAR, EXPERIENCE_BOTTLE, GRAY_DYE, LIME_DYE, YELLOW_DYE,
    KNOWLEDGE_BOOK(0, 0, 1), IRON_SWORD(0, 0, 1), WRITTEN_BOOK(0, 0, 16);

    private final int kind;
    private final int slots;
    private final int maxStack;

    Material() { this(0, 0, 64); }
    Material(int kind) { this(kind, 0, 64); }
    Material(int kind, int slots) { this(kind, slots, 64); }
    Material(int kind, int slots, int maxStack) {
        this.kind = kind;
        this.slots = slots;
        this.maxStack = maxStack;
    }

    public boolean isBlock() { return kind > 0; }
    public int getMaxStackSize() { return maxStack; }
    /** Stand-in only: whether the block has a facing, and how many slots its container holds. */
    public boolean isDirectional() { return kind == 2; }
    public int containerSlots() { return slots; }

    /** Null for a name it does not know; case, spaces and a "minecraft:" prefix are forgiven. */
    public static Material matchMaterial(String name) {
        String key = name.toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        try { return valueOf(key); } catch (IllegalArgumentException ex) { return null; }
    }
}
