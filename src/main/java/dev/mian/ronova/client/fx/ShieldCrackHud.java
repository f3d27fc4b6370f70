package dev.mian.ronova.client.fx;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

/**
 * Cracks growing in from each corner of the screen, with a flash at each impact point and
 * twinkling nodes. The cracks recede over the recovery time, and a glint sweeps each corner
 * at the end.
 */
public final class ShieldCrackHud {
    private static final Identifier WHITE = Ronova.id("textures/entity/fx/white.png");
    private static final Identifier GLOW = Ronova.id("textures/gui/death/glow.png");

    private static final float GROW_S = 0.22f;
    private static final float GLINT_S = 0.8f;

    private static long t0 = -1L;
    private static float dur = 8f;
    private static final List<ShieldCrackShape.Corner> CORNERS = new ArrayList<>();

    private ShieldCrackHud() {}

    public static void register() {
        Services.Client.HOOKS.addHudLayer(Ronova.id("shield_cracks"), ShieldCrackHud::render);
    }

    /**
     * Starts the cracks. {@code recoverS} is how long, in seconds, they take to recede.
     */
    public static void start(float recoverS) {
        t0 = System.nanoTime();
        dur = recoverS;
        CORNERS.clear();
        // Seeded from the start time, so each start gets new shapes.
        Random rnd = new Random(t0);
        for (int c = 0; c < 4; c++) CORNERS.add(ShieldCrackShape.build(rnd));
    }

    private static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (t0 < 0) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        float t = (System.nanoTime() - t0) / 1e9f;
        // The effect ends GLINT_S after the recovery: at dur 8 that is 8.8 s.
        if (t > dur + GLINT_S) {
            t0 = -1L;
            return;
        }
        int w = g.guiWidth(), h = g.guiHeight();
        // Growth eases out: fast at first, then settling.
        float grow = 1 - (float) Math.pow(1 - Math.min(1, t / GROW_S), 3);
        // Healing: the visible length shrinks over the recovery time.
        float heal = Math.min(1, t / dur);
        // The visible length shrinks faster than linearly: at heal 0.5, left is about 0.45.
        float left = 1 - (float) Math.pow(heal, 0.85);
        // Fades somewhat while healing, but stays visible to the end.
        float alpha = 0.9f * (1 - 0.3f * heal);
        // One width unit per 270 px of height, never under 1: at h 540 it is 2.
        float px = Math.max(1, h / 270f);

        for (int c = 0; c < 4 && c < CORNERS.size(); c++) {
            ShieldCrackShape.Corner cr = CORNERS.get(c);
            // Corner origin and mirroring so each shape points toward the screen centre.
            float ox = (c & 1) == 0 ? 0 : w;
            // Bit 0 of c selects the right side and bit 1 the bottom: 0 is top-left, 1 top-right,
            // 2 bottom-left, 3 bottom-right.
            float oy = (c & 2) == 0 ? 0 : h;
            float sx = (c & 1) == 0 ? 1 : -1;
            float sy = (c & 2) == 0 ? 1 : -1;
            float vis = cr.maxD() * grow * left;

            // Three passes over the segments, clipped to the visible distance: a red halo,
            // a dark offset body, then a bright hairline.
            float ix = ox + sx * cr.ix() * h, iy = oy + sy * cr.iy() * h;
            if (vis > 0.002f) {
                for (int pass = 0; pass < 3; pass++)
                    for (ShieldCrackShape.Seg s : cr.segs()) {
                        if (s.d0() >= vis) continue;
                        // A segment that crosses the visible distance is cut short: d0 0.1, d1 0.2
                        // and vis 0.15 give k 0.5.
                        float k = s.d1() <= vis ? 1 : (vis - s.d0()) / (s.d1() - s.d0());
                        float x0 = ox + sx * s.x0() * h, y0 = oy + sy * s.y0() * h;
                        float x1 = ox + sx * (s.x0() + (s.x1() - s.x0()) * k) * h;
                        float y1 = oy + sy * (s.y0() + (s.y1() - s.y0()) * k) * h;
                        // The last 0.03 of visible length tapers, down to 40% of the width.
                        float tip = Math.min(1, (vis - s.d0()) / 0.03f);
                        float sw = s.w() * px * (0.4f + 0.6f * tip);
                        float a = alpha * (s.kind() == 2 ? 0.75f : 1);
                        switch (pass) {
                            case 0 -> line(g, x0, y0, x1, y1, sw * 3.4f, ARGB.color((int) (60 * a), 220, 15, 40));
                            case 1 -> {
                                float dx = x1 - x0, dy = y1 - y0;
                                // The floor keeps the normal finite for zero-length segments.
                                float l = Math.max(0.01f, (float) Math.hypot(dx, dy));
                                float nx = -dy / l * 0.6f * px, ny = dx / l * 0.6f * px;
                                line(g, x0 + nx, y0 + ny, x1 + nx, y1 + ny, sw * 0.9f, ARGB.color((int) (170 * a), 25, 0, 8));
                            }
                            default -> line(g, x0, y0, x1, y1, sw * 0.55f,
                                    ARGB.color((int) (235 * a * (0.5f + 0.5f * tip)), 255, 228, 234));
                        }
                    }

                // The impact flash, for the first instants, over a faint glow that fades as the
                // cracks heal.
                float flash = Math.max(0, 1 - t / 0.35f);
                float milk = 0.35f * left;
                sprite(g, GLOW, ix, iy, h * (0.09f + 0.12f * flash), h * (0.09f + 0.12f * flash), 0,
                        ARGB.color((int) (255 * Math.min(1, flash + milk) * alpha), 255, 235, 240));

                // Nodes twinkle, but only once the visible cracks have reached them.
                int ni = 0;
                for (float[] n : cr.nodes()) {
                    // A node counts as reached by its straight-line distance from the impact
                    // point, in screen-height units.
                    float nd = (float) Math.hypot(n[0] - cr.ix(), n[1] - cr.iy());
                    if (nd >= vis) {
                        // Every node advances ni, reached or not, so each node keeps its twinkle
                        // phase as the cracks grow and recede.
                        ni++;
                        continue;
                    }
                    float tw = (float) Math.sin(t * 3.1f + ni * 2.39f + c * 1.3f);
                    ni++;
                    // Only the top of the sine shows: tw from 0.55 to 1 maps ga from 0 to alpha.
                    if (tw < 0.55f) continue;
                    float ga = (tw - 0.55f) / 0.45f * alpha;
                    float st = h * 0.014f * ga;
                    float nx = ox + sx * n[0] * h, ny = oy + sy * n[1] * h;
                    sprite(g, GLOW, nx, ny, st * 2.6f, st * 0.3f, 0.3f, ARGB.color((int) (230 * ga), 255, 240, 245));
                    sprite(g, GLOW, nx, ny, st * 0.3f, st * 2.6f, 0.3f, ARGB.color((int) (230 * ga), 255, 240, 245));
                }
            }

            // The closing glint: a streak sweeping out from the corner plus a star at the corner,
            // starting just before the recovery ends.
            float gt = (t - dur + 0.15f) / GLINT_S;
            if (gt > 0 && gt < 1) {
                float band = h * 0.32f * gt;
                float bx = ox + sx * band * 0.7f, by = oy + sy * band * 0.7f;
                float ga = (float) Math.sin(Math.PI * gt);
                sprite(g, GLOW, bx, by, h * (0.5f), h * 0.05f, (float) Math.atan2(-sy, sx),
                        ARGB.color((int) (200 * ga), 255, 200, 210));
                float st = h * 0.05f * ga;
                float cx = ox + sx * h * 0.035f, cy = oy + sy * h * 0.035f;
                sprite(g, GLOW, cx, cy, st * 3.2f, st * 0.35f, 0, ARGB.color((int) (255 * ga), 255, 235, 240));
                sprite(g, GLOW, cx, cy, st * 0.35f, st * 3.2f, 0, ARGB.color((int) (255 * ga), 255, 235, 240));
                sprite(g, GLOW, cx, cy, st * 1.4f, st * 1.4f, 0, ARGB.color((int) (180 * ga), 255, 60, 80));
            }
        }
    }

    /** A filled segment: the white square scaled to a thick line. */
    static void line(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, float thick, int color) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.hypot(dx, dy);
        // Segments shorter than 0.3 px are skipped.
        if (len < 0.3f) return;
        g.pose().pushMatrix();
        g.pose().translate(x0, y0);
        g.pose().rotate((float) Math.atan2(dy, dx));
        // The 8 px white square is stretched to len by thick and drawn from y -4, so it is centred
        // on the line. The thickness never drops below 0.5.
        g.pose().scale(len / 8f, Math.max(0.5f, thick) / 8f);
        g.blit(RenderPipelines.GUI_TEXTURED, WHITE, 0, -4, 0, 0, 8, 8, 8, 8, color);
        g.pose().popMatrix();
    }

    /** A rotated, scaled sprite. */
    static void sprite(GuiGraphicsExtractor g, Identifier tex, float x, float y, float sw, float sh, float rot, int color) {
        // Skips sprites with alpha under 2, or under half a pixel on either side.
        if ((color >>> 24) < 2 || sw < 0.5f || sh < 0.5f) return;
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().rotate(rot);
        // The 256 quad is drawn from -128 and scaled by sw / 256, so sw and sh are the full drawn
        // size, centred on (x, y).
        g.pose().scale(sw / 256f, sh / 256f);
        g.blit(RenderPipelines.GUI_TEXTURED, tex, -128, -128, 0, 0, 256, 256, 256, 256, color);
        g.pose().popMatrix();
    }

    /** Stops the effect. */
    public static void clear() {
        // Leaves the corner shapes in place; start rebuilds them.
        t0 = -1L;
    }
}
