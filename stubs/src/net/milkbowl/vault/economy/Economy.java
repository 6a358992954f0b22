// Stand-in for Vault's Economy service (Vault is not on Maven Central): the members GalbeLix calls.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    String getName();
    boolean hasAccount(OfflinePlayer player);
    boolean createPlayerAccount(OfflinePlayer player);
    double getBalance(OfflinePlayer player);
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
