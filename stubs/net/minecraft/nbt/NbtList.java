// Stand-in for the Minecraft server's NbtList: wraps adventure-nbt's list tag.
package net.minecraft.nbt;

import net.kyori.adventure.nbt.ListBinaryTag;

public record NbtList(ListBinaryTag tag) {
    public int size() { return tag.size(); }
    public NbtCompound getCompound(int index) { return new NbtCompound(tag.getCompound(index)); }
}
