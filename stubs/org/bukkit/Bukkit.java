// Stand-in for Bukkit's static calls: they answer for the one stand-in Server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static Server server;

    public static Server getServer() { return server; }
    public static List<World> getWorlds() { return server.worlds; }
    public static Logger getLogger() { return server.logger; }
    public static Collection<Player> getOnlinePlayers() { return server.players.values(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static Player getPlayerExact(String name) { return server.players.get(name.toLowerCase()); }
    /**
     * Owner and title are ignored here, while Bukkit keeps the owner as holder and shows the
     * title.
     */
    public static Inventory createInventory(Object owner, int size, String title) { return new Inventory(size); }
}
