// Stand-in for the Bukkit API (not Bukkit).
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;

/** A flat world: the top block stands at the same height everywhere. */
public class World {
    private static final int GROUND = 63;

    private final String name;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<String, Object> gameRules = new TreeMap<>();
    private boolean storm, thundering, pvp;
    private int clearWeatherDuration;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPVP(boolean pvp) {
        this.pvp = pvp;
    }

    public <T> void setGameRule(GameRule<T> rule, T value) {
        gameRules.put(rule.getName(), value);
    }

    public void setClearWeatherDuration(int ticks) {
        clearWeatherDuration = ticks;
    }

    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    /** The world's own list, players included; Entity.teleport moves entities between lists. */
    public List<Entity> getEntities() {
        return entities;
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) players.add(p);
        return players;
    }

    public int getHighestBlockYAt(int x, int z) {
        return GROUND;
    }

    /** Every type the stand-in knows is a monster. */
    public Entity spawnEntity(Location loc, EntityType type) {
        Monster monster = new Monster(type);
        monster.teleport(loc);
        return monster;
    }

    /** One status line: weather, PvP, the rules set, clear-weather duration and monsters by type. */
    @Override
    public String toString() {
        Map<EntityType, Integer> monsters = new TreeMap<>();
        for (Entity e : entities) if (e instanceof Monster m) monsters.merge(m.getType(), 1, Integer::sum);
        return "world " + name + " storm=" + storm + " thundering=" + thundering + " pvp=" + pvp
                + " rules=" + gameRules + " clear-weather=" + clearWeatherDuration + " monsters=" + monsters;
    }
}
