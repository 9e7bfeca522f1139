// Stand-in for the Bukkit API (not Bukkit).
package org.bukkit.entity;

public class Monster extends Entity {
    private final EntityType type;

    public Monster(EntityType type) {
        this.type = type;
    }

    public EntityType getType() {
        return type;
    }
}
