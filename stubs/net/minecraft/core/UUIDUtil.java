// Stand-in for Minecraft's UUIDUtil: offline profiles and the UUID stream codec.
package net.minecraft.core;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.network.codec.StreamCodec;

public final class UUIDUtil {
    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = StreamCodec.of((b, u) -> { b.writeLong(u.getMostSignificantBits()); b.writeLong(u.getLeastSignificantBits()); }, b -> new UUID(b.readLong(), b.readLong()));

    private UUIDUtil() {}
    public static UUID createOfflinePlayerUUID(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
    public static GameProfile createOfflineProfile(String name) { return new GameProfile(createOfflinePlayerUUID(name), name); }
}
