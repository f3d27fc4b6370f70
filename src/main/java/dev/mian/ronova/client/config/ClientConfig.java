package dev.mian.ronova.client.config;

import dev.mian.ronova.client.look.LookMode;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.net.ConfigSyncPayload;
import dev.mian.ronova.platform.Services;

import net.minecraft.client.Minecraft;

/**
 * The server's config arriving. First announce our look once, then apply the
 * server's settings over ours for this session (restored on disconnect).
 * Singleplayer is exempt: the server there is your local config.
 */
public final class ClientConfig {
    private ClientConfig() {}

    /**
     * Our look is sent once per connection; the disconnect hook resets this.
     */
    private static boolean lookSent;

    public static void onSync(ConfigSyncPayload payload) {
        if (!lookSent) {
            lookSent = true;
            LookMode.sendSelf();
        }
        // The look is still announced in singleplayer; only applying settings is skipped.
        if (Minecraft.getInstance().hasSingleplayerServer()) return;
        RonovaConfig.applyRemote(payload.json());
        // If the settings menu is open while the config lands, rebuild its controls
        if (Minecraft.getInstance().gui.screen() instanceof RonovaConfigScreen s) s.refresh();
    }

    public static void register() {
        Services.Client.HOOKS.onClientDisconnect(mc -> {
            // Local settings come back and the next connection announces the look again.
            RonovaConfig.restoreLocal();
            lookSent = false;
        });
    }
}
