// Stand-in for Bukkit's Inventory: a fixed number of slots.
package org.bukkit.inventory;

import java.util.Arrays;

public class Inventory {
    private ItemStack[] slots;

    public Inventory(int size) { slots = new ItemStack[size]; }

    public ItemStack[] getContents() { return slots.clone(); }

    public void setContents(ItemStack[] items) { slots = Arrays.copyOf(items, slots.length); }

    public void setItem(int slot, ItemStack item) { slots[slot] = item; }
}
