/*
 * Draws the custom wing look on player avatars as a render layer. After checking visibility and
 * look mode, it temporarily folds the animated root, then submits wing, eye, aura and glimmer
 * geometry under a pose shifted by wing drift; in full mode it also draws pins, dress and veil.
 * Per-call values (shadow pass, pose distance, rift and escape overlay colours) live in static
 * fields that submitLook writes first and glowAlso reads when it replays a piece as an extra
 * full-bright tinted pass. Distance, shadow-pass and eye-awakening checks skip the finer parts,
 * and each pushPose is matched by a popPose in the same method.
 */
package dev.mian.ronova.client.look;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.fx.EscapeFx;
import dev.mian.ronova.client.fx.FxTypes;
import dev.mian.ronova.client.fx.GeometryTiming;
import dev.mian.ronova.client.fx.RiftJumpFx;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

import org.joml.Vector3f;

public final class RonovaLookLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    private static final Identifier CUSTOM_WING   = Ronova.id("textures/entity/custom_wing.png");
    private static final Identifier CUSTOM_WING_EYE  = Ronova.id("textures/entity/custom_wing_eye.png");
    private static final Identifier CUSTOM_WING_GLOW = Ronova.id("textures/entity/custom_wing_glow.png");
    private static final Identifier CUSTOM_WING_AURA     = Ronova.id("textures/entity/custom_wing_aura.png");
    private static final Identifier CUSTOM_WING_AURA_GUI = Ronova.id("textures/entity/custom_wing_aura_gui.png");
    private static final Identifier PIN           = Ronova.id("textures/entity/custom_pin.png");

    /**
     * Pin placement in head space for the first side; the second side negates X, yaw and roll, so
     * X becomes +0.25 and roll +64 degrees.
     */
    private static final float PIN_X      = -0.25f;
    private static final float PIN_Y      = -0.3875f;
    private static final float PIN_Z      = -0.296875f;
    private static final float PIN_ROLL   = 64.0f;
    private static final float PIN_YAW    = 12.0f;
    /**
     * Packed light with block and sky light both at 15 (15<<4 | 15<<20), so glow and eye parts
     * ignore world lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    /**
     * Per-call state set at the start of submitLook and read by glowAlso and the later steps, so
     * glowAlso is only meaningful after submitLook has set them for the current avatar.
     */
    private static int ovRift;
    private static int ovEscape;
    private static boolean shadow;
    private static float dist;
    @FunctionalInterface
    private interface Piece {
        void render(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, int color);
    }

    /**
     * The top byte of each overlay colour is its alpha, read with an unsigned shift so 0xFF gives
     * 255 rather than a negative value; a pass is added only when that alpha exceeds 2, e.g.
     * 0x80FFFFFF gives 128 and is drawn. Rift glow uses order 3, escape light order 4, and neither
     * is drawn in a shadow pass.
     */
    private static void glowAlso(SubmitNodeCollector collector, PoseStack pose,
                                 String name, Piece piece) {
        if (shadow) return;
        if ((ovRift >>> 24) > 2) {
            // Copied to a final local so the lambda keeps this call's colour, not whatever the
            // static field holds when the geometry is rendered later.
            final int c = ovRift;
            collector.order(3).submitCustomGeometry(pose, RiftJumpFx.glowType(), GeometryTiming.named(name + "Glow",
                    (p, buf) -> piece.render(p, buf, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, c)));
        }
        if ((ovEscape >>> 24) > 2) {
            final int c = ovEscape;
            collector.order(4).submitCustomGeometry(pose, EscapeFx.lightType(), GeometryTiming.named(name + "Light",
                    (p, buf) -> piece.render(p, buf, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, c)));
        }
    }

    public RonovaLookLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int packedLight,
                       AvatarRenderState state, float yRot, float xRot) {
        if (state.isInvisible || !RonovaLook.isRonova(state) || !LookMode.wings(state.id)) {
            return;
        }

        PlayerModel playerModel = getParentModel();
        // When the pack animates the model, the root is folded before drawing and unfolded in
        // finally, so the parent model is restored even if submitLook throws; unfold gets null
        // when nothing was folded.
        boolean emfAnimated = EmfHeadPose.packAnimated(playerModel);
        EmfHeadPose.Folded emfFolded = emfAnimated
                ? EmfHeadPose.foldRoot(playerModel, playerModel.head, playerModel.body, playerModel.leftLeg) : null;
        try {
        submitLook(pose, collector, packedLight, state, yRot, xRot, emfAnimated);
        } finally {
            EmfHeadPose.unfold(emfFolded);
        }
    }

    private void submitLook(PoseStack pose, SubmitNodeCollector collector, int packedLight,
                            AvatarRenderState state, float yRot, float xRot, boolean emfAnimated) {
        PlayerModel playerModel = getParentModel();
        boolean full = LookMode.full(state.id);
        shadow = FxTypes.shadowPass();
        // Length of the current matrix translation, used as a cutoff: under 20 for fine parts,
        // under 64 for the aura.
        dist = pose.last().pose().getTranslation(new Vector3f()).length();
        int overlay = LivingEntityRenderer.getOverlayCoords(state, 0.0f);
        // Eye awakening is the red channel of the warp tint: red 255 gives 1.0, red 128 about
        // 0.50, and eyeColor becomes an opaque grey of that level.
        int color = RiftJumpFx.warpTint(state, -1);
        float eyeAwaken = ARGB.red(color) / 255.0f;
        int eyeColor    = ARGB.colorFromFloat(1.0f, eyeAwaken, eyeAwaken, eyeAwaken);
        ovRift = RiftJumpFx.glowColor(state);
        ovEscape = EscapeFx.lightColor(state);
        // One drift sample positions the wings and is undone again in submitPins and submitSkirt.
        WingPhysics.Pose drift = WingPhysics.sample(state);

        if (full) EyeFeathers.submit(pose, collector, state, playerModel.body,
                drift, color, yRot, xRot);

        // The outer push holds drift offset and yaw; the inner push adds the body delta for wing
        // parts only and is popped before pins and skirt.
        pose.pushPose();
        pose.translate(drift.modelOffset().x(), drift.modelOffset().y(), drift.modelOffset().z());
        pose.rotateDegrees(Axis.YP, drift.yawDeg());

        pose.pushPose();
        EmfHeadPose.applyBodyDelta(pose, playerModel.body, emfAnimated);

        WingMesh gw = WingMesh.customWings();
        collector.submitCustomGeometry(pose, RenderTypes.armorCutoutNoCull(CUSTOM_WING),
                GeometryTiming.named("customWing", (p, buf) -> gw.render(
                        "wing", p, buf, packedLight, overlay, color, false)));
        glowAlso(collector, pose, "customWing",
                (p, buf, lt, ov, col) -> gw.render("wing", p, buf, lt, ov, col, false));
        // Emissive layer tinted by the grey eye colour, so it dims as awakening falls.
        if (!shadow) collector.order(2).submitCustomGeometry(pose, RenderTypes.eyes(CUSTOM_WING_GLOW),
                GeometryTiming.named("customWingGlow", (p, buf) -> gw.render(
                        "wing_glow", p, buf, packedLight, OverlayTexture.NO_OVERLAY, eyeColor, false)));
        collector.submitCustomGeometry(pose, RenderTypes.armorCutoutNoCull(CUSTOM_WING_EYE),
                GeometryTiming.named("customEyeCore", (p, buf) -> gw.render(
                        "eye_core", p, buf, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, color, false)));
        // Eye shell alpha equals the awakening level, e.g. 0.5 gives half-transparent white; drawn
        // only above 0.05, outside shadow passes and within distance 20.
        if (eyeAwaken > 0.05f && !shadow && dist < 20.0f) {
            int shell = ARGB.colorFromFloat(eyeAwaken, 1.0f, 1.0f, 1.0f);
            collector.order(3).submitCustomGeometry(pose,
                    LateGlow.late(RenderTypes.entityTranslucentCull(CUSTOM_WING_EYE)),
                    GeometryTiming.named("customEyeShell", (p, buf) -> gw.render(
                            "eye_shell", p, buf, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, shell, false)));
        }
        // Ticks to seconds for aura and glimmer animation, e.g. 100 ticks gives 5.0.
        float gtime = state.ageInTicks / 20.0f;
        boolean screenAuraGui = LookKey.inGui;
        boolean screenAuraAlpha = screenAuraGui || FxTypes.shadersOn();
        // In a GUI the soft GUI type is used; otherwise an additive glow type, with the GUI
        // texture when shaders are on.
        RenderType auraType = screenAuraGui ? FxTypes.guiSoft(CUSTOM_WING_AURA_GUI)
                : FxTypes.glowAdd(screenAuraAlpha ? CUSTOM_WING_AURA_GUI : CUSTOM_WING_AURA);
        boolean auraBoth = !screenAuraGui && !FxTypes.noCull(auraType);
        if (!shadow && dist < 64.0f) collector.order(5).submitCustomGeometry(pose, auraType,
                GeometryTiming.named("customAura", (p, buf) -> {
                    gw.renderAuraSoft(p, buf, gtime, false, eyeAwaken, auraBoth, screenAuraAlpha);
                    gw.renderAuraSoft(p, buf, gtime, true,  eyeAwaken, auraBoth, screenAuraAlpha);
                }));
        int gseed = state.id;
        // Glimmer needs stronger awakening than the shell (above 0.6) and is seeded with the
        // entity id.
        if (eyeAwaken > 0.6f && !shadow && dist < 20.0f) {
            collector.order(6).submitCustomGeometry(pose,
                    LateGlow.late(RenderTypes.entityTranslucentCull(WingGlimmer.TEXTURE)),
                    GeometryTiming.named("customGlimmer", (p, buf) -> {
                        WingGlimmer.render(p, buf, gtime, gseed, false);
                        WingGlimmer.render(p, buf, gtime, gseed, true);
                    }));
        }
        // Drops the body delta; the drift push stays until the final pop.
        pose.popPose();
        if (full) submitPins(pose, collector, state, drift, overlay, color);
        if (full) submitSkirt(pose, collector, state, drift, overlay, color);

        pose.popPose();
    }

    private void submitPins(PoseStack pose, SubmitNodeCollector collector, AvatarRenderState state,
                            WingPhysics.Pose drift, int overlay, int color) {
        WingMesh pins = WingMesh.pins();
        int light = state.lightCoords;
        // Side 1 mirrors side 0 by flipping X, yaw and roll and passing mirror to the mesh.
        for (int side = 0; side < 2; side++) {
            boolean mirror = (side == 1);
            pose.pushPose();
            // Undo the wing drift so the pins follow the head only.
            pose.rotateDegrees(Axis.YP, -drift.yawDeg());
            // Reverse of the drift setup (translate then rotate), so the two cancel.
            pose.translate(-drift.modelOffset().x(), -drift.modelOffset().y(), -drift.modelOffset().z());
            // Applied after the undo, so pins sit in head space.
            getParentModel().head.translateAndRotate(pose);
            float sign = mirror ? -1.0f : 1.0f;
            pose.translate(PIN_X * sign, PIN_Y, PIN_Z);
            pose.rotateDegrees(Axis.YP,  PIN_YAW * sign);
            pose.rotateDegrees(Axis.ZP, -PIN_ROLL * sign);
            collector.submitCustomGeometry(pose, RenderTypes.armorCutoutNoCull(PIN),
                    GeometryTiming.named("pins", (p, buf) -> {
                        pins.render("pin",  p, buf, light, overlay, color, mirror);
                        pins.render("seed", p, buf, light, overlay, color, mirror);
                    }));
            glowAlso(collector, pose, "pins", (p, buf, lt, ov, col) -> {
                pins.render("pin",  p, buf, lt, ov, col, mirror);
                pins.render("seed", p, buf, lt, ov, col, mirror);
            });
            pose.popPose();
        }
    }

    private void submitSkirt(PoseStack pose, SubmitNodeCollector collector, AvatarRenderState state,
                             WingPhysics.Pose drift, int overlay, int color) {
        // Sampled once and shared by dress and veil simulation.
        SkirtPhysics.Pose phys = SkirtPhysics.sample(state);

        var model = getParentModel();

        BodyFrame frame = BodyFrame.of(state, model.body, model.leftLeg);
        int light = state.lightCoords;

        pose.pushPose();
        // Undo the wing drift so the dress and veil follow the body only.
        pose.rotateDegrees(Axis.YP, -drift.yawDeg());
        pose.translate(-drift.modelOffset().x(), -drift.modelOffset().y(), -drift.modelOffset().z());
        model.body.translateAndRotate(pose);
        // Simulated before submission; the lambda keeps this array for the later render.
        float[][] dress = CustomDress.simulate(state, phys, frame, drift);
        collector.submitCustomGeometry(pose, RenderTypes.entityCutout(CustomDress.TEXTURE),
                GeometryTiming.named("customDress", (p, buf) -> CustomDress.render(
                        dress, p, buf, light, overlay, color)));
        glowAlso(collector, pose, "customDress",
                (p, buf, lt, ov, col) -> CustomDress.render(dress, p, buf, lt, ov, col));
        // Clasps are drawn only within distance 20 and outside shadow passes.
        if (dist < 20.0f && !shadow) {
            collector.submitCustomGeometry(pose,
                    RenderTypes.entityCutout(CustomDress.CLASP_TEXTURE),
                    GeometryTiming.named("customClasp", (p, buf) -> CustomDress.drawClasps(
                            p, buf, light, overlay, color)));
            glowAlso(collector, pose, "customClasp",
                    (p, buf, lt, ov, col) -> CustomDress.drawClasps(p, buf, lt, ov, col));
        }
        float[][] veil = CustomVeil.simulate(state, phys, frame,
                model.body, model.head);
        collector.order(1).submitCustomGeometry(pose,
                RenderTypes.entityTranslucent(CustomVeil.TEXTURE), GeometryTiming.named("customVeil",
                        (p, buf) -> CustomVeil.drawVeil(veil, p, buf, light, overlay, color)));
        glowAlso(collector, pose, "customVeil",
                (p, buf, lt, ov, col) -> CustomVeil.drawVeil(veil, p, buf, lt, ov, col));
        pose.popPose();
        // The clip follows the head, so it gets its own push with drift undone; the negated test
        // also passes when dist is NaN.
        if (!(dist >= 20.0f) && !shadow) {
            pose.pushPose();
            pose.rotateDegrees(Axis.YP, -drift.yawDeg());
            pose.translate(-drift.modelOffset().x(), -drift.modelOffset().y(), -drift.modelOffset().z());
            model.head.translateAndRotate(pose);
            collector.submitCustomGeometry(pose,
                    RenderTypes.entityCutout(CustomVeil.CLIP_TEXTURE), GeometryTiming.named("customVeilClip",
                            (p, buf) -> CustomVeil.drawClip(p, buf, light, overlay, color)));
            glowAlso(collector, pose, "customVeilClip",
                    (p, buf, lt, ov, col) -> CustomVeil.drawClip(p, buf, lt, ov, col));
            pose.popPose();
        }
    }
}
