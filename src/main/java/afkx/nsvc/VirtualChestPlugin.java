/*
 * Starts and stops the virtual chest plugin and copies closed inventories back into their chests.
 * onEnable loads the data, wires the nsvc command, registers for close events and polls
 * checkPendingDeletions every 20 ticks. A chest opened through setOpenChest is remembered per
 * player. When that player closes an inventory, its contents are copied into the chest and a save
 * is scheduled for 30 seconds after the last close. onDisable cancels the pending save, closes
 * open inventories and saves once.
 */
package afkx.nsvc;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;

public class VirtualChestPlugin extends JavaPlugin implements Listener {

    /**
     * Maps each player's UUID to the name of the chest they have open. The entry is removed on
     * that player's next close event.
     */
    private final Map<UUID, String> openChests = new HashMap<>();
    /**
     * Scheduler id of the pending delayed save, or -1 when none is queued.
     */
    private int saveTaskId = -1;

    private static final long SAVE_DELAY_SECONDS = 30L;

    @Override
    public void onEnable() {
        getLogger().info("NS Virtual Chest initializing...");
        VirtualChestData.getInstance().load(this);

        getCommand("nsvc").setExecutor(new VirtualChestCommand(this));
        getCommand("nsvc").setTabCompleter(new VirtualChestCommand(this));

        getServer().getPluginManager().registerEvents(this, this);

        getServer().getScheduler().scheduleSyncRepeatingTask(this,
                () -> VirtualChestData.getInstance().checkPendingDeletions(), 0L, 20L);

        getLogger().info("NS Virtual Chest initialized! Admin permission: 'nsvc.admin'");
    }

    @Override
    public void onDisable() {
        getLogger().info("正在关闭 NS Virtual Chest...");

        cancelSaveTask();

        // Closing inventories fires close events, which copy contents into the chests before the
        // final save below.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getOpenInventory() != null) p.closeInventory();
        }

        VirtualChestData.getInstance().save(this);

        getLogger().info("NS Virtual Chest disabled.");
    }

    public void setOpenChest(Player player, String chestName) {
        openChests.put(player.getUniqueId(), chestName);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        Player player = (Player) event.getPlayer();
        String chestName = openChests.remove(player.getUniqueId());

        if (chestName != null) {
            VirtualChest chest = VirtualChestData.getInstance().getChest(chestName);
            if (chest != null) {
                Inventory inv = event.getInventory();
                chest.setContents(inv.getContents());
                getLogger().info("✓ 物品已更新到箱子 '" + chestName + "'（玩家 " + player.getName() + "），将延迟保存");
                scheduleSave();
            } else {
                getLogger().warning("关闭箱子时找不到对应的 VirtualChest 对象: " + chestName);
            }
        }
    }

    private void scheduleSave() {
        // Cancelling first means only the last close within 30 s leads to a save.
        cancelSaveTask();

        // 30 s at 20 ticks per second gives a 600-tick delay.
        saveTaskId = Bukkit.getScheduler().runTaskLater(this, () -> {
            getLogger().info("⏰ 延迟保存触发（30秒无操作），保存所有虚拟箱子数据...");
            VirtualChestData.getInstance().save(this);
            saveTaskId = -1;
        }, SAVE_DELAY_SECONDS * 20).getTaskId();

        getLogger().info("已安排延迟保存（" + SAVE_DELAY_SECONDS + "秒后）");
    }

    private void cancelSaveTask() {
        if (saveTaskId != -1) {
            Bukkit.getScheduler().cancelTask(saveTaskId);
            saveTaskId = -1;
            getLogger().info("已取消之前的延迟保存任务");
        }
    }

    public void forceSave() {
        cancelSaveTask();
        VirtualChestData.getInstance().save(this);
    }
}
