/*
 * After each ash or smoke particle tick, this code reads the current storm wind from AshStormFx.
 * When there is wind, it pulls the particle's horizontal velocity toward the wind, and it damps
 * and bobs the vertical velocity. Every change is scaled by the strength k in wind[2].
 */
package dev.mian.ronova.client.mixin;

import dev.mian.ronova.Dev;
import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.fx.AshStormFx;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.BaseAshSmokeParticle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BaseAshSmokeParticle.class)
public abstract class AshWindMixin extends SingleQuadParticle {

    /**
     * Static, so the Dev build logs one line per game run, not one per particle.
     */
    private static boolean ronova$noted;

    protected AshWindMixin(ClientLevel level,
                           double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z, sprite);
    }

    @Inject(method = "tick", at = @At("TAIL"), require = 0)
    private void ronova$stormWind(CallbackInfo ci) {
        float[] wind = AshStormFx.windNow();
        // A null result means there is no storm wind, and the vanilla motion is left untouched.
        if (wind == null) return;
        float k = wind[2];
        if (Dev.BUILD && !ronova$noted) {
            ronova$noted = true;
            Ronova.LOGGER.info("[storm] ash wind applied, k {}", k);
        }
        // steer the ash toward the wind and let it bob up and down
        double want = 0.55 * k;
        // Each tick closes 0.2·k of the gap to the target speed. With k = 1, wind[0] = 1 and xd =
        // 0, the target is 0.55 and xd becomes 0.11.
        xd += (wind[0] * want - xd) * 0.2 * k;
        zd += (wind[1] * want - zd) * 0.2 * k;
        yd = yd * (1.0 - 0.6 * k) + 0.02 * k * Math.sin((x + z) * 0.7 + age * 0.3);
    }
}
