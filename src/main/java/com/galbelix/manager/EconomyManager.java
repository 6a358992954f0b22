/*
 * Connects to Vault's Economy service only through reflection, so no Vault type is referenced at
 * compile time. setupVault looks up the Economy interface by name, takes its registered provider,
 * and records a reason string when any step fails. Every money method checks usingVault and goes
 * through call, which finds the method on the interface and returns null on any failure. Balance,
 * deposit and withdraw try the OfflinePlayer overload first and use the player-name overload when
 * the first yields nothing. Starter flags are kept apart from money, in players.yml, through the
 * plugin's config manager.
 */
package com.galbelix.manager;

import com.galbelix.GalbeLixPlugin;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public class EconomyManager {
    private final GalbeLixPlugin plugin;
    private Object vaultEconomy;
    private Class<?> vaultEconomyClass;
    private boolean usingVault;
    private String unavailableReason = "Vault economy has not loaded yet.";

    public EconomyManager(GalbeLixPlugin plugin) {
        this.plugin = plugin;
        setupVault();
    }

    public void reload() {
        setupVault();
    }

    /**
     * State is reset first, so a reload that fails leaves the economy disabled instead of keeping
     * the previous provider.
     */
    private void setupVault() {
        usingVault = false;
        vaultEconomy = null;
        vaultEconomyClass = null;
        unavailableReason = "Vault economy has not loaded yet.";

        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            unavailableReason = "Vault is not installed.";
            plugin.getLogger().warning("Vault not found. GalbeLix economy actions are disabled. Install Vault + EssentialsX Economy.");
            return;
        }

        try {
            vaultEconomyClass = Class.forName("net.milkbowl.vault.economy.Economy");
            RegisteredServiceProvider<?> rsp = Bukkit.getServicesManager().getRegistration(vaultEconomyClass);
            if (rsp == null || rsp.getProvider() == null) {
                unavailableReason = "Vault is installed, but no economy provider is registered.";
                plugin.getLogger().warning("Vault found, but no economy provider was registered. Install/enable EssentialsX Economy.");
                return;
            }
            vaultEconomy = rsp.getProvider();
            usingVault = true;
            unavailableReason = "";
            plugin.getLogger().info("Using Vault economy provider: " + economyName());
        } catch (Throwable ex) {
            usingVault = false;
            vaultEconomy = null;
            vaultEconomyClass = null;
            unavailableReason = "Could not hook Vault economy: " + ex.getMessage();
            plugin.getLogger().warning(unavailableReason);
        }
    }

    public boolean usingVault() { return usingVault && vaultEconomy != null; }
    public boolean ready() { return usingVault(); }
    /**
     * On success the reason is set to an empty string, which this maps to generic text.
     */
    public String unavailableReason() { return unavailableReason == null || unavailableReason.isBlank() ? "Vault economy unavailable." : unavailableReason; }
    public String economyName() {
        if (!usingVault()) return "Vault Required (disabled)";
        Object name = call("getName", new Class[0]);
        return "Vault (" + (name == null ? "unknown provider" : String.valueOf(name)) + ")";
    }

    /**
     * Methods are looked up on the Economy interface, not the provider's class, so only interface
     * signatures match. Any error, including one thrown inside the provider, is logged and turned
     * into null.
     */
    private Object call(String method, Class<?>[] parameterTypes, Object... args) {
        if (vaultEconomy == null) return null;
        try {
            Method m = vaultEconomyClass.getMethod(method, parameterTypes);
            return m.invoke(vaultEconomy, args);
        } catch (Throwable ex) {
            plugin.getLogger().warning("Vault economy call failed: " + method + " - " + ex.getMessage());
            return null;
        }
    }

    private FileConfiguration players() { return plugin.configs().get("players.yml"); }

    /**
     * Returns 0 when Vault is off or both lookups fail, so callers cannot tell that case from an
     * empty account.
     */
    public double balance(UUID uuid) {
        if (!usingVault()) return 0D;
        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
        Object result = call("getBalance", new Class[]{OfflinePlayer.class}, player);
        if (!(result instanceof Number)) result = call("getBalance", new Class[]{String.class}, safeName(player));
        return result instanceof Number number ? number.doubleValue() : 0D;
    }

    /**
     * Empties the account and then deposits the target. For example, with a balance of 150 and a
     * target of 40, it withdraws 150 and deposits 40. A negative target is clamped to 0, so the
     * account is only emptied.
     */
    public void setBalance(UUID uuid, double amount) {
        if (!usingVault()) return;
        amount = Math.max(0D, amount);
        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
        ensurePlayer(player);
        double current = balance(uuid);
        if (current > 0D) {
            Object response = call("withdrawPlayer", new Class[]{OfflinePlayer.class, double.class}, player, current);
            // The name overload is tried only when the first call returned null, not when it
            // returned a failed response.
            if (response == null) call("withdrawPlayer", new Class[]{String.class, double.class}, safeName(player), current);
        }
        if (amount > 0D) {
            Object response = call("depositPlayer", new Class[]{OfflinePlayer.class, double.class}, player, amount);
            if (response == null) call("depositPlayer", new Class[]{String.class, double.class}, safeName(player), amount);
        }
    }

    public void add(UUID uuid, double amount) {
        // Non-positive amounts are ignored, so this never withdraws.
        if (!usingVault() || amount <= 0D) return;
        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
        ensurePlayer(player);
        Object response = call("depositPlayer", new Class[]{OfflinePlayer.class, double.class}, player, amount);
        if (response == null) call("depositPlayer", new Class[]{String.class, double.class}, safeName(player), amount);
    }

    public boolean take(UUID uuid, double amount) {
        // This check runs before the Vault check, so a zero or negative amount succeeds even with
        // no economy.
        if (amount <= 0D) return true;
        if (!usingVault()) return false;
        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
        ensurePlayer(player);
        // The balance is checked before withdrawing. For example, a balance of 30 and an amount of
        // 50 returns false and moves nothing.
        if (balance(uuid) < amount) return false;
        Object response = call("withdrawPlayer", new Class[]{OfflinePlayer.class, double.class}, player, amount);
        if (response == null) response = call("withdrawPlayer", new Class[]{String.class, double.class}, safeName(player), amount);
        // If both overloads return null, the method still reports true; otherwise the response's
        // transactionSuccess decides.
        return response == null || transactionSuccess(response);
    }

    private boolean transactionSuccess(Object response) {
        if (response == null) return true;
        try {
            Method method = response.getClass().getMethod("transactionSuccess");
            method.setAccessible(true);
            Object result = method.invoke(response);
            // Any result that is not a Boolean counts as success; only an explicit false fails.
            return !(result instanceof Boolean b) || b;
        } catch (Throwable ignored) {
            // Without transactionSuccess(), treat a non-null response as success.
            return true;
        }
    }

    private String safeName(OfflinePlayer player) {
        String name = player.getName();
        // getName can be null for a player the server has never seen, so the UUID string is used
        // as the account name.
        return name == null ? player.getUniqueId().toString() : name;
    }

    /**
     * Reads the key players.<uuid>.starter and treats a missing entry as false.
     */
    public boolean hasStarter(UUID uuid) { return players().getBoolean("players." + uuid + ".starter", false); }
    public void markStarter(UUID uuid) {
        players().set("players." + uuid + ".starter", true);
        // The flag is written to disk straight away, not left only in memory.
        plugin.configs().save("players.yml");
    }
    public void ensurePlayer(Player player) { ensurePlayer((OfflinePlayer) player); }

    private void ensurePlayer(OfflinePlayer player) {
        if (!usingVault()) return;
        Object hasAccount = call("hasAccount", new Class[]{OfflinePlayer.class}, player);
        // An account is created whenever hasAccount is not a true Boolean, including when that
        // call failed and returned null.
        if (!(hasAccount instanceof Boolean b) || !b) call("createPlayerAccount", new Class[]{OfflinePlayer.class}, player);
    }
}
