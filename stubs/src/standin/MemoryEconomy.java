// Stand-in for an economy plugin such as EssentialsX Economy, which serves Vault's Economy: balances kept in
// memory for the life of the stand-in server. A withdrawal of more than the balance fails.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.OfflinePlayer;

/**
 * Keeps one balance per UUID in a map, and getBalance gives 0.0 for an unknown player; a deposit,
 * or a withdrawal that does not fail, stores an entry, so a withdrawal of 0 from a player with no
 * account succeeds and makes hasAccount true.
 */
public class MemoryEconomy implements Economy {
    private final Map<UUID, Double> balances = new HashMap<>();

    public String getName() { return "MemoryEconomy"; }
    public boolean hasAccount(OfflinePlayer player) { return balances.containsKey(player.getUniqueId()); }
    public boolean createPlayerAccount(OfflinePlayer player) { return balances.putIfAbsent(player.getUniqueId(), 0.0) == null; }
    public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }

    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0 || amount > balance) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
        balances.put(player.getUniqueId(), balance - amount);
        return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
    }

    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot deposit a negative amount");
        balances.put(player.getUniqueId(), balance + amount);
        return new EconomyResponse(amount, balance + amount, ResponseType.SUCCESS, null);
    }
}
