// Stand-in for Minecraft's PlayerSkinRenderCache: skin lookups for profiles (mixin target createLookup).
package net.minecraft.client.renderer;

import com.mojang.authlib.GameProfile;
import java.util.function.Supplier;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

public class PlayerSkinRenderCache {
    public class RenderInfo {
        private final GameProfile gameProfile;
        private final PlayerSkin playerSkin;
        private final PlayerSkin.Patch patch;
        public RenderInfo(GameProfile gameProfile, PlayerSkin playerSkin, PlayerSkin.Patch patch) {
            this.gameProfile = gameProfile; this.playerSkin = playerSkin; this.patch = patch;
        }
        public GameProfile gameProfile() { return gameProfile; }
        public PlayerSkin playerSkin() { return playerSkin; }
        public PlayerSkin.Patch patch() { return patch; }
    }

    public Supplier<RenderInfo> lookup(ResolvableProfile profile) { return createLookup(profile); }

    private Supplier<RenderInfo> createLookup(ResolvableProfile profile) {
        // This always gives the default skin for the profile id and an empty patch, while the game
        // resolves the player's real skin.
        RenderInfo info = new RenderInfo(profile.partialProfile(), DefaultPlayerSkin.get(profile.partialProfile().id()), PlayerSkin.Patch.EMPTY);
        return () -> info;
    }
}
