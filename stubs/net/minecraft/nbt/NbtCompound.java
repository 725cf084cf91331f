// Stand-in for the Minecraft server's NbtCompound: wraps adventure-nbt's compound tag.
package net.minecraft.nbt;

import net.kyori.adventure.nbt.CompoundBinaryTag;

public record NbtCompound(CompoundBinaryTag tag) {
    public NbtList getList(String key) { return new NbtList(tag.getList(key)); }
    public NbtCompound getCompound(String key) { return new NbtCompound(tag.getCompound(key)); }
    public String getString(String key) { return tag.getString(key); }
    public boolean getBoolean(String key) { return tag.getBoolean(key); }
    public long getLong(String key) { return tag.getLong(key); }
    public int getInt(String key) { return tag.getInt(key); }
}
