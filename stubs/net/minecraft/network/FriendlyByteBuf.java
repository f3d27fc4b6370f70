// Stand-in for Minecraft's FriendlyByteBuf: a netty ByteBuf with var-int, string, UUID and Identifier read/write.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.resources.Identifier;

public class FriendlyByteBuf extends WrappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) { super(source); }

    public static int readVarInt(ByteBuf b) {
        int v = 0, shift = 0;
        byte x;
        do {
            x = b.readByte();
            v |= (x & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new IllegalStateException("VarInt too big");
        } while ((x & 0x80) != 0);
        return v;
    }

    public static void writeVarInt(ByteBuf b, int v) {
        while ((v & ~0x7F) != 0) { b.writeByte((v & 0x7F) | 0x80); v >>>= 7; }
        b.writeByte(v);
    }

    /**
     * Too-long strings fail with IllegalStateException here, where the game throws netty's
     * DecoderException (and EncoderException when writing).
     */
    public static String readUtf(ByteBuf b, int max) {
        int n = readVarInt(b);
        if (n < 0 || n > max * 3) throw new IllegalStateException("String too long: " + n);
        String s = b.toString(b.readerIndex(), n, StandardCharsets.UTF_8);
        b.skipBytes(n);
        if (s.length() > max) throw new IllegalStateException("String longer than " + max);
        return s;
    }

    public static void writeUtf(ByteBuf b, String s, int max) {
        if (s.length() > max) throw new IllegalStateException("String longer than " + max);
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(b, bytes.length);
        b.writeBytes(bytes);
    }

    public int readVarInt() { return readVarInt(this); }
    public FriendlyByteBuf writeVarInt(int v) { writeVarInt(this, v); return this; }
    public String readUtf() { return readUtf(this, 32767); }
    public String readUtf(int max) { return readUtf(this, max); }
    public FriendlyByteBuf writeUtf(String s) { writeUtf(this, s, 32767); return this; }
    public FriendlyByteBuf writeUtf(String s, int max) { writeUtf(this, s, max); return this; }
}
