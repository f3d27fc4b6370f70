/*
 * Swaps skins for matched players: replace tries a Doppel skin first and, in full look mode,
 * substitutes the bundled slim body texture while keeping the original cape and elytra; null means
 * no swap. head applies the same swap to head render info and caches one entry per player and
 * texture.
 */
package dev.mian.ronova.client.look;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.ClientRonovaStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.core.ClientAsset;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class RonovaSkin {
    private static final ClientAsset.Texture BODY = new ClientAsset.ResourceTexture(Ronova.id("entity/ronova_skin"));
    /**
     * While set, a nested replace returns null.
     */
    private static boolean busy;

    private RonovaSkin() {}

    public static PlayerSkin replace(AbstractClientPlayer player, PlayerSkin original) {
        return replace(player.getUUID(), original);
    }

    /**
     * Keyed by player UUID plus texture path, so a new texture for the same player gets a new
     * entry.
     */
    private static final Map<String, PlayerSkinRenderCache.RenderInfo> HEADS = new HashMap<>();



public static PlayerSkinRenderCache.RenderInfo head(PlayerSkinRenderCache cache, PlayerSkinRenderCache.RenderInfo info) {
if (info != null && info.gameProfile() != null) {
PlayerSkin skin = replace(info.gameProfile().id(), info.playerSkin());
// Null from replace means no swap, so the original info is kept.
if (skin == null) return info;
String key = info.gameProfile().id() + "|" + skin.body().texturePath();
return HEADS.computeIfAbsent(key, k -> cache.new RenderInfo(info.gameProfile(), skin, PlayerSkin.Patch.EMPTY));
}
return info;
}

    public static PlayerSkin replace(UUID id, PlayerSkin original) {
        if (original == null || busy || !ClientRonovaStatus.isUuid(id)) return null;
        // Guard against re-entry while the doppel skin is being resolved.
        busy = true; try { var d = Doppel.skin(id); if (d != null) return d; } finally { busy = false; }
        if (!LookMode.full(id)) return null;
        return new PlayerSkin(BODY, original.cape(), original.elytra(), PlayerModelType.SLIM, true);
    }
}
