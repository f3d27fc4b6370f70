package dev.mian.ronova.client.mixin;

import dev.mian.ronova.client.DevHooks;
import dev.mian.ronova.client.fx.SealingFx;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Camera.class)
public abstract class CameraMixin {

    @Shadow
    protected abstract void setPosition(Vec3 pos);

    @Shadow
    protected abstract void setRotation(float yRot, float xRot);

    @Shadow
    public abstract float yRot();

    @Shadow
    public abstract float xRot();

    /**
     * After vanilla has placed the camera, the cinematic camera (when active) replaces
     * position and rotation, and the sealing shake is then added on top.
     */
    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void ronova$cine(float delta, CallbackInfo ci) {
        var dev = DevHooks.get();
        if (dev.cineActive()) {
            var pos = dev.cinePosition();
            // A rotation is only asked for when there is a position, and nothing is replaced
            // unless both exist, so position and rotation always change together.
            var rot = pos == null ? null : dev.cineRotation(pos, delta);
            if (rot != null) {
                setPosition(pos);
                setRotation(rot[0], rot[1]);
            }
        }

        // Apply the sealing death-shake to the view — after the cine override so it works in
        // both the cinematic and any live view.
        float shake = SealingFx.shake();
        // Each offset stays within ±shake degrees because the weights 0.6 and 0.4 sum to 1, so
        // below 0.001 the shake is skipped.
        if (shake > 0.001f) {
            // Wall-clock seconds, not the frame delta, so the jitter keeps moving at the same rate
            // whatever the frame rate.
            double t = System.nanoTime() / 1e9;
            setRotation(yRot() + shake * (float) (Math.sin(t * 61.0) * 0.6 + Math.sin(t * 97.0) * 0.4),
                    xRot() + shake * (float) (Math.sin(t * 73.0 + 1.3) * 0.6 + Math.sin(t * 109.0) * 0.4));
        }
    }

    /**
     * At RETURN, vanilla's computed FOV is handed to cineFov, which can scale or replace it.
     */
    @Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
    private void ronova$cineFov(float delta, CallbackInfoReturnable<Float> cir) {
        // the cinematic camera overrides the FOV
        if (dev.mian.ronova.client.DevHooks.get().cineActive()) {
            cir.setReturnValue(dev.mian.ronova.client.DevHooks.get().cineFov(cir.getReturnValueF()));
        }
    }
}
