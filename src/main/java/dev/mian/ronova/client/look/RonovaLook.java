package dev.mian.ronova.client.look;

import dev.mian.ronova.client.ClientRonovaStatus;
import dev.mian.ronova.platform.Services;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * Registers the ronova look layer on avatar renderers.
 */
public final class RonovaLook {

    private RonovaLook() {}

    public static void register() {
        // Adds one look layer to each avatar renderer.
        Services.Client.HOOKS.addAvatarLayer((avatarRenderer, models) -> new RonovaLookLayer(avatarRenderer));
    }

    /** Whether the rendered avatar is a ronova that is not disguised. */
    public static boolean isRonova(AvatarRenderState state) {
        // A disguised ronova counts as not a ronova, so it is drawn without the look.
        return ClientRonovaStatus.isId(state.id) && !Doppel.disguisedId(state.id);
    }
}
