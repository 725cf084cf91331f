/*
 * Keeps every virtual chest in one process-wide registry keyed by chest name and stores it in
 * data.yml in the plugin folder. load must run first. It records the plugin and file, imports any
 * legacy NBT file through convertOldData (which saves as it finishes), then reads data.yml and
 * rebuilds each chest with its size, owner, visibility, pending-deletion state and slot-indexed
 * item maps. save rewrites the whole file from the map. checkPendingDeletions is polled
 * periodically to expire public chests marked for deletion and to cancel stale private deletion
 * requests.
 */
package afkx.nsvc;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class VirtualChestData {
    private static VirtualChestData instance;
    /**
     * Maps each chest name to its chest. Keys are case-sensitive and unique, because createChest
     * refuses a name that is already taken.
     */
    private final Map<String, VirtualChest> chests = new HashMap<>();
    /**
     * Set by load, or set lazily by save if save runs before load.
     */
    private File dataFile;
    /**
     * Set only in load; convertOldData relies on it for the data folder and the logger.
     */
    private Plugin plugin;

    /**
     * 3,600,000 ms is one hour of real time; a public chest marked for deletion is removed once
     * this much time has passed.
     */
    private static final long THREE_GAME_DAYS_MS = 3600000;

    private VirtualChestData() { }

    public static VirtualChestData getInstance() {
        if (instance == null) instance = new VirtualChestData();
        return instance;
    }

    public void load(Plugin plugin) {
        this.plugin = plugin;
        dataFile = new File(plugin.getDataFolder(), "data.yml");

        // Makes sure the folder exists so that save can write data.yml later; an existing folder
        // is left as it is.
        plugin.getDataFolder().mkdirs();

        // Runs before data.yml is read because a successful conversion writes data.yml itself. The
        // loop below then reads it back, and each loaded entry replaces the converted chest of the
        // same name.
        convertOldData();

        if (!dataFile.exists()) {
            plugin.getLogger().info("No data.yml found, starting fresh.");
            return;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile);
        ConfigurationSection chestsSection = config.getConfigurationSection("chests");
        if (chestsSection == null) {
            plugin.getLogger().info("data.yml 中没有 chests 节点，启动空数据。");
            return;
        }

        int loadedChests = 0;
        int totalItems = 0;

        // getKeys(false) returns only the top-level chest names, not their nested keys.
        for (String name : chestsSection.getKeys(false)) {
            ConfigurationSection cs = chestsSection.getConfigurationSection(name);
            if (cs == null) continue;

            // A missing or unknown size name falls back to LARGE; the chest is still loaded rather
            // than skipped.
            String sizeStr = cs.getString("size", "LARGE");
            VirtualChest.Size size;
            try { size = VirtualChest.Size.valueOf(sizeStr); }
            catch (IllegalArgumentException e) { size = VirtualChest.Size.LARGE; }

            String ownerStr = cs.getString("owner");
            UUID owner = ownerStr != null ? UUID.fromString(ownerStr) : null;
            // The default visibility follows ownership. With no owner stored the chest is public
            // unless 'public' says otherwise; with an owner it is private.
            boolean isPublic = cs.getBoolean("public", owner == null);

            VirtualChest chest = new VirtualChest(name, size, owner, isPublic);
            // When the keys are missing the chest is not pending and its start time is 0.
            chest.setPendingDeletion(cs.getBoolean("pending", false), cs.getLong("deletionStart", 0L));

            ConfigurationSection itemsSection = cs.getConfigurationSection("items");
            if (itemsSection != null) {
                Map<Integer, Map<String, Object>> itemsMap = new HashMap<>();
                // Keys are slot numbers stored as strings. A non-numeric key throws
                // NumberFormatException and that entry is skipped.
                for (String key : itemsSection.getKeys(false)) {
                    try {
                        int slot = Integer.parseInt(key);
                        Object obj = itemsSection.get(key);

                        Map<String, Object> itemData = null;
                        // An item can come back either as a plain Map or as a nested
                        // ConfigurationSection. Both become a key-value map, and any other type is
                        // dropped.
                        if (obj instanceof Map) {
                            itemData = (Map<String, Object>) obj;
                        } else if (obj instanceof ConfigurationSection) {
                            itemData = ((ConfigurationSection) obj).getValues(false);
                        }

                        // Empty maps are left out, so deserializeItems only receives slots that
                        // hold data.
                        if (itemData != null && !itemData.isEmpty()) {
                            itemsMap.put(slot, itemData);
                        }
                    } catch (NumberFormatException e) { continue; }
                }
                chest.deserializeItems(itemsMap);
                // Counts the slots handed to deserializeItems, not the items it actually restored.
                int itemCount = itemsMap.size();
                totalItems += itemCount;
                plugin.getLogger().info("  箱子 '" + name + "' 加载了 " + itemCount + " 个物品。");
            } else {
                plugin.getLogger().info("  箱子 '" + name + "' 没有物品数据。");
            }

            chests.put(name, chest);
            loadedChests++;
        }
        plugin.getLogger().info("✅ 成功加载 " + loadedChests + " 个箱子，共 " + totalItems + " 个物品。");
    }

    // Reads the old NBT data file through reflection on server classes and moves it aside afterwards.
    private void convertOldData() {
        // Looks in the plugin folder first, then in the folder of the first loaded world. If
        // neither holds the file there is nothing to convert.
        File oldFile = new File(plugin.getDataFolder(), "nsvc_virtualchests.dat");
        if (!oldFile.exists()) {
            File worldFolder = Bukkit.getWorlds().get(0).getWorldFolder();
            oldFile = new File(worldFolder, "nsvc_virtualchests.dat");
            if (!oldFile.exists()) return;
        }

        plugin.getLogger().info("检测到旧数据文件 " + oldFile.getAbsolutePath() + "，开始转换...");

        Class<?> nbtIoClass = null;
        Class<?> nbtCompoundClass = null;
        Class<?> nbtListClass = null;
        Method readCompressed = null;
        Method getList = null;
        Method getCompound = null;
        Method getString = null;
        Method getBoolean = null;
        Method getLong = null;
        Method getInt = null;

        // All NBT classes and accessors are resolved up front. If any lookup fails, the method
        // returns before reading the file, so no chest is converted.
        try {
            nbtIoClass = Class.forName("net.minecraft.nbt.NbtIo");
            nbtCompoundClass = Class.forName("net.minecraft.nbt.CompoundTag");
            nbtListClass = Class.forName("net.minecraft.nbt.ListTag");

            // readCompressed is static, which is why it is later invoked with a null receiver.
            readCompressed = nbtIoClass.getDeclaredMethod("readCompressed", File.class);
            getList = nbtCompoundClass.getMethod("getList", String.class);
            getCompound = nbtListClass.getMethod("getCompound", int.class);
            getString = nbtCompoundClass.getMethod("getString", String.class);
            getBoolean = nbtCompoundClass.getMethod("getBoolean", String.class);
            getLong = nbtCompoundClass.getMethod("getLong", String.class);
            getInt = nbtCompoundClass.getMethod("getInt", String.class);
        } catch (Exception e) {
            plugin.getLogger().warning("无法加载 NBT 类，物品转换将被跳过。原因: " + e.getMessage());
            plugin.getLogger().warning("仅转换箱子元数据（名称、大小、权限等），物品内容请手动重新放入。");
            return;
        }

        try {
            Object rootNbt = readCompressed.invoke(null, oldFile);
            Object chestList = getList.invoke(rootNbt, "chests");
            if (chestList == null) {
                plugin.getLogger().warning("旧数据中没有 'chests' 列表，转换失败。");
                return;
            }

            // ListTag's size method is looked up by name at each use instead of being cached with
            // the other handles.
            int size = (int) nbtListClass.getMethod("size").invoke(chestList);
            int convertedCount = 0;
            int totalItemsConverted = 0;

            Class<?> craftItemStackClass = null;
            Method asBukkitCopy = null;
            Method nmsItemStackOf = null;
            Class<?> nmsItemStackClass = null;
            // Item conversion has its own lookup. A failure here only turns off item conversion;
            // chest metadata is still converted.
            try {
                // Takes the fourth dotted segment of the server class's package, so
                // org.bukkit.craftbukkit.X.CraftServer gives X. A shorter package name makes the
                // index throw, which turns off item conversion.
                String version = Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3];
                craftItemStackClass = Class.forName("org.bukkit.craftbukkit." + version + ".inventory.CraftItemStack");
                asBukkitCopy = craftItemStackClass.getDeclaredMethod("asBukkitCopy", Class.forName("net.minecraft.world.item.ItemStack"));
                nmsItemStackClass = Class.forName("net.minecraft.world.item.ItemStack");
                nmsItemStackOf = nmsItemStackClass.getDeclaredMethod("of", nbtCompoundClass);
            } catch (Exception e) {
                plugin.getLogger().warning("无法加载 CraftItemStack，物品转换将跳过。原因: " + e.getMessage());
            }

            for (int i = 0; i < size; i++) {
                Object chestNbt = getCompound.invoke(chestList, i);
                String name = (String) getString.invoke(chestNbt, "name");
                // An entry without a name cannot be used as a map key, so it is skipped.
                if (name == null || name.isEmpty()) continue;

                String sizeStr = (String) getString.invoke(chestNbt, "size");
                VirtualChest.Size sizeEnum;
                // Size names are upper-cased before matching, and unknown ones become LARGE.
                try { sizeEnum = VirtualChest.Size.valueOf(sizeStr.toUpperCase()); }
                catch (IllegalArgumentException e) { sizeEnum = VirtualChest.Size.LARGE; }

                boolean isPublic = (boolean) getBoolean.invoke(chestNbt, "public");
                UUID owner = null;
                String ownerStr = (String) getString.invoke(chestNbt, "owner");
                // An empty or malformed owner string leaves the chest without an owner instead of
                // failing the conversion.
                if (ownerStr != null && !ownerStr.isEmpty()) {
                    try { owner = UUID.fromString(ownerStr); }
                    catch (IllegalArgumentException ignored) { }
                }

                VirtualChest chest = new VirtualChest(name, sizeEnum, owner, isPublic);
                boolean pending = (boolean) getBoolean.invoke(chestNbt, "pendingDeletion");
                long deletionStart = (long) getLong.invoke(chestNbt, "deletionStartTime");
                chest.setPendingDeletion(pending, deletionStart);

                // All three reflective handles must be present. If any is missing, the chest keeps
                // empty contents.
                if (nmsItemStackOf != null && asBukkitCopy != null && nmsItemStackClass != null) {
                    // An exception on one item stops conversion of the remaining items in this
                    // chest. The chest itself is still stored and counted.
                    try {
                        Object itemsList = getList.invoke(chestNbt, "Items");
                        if (itemsList != null) {
                            int itemCount = (int) nbtListClass.getMethod("size").invoke(itemsList);
                            for (int j = 0; j < itemCount; j++) {
                                Object itemEntry = getCompound.invoke(itemsList, j);
                                // Each entry carries its slot number, with the item itself under
                                // 'Item'.
                                int slot = (int) getInt.invoke(itemEntry, "Slot");
                                Object itemTag = nbtCompoundClass.getMethod("getCompound", String.class).invoke(itemEntry, "Item");
                                if (itemTag != null) {
                                    Object nmsStack = nmsItemStackOf.invoke(null, itemTag);
                                    if (nmsStack != null) {
                                        ItemStack bukkitStack = (ItemStack) asBukkitCopy.invoke(null, nmsStack);
                                        if (bukkitStack != null && !bukkitStack.isEmpty()) {
                                            // For every item the contents are fetched, patched at
                                            // one slot and written back, so each setContents call
                                            // keeps the items already placed in this chest.
                                            ItemStack[] contents = chest.getContents();
                                            contents[slot] = bukkitStack.clone();
                                            chest.setContents(contents);
                                            totalItemsConverted++;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        plugin.getLogger().warning("转换箱子 '" + name + "' 的物品时出错: " + e.getMessage());
                    }
                }

                chests.put(name, chest);
                convertedCount++;
            }

            plugin.getLogger().info("✅ 成功转换 " + convertedCount + " 个箱子，其中物品转换成功 " + totalItemsConverted + " 个。");
            if (totalItemsConverted == 0) {
                plugin.getLogger().info("物品转换未成功（可能是版本不兼容），您需要手动重新放入物品。");
            }

            // Writes the converted chests to data.yml, which load reads right after this method
            // returns.
            save(plugin);

            // The old file is renamed in place with .old appended, so the next load no longer
            // finds it and conversion runs only once. Any earlier backup is replaced.
            File backupFile = new File(oldFile.getParent(), "nsvc_virtualchests.dat.old");
            if (backupFile.exists()) backupFile.delete();
            Files.move(oldFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().info("旧数据文件已备份为 " + backupFile.getAbsolutePath());

        } catch (Exception e) {
            plugin.getLogger().severe("转换旧数据失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void save(Plugin plugin) {
        // Falls back to data.yml in the given plugin's folder when load has not run.
        if (dataFile == null) dataFile = new File(plugin.getDataFolder(), "data.yml");

        // A fresh document is built on every save, so the file mirrors the map exactly and deleted
        // chests disappear from disk.
        YamlConfiguration config = new YamlConfiguration();
        ConfigurationSection chestsSection = config.createSection("chests");

        int totalItems = 0;
        for (Map.Entry<String, VirtualChest> entry : chests.entrySet()) {
            String name = entry.getKey();
            VirtualChest chest = entry.getValue();
            ConfigurationSection cs = chestsSection.createSection(name);

            cs.set("size", chest.getSize().name());
            // Setting null removes the key, so a chest without an owner has no 'owner' entry and
            // load then defaults it to public.
            cs.set("owner", chest.getOwner() != null ? chest.getOwner().toString() : null);
            cs.set("public", chest.isPublic());
            cs.set("pending", chest.isPendingDeletion());
            cs.set("deletionStart", chest.getDeletionStartTime());

            Map<Integer, Map<String, Object>> itemsMap = chest.serializeItems();
            // A chest with no serialized items gets no 'items' section, and load reports it as
            // having no item data.
            if (!itemsMap.isEmpty()) {
                ConfigurationSection itemsSection = cs.createSection("items");
                for (Map.Entry<Integer, Map<String, Object>> itemEntry : itemsMap.entrySet()) {
                    // Slot numbers are stored as string keys, which is what the Integer.parseInt
                    // in load expects.
                    itemsSection.set(String.valueOf(itemEntry.getKey()), itemEntry.getValue());
                }
                totalItems += itemsMap.size();
            }
        }

        // Write errors are logged and swallowed, so callers cannot tell whether the save
        // succeeded.
        try {
            config.save(dataFile);
            plugin.getLogger().info("✅ 成功保存 " + chests.size() + " 个箱子，共 " + totalItems + " 个物品到 data.yml");
        } catch (Exception e) {
            plugin.getLogger().severe("❌ 保存数据失败！" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns false and changes nothing when the name is taken. A new chest exists only in memory
     * until the next save.
     */
    public boolean createChest(String name, VirtualChest.Size size, UUID owner, boolean isPublic) {
        if (chests.containsKey(name)) return false;
        VirtualChest chest = new VirtualChest(name, size, owner, isPublic);
        chests.put(name, chest);
        return true;
    }

    public VirtualChest getChest(String name) { return chests.get(name); }
    /**
     * A live view of the map's values, so later creates and deletes show through it.
     */
    public Collection<VirtualChest> getAllChests() { return chests.values(); }

    /**
     * True only if a chest with that name existed.
     */
    public boolean deleteChest(String name) { return chests.remove(name) != null; }

    /**
     * A pending public chest is removed once it has been pending for THREE_GAME_DAYS_MS. A pending
     * private chest is never removed here; its request is cleared after more than 60 s. For
     * example, start 1,000 and now 61,001 give 60,001 ms elapsed, so a private chest is reset.
     */
    public void checkPendingDeletions() {
        long now = System.currentTimeMillis();
        // Names are collected first and removed after the loop, because removing from the map
        // while iterating its values view would throw ConcurrentModificationException.
        List<String> toRemove = new ArrayList<>();

        for (VirtualChest chest : chests.values()) {
            if (!chest.isPendingDeletion()) continue;

            if (chest.isPublic()) {
                // The check is inclusive: exactly one hour elapsed is already enough to delete.
                if (now - chest.getDeletionStartTime() >= THREE_GAME_DAYS_MS) {
                    toRemove.add(chest.getName());
                    Bukkit.getLogger().info("Public chest '" + chest.getName() + "' auto-deleted.");
                }
            } else {
                if (now - chest.getDeletionStartTime() > 60000) {
                    chest.setPendingDeletion(false, 0);
                    Bukkit.getLogger().info("Private chest '" + chest.getName() + "' deletion confirmation timed out.");
                }
            }
        }

        for (String name : toRemove) deleteChest(name);
    }
}
