/*
 * Gives Mod Menu a factory whose constructor reference builds the config screen from the parent
 * screen Mod Menu passes.
 */
package dev.mian.ronova.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.mian.ronova.client.config.RonovaConfigScreen;

public final class RonovaModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return RonovaConfigScreen::new;
    }
}
