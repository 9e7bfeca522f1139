// Stand-in for Vault's economy API (not Vault).
package net.milkbowl.vault.economy;

public record EconomyResponse(boolean transactionSuccess) {
}
