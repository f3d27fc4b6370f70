// Stand-in for Minecraft's PlayerSkin: body texture, cape, elytra and model of a player's skin.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;

public record PlayerSkin(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra, PlayerModelType model, boolean secure) {
    public static final PlayerSkin DEFAULT = new PlayerSkin(new ClientAsset.ResourceTexture(Identifier.withDefaultNamespace("entity/player/wide/steve")), null, null, PlayerModelType.WIDE, true);

    /** Overrides applied on top of a skin (none by default). */
    public record Patch(PlayerModelType model) {
        public static final Patch EMPTY = new Patch(null);
        public PlayerSkin apply(PlayerSkin s) { return model == null ? s : new PlayerSkin(s.body(), s.cape(), s.elytra(), model, s.secure()); }
    }
}
