/*
 * Runs the nsvc command, whose words are a target (a player name or allplayer), an action and, for
 * every action but list, a chest name; it also completes those words on tab. Each action first
 * checks whether the sender may act for the target, then lists, creates, opens or deletes chests
 * in the VirtualChestData singleton and, after a create or a change to a deletion, calls the
 * plugin's forceSave. A chest created for allplayer is public with no owner, while any other chest
 * belongs to the named online player, and belongs decides which chests a target can see. Open
 * shows a new inventory and records the chest name through setOpenChest.
 */
package afkx.nsvc;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class VirtualChestCommand implements CommandExecutor, TabCompleter {

    private static final String ALL_PLAYERS = "allplayer";
    private static final List<String> ACTIONS = List.of("create", "open", "delete", "list");

    private final VirtualChestPlugin plugin;

    public VirtualChestCommand(VirtualChestPlugin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false lets Bukkit show the command's usage; args[0] is the target and args[1]
        // the action.
        if (args.length < 2) return false;
        String action = args[1].toLowerCase();
        // Only list may leave out the chest name, so "Steve list" passes but "Steve open" gives
        // the usage.
        if (!ACTIONS.contains(action) || (args.length < 3 && !action.equals("list"))) return false;

        boolean admin = sender.hasPermission("nsvc.admin");
        boolean allPlayers = args[0].equalsIgnoreCase(ALL_PLAYERS);
        Player target = Bukkit.getPlayerExact(args[0]);
        // Without nsvc.admin a sender may only name allplayer or itself, compared ignoring case.
        if (!admin && !allPlayers && !args[0].equalsIgnoreCase(sender.getName())) {
            return reply(sender, "你没有权限操作其他玩家的箱子。");
        }
        // A private chest needs its target online, because the owner's UUID comes from the online
        // Player.
        if (!allPlayers && target == null) return reply(sender, "玩家 " + args[0] + " 不在线。");

        VirtualChestData data = VirtualChestData.getInstance();
        if (action.equals("list")) {
            List<VirtualChest> list = new ArrayList<>(data.getAllChests());
            // Keeps only chests that belong to the target, which for allplayer means the public
            // ones.
            list.removeIf(chest -> !belongs(chest, args[0]));
            if (list.isEmpty()) sender.sendMessage("没有箱子。");
            for (VirtualChest chest : list) {
                sender.sendMessage("- " + chest.getName() + "（" + chest.getSize().getSlots() + " 格）"
                        + (chest.isPendingDeletion() ? " [等待删除]" : ""));
            }
            return true;
        }

        String name = args[2];
        if (action.equals("create")) {
            VirtualChest.Size size;
            // Size defaults to LARGE; the word is upper-cased, so small, Small and SMALL all
            // match, while any other word makes valueOf throw.
            try { size = VirtualChest.Size.valueOf(args.length > 3 ? args[3].toUpperCase() : "LARGE"); }
            catch (IllegalArgumentException e) { return reply(sender, "箱子大小只能是 small 或 large。"); }
            // A public chest gets a null owner; a false result from createChest is reported as the
            // name already existing.
            if (!data.createChest(name, size, allPlayers ? null : target.getUniqueId(), allPlayers)) {
                return reply(sender, "箱子 '" + name + "' 已存在。");
            }
            plugin.forceSave();
            return reply(sender, "已创建箱子 '" + name + "'（" + size.getSlots() + " 格）。");
        }

        VirtualChest chest = data.getChest(name);
        // belongs is false for null, so an unknown name and another target's chest get the same
        // reply.
        if (!belongs(chest, args[0])) return reply(sender, "找不到箱子 '" + name + "'。");

        if (action.equals("open")) {
            if (!(sender instanceof Player)) return reply(sender, "只有玩家可以打开箱子。");
            // A new inventory titled with the chest name is built and filled from the chest on
            // every open.
            Inventory inv = Bukkit.createInventory(null, chest.getSize().getSlots(), name);
            inv.setContents(chest.getContents());
            ((Player) sender).openInventory(inv);
            plugin.setOpenChest((Player) sender, name);
            return true;
        }

        // "delete NAME close" cancels a pending deletion instead of deleting.
        if (args.length > 3 && args[3].equalsIgnoreCase("close")) {
            if (!chest.isPendingDeletion()) return reply(sender, "箱子 '" + name + "' 没有在等待删除。");
            chest.setPendingDeletion(false, 0);
            sender.sendMessage("已取消删除箱子 '" + name + "'。");
        } else if (admin || (!chest.isPublic() && chest.isPendingDeletion())) {
            // Admins delete at once, and so does anyone repeating delete on a private chest that
            // is already marked; for a non-admin, a marked public chest gets the refusal below
            // instead.
            data.deleteChest(name);
            sender.sendMessage("已删除箱子 '" + name + "'。");
        } else if (chest.isPendingDeletion()) {
            return reply(sender, "箱子 '" + name + "' 已在等待删除。");
        } else {
            // A non-admin's first delete only marks the chest with the current epoch time in
            // milliseconds.
            chest.setPendingDeletion(true, System.currentTimeMillis());
            sender.sendMessage(chest.isPublic()
                    ? "箱子 '" + name + "' 将在 3 个游戏日后删除，取消请输入 /" + label + " " + args[0] + " delete " + name + " close"
                    : "请在 60 秒内再次输入此命令以确认删除箱子 '" + name + "'。");
        }
        // Reached after a cancel, a deletion or a new mark; the refusals above return before
        // saving.
        plugin.forceSave();
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        // The action is read whenever a second word exists, even while it is still being typed.
        String action = args.length > 1 ? args[1].toLowerCase() : "";
        if (args.length == 1) {
            options.add(ALL_PLAYERS);
            for (Player player : Bukkit.getOnlinePlayers()) options.add(player.getName());
        } else if (args.length == 2) {
            options.addAll(ACTIONS);
        } else if (args.length == 3 && (action.equals("open") || action.equals("delete"))) {
            // Chest names are offered only after open or delete, filtered by belongs on the first
            // word.
            for (VirtualChest chest : VirtualChestData.getInstance().getAllChests()) {
                if (belongs(chest, args[0])) options.add(chest.getName());
            }
        } else if (args.length == 4) {
            // A fourth word offers sizes after create and close after delete, and nothing after
            // any other action.
            options.addAll(action.equals("create") ? List.of("small", "large") : action.equals("delete") ? List.of("close") : List.of());
        }
        String typed = args[args.length - 1].toLowerCase();
        // Keeps the options that start with the last word, ignoring case: for "S" as the fourth
        // word after create, only small stays.
        options.removeIf(option -> !option.toLowerCase().startsWith(typed));
        return options;
    }

    // A chest belongs to allplayer when it is public, to an online player when it is private and theirs.
    private boolean belongs(VirtualChest chest, String target) {
        if (chest == null) return false;
        if (target.equalsIgnoreCase(ALL_PLAYERS)) return chest.isPublic();
        Player player = Bukkit.getPlayerExact(target);
        return player != null && !chest.isPublic() && player.getUniqueId().equals(chest.getOwner());
    }

    /**
     * Always returns true, so Bukkit adds no usage text after these messages.
     */
    private boolean reply(CommandSender sender, String message) {
        sender.sendMessage(message);
        return true;
    }
}
