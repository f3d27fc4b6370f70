package dev.mian.ronova.client;

import dev.mian.ronova.net.AbilityRequestPayload;
import dev.mian.ronova.platform.Services;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Makes a detached third-person camera aim with you. While the camera has orbited
 * off the body, the player's body is turned toward wherever the camera ray points,
 * the rotation is sent to the server, and the aim rides along on the cast packet.
 *
 * Stands down in first person, when another entity is the camera, while the camera
 * still lines up with the body (see {@link #detached}), and while AimAssist is active.
 */
public final class CameraAim {

    /** Ray length in blocks. */
    private static final double REACH = 160.0;
    /** Last yaw/pitch sent as our body rotation; NaN until the first send. */
    private static float sentYaw = Float.NaN;
    private static float sentPitch = Float.NaN;

    private CameraAim() {}

    /**
     * True when the body should swing around to face the look target: third person,
     * the player is the camera entity, and the camera's yaw or pitch differs from the
     * body's by more than a degree.
     */
    public static boolean detached(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null || mc.options.getCameraType().isFirstPerson()) return false;
        if (mc.getCameraEntity() != p) return false;
        Camera cam = mc.gameRenderer.mainCamera();
        // Yaw is wrapped so 359 and 1 differ by 2 degrees, not 358; pitch stays within -90..90 and
        // needs no wrap.
        return Math.abs(Mth.wrapDegrees(cam.yRot() - p.getYRot())) > 1.0F
                || Math.abs(cam.xRot() - p.getXRot()) > 1.0F;
    }

    /** Where the camera ray lands: the block hit, or the end of the ray. */
    private static Vec3 aimPoint(Minecraft mc, Camera cam) {
        float yaw = cam.yRot() * ((float) Math.PI / 180F);
        float pitch = cam.xRot() * ((float) Math.PI / 180F);
        float cp = Mth.cos(pitch);
        // Yaw 0, pitch 0 gives (0, 0, 1); positive pitch looks down, hence the negated sine.
        Vec3 dir = new Vec3(-Mth.sin(yaw) * cp, -Mth.sin(pitch), Mth.cos(yaw) * cp);
        Vec3 from = cam.position();
        Vec3 to = from.add(dir.scale(REACH));
        HitResult hit = mc.level.clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : to;
    }

    /**
     * Face the look target, send the rotation if it moved, and return the angles
     * (yaw, pitch) to ride along on a cast. Null when not detached, when AimAssist is
     * active, or when the aim point sits on the eye.
     */
    public static float[] align(Minecraft mc) {
        if (!detached(mc) || AimAssist.isActive()) return null;
        LocalPlayer p = mc.player;
        Vec3 d = aimPoint(mc, mc.gameRenderer.mainCamera()).subtract(p.getEyePosition());
        // An aim point on the eye has no direction to turn toward.
        if (d.lengthSqr() < 1.0e-6) return null;

        double horiz = Math.sqrt(d.x * d.x + d.z * d.z);
        // 57.295776 is degrees per radian. Subtracting 90 inverts the direction formula in
        // aimPoint: a target straight along +Z gives atan2(1, 0) = 90, so yaw 0.
        float yaw = (float) (Mth.atan2(d.z, d.x) * 57.295776F) - 90.0F;
        // Negated because looking up is negative pitch: a target above the eye gives a negative
        // pitch.
        float pitch = (float) -(Mth.atan2(d.y, horiz) * 57.295776F);
        pitch = Mth.clamp(pitch, -90.0F, 90.0F);

        // Turn body, head and previous-tick rotation to face the aim point.
        p.setYRot(yaw);
        p.setXRot(pitch);
        // Setting the previous-tick rotation too keeps the renderer from interpolating from the
        // old angles, so the body snaps instead of sweeping for a frame.
        p.yRotO = yaw;
        p.xRotO = pitch;
        p.setYHeadRot(yaw);

        // Only send the rotation when nothing was sent yet or it changed noticeably.
        if (Float.isNaN(sentYaw) || Float.isNaN(sentPitch)
                || Math.abs(Mth.wrapDegrees(yaw - sentYaw)) > 0.02F
                || Math.abs(pitch - sentPitch) > 0.02F) {
            sentYaw = yaw;
            sentPitch = pitch;
            p.connection.send(new ServerboundMovePlayerPacket.Rot(
                    yaw, pitch, p.onGround(), p.horizontalCollision));
        }
        return new float[] { yaw, pitch };
    }

    /**
     * Sends an ability request, with the body aligned to the look target first and the
     * aim attached when there is one.
     */
    public static void send(Minecraft mc, AbilityRequestPayload payload) {
        // Checked before align so the body isn't turned and no rotation goes out when the request
        // can't be sent.
        if (!Services.NETWORK.canSendToServer(AbilityRequestPayload.TYPE)) return;
        float[] aim = align(mc);
        Services.NETWORK.sendToServer(aim == null ? payload : payload.withAim(aim[0], aim[1]));
    }
}
