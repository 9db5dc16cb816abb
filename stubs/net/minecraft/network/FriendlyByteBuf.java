// Stand-in for Minecraft's FriendlyByteBuf over a Netty buffer.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * Wraps a Netty buffer instead of extending ByteBuf as the game's class does, so only the methods
 * here exist, and the primitive writers return the inner buffer, not this.
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) { source.writeByte(value & 0x7F | 0x80); value >>>= 7; }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    /**
     * Only the character count is checked here; the game also rejects text whose UTF-8 bytes
     * exceed three times max.
     */
    public FriendlyByteBuf writeUtf(String text, int max) {
        if (text.length() > max) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + max + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String readUtf(int max) {
        int length = readVarInt();
        if (length < 0 || length > max * 3 || length > source.readableBytes()) throw new IllegalArgumentException("String of " + length + " bytes exceeds " + max);
        String text = source.readCharSequence(length, StandardCharsets.UTF_8).toString();
        if (text.length() > max) throw new IllegalArgumentException("String too long (" + text.length() + " > " + max + ")");
        return text;
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) { source.writeLong(pos.asLong()); return this; }
    public BlockPos readBlockPos() { return BlockPos.of(source.readLong()); }
    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString(), 32767); }
    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf(32767)); }
    public ByteBuf writeLong(long value) { return source.writeLong(value); }
    public long readLong() { return source.readLong(); }
    public ByteBuf writeInt(int value) { return source.writeInt(value); }
    public int readInt() { return source.readInt(); }
    public ByteBuf writeBoolean(boolean value) { return source.writeBoolean(value); }
    public boolean readBoolean() { return source.readBoolean(); }
    public int readableBytes() { return source.readableBytes(); }
    public boolean release() { return source.release(); }
}
