// Stand-in for the Minecraft server's ListTag: wraps adventure-nbt's list tag.
package net.minecraft.nbt;

import net.kyori.adventure.nbt.ListBinaryTag;

public record ListTag(ListBinaryTag tag) {
    public int size() { return tag.size(); }
    public CompoundTag getCompound(int index) { return new CompoundTag(tag.getCompound(index)); }
}
