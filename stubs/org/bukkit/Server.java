// Stand-in for the Bukkit server: runs the plug-in that plugin.yml names; main() is its console (see README).
package org.bukkit;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.logging.Logger;

import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    final Logger logger = Logger.getLogger("Server");
    final List<World> worlds;
    final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final JavaPlugin plugin;
    private final CommandSender console = new CommandSender("CONSOLE");

    public Server(File folder) throws ReflectiveOperationException {
        // Each new Server replaces the static one, whereas Bukkit.setServer throws once a server
        // is already set.
        Bukkit.server = this;
        worlds = List.of(new World(new File(folder, "world")));
        Map<String, Object> yml = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        ((Map<String, Map<String, String>>) yml.get("commands"))
                .forEach((name, command) -> commands.put(name, new PluginCommand(command.get("usage"))));
        plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + yml.get("name")));
        // An exception from onEnable escapes this constructor, while Bukkit catches and logs it.
        plugin.onEnable();
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginCommand getPluginCommand(String name) { return commands.get(name); }
    public CommandSender getConsoleSender() { return console; }
    public Player join(String name) { return players.computeIfAbsent(name.toLowerCase(), key -> new Player(name)); }
    public void stop() { plugin.onDisable(); }

    // "/nsvc allplayer list", the slash optional
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split(" ");
        // An unknown command name throws NullPointerException here, while Bukkit's dispatchCommand
        // returns false for it.
        return commands.get(words[0]).execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // a trailing space asks for the next word
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split(" ", -1);
        return commands.get(words[0]).tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
        Server server = new Server(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
            try {
                server.console(line.split(" ", 2));
            } catch (RuntimeException e) {
                System.out.println("无法执行: " + e);
            }
        }
        server.stop();
    }

    private void console(String[] line) {
        if (line.length < 2) return;
        String[] words = line[1].split(" ");
        switch (line[0]) {
            case "wait" -> scheduler.advance(Long.parseLong(words[0]) * 20);
            case "op" -> join(words[0]).setOp(true);
            case "console" -> dispatchCommand(console, line[1]);
            default -> {
                Player player = join(line[0]);
                switch (words[0]) {
                    case "tab" -> System.out.println(tabComplete(player, line[1].substring(4)));
                    case "put" -> player.getOpenInventory().setItem(Integer.parseInt(words[1]),
                            new ItemStack(Material.valueOf(words[2]), Integer.parseInt(words[3])));
                    case "close" -> player.closeInventory();
                    default -> dispatchCommand(player, line[1]);
                }
            }
        }
    }
}
