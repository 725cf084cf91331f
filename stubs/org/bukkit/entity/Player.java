// Stand-in for Bukkit's Player: an offline-mode player with an op flag and one open inventory.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;

public class Player extends CommandSender {
    private final UUID uuid;
    private boolean op;
    private Inventory open;

    public Player(String name) {
        super(name);
        uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() { return uuid; }
    public void setOp(boolean op) { this.op = op; }
    @Override
    public boolean hasPermission(String permission) { return op; }
    /**
     * Null when nothing is open; Bukkit then returns a view of the player's own inventory.
     */
    public Inventory getOpenInventory() { return open; }

    public void openInventory(Inventory inventory) {
        closeInventory();
        open = inventory;
    }

    public void closeInventory() {
        Inventory closed = open;
        open = null;
        if (closed != null) Bukkit.getServer().getPluginManager().callEvent(new InventoryCloseEvent(this, closed));
    }
}
