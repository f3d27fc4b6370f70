/*
 * Draws the in-game manual: a scrollable list of sections on the left, and on the right the chosen
 * section's animated preview, its title and its wrapped body text. Layout is computed in init, and
 * the render, click and scroll handlers all reuse those same panel fields, so hit boxes match what
 * is drawn. Scroll offsets are only nudged by input handlers and clamped during the next render,
 * so they can be briefly out of range. Below the panel sits either a footer or, when a newer
 * version is reported, a clickable banner that opens a link confirmation.
 */
package dev.mian.ronova.client.skills;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.UpdateCheck;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public final class ManualScreen extends Screen {

    /**
     * The id is used twice: to build the translation keys for title and body, and to find the
     * preview sheet under textures/gui/manual.
     */
    public record Section(String id, Identifier icon) {
        Component title() { return Component.translatable("manual.ronova." + id + ".title"); }
        Component body() { return Component.translatable("manual.ronova." + id + ".body"); }
    }

    private static Identifier icon(String name) {
        return Ronova.id("textures/gui/skills/" + name + ".png");
    }

    /**
     * The list order is the on-screen order and the index space used by section, select and the
     * click math; several sections share an icon.
     */
    public static final List<Section> SECTIONS = List.of(
            new Section("basics", icon("help")),
            new Section("beam", icon("beam")),
            new Section("sniper", icon("sniper")),
            new Section("aim", icon("aim")),
            new Section("orb", icon("orb")),
            new Section("shield", icon("shield")),
            new Section("authority", icon("authority")),
            new Section("death", icon("death")),
            new Section("realm", icon("realm")),
            new Section("escape", icon("escape")),
            new Section("jump", icon("jump")),
            new Section("feathers", icon("feathers")),
            new Section("circle", icon("gaze")),
            new Section("rain", icon("rain")),
            new Section("mortify", icon("mortify")),
            new Section("doppel", icon("doppel")),
            new Section("afterlife", icon("afterlife")),
            new Section("nature", icon("death")),
            new Section("passive", icon("authority_close")),
            new Section("commands", icon("help")));

    /**
     * One preview frame is 256x144, stacked vertically in one sheet and played at 10 frames per
     * second.
     */
    private static final int PREVIEW_W = 256, PREVIEW_H = 144, FPS = 10;
    /**
     * Frame counts per section id, filled lazily by frames(); a missing or unreadable sheet is
     * cached as 0, so it is not looked up again.
     */
    private static final Map<String, Integer> FRAMES = new HashMap<>();

    private static final int BG = 0xF00C0306;
    private static final int PANEL = 0xC8180509;
    private static final int LINE = 0xFF8A1020;
    private static final int LINE_DIM = 0x806A0C18;
    private static final int TEXT = 0xFFEAD6D6;
    private static final int TITLE = 0xFFFFD6D6;
    private static final int MUTED = 0xFFB08A8A;
    private static final int SEL = 0x60C0182C;
    private static final int HOVER = 0x30C0182C;

    /**
     * section indexes SECTIONS; listScroll is the first visible list row; scroll is the body text
     * offset in pixels.
     */
    private int section, listScroll;
    private float scroll;
    /**
     * Start time for the preview animation and pulse effects, so they begin at phase zero each
     * time the screen opens.
     */
    private final long opened = System.nanoTime();

    /**
     * Panel rectangle and list geometry, set in init and read by rendering and hit testing.
     */
    private int px, py, pw, ph, listW, rowH;

    public ManualScreen(String sectionId) {
        super(Component.translatable("manual.ronova.title"));
        // An unknown id leaves section at 0; if ids repeated, the last match would win.
        for (int i = 0; i < SECTIONS.size(); i++) {
            if (SECTIONS.get(i).id().equals(sectionId)) section = i;
        }
    }

    @Override
    protected void init() {
        // Example for a 854x480 window: pw = 560, ph = 330, px = 147, py = 77, listW = clamp(168,
        // 120, 170) = 168.
        pw = Math.min(width - 24, 560);
        ph = Math.min(height - 40, 330);
        px = (width - pw) / 2;
        py = (height - ph) / 2 + 2;
        listW = Mth.clamp(pw * 3 / 10, 120, 170);
        rowH = 20;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        g.fill(0, 0, width, height, 0xA0000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        super.extractRenderState(g, mouseX, mouseY, partial);
        g.fill(px, py, px + pw, py + ph, BG);
        g.outline(px - 1, py - 1, pw + 2, ph + 2, LINE);
        g.outline(px + 2, py + 2, pw - 4, ph - 4, LINE_DIM);
        g.centeredText(font, title, px + pw / 2, py - 12, TITLE);

        int lx = px + 6, ly = py + 6, lh = ph - 12;
        g.fill(lx, ly, lx + listW, ly + lh, PANEL);
        // With ph = 330, lh = 318 gives 15 whole rows, so 20 sections allow listScroll from 0 to
        // 5.
        int visible = lh / rowH;
        listScroll = Mth.clamp(listScroll, 0, Math.max(0, SECTIONS.size() - visible));
        g.enableScissor(lx, ly, lx + listW, ly + lh);
        for (int i = listScroll; i < SECTIONS.size(); i++) {
            int y = ly + (i - listScroll) * rowH;
            // Rows past the panel bottom stop the loop; the scissor clips the one partly visible
            // row.
            if (y > ly + lh) break;
            boolean hov = mouseX >= lx && mouseX < lx + listW && mouseY >= y && mouseY < y + rowH;
            if (i == section) {
                g.fill(lx, y, lx + listW, y + rowH, SEL);
                g.fill(lx, y, lx + 2, y + rowH, LINE);
            } else if (hov) {
                g.fill(lx, y, lx + listW, y + rowH, HOVER);
            }
            IconArt.draw(g, SECTIONS.get(i).icon(), lx + 12, y + rowH / 2f, 14, i == section ? 0xFFFFFFFF : 0xFFB0A0A0);
            Component name = SECTIONS.get(i).title();
            int avail = listW - 28;
            int nw = font.width(name);
            // Names wider than the space shrink to fit, but never below 60%; e.g. width 180 with
            // avail 140 gives k of about 0.78.
            float k = nw > avail ? Math.max(0.6f, (float) avail / nw) : 1f;
            g.pose().pushMatrix();
            // Subtracting 4*k keeps the scaled text centred in the row whatever k is.
            g.pose().translate(lx + 24, y + rowH / 2f - 4 * k);
            g.pose().scale(k, k);
            g.text(font, name, 0, 0, i == section ? TITLE : MUTED, false);
            g.pose().popMatrix();
        }
        g.disableScissor();

        Section s = SECTIONS.get(section);
        int cx = lx + listW + 10;
        int cw = px + pw - 8 - cx;
        int cy = ly;
        // The preview fills at most half the panel height at 16:9; with ph = 330 and cw = 368 this
        // is 282x158, centred 43 px in.
        int prW = Math.min(cw, (ph / 2 - 6) * 16 / 9);
        int prH = prW * 9 / 16;
        int prX = cx + (cw - prW) / 2;
        preview(g, s, prX, cy, prW, prH);
        g.outline(prX - 1, cy - 1, prW + 2, prH + 2, LINE_DIM);

        int ty = cy + prH + 8;
        // Title scale is capped at 1.25 and shrinks to fit cw - 6; Math.max guards against a zero
        // width.
        float tk = Math.min(1.25f, (float) (cw - 6) / Math.max(1, font.width(s.title())));
        g.pose().pushMatrix();
        // Smaller scales are shifted down by (1.25 - tk) * 4 so that smaller titles sit lower than
        // the 1.25x baseline.
        g.pose().translate(cx, ty + (1.25f - tk) * 4);
        g.pose().scale(tk, tk);
        g.text(font, s.title(), 0, 0, TITLE, true);
        g.pose().popMatrix();
        ty += 15;
        g.fill(cx, ty - 3, cx + cw, ty - 2, LINE_DIM);

        int textTop = ty + 2, textBottom = py + ph - 8;
        List<FormattedCharSequence> lines = font.split(s.body(), cw - 6);
        // Each wrapped line takes 10 px; maxScroll is how far the content overflows the text area,
        // or 0 when it fits.
        int contentH = lines.size() * 10;
        float maxScroll = Math.max(0, contentH - (textBottom - textTop));
        scroll = Mth.clamp(scroll, 0, maxScroll);
        g.enableScissor(cx, textTop, cx + cw, textBottom);
        int y = textTop - (int) scroll;
        for (FormattedCharSequence line : lines) {
            if (y > textBottom) break;
            // Lines above the area are skipped, except one partly visible line that the scissor
            // clips.
            if (y > textTop - 10) g.text(font, line, cx, y, TEXT, false);
            y += 10;
        }
        g.disableScissor();
        if (maxScroll > 0) {
            int barH = textBottom - textTop;
            // The thumb is sized by the visible share of the content, at least 12 px; e.g. barH
            // 140 and contentH 280 gives 70.
            int thumb = Math.max(12, (int) (barH * ((float) barH / contentH)));
            int tyb = textTop + (int) ((barH - thumb) * (scroll / maxScroll));
            g.fill(cx + cw - 2, textTop, cx + cw, textBottom, 0x40FFFFFF);
            g.fill(cx + cw - 2, tyb, cx + cw, tyb + thumb, LINE);
        }
        String nv = UpdateCheck.newer();
        if (nv != null) {
            Component up = Component.translatable("manual.ronova.update", nv, UpdateCheck.current());
            int uw = font.width(up);
            int ux = px + pw / 2 - uw / 2;
            int uy = py + ph + 4;
            boolean hov = mouseX >= ux - 4 && mouseX < ux + uw + 4 && mouseY >= uy - 2 && mouseY < uy + 11;
            // The banner alpha pulses between half and full of 0x90 while not hovered.
            float pulse = 0.75f + 0.25f * Mth.sin((System.nanoTime() - opened) / 1e9f * 3f);
            g.fill(ux - 4, uy - 2, ux + uw + 4, uy + 11,
                    hov ? 0xC0601020 : ARGB.color((int) (0x90 * pulse), 0x40, 0x08, 0x14));
            g.outline(ux - 4, uy - 2, uw + 8, 13, LINE);
            g.text(font, up, ux, uy, hov ? 0xFFFFFFFF : TITLE, false);
        } else {
            g.centeredText(font, Component.translatable("manual.ronova.footer"),
                    px + pw / 2, py + ph + 4, 0xFF8A6A6A);
        }
    }

    private static Identifier anim(String id) {
        return Ronova.id("textures/gui/manual/" + id + ".png");
    }

    private void preview(GuiGraphicsExtractor g, Section s, int x, int y, int w, int h) {
        // With a frame sheet, the current frame is chosen from elapsed time; otherwise a gradient,
        // a pulsing icon and a placeholder line are drawn.
        int frames = frames(s.id());
        if (frames > 0) {
            float t = (System.nanoTime() - opened) / 1e9f;
            // Example: at 2.35 s with 12 frames, (int) 23.5 = 23 and 23 % 12 = frame 11.
            int f = (int) (t * FPS) % frames;
            g.pose().pushMatrix();
            g.pose().translate(x, y);
            // Drawing at native frame size and scaling the pose fits any preview box without
            // resampling the sheet by hand.
            g.pose().scale(w / (float) PREVIEW_W, h / (float) PREVIEW_H);
            // The half-texel offset and one-row-short region keep sampling inside the frame's own
            // rows, away from the neighbouring frame.
            g.blit(RenderPipelines.GUI_TEXTURED, anim(s.id()), 0, 0, 0, f * PREVIEW_H + 0.5f,
                    PREVIEW_W, PREVIEW_H, PREVIEW_W, PREVIEW_H - 1, PREVIEW_W, PREVIEW_H * frames);
            g.pose().popMatrix();
            return;
        }
        g.fillGradient(x, y, x + w, y + h, 0xFF2A0610, 0xFF0A0204);
        float pulse = 0.9f + 0.1f * Mth.sin((System.nanoTime() - opened) / 1e9f * 2.5f);
        IconArt.draw(g, s.icon(), x + w / 2f, y + h / 2f - 4, h * 0.55f * pulse, 0xFFFFFFFF);
        g.centeredText(font, Component.translatable("manual.ronova.preview_soon"), x + w / 2, y + h - 12, 0xFF8A6A6A);
    }

    private static int frames(String id) {
        return FRAMES.computeIfAbsent(id, k -> {
            Optional<Resource> r = Minecraft.getInstance().getResourceManager().getResource(anim(k));
            if (r.isEmpty()) return 0;
            try (InputStream in = r.get().open()) {
                // PNG IHDR: image height as big-endian int at bytes 20..23
                byte[] head = in.readNBytes(24);
                int height = (head[20] & 0xFF) << 24 | (head[21] & 0xFF) << 16
                        | (head[22] & 0xFF) << 8 | (head[23] & 0xFF);
                // The frame count is the sheet height divided by the frame height; e.g. 1440 / 144
                // = 10 frames.
                return Math.max(0, height / PREVIEW_H);
            } catch (Exception e) {
                Ronova.LOGGER.warn("manual preview {}: {}", k, e.toString());
                return 0;
            }
        });
    }

    /**
     * Out-of-range indices clamp, so stepping past either end does not wrap; body scroll resets
     * only when the section actually changes.
     */
    private void select(int i) {
        i = Mth.clamp(i, 0, SECTIONS.size() - 1);
        if (i == section) return;
        section = i;
        scroll = 0;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The banner hit box repeats the render math exactly, so clicks land where the banner was
        // drawn.
        String nv = UpdateCheck.newer();
        if (nv != null) {
            Component up = Component.translatable("manual.ronova.update", nv, UpdateCheck.current());
            int uw = font.width(up);
            int ux = px + pw / 2 - uw / 2;
            int uy = py + ph + 4;
            if (event.x() >= ux - 4 && event.x() < ux + uw + 4 && event.y() >= uy - 2 && event.y() < uy + 11) {
                ConfirmLinkScreen.confirmLinkNow(this,
                        URI.create("https://www.curseforge.com/minecraft/mc-mods/ronova-ruler-of-death/files"));
                return true;
            }
        }
        int lx = px + 6, ly = py + 6, lh = ph - 12;
        if (event.x() >= lx && event.x() < lx + listW && event.y() >= ly && event.y() < ly + lh) {
            // Example: a click 47 px below the list top with listScroll 2 picks row 2 + 47/20 = 4.
            int i = listScroll + (int) ((event.y() - ly) / rowH);
            if (i < SECTIONS.size()) {
                select(i);
                Minecraft.getInstance().getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
            }
            // Clicks inside the list are consumed even below the last row, where nothing is
            // selected.
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Left of the list's right edge, one notch moves one row; elsewhere, it moves the body
        // text 20 px; both are clamped on the next render.
        if (x < px + 6 + listW) {
            listScroll -= (int) Math.signum(scrollY);
        } else {
            scroll -= (float) scrollY * 20;
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int k = event.key();
        // Key codes 81 and 82 step forward and back through sections; 78 and 75 scroll the body by
        // 80 px.
        if (k == 81) {
            select(section + 1);
            return true;
        }
        if (k == 82) {
            select(section - 1);
            return true;
        }
        if (k == 78) {
            scroll += 80;
            return true;
        }
        if (k == 75) {
            scroll -= 80;
            return true;
        }
        return super.keyPressed(event);
    }
}
