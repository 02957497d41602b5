/*
 * Stand-in for Vault's permission service: whether a sender holds a permission node, as the
 * sender itself answers.
 */
package net.milkbowl.vault.permission;

import org.bukkit.command.CommandSender;

public abstract class Permission {
	public boolean has(CommandSender sender, String permission) {
		return sender.hasPermission(permission);
	}
}
