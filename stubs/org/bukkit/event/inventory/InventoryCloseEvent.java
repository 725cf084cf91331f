// Stand-in for Bukkit's InventoryCloseEvent: a player closed an inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public record InventoryCloseEvent(Player getPlayer, Inventory getInventory) { }
