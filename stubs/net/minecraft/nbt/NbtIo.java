// Stand-in for the Minecraft server's NbtIo: adventure-nbt reads the gzip-compressed file.
package net.minecraft.nbt;

import java.io.File;
import java.io.IOException;

import net.kyori.adventure.nbt.BinaryTagIO;

public class NbtIo {
    public static CompoundTag readCompressed(File file) throws IOException {
        return new CompoundTag(BinaryTagIO.reader().read(file.toPath(), BinaryTagIO.Compression.GZIP));
    }
}
