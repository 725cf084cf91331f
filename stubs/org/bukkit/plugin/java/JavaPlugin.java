// Stand-in for Bukkit's JavaPlugin: the stand-in Server hands it its data folder before onEnable.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File dataFolder;

    public final void init(Server server, File dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
    }

    public abstract void onEnable();
    public abstract void onDisable();

    public Server getServer() { return server; }
    @Override
    public File getDataFolder() { return dataFolder; }
    /**
     * Named after the data folder; Bukkit's PluginLogger prefixes messages with the plugin name.
     */
    @Override
    public Logger getLogger() { return Logger.getLogger(dataFolder.getName()); }
    public PluginCommand getCommand(String name) { return server.getPluginCommand(name); }
}
