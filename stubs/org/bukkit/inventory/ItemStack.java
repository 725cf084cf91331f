// Stand-in for Bukkit's ItemStack: a material and an amount, serialized as {type, amount}.
package org.bukkit.inventory;

import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Material;

public record ItemStack(Material type, int amount) {

    public boolean isEmpty() { return type == Material.AIR || amount < 1; }

    @Override
    public ItemStack clone() { return new ItemStack(type, amount); }

    /**
     * Amount is always written; Bukkit omits it when it is 1.
     */
    public Map<String, Object> serialize() { return new TreeMap<>(Map.of("type", type.name(), "amount", amount)); }

    public static ItemStack deserialize(Map<String, Object> map) {
        return new ItemStack(Material.valueOf((String) map.get("type")), ((Number) map.get("amount")).intValue());
    }
}
