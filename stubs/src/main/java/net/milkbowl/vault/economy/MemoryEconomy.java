// Stand-in for an economy plugin (such as EssentialsX) behind Vault: balances kept in memory.
package net.milkbowl.vault.economy;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;

/** Each player starts at 0; a withdrawal larger than the balance fails and changes nothing. */
public class MemoryEconomy implements Economy {
    private final Map<String, Double> balances = new HashMap<>();

    @Override
    public double getBalance(Player player) {
        return balances.getOrDefault(player.getName(), 0.0);
    }

    @Override
    public EconomyResponse depositPlayer(Player player, double amount) {
        balances.merge(player.getName(), amount, Double::sum);
        return new EconomyResponse(true);
    }

    @Override
    public EconomyResponse withdrawPlayer(Player player, double amount) {
        if (amount > getBalance(player)) return new EconomyResponse(false);
        return depositPlayer(player, -amount);
    }
}
