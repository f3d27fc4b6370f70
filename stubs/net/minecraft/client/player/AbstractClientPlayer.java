// Stand-in for Minecraft's AbstractClientPlayer: a player as the client sees it (with its skin).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    public PlayerSkin getSkin() {
        var c = Minecraft.getInstance().getConnection();
        PlayerInfo info = c == null ? null : c.getPlayerInfo(getUUID());
        // Fallback is PlayerSkin.DEFAULT for every id here; Minecraft picks one by UUID.
        return info != null ? info.getSkin() : DefaultPlayerSkin.get(getUUID());
    }
}
