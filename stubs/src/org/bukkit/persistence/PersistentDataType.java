// Stand-in for the Bukkit API's PersistentDataType: the type tag that get and set take.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PersistentDataType<>() {};
}
