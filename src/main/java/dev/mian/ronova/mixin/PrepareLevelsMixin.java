/*
 * Hooks server startup so RonovaAfterlife's cleanup runs at the head of prepareLevels, before any
 * of that method's own work.
 */
package dev.mian.ronova.mixin;

import dev.mian.ronova.ability.RonovaAfterlife;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Drops the afterlife's saved build tickets before the server prepares its levels. */
@Mixin(MinecraftServer.class)
public abstract class PrepareLevelsMixin {
    @Inject(method = "prepareLevels", at = @At("HEAD"))
    private void ronova$dropAfterlifeTickets(CallbackInfo ci) {
        // Casting through Object is needed because this mixin class is not a MinecraftServer
        // subtype at compile time, though at runtime this is the server.
        RonovaAfterlife.dropSavedBuildTickets((MinecraftServer) (Object) this);
    }
}
