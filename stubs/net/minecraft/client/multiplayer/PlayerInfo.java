// Stand-in for Minecraft's PlayerInfo: a tab-list entry (profile and skin).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;
    private PlayerSkin skin;
    /**
     * The skin is always the default one for the UUID; Minecraft's loads the profile's own skin.
     */
    public PlayerInfo(GameProfile profile) { this.profile = profile; this.skin = DefaultPlayerSkin.get(profile.id()); }
    public GameProfile getProfile() { return profile; }
    public PlayerSkin getSkin() { return skin; }
}
