// Stand-in for the Bukkit API (not Bukkit).
package org.bukkit.entity;

import org.bukkit.Location;

public class Entity {
    private Location location;

    public Location getLocation() {
        return location;
    }

    /** Moves the entity into the target's world list, out of the one it stood in. */
    public void teleport(Location to) {
        if (location != null) location.getWorld().getEntities().remove(this);
        to.getWorld().getEntities().add(this);
        location = to;
    }
}
