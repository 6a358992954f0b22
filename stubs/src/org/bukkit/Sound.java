// Stand-in for the Bukkit API's Sound: the sounds that GalbeLix and its effects.yml name.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_ATTACK_SWEEP, BLOCK_STONE_BREAK, BLOCK_DISPENSER_DISPENSE, BLOCK_FURNACE_FIRE_CRACKLE,
    BLOCK_BARREL_OPEN, ENTITY_EXPERIENCE_ORB_PICKUP, BLOCK_NOTE_BLOCK_CHIME, BLOCK_PISTON_EXTEND
}
