package dev.mian.ronova.client.fx;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * HUD overlay for the Afterlife debt: marks the hearts held by the
 * debt, flashes the screen edges on a hit, and blooms gold behind a
 * heart when it is repaid.
 */
public final class AfterlifeDebtHud {
    private static final Identifier FULL =
            Ronova.id("textures/gui/debt/heart_full.png");
    private static final Identifier RIGHT =
            Ronova.id("textures/gui/debt/heart_right.png");
    private static final Identifier GLOW =
            Ronova.id("textures/gui/death/glow.png");
    private static final Identifier VIG =
            Ronova.id("textures/gui/totem/vignette.png");

    private static int debt;
    private static int paidHp = -1;
    private static long hitAt = -1, paidAt = -1;

    private AfterlifeDebtHud() {}

    public static void register() {
        Services.Client.HOOKS.addHudLayer(Ronova.id("afterlife_debt"),
                AfterlifeDebtHud::render);
        Services.Client.HOOKS.onClientJoin(mc -> {
            // Clears state on joining, so a previous session's debt or flashes don't show.
            debt = 0; paidHp = -1; hitAt = paidAt = -1;
        });
    }

    /** Debt update: aux x is the new debt, aux y the effect
     *  (1 = hit, 2 = paid). */
    public static void onDebt(ClientLevel level, AbilityFxPayload p) {
        int n = (int) p.aux().x;
        int fx = (int) p.aux().y;
        Minecraft mc = Minecraft.getInstance();
        if (fx == 1) {
            hitAt = System.nanoTime();
        } else if (fx == 2 && n < debt && mc.player != null) {
            paidAt = System.nanoTime();
            // First half-heart covered by the old debt; it gets the gold bloom.
            paidHp = (int) Math.floor(mc.player.getMaxHealth()) - debt;
            level.playLocalSound(mc.player.getX(), mc.player.getEyeY(),
                    mc.player.getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.PLAYERS, 1.0f, 1.5f, false);
            level.playLocalSound(mc.player.getX(), mc.player.getEyeY(),
                    mc.player.getZ(), SoundEvents.PLAYER_LEVELUP,
                    SoundSource.PLAYERS, 0.35f, 1.6f, false);
        }
        debt = n;
    }

    private static float sec(long since) {
        // 99 stands for "never", so every timed effect reads as expired.
        return since < 0 ? 99f : (System.nanoTime() - since) / 1e9f;
    }

    private static float now() {
        // Wrapping every 100s keeps the float seconds small enough to stay precise. The pulse
        // phase jumps once per wrap.
        return (System.nanoTime() % 100_000_000_000L) / 1e9f;
    }

    private static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        float th = sec(hitAt);
        // The hit vignette lasts 0.8s, and its alpha falls off quadratically from 200.
        if (th >= 0.8f) return;
        float k = 1 - th / 0.8f;
        tex(g, VIG, g.guiWidth() / 2f, g.guiHeight() / 2f,
                g.guiWidth(), g.guiHeight(), ARGB.color((int) (200 * k * k),
                        90, 0, 14));
    }

    /** 0 = not held by the debt, 2 = whole heart held, 1 = only its
     *  right half held. */
    private static int part(int idx, int hearts, int hp) {
        if (debt <= 0 || idx >= hearts) return 0;
        // Debted half-hearts are the range [hp - debt, hp). With hp 20 and debt 3, heart 8 gets 1
        // (only half 17), and heart 9 gets 2.
        int from = hp - debt;
        boolean l0 = (idx * 2) >= from && (idx * 2) < hp;
        boolean l1 = (idx * 2 + 1) >= from && (idx * 2 + 1) < hp;
        // Holding the left half counts as the whole heart, since debt fills from the top down.
        return l0 ? 2 : (l1 ? 1 : 0);
    }

    /** True while this heart's repayment bloom is still showing. */
    private static boolean freed(int idx) {
        if (paidHp < 0 || sec(paidAt) >= 1.2f) return false;
        // Either half of the heart matches paidHp.
        return paidHp == idx * 2 || paidHp == idx * 2 + 1;
    }

    /** Draws glows behind debted hearts and the gold bloom behind a
     *  just-repaid one. Returns whether anything was drawn. */
    public static boolean glows(GuiGraphicsExtractor g, int healthContainers, int maxHalves,
            int xLeft, int yLineBase, int rowH) {
        boolean any = false;
        for (int idx = 0; idx < healthContainers; idx++) {
            int pt = part(idx, healthContainers, maxHalves);
            boolean fr = freed(idx);
            if (pt == 0 && !fr) continue;
            any = true;
            // There are ten hearts per row, and each further row sits rowH higher.
            int row = idx / 10, col = idx % 10;
            // Hearts are spaced 8px apart. A half-held glow shifts 1.5px right, toward the held
            // half.
            float cx = xLeft + 8 * col + 4.5f + (pt == 1 ? 1.5f : 0);
            float cy = yLineBase - row * rowH + 4.5f;
            if (pt > 0) {
                // Slow pulse, phase-shifted per heart.
                float br = 0.75f + 0.25f * Mth.sin(now() * 2.4f + idx * 0.6f);
                float s = pt == 1 ? 12 : 15;
                tex(g, GLOW, cx, cy, s, s, ARGB.color((int) (255 * br),
                        255, 30, 45));
                tex(g, GLOW, cx, cy, s * 0.6f, s * 0.6f, ARGB.color(
                        (int) (200 * br), 255, 90, 90));
            }
            if (fr) {
                // Expanding gold bloom for a repaid heart.
                float k = sec(paidAt) / 1.2f;
                tex(g, GLOW, cx, cy, 12 + 26 * k, 12 + 26 * k,
                        ARGB.color((int) (240 * (1 - k)), 255, 210, 90));
            }
        }
        return any;
    }

    /** Draws the debt heart over one heart slot; the lowest debted heart
     *  flashes briefly after a hit. */
    public static void over(GuiGraphicsExtractor g, int idx, int healthContainers,
            int maxHalves, int xo, int yo, boolean flash) {
        int pt = part(idx, healthContainers, maxHalves);
        if (pt == 0) return;
        // -1 is opaque white, which leaves the texture untinted.
        int col = -1;
        float t = sec(hitAt);
        int from = maxHalves - debt;
        // Only the heart holding the lowest debted half flashes, and only for 0.7s.
        if (t < 0.7f && ((idx * 2) == from || (idx * 2 + 1) == from)) {
            float k = t / 0.7f;
            // Green and blue reach 0 at k≈0.45, about 0.32s, so the tint goes from white to red.
            int gb = (int) (255 * Math.max(0, 1 - k * 2.2f));
            col = ARGB.color(255, 255, gb, gb);
            if (flash) {
                tex(g, GLOW, xo + 4.5f, yo + 4.5f,
                        8 + 22 * (1 - k), 8 + 22 * (1 - k),
                        ARGB.color((int) (220 * (1 - k)), 255, 60, 70));
            }
        }
        g.blit(RenderPipelines.GUI_TEXTURED, pt == 2 ? FULL : RIGHT, xo, yo,
                0, 0, 9, 9, 9, 9, col);
    }

    private static void tex(GuiGraphicsExtractor g, Identifier t,
            float cx, float cy, float w, float h, int argb) {
        // Alpha below 2 is skipped as invisible.
        if (argb >>> 24 < 2) return;
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        // The 256px texture is drawn centred on the origin, and the scale maps it to w×h around
        // (cx, cy).
        g.pose().scale(w / 256f, h / 256f);
        g.blit(RenderPipelines.GUI_TEXTURED, t, -128, -128, 0, 0, 256, 256, 256, 256, argb);
        g.pose().popMatrix();
    }
}
