package com.galbelix.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * A block's key reads "world,x,y,z", such as "world,-3,64,12". It holds no '.', so it is one path
 * segment in machines-data.yml, and no '|', so it can sit in GUI holder data.
 */
public final class LocationKey {
    // The coordinates are read from the end, so a world name may itself hold commas.
    private static final Pattern KEY = Pattern.compile("(.+),(-?\\d+),(-?\\d+),(-?\\d+)");

    private LocationKey() {}

    public static String of(Location location) {
        return location.getWorld().getName() + "," + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ();
    }

    /**
     * Null for a key it cannot read. The world is null when that world is not loaded.
     */
    public static Location from(String key) {
        Matcher matcher = KEY.matcher(key);
        if (!matcher.matches()) return null;
        return new Location(Bukkit.getWorld(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)));
    }
}
