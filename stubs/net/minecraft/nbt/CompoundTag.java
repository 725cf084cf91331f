// Stand-in for the Minecraft server's CompoundTag: wraps adventure-nbt's compound tag.
package net.minecraft.nbt;

import net.kyori.adventure.nbt.CompoundBinaryTag;

public record CompoundTag(CompoundBinaryTag tag) {
    public ListTag getList(String key) { return new ListTag(tag.getList(key)); }
    public CompoundTag getCompound(String key) { return new CompoundTag(tag.getCompound(key)); }
    public String getString(String key) { return tag.getString(key); }
    public boolean getBoolean(String key) { return tag.getBoolean(key); }
    public long getLong(String key) { return tag.getLong(key); }
    public int getInt(String key) { return tag.getInt(key); }
}
