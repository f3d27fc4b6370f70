/*
 * Draws glowing orbs as stacks of camera-facing textured squares submitted to the frame's
 * collector. submit snapshots the orb list, then submits a bloom pass of three glow billboards, a
 * backing disc only when FxTypes reports additive Iris mode, and four pattern sheets at render
 * orders 1 to 4 through layer. Every square is built by quad from two axes and emitted through v
 * relative to the cam passed in, so all passes share one camera origin.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class LifeOrb {
    private static final Identifier BASE = Ronova.id("textures/entity/fx/orb_base.png");
    private static final Identifier BANDS = Ronova.id("textures/entity/fx/orb_bands.png");
    private static final Identifier BANDS2 = Ronova.id("textures/entity/fx/orb_bands2.png");
    private static final Identifier SHINE = Ronova.id("textures/entity/fx/orb_shine.png");
    private static final Identifier SOFT = Ronova.id("textures/entity/fx/flame_soft.png");
    private static final int FULL = 15_728_880;

    private LifeOrb() {}

    /** One orb to draw: world centre, render radius, spin phase, and an opacity multiplier
     *  (1 full; <1 fades it out). */
    public record Orb(Vec3 c, double r, float phase, float alpha) {}

    /**
     * Submit every orb in {@code orbs} for the current frame.
     * {@code right}/{@code up} are the camera billboard axes; {@code t} drives rotation + breathing.
     */
    public static void submit(LevelRenderHooks.Context ctx, Vec3 cam, Vec3 right, Vec3 up,
                              float t, List<Orb> orbs) {
        if (orbs.isEmpty()) return;
        // The lambdas run later during rendering, so they capture this immutable copy and later
        // edits to the caller's list do not reach the submitted geometry.
        List<Orb> list = List.copyOf(orbs);
        SubmitNodeCollector col = ctx.submitNodeCollector();

        // 1) BLOOM: three concentric glow billboards at (1.8, 3.0, 5.2)x radius, the two outer
        //    ones slowly breathing.
        RenderType glow = FxTypes.glow(SOFT);
        float boost = FxTypes.additiveIris() ? 1.15f : 1.0f;
        boolean gBoth = !FxTypes.noCull(glow);
        col.order(0).submitCustomGeometry(new PoseStack(), glow, (pose, buf) -> {
            for (Orb o : list) {
                // Breathing factor ranges 0.76 to 1.0; it scales only the two outer billboards, so
                // the 1.8x inner glow keeps a fixed size.
                float br = 0.88f + 0.12f * Mth.sin(t * 1.9f + o.phase());
                float a = o.alpha() * boost;
                // Opacity is folded into the colour while vertex alpha stays 1; an orb with alpha
                // 0.5 gets outer colour 0.175, 0.137, 0.053 with boost 1.
                quad(pose, buf, cam, o.c(), right, up, o.r() * 5.2 * br, 0.35f*a, 0.27299997f*a, 0.105000004f*a, 0f, 1f, gBoth);
                quad(pose, buf, cam, o.c(), right, up, o.r() * 3.0 * br, 0.60f*a, 0.51000005f*a, 0.270f*a, 0f, 1f, gBoth);
                quad(pose, buf, cam, o.c(), right, up, o.r() * 1.8,       0.70f*a, 0.630f*a, 0.45499998f*a, 0f, 1f, gBoth);
            }
        });

        // 2) CORE: solid base disc behind the pattern layers (additive Iris only).
        RenderType solid = FxTypes.additiveIris() ? FxTypes.transIris(BASE) : null;
        if (solid != null) {
            boolean sb = !FxTypes.noCull(solid);
            col.order(0).submitCustomGeometry(new PoseStack(), solid, (pose, buf) -> {
                for (Orb o : list) {
                    // Pushed 0.002 away from the camera so the disc sits behind the pattern
                    // sheets, which are nudged toward it.
                    Vec3 c = o.c().add(cam.subtract(o.c()).normalize().scale(-0.002));
                    quad(pose, buf, cam, c, right, up, o.r() * 1.19, 0.5f, 0.46f, 0.55f, 1f, o.alpha(), sb);
                }
            });
        }

        // 3) PATTERN LAYERS: lit sheets on ordered shells, the band layers spinning in opposite directions.
        layer(ctx, BASE,   cam, right, up, list, t,  0.00f, 0f, 1f, /*order*/1);
        layer(ctx, BANDS,  cam, right, up, list, t,  0.35f, 2f, 1f, 2);
        layer(ctx, BANDS2, cam, right, up, list, t, -0.27f, 4f, 1f, 3);
        // 4) SHINE: non-spinning highlight layer on top.
        layer(ctx, SHINE,  cam, right, up, list, t, 0f, 0f, 0.95f, 4);
    }

    private static void layer(LevelRenderHooks.Context ctx, Identifier tex, Vec3 cam, Vec3 right,
                              Vec3 up, List<Orb> list, float t, float spin, float off, float a, int order) {
        RenderType type = FxTypes.lit(tex);
        float tint = FxTypes.additiveIris() ? 0.4f : 1f;
        boolean both = !FxTypes.noCull(type);
        ctx.submitNodeCollector().order(order).submitCustomGeometry(new PoseStack(), type, (pose, buf) -> {
            for (Orb o : list) {
                // small orbs spin slower; full spin from r 0.7 up.
                float ang = spin * (float) Math.min(1.0, o.r() / 0.7) * t * 0.6f + off + o.phase();
                // Rotates the camera's right and up axes by ang within the view plane, so the
                // sheet turns while still facing the camera.
                Vec3 r1 = right.scale(Mth.cos(ang)).add(up.scale(Mth.sin(ang)));
                Vec3 u1 = right.scale(-Mth.sin(ang)).add(up.scale(Mth.cos(ang)));
                // small nudge toward the camera per order so concentric layers stay ordered/visible.
                Vec3 c = o.c().add(cam.subtract(o.c()).normalize().scale(0.004 * order));
                quad(pose, buf, cam, c, r1, u1, o.r() * 1.19, tint, tint, tint, 1f, a * o.alpha(), both);
            }
        });
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 c, Vec3 ax0,
                             Vec3 ay0, double s, float r, float g, float b, float x, float a, boolean both) {
        // Corners run top-left, top-right, bottom-right, bottom-left around c, with each
        // half-extent s along an axis.
        Vec3 ax = ax0.scale(s), ay = ay0.scale(s);
        Vec3 p0 = c.subtract(ax).add(ay);
        Vec3 p1 = c.add(ax).add(ay);
        Vec3 p2 = c.add(ax).subtract(ay);
        Vec3 p3 = c.subtract(ax).subtract(ay);

        // UV (0,0) lands on the top-left corner; when both is set the same four corners are
        // emitted again in reverse winding so the square shows from either side.
        v(pose, buf, cam, p0, 0, 0, r, g, b, a);
        v(pose, buf, cam, p3, 0, 1, r, g, b, a);
        v(pose, buf, cam, p2, 1, 1, r, g, b, a);
        v(pose, buf, cam, p1, 1, 0, r, g, b, a);
        if (both) {
            v(pose, buf, cam, p1, 1, 0, r, g, b, a);
            v(pose, buf, cam, p2, 1, 1, r, g, b, a);
            v(pose, buf, cam, p3, 0, 1, r, g, b, a);
            v(pose, buf, cam, p0, 0, 0, r, g, b, a);
        }
    }

    private static void v(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 p,
                          float u, float vv, float r, float g, float b, float a) {
        // Alpha is clamped because an Orb alpha above 1 times the layer opacity could leave the 0
        // to 1 range.
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(r, g, b, Mth.clamp(a, 0f, 1f)).setUv(u, vv).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL).setNormal(pose, 0, 1, 0);
    }
}
