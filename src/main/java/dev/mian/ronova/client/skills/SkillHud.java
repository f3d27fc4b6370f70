/*
 * Draws, on each HUD pass for a player that ClientRonovaStatus accepts, the selected skill's icon
 * right of the hotbar with a dark veil over its cooldown, a ring rim, an escape-cooldown icon and
 * seconds readout while escape time remains, and the skill's name for a moment after a switch.
 * register adds render as a HUD layer, and render reads every value from Skills and the config on
 * each call, keeping no state of its own.
 */
package dev.mian.ronova.client.skills;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.ClientRonovaStatus;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.platform.Services;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/** HUD beside the hotbar: the active skill + the escape-cooldown readout. */
public final class SkillHud {
    private static final Identifier RING = Ronova.id("textures/gui/skills/ring.png");
    private static final Identifier ESCAPE = Ronova.id("textures/gui/skills/escape.png");

    private SkillHud() {}

    public static void register() {
        Services.Client.HOOKS.addHudLayer(Ronova.id("skill"), SkillHud::render);
    }

    private static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !ClientRonovaStatus.is(mc.player)) return;
        Skills.Skill s = Skills.selected();
        int size = 22;
        int x = g.guiWidth() / 2 + 91 + 8; // just right of the hotbar
        int y = g.guiHeight() - size - 1;
        IconArt.draw(g, Skills.iconOf(s), x + size / 2f, y + size / 2f, size, -1);
        float cd = Skills.cooldown();
        if (cd > 0.0f) {
            // Re-light from the bottom: dark over the portion still waiting.
            int h = Math.round(size * cd);
            // The scissor limits the dark redraw to the bottom h pixels; a cd of 0.5 gives h = 11
            // of the 22-pixel slot.
            g.enableScissor(x, y + size - h, x + size, y + size);
            // 0xC0000000 is black at alpha 192, so the veiled part stays faintly visible.
            IconArt.draw(g, Skills.iconOf(s), x + size / 2f, y + size / 2f, size, 0xC0000000);
            g.disableScissor();
        }
        // Rim around the slot so it reads as a HUD element.
        IconArt.draw(g, RING, x + size / 2f, y + size / 2f, size, -1);
        float esc = Skills.escapeLeftS();
        if (esc > 0.0f) {
            int es = 16;
            int ex = x + size + 6;
            int ey = y + (size - es) / 2;
            // Remaining time over the configured cooldown, capped at 1 so the veil never exceeds
            // the icon; 15 s left of 30 gives 0.5, so the veil covers 8 of 16 px.
            float frac = Math.min(1f, esc / RonovaConfig.ESCAPE_CD.get().floatValue());
            // The escape icon pulses gently while the cooldown runs and holds
            // steady for the last 5 s.
            float pulse = esc < 5f
                    ? 1f
                    : 0.8f + 0.2f * (float) Math.sin(System.nanoTime() / 1e9 * 3.0);
            blit(g, ESCAPE, ex, ey, es, ARGB.color((int) (255 * pulse), 255, 255, 255));
            int h = Math.round(es * frac);
            g.enableScissor(ex, ey + es - h, ex + es, ey + es);
            blit(g, ESCAPE, ex, ey, es, 0xC0000000);
            g.disableScissor();
            // The seconds are rounded up, so 0.2 s left reads as 1.
            g.text(mc.font, Component.translatable("ronova.hud.seconds", (int) Math.ceil(esc)),
                    ex + es + 3, ey + 4, ARGB.color(255, 255, 120, 120));
        }
        // Skill name flashed above the slot after a switch: fades in, holds
        // briefly, fades out.
        float since = Skills.sinceSwitch();
        if (since < 1.8f) {
            // The fade-in and fade-out ramps multiply: since = 0.075 gives 0.5, 0.15 to 1.3 gives
            // full alpha, and 1.55 gives 0.5 again.
            float a = Mth.clamp(since / 0.15f, 0f, 1f) * Mth.clamp((1.8f - since) / 0.5f, 0f, 1f);
            Component name = Component.translatable(s.nameKey());
            g.centeredText(mc.font, name, x + size / 2, y - 11, ARGB.color((int) (a * 255), 255, 214, 214));
        }
    }

    /**
     * Scales the 128px texture to a size-by-size square at x, y; the push and pop keep that scale
     * from reaching later draws.
     */
    private static void blit(GuiGraphicsExtractor g, Identifier tex, int x, int y, int size, int color) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(size / 128f, size / 128f);
        g.blit(RenderPipelines.GUI_TEXTURED, tex, 0, 0, 0.0f, 0.0f, 128, 128, 128, 128, color);
        g.pose().popMatrix();
    }
}
