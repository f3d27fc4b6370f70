// Stand-in for Minecraft's DefaultPlayerSkin: the default skin for a player id.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private DefaultPlayerSkin() {}
    public static PlayerSkin getDefaultSkin() { return PlayerSkin.DEFAULT; }
    public static PlayerSkin get(UUID id) { return PlayerSkin.DEFAULT; }
}
