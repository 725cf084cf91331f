/*
 * Holds one named chest: a fixed slot count, an owner, a public flag, an item array and a deletion
 * mark with its start time. The items can be turned into a map keyed by slot number, each value
 * being an ItemStack's serialized map, and read back the same way.
 */
package afkx.nsvc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public class VirtualChest {

    public enum Size {
        SMALL(27), LARGE(54);

        private final int slots;

        Size(int slots) { this.slots = slots; }

        public int getSlots() { return slots; }
    }

    private final String name;
    private final Size size;
    private final UUID owner;
    private final boolean isPublic;
    /**
     * Its length always equals size.getSlots(), since the constructor and setContents both size it
     * that way and deserializeItems only writes into it.
     */
    private ItemStack[] contents;
    /**
     * Set only together with deletionStartTime through setPendingDeletion; the command passes
     * epoch milliseconds when marking and 0 when cancelling.
     */
    private boolean pendingDeletion;
    private long deletionStartTime;

    public VirtualChest(String name, Size size, UUID owner, boolean isPublic) {
        this.name = name;
        this.size = size;
        this.owner = owner;
        this.isPublic = isPublic;
        this.contents = new ItemStack[size.getSlots()];
    }

    public String getName() { return name; }
    public Size getSize() { return size; }
    public UUID getOwner() { return owner; }
    public boolean isPublic() { return isPublic; }
    public boolean isPendingDeletion() { return pendingDeletion; }
    public long getDeletionStartTime() { return deletionStartTime; }

    public void setPendingDeletion(boolean pending, long startTime) {
        this.pendingDeletion = pending;
        this.deletionStartTime = startTime;
    }

    /**
     * Returns the live array, so writing into it changes this chest.
     */
    public ItemStack[] getContents() { return contents; }
    /**
     * copyOf pads with null or cuts to the slot count: a 54-item array given to a SMALL chest
     * keeps slots 0 to 26.
     */
    public void setContents(ItemStack[] contents) { this.contents = Arrays.copyOf(contents, size.getSlots()); }

    public Map<Integer, Map<String, Object>> serializeItems() {
        Map<Integer, Map<String, Object>> items = new HashMap<>();
        for (int slot = 0; slot < contents.length; slot++) {
            // Null and empty stacks are left out, so a chest with nothing in it gives an empty
            // map.
            if (contents[slot] != null && !contents[slot].isEmpty()) items.put(slot, contents[slot].serialize());
        }
        return items;
    }

    public void deserializeItems(Map<Integer, Map<String, Object>> items) {
        // Slots missing from the map keep their current items; a slot number at or past the slot
        // count throws ArrayIndexOutOfBoundsException.
        items.forEach((slot, data) -> contents[slot] = ItemStack.deserialize(data));
    }
}
