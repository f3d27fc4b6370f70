// Stand-in for Minecraft's NameAndId: a player's UUID and name.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.UUID;

public record NameAndId(UUID id, String name) {
    public NameAndId(GameProfile p) { this(p.id(), p.name()); }
}
