/*
 * Draws a full-screen HUD overlay while the rift from DeathAuthorityFx.cinematicRift() has an age
 * between T_WHITE and T_END, in four phases that each layer fills, scrolling hatch, rays, glow
 * sprites and texture planes laid in the rift's local space. register hooks render as a HUD layer,
 * and frame must be given the camera state first so that project can map world points to GUI
 * pixels. Until frame has run, camPos is null and every projection fails, so render falls back to
 * screen-aligned axes. render stores pixel-per-unit axes in the static fields ax, ay, bx and by,
 * which plane reuses when none of its grid points project.
 */
package dev.mian.ronova.client.fx;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.platform.Services;

import java.util.Random;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2f;
import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class DeathCinematic {
    private static final String DIR = "textures/gui/death/";
    private static final Identifier HATCH = Ronova.id(DIR + "hatch.png");
    private static final Identifier LENS = Ronova.id(DIR + "lens.png");
    private static final Identifier RAY = Ronova.id(DIR + "ray.png");
    private static final Identifier GLOW = Ronova.id(DIR + "glow.png");
    private static final Identifier RIFT = Ronova.id("textures/entity/fx/death_rift.png");
    private static final Identifier EYE_BLACK = Ronova.id(DIR + "eye_black.png");
    private static final Identifier EYE_LINES = Ronova.id(DIR + "eye_lines.png");

    // cue timeline in rift age
    static final float T_WHITE = 0.45F;
    /**
     * Each phase runs from one cue to the next: [T_WHITE, T_BLACK) pale flash, [T_BLACK, T_WHITE2)
     * dark with rays, [T_WHITE2, T_RED) pale with the rift plane, [T_RED, T_END] red glow fading
     * out.
     */
    static final float T_BLACK = 0.51F;
    static final float T_WHITE2 = 0.62F;
    static final float T_RED = 0.7F;
    static final float T_END = 0.8F;

    // world->pixel affine from the projected plane axes, refreshed each render
    private static float ax;
    private static float ay; // pixels per world unit along the plane's local +X
    private static float bx;
    private static float by; // pixels per world unit along the plane's local +Y
    private static final int GX = 16; // plane grid columns
    private static final int GY = 8; // plane grid rows

    /**
     * Null until frame runs; while null, project returns null for every point.
     */
    private static Vec3 camPos;

    private DeathCinematic() {}

    public static void register() {
        Services.Client.HOOKS.addHudLayer(Ronova.id("death_cinematic"), DeathCinematic::render);
    }

    /**
     * Smoothstep: the input is clamped to [0, 1], then 3x² − 2x³ is returned, e.g. 0.25 gives
     * 0.15625 and 0.5 gives 0.5.
     */
    private static float smooth(float x) {
        x = Mth.clamp(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        DeathAuthorityFx.RiftView rv = DeathAuthorityFx.cinematicRift();
        if (rv == null) return;
        float t = rv.age();
        // draw only inside the cinematic's time window
        if (t < T_WHITE || t > T_END) return;

        int w = g.guiWidth(), h = g.guiHeight();
        // The centre and two points 5.5 units along the rift's x and y axes are projected; their
        // pixel differences divided by 5.5 give pixels per world unit, e.g. sx landing 110 px
        // right of sc gives ax = 20.
        float[] sc = project(rv.center(), w, h);
        float[] sx = project(rv.center().add(rv.xAxis().scale(5.5D)), w, h);
        float[] sy = project(rv.center().add(rv.yAxis().scale(5.5D)), w, h);
        float ex = sc != null ? sc[0] : w / 2F, ey = sc != null ? sc[1] : h / 2F;
        if (sc != null && sx != null && sy != null) {
            ax = (sx[0] - sc[0]) / 5.5F;
            ay = (sx[1] - sc[1]) / 5.5F;
            bx = (sy[0] - sc[0]) / 5.5F;
            by = (sy[1] - sc[1]) / 5.5F;
        } else { // rift can't be projected: fall back to screen-aligned axes
            // 20% of the screen width spans 5.5 units, e.g. w = 480 gives u ≈ 17.45; by is
            // negative because screen y grows downward while the plane's +Y goes up.
            float u = w * 0.20F / 5.5F;
            ax = u;
            ay = 0;
            bx = 0;
            by = -u;
        }
        // projected eye width, floored so the eye stays visible
        float eyeW = Math.max(20, (float)Math.hypot(ax, ay) * 5.5F);
        // A fresh Random with the same seed each frame repeats the same sequence, so ray and
        // strand layouts hold still instead of flickering; adding or removing a nextFloat call
        // reshuffles every later element.
        Random rr = new Random(rv.seed());

        if (t < T_BLACK) {
            // k falls from 1 to 0.85 over the phase, so the fill alpha drops from 255 to 216.
            float k = 1F - smooth((t - T_WHITE) / (T_BLACK - T_WHITE)) * 0.15F;
            g.fill(0, 0, w, h, ARGB.color((int)(255 * k), 255, 248, 246));
            hatch(g, w, h, 122, 90, 10, 12, t);
            speedLines(g, rr, ex, ey, w, h, 70, 0.55F, 90, 10, 12);
            eyeSprite(g, rv, EYE_BLACK, w, h, ex, ey, eyeW, 0.07F, ARGB.color(235, 110, 12, 14));
        } else if (t < T_WHITE2) {
            float q = (t - T_BLACK) / (T_WHITE2 - T_BLACK);
            g.fill(0, 0, w, h, ARGB.color(245, 4, 0, 2));
            // q stays below 1 inside this phase, so the ray count grows from 12 up to 27.
            int n = 12 + (int)(16 * q);
            for (int i = 0; i < n; i++) {
                float a = rr.nextFloat() * (float)Math.PI * 2F;
                float len = Math.max(w, h) * (0.6F + 0.7F * rr.nextFloat()) * (0.5F + 0.5F * q);
                float wd = eyeW * (0.25F + 0.45F * rr.nextFloat()) * (0.6F + 0.6F * q);
                ray(g, ex, ey, a, len, wd, ARGB.color((int)(230 * (0.6F + 0.4F * rr.nextFloat())), 255, 235, 228));
            }
            // The eye opens from 0.12 to 0.30 of its full half-height during this phase.
            float open = 0.12F + 0.18F * q;
            eyeSprite(g, rv, EYE_BLACK, w, h, ex, ey, eyeW, open, ARGB.color(255, 255, 255, 255));
        } else if (t < T_RED) {
            float q = (t - T_WHITE2) / (T_RED - T_WHITE2);
            g.fill(0, 0, w, h, ARGB.color(255, 255, 246, 244));
            hatch(g, w, h, 144, 100, 12, 14, t);
            speedLines(g, rr, ex, ey, w, h, 50, 0.40F, 110, 14, 16);
            // The rift texture is drawn behind the eye lines, with its alpha rising from 200 to
            // 255 across the phase.
            plane(g, rv, RIFT, 2048, 1024, w, h, 0.4807F, -0.8464F, -0.7F, 16.6364F, 8.3182F, ARGB.color((int)(200 + 55 * q), 60, 6, 8));
            eyeSprite(g, rv, EYE_LINES, w, h, ex, ey, eyeW, 0.30F, ARGB.color(255, 255, 255, 255));
        } else {
            float q = (t - T_RED) / (T_END - T_RED);
            // Alpha stays at 1 for the first half of the phase, then eases to 0 at T_END.
            float a = q < 0.5F ? 1 : 1 - smooth((q - 0.5F) / 0.5F);
            // darkness lags the glow
            float dk = smooth((q - 0.35F) / 0.5F);
            // The glow radius eases from 0.4 to 2.0 times the larger screen side.
            float rad = Math.max(w, h) * (0.4F + 1.6F * smooth(q));
            sprite(g, GLOW, 256, 256, ex, ey, rad * 2, rad * 2, 0, ARGB.color((int)(240 * a * (1 - 0.6F * dk)), 255, 40, 20));
            // The overlay alpha follows a, while the red channel falls from 200 to 50 as the
            // darkness dk rises.
            g.fill(0, 0, w, h, ARGB.color((int)(215 * a), (int)(200 - 150 * dk), (int)(10 - 8 * dk), (int)(8 - 5 * dk)));
            for (int i = 0; i < 90; i++) { // scattered embers
                float an = rr.nextFloat() * (float)Math.PI * 2F;
                // Embers sit between 0.07 and 0.77 of the glow radius from the eye centre.
                float d = (0.1F + rr.nextFloat()) * rad * 0.7F;
                float sz = 2 + rr.nextFloat() * 4;
                float px = ex + (float)Math.cos(an) * d, py = ey + (float)Math.sin(an) * d;
                sprite(g, GLOW, 256, 256, px, py, sz * 3, sz * 3, 0, ARGB.color((int)(255 * a), 255, 150, 90));
            }
        }
    }

    /**
     * Places the eye texture at a fixed offset and size in rift space; open scales only the
     * half-height, so an open of 0 draws nothing because plane rejects hh <= 0.
     */
    private static void eyeSprite(GuiGraphicsExtractor g, DeathAuthorityFx.RiftView rv, Identifier tex, int w, int h,
            float ex, float ey, float eyeW, float open, int color) {
        plane(g, rv, tex, 1024, 512, w, h, -0.2090F, -0.1045F, 0F, 5.3504F, 2.6752F * open, color);
    }

    // A texture plane in rift-local space, split into GX*GY cells that are each
    // drawn with their own affine fitted to the projected cell corners.
    private static void plane(GuiGraphicsExtractor g, DeathAuthorityFx.RiftView rv, Identifier tex, int pw, int ph, int w, int h, float lx, float ly, float lz, float hw, float hh, int color) {
        // Skips colours with alpha below 2 and planes with no area.
        if ((color >>> 24) < 2 || hw <= 0 || hh <= 0) return;
        float[][][] s = new float[GY + 1][GX + 1][];
        int seen = 0;
        // With camPos null the grid is never filled, seen stays 0 and the fallback quad is drawn.
        for (int j = 0; j <= GY && camPos != null; j++) {
            for (int i = 0; i <= GX; i++) {
                // Column i runs local x from lx − hw to lx + hw; row j = 0 is the top edge (ly +
                // hh), so rows follow texture v downward.
                float px = lx + (-1 + 2F * i / GX) * hw, py = ly + (1 - 2F * j / GY) * hh;
                Vec3 p = rv.center().add(rv.xAxis().scale(px)).add(rv.yAxis().scale(py)).add(rv.zAxis().scale(lz));
                s[j][i] = project(p, w, h);
                seen += s[j][i] != null ? 1 : 0;
            }
        }
        // nothing projectable: draw one screen-centered quad through the cached axes
        if (seen == 0) {
            float cx = w / 2F, cy = h / 2F;
            // kx and ky convert texture pixels to world units; ax and bx then turn those into
            // screen pixels, and the v column is negated because texture v points down while the
            // plane's +Y points up.
            float kx = hw / (pw / 2F), ky = hh / (ph / 2F);
            g.pose().pushMatrix();
            g.pose().mul(new Matrix3x2f(ax * kx, ay * kx, -bx * ky, -by * ky, cx + ax * lx + bx * ly, cy + ay * lx + by * ly));
            g.blit(RenderPipelines.GUI_TEXTURED, tex, -pw / 2, -ph / 2, 0, 0, pw, ph, pw, ph, color);
            g.pose().popMatrix();
            return;
        }
        int cw = pw / GX, ch = ph / GY; // texels per cell
        for (int j = 0; j < GY; j++) for (int i = 0; i < GX; i++) {
            float[] p00 = s[j][i], p10 = s[j][i + 1], p01 = s[j + 1][i], p11 = s[j + 1][i + 1];
            // A cell is drawn only when all four of its corners project.
            if (p00 == null || p10 == null || p01 == null || p11 == null) continue;
            // span is the larger of the summed x and y extents of the two diagonals; on a
            // 1920-wide screen, cells wider than 7680 px are skipped.
            float span = Math.max(Math.abs(p11[0] - p00[0]) + Math.abs(p10[0] - p01[0]),
                    Math.abs(p11[1] - p00[1]) + Math.abs(p10[1] - p01[1]));
            if (span > 4 * Math.max(w, h)) continue; // skip cells stretched far off screen
            // per-cell affine from the averaged edge vectors; 1.02x overdraw hides seams
            float ux = (p10[0] - p00[0] + (p11[0] - p01[0])) / 2 / cw, uy = (p10[1] - p00[1] + (p11[1] - p01[1])) / 2 / cw;
            float vx = (p01[0] - p00[0] + (p11[0] - p10[0])) / 2 / ch, vy = (p01[1] - p00[1] + (p11[1] - p10[1])) / 2 / ch;
            // the cell is centered on the mean of its projected corners
            float mx = (p00[0] + p10[0] + p01[0] + p11[0]) / 4, my = (p00[1] + p10[1] + p01[1] + p11[1]) / 4;
            // A near-zero determinant means the cell has collapsed to a line, which would give a
            // degenerate matrix.
            if (Math.abs(ux * vy - uy * vx) < 1e-7F) continue;
            float u0 = i * cw, v0 = j * ch;
            g.pose().pushMatrix();
            // The translation sends the cell's texel centre (u0 + cw/2, v0 + ch/2) to (mx, my), so
            // the 1.02 scale grows each cell about its own centre.
            g.pose().mul(new Matrix3x2f(ux * 1.02F, uy * 1.02F, vx * 1.02F, vy * 1.02F,
                    mx - (ux * (u0 + cw / 2F) + vx * (v0 + ch / 2F)) * 1.02F,
                    my - (uy * (u0 + cw / 2F) + vy * (v0 + ch / 2F)) * 1.02F));
            // The blit is placed at the cell's texel coordinates, which the pose then maps to
            // screen pixels.
            g.blit(RenderPipelines.GUI_TEXTURED, tex, (int)u0, (int)v0, u0, v0, cw, ch, pw, ph, color);
            g.pose().popMatrix();
        }
    }

    // ---- world->screen projection ----

    private static final Matrix4f VIEW_PROJ = new Matrix4f();

    // snapshot of the camera state for this frame
    static void frame(CameraRenderState cs) {
        camPos = cs.pos;
        // The result is projection × view rotation with no translation, because project subtracts
        // camPos itself before the transform.
        VIEW_PROJ.set(cs.projectionMatrix).mul(cs.viewRotationMatrix);
    }

    // world -> pixel; null when behind/off near plane (caller falls back)
    private static float[] project(Vec3 p, int w, int h) {
        if (camPos == null) return null;
        Vector4f v = new Vector4f((float)(p.x - camPos.x), (float)(p.y - camPos.y), (float)(p.z - camPos.z), 1);
        VIEW_PROJ.transform(v);
        // A clip w below 0.1 means the point is behind or too near the camera.
        if (v.w < 0.1F) return null;
        // NDC is mapped to pixels with y flipped, e.g. v.x / v.w = 0 lands at w/2.
        return new float[]{ (v.x / v.w * 0.5F + 0.5F) * w, (0.5F - v.y / v.w * 0.5F) * h };
    }

    // ---- layers ----

    private static void hatch(GuiGraphicsExtractor g, int w, int h, int a, int r, int gg, int b, float t) {
        // For example, t = 0.5 gives 450 % 256 = 194; v scrolls at half that rate, so the hatch
        // drifts diagonally.
        float off = t * 900F % 256; // scrolling offset, wrapped to the tile
        g.blit(RenderPipelines.GUI_TEXTURED, HATCH, 0, 0, off, off * 0.5F, w, h, 256, 256, ARGB.color(a, r, gg, b));
    }

    // radial strands streaming outward from (cx, cy)
    private static void speedLines(GuiGraphicsExtractor g, Random rr, float cx, float cy, int w, int h,
                                   int n, float alpha, int r, int gg, int b) {
        float diag = (float)Math.hypot(w, h);
        for (int i = 0; i < n; i++) {
            float a = rr.nextFloat() * (float)Math.PI * 2F;
            // Strands start 12–37% of the screen diagonal away from the centre, which keeps the
            // eye area clear.
            float r0 = diag * (0.12F + 0.25F * rr.nextFloat());
            float len = diag * (0.3F + 0.5F * rr.nextFloat());
            float wd = 1.5F + rr.nextFloat() * 5;
            g.pose().pushMatrix();
            g.pose().translate(cx, cy);
            g.pose().rotate(a);
            g.pose().translate(r0, 0);
            // The 512×64 ray texture is scaled to len by wd pixels; blitting at y = −32 centres it
            // on the rotated axis.
            g.pose().scale(len / 512F, wd / 64F);
            g.blit(RenderPipelines.GUI_TEXTURED, RAY, 0, -32, 0, 0, 512, 64, 512, 64,
                    ARGB.color((int)(255 * alpha * (0.5F + 0.5F * rr.nextFloat())), r, gg, b));
            g.pose().popMatrix();
        }
    }

    /**
     * Like a strand in speedLines, but anchored at the centre with no radial offset.
     */
    private static void ray(GuiGraphicsExtractor g, float cx, float cy, float a, float len, float wd, int color) {
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().rotate(a);
        g.pose().scale(len / 512F, wd / 64F);
        g.blit(RenderPipelines.GUI_TEXTURED, RAY, 0, -32, 0, 0, 512, 64, 512, 64, color);
        g.pose().popMatrix();
    }

    private static void sprite(GuiGraphicsExtractor g, Identifier tex, int pw, int ph,
                               float x, float y, float sw, float sh, float rot, int color) {
        // Skips near-transparent colours and sizes below half a pixel.
        if ((color >>> 24) < 2 || sw < 0.5F || sh < 0.5F) return;
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().rotate(rot);
        // The texture's native pw×ph size is scaled to sw×sh, and blitting at −pw/2, −ph/2 centres
        // it on (x, y).
        g.pose().scale(sw / pw, sh / ph);
        g.blit(RenderPipelines.GUI_TEXTURED, tex, -pw / 2, -ph / 2, 0, 0, pw, ph, pw, ph, color);
        g.pose().popMatrix();
    }

}
