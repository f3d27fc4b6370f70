/*
 * Collects a list of soul UUIDs that the server sends one entry per payload, and once every slot
 * is filled opens a picker screen whose first row is the player's own form when one entry was
 * flagged as current. Each frame the screen fades in a vignette, rising embers, an ornament, a
 * dark red panel of rows and two layered eyes whose pupils track the hovered row or drift idly.
 * Clicking a row sends an ability request naming the chosen UUID or "self", and any click closes
 * the screen. The static pending state lives only between the list's payloads and the screen
 * opening.
 */
package dev.mian.ronova.client.skills;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.fx.RonovaTitle;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.AbilityRequestPayload;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * Auswahl der Gestalt: Liste der Seelen (erste Zeile die eigene), flankiert von zwei
 * Augen, die der hovered-Zeile folgen. Ein Klick schickt die Wahl an den Server.
 */
public final class DoppelScreen extends Screen {

    /**
     * ROW is the row height and W the panel width; rowAt and the renderer both derive row
     * positions from them, so hit-testing and drawing stay aligned.
     */
    private static final int ROW = 22, W = 200;

    // Augen-Texturen und Deko.
    private static final Identifier EYE = Ronova.id("textures/gui/title/eye0_middle_left.png");
    private static final Identifier PUPIL = Ronova.id("textures/gui/title/pupil_eye0_middle_left.png");
    private static final Identifier LIDS = Ronova.id("textures/gui/title/lids_eye0_middle_left.png");
    private static final Identifier ORNAMENT = Ronova.id("textures/gui/title/ornament.png");
    private static final Identifier DOT = Ronova.id("textures/gui/title/title_dot.png");
    // Canvas-Rechtecke (x, y, w, h) der Augenschichten.
    private static final float[] R_EYE = {248, 406, 257.5f, 140};
    private static final float[] R_PUPIL = {374, 473.5f, 56, 56};
    private static final float[] R_LIDS = {239.5f, 420.5f, 285, 124};
    /**
     * EYE_CX/EYE_CY is the canvas point every layer is placed relative to; GAZE_X/GAZE_Y scale a
     * gaze of 1 into a pupil shift of 35.27 by 14.45 canvas units.
     */
    private static final float EYE_CX = 376.75f, EYE_CY = 476f, GAZE_X = 35.27f, GAZE_Y = 14.45f;

    /** Die Liste trifft stückweise ein — Screen erst wenn komplett. */
    private static @Nullable UUID[] pending;
    /**
     * Index of the entry flagged as current, or -1; reset whenever a new list starts.
     */
    private static int pendingCurrent = -1;

    /** null = die eigene Gestalt (erste Zeile). */
    private final List<@Nullable UUID> rows = new ArrayList<>();
    /**
     * Indexes the souls list, not rows: the self row shifts every soul down by one, hence the i -
     * 1 comparison when drawing.
     */
    private final int current;
    private final long opened = System.nanoTime();
    /**
     * Masked to be non-negative; gives each opened screen its own idle gaze path.
     */
    private final int seed = (int) (System.nanoTime() & 0x7fff_ffff);
    private int hovered = -1;

    private DoppelScreen(List<UUID> souls, int current) {
        super(Component.translatable("ronova.doppel.title"));
        // The self row exists only when some soul was flagged current.
        if (current >= 0) this.rows.add(null);
        this.rows.addAll(souls);
        this.current = current;
    }

    /** Ein Eintrag der Seelen-Liste vom Server; die UUID ist in pos/aux gepackt. */
    public static void onList(ClientLevel level,
                              AbilityFxPayload payload) {
        // entityId carries the list length and aux.y the slot index.
        int n = payload.entityId();
        int index = (int) payload.aux().y;
        // A slot-0 entry or a length mismatch starts a fresh array, discarding any partial list.
        if (index == 0 || pending == null || pending.length != n) {
            pending = new UUID[n];
            pendingCurrent = -1;
        }
        // Each 64-bit half is rebuilt from two ints; masking the low int stops sign extension,
        // e.g. pos.y = -1 yields 0x00000000ffffffff rather than all ones.
        long hi = (long) (int) payload.pos().x << 32 | ((int) payload.pos().y & 0xffffffffL);
        long lo = (long) (int) payload.pos().z << 32 | ((int) payload.aux().x & 0xffffffffL);
        // Out-of-range entries are dropped, though they may already have replaced the array above.
        if (index < 0 || index >= n) return;
        pending[index] = new UUID(hi, lo);
        // aux.z above 0.5 flags this entry as current; the last flagged entry wins.
        if (payload.aux().z > 0.5) pendingCurrent = index;
        for (UUID u : pending) if (u == null) return; // noch nicht komplett
        Minecraft mc = Minecraft.getInstance();
        // If another screen is open the finished list is discarded, since pending is cleared
        // regardless.
        if (mc.gui.screen() == null)
            mc.gui.setScreen(new DoppelScreen(List.of(pending), pendingCurrent));
        pending = null;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind this screen.
        return false;
    }

    /** Oberkante des Panels, vertikal zentriert. */
    private int top() {
        // Example: 3 rows at height 240 gives 120 - (66 + 26) / 2 = 74.
        return height / 2 - (rows.size() * ROW + 26) / 2;
    }

    private int rowAt(double mx, double my) {
        int x0 = width / 2 - W / 2, y0 = top() + 24;
        // Rows begin 24 px below the panel top; e.g. my = y0 + 74 gives row 2, and rows past the
        // list return -1.
        if (mx < x0 || mx > x0 + W || my < y0) return -1;
        int r = (int) ((my - y0) / ROW);
        return r < rows.size() ? r : -1;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        float t = (System.nanoTime() - opened) / 1e9f;
        // open eases from 0 to 1 over the first 0.25 s and scales every alpha below.
        float open = smooth(t / 0.25f);
        int a = (int) (255 * open);
        // Recomputed every frame; drives both the row highlight and the eyes' target.
        hovered = rowAt(mouseX, mouseY);
        int cx = width / 2, x0 = cx - W / 2, y0 = top();
        int h = rows.size() * ROW + 30;

        // Vignette: Spiel abdunkeln.
        g.fill(0, 0, width, height, ARGB.color(a * 130 / 255, 10, 0, 4));
        embers(g, t, open);

        // Ornament über dem Panel.
        float os = 46 * (0.85f + 0.15f * open);
        tex(g, ORNAMENT, cx, y0 - os * 0.42f, os, os * 311f / 416f,
                ARGB.color((int) (200 * open), 255, 255, 255));

        // Das Panel: dunkelrote Tafel mit Kante und Trennlinie unter dem Titel.
        g.fill(x0 - 2, y0 - 2, x0 + W + 2, y0 + h + 2, ARGB.color(a, 120, 12, 24));
        g.fill(x0, y0, x0 + W, y0 + h, ARGB.color(a * 235 / 255, 18, 4, 8));
        g.fill(x0 + 10, y0 + 19, x0 + W - 10, y0 + 20, ARGB.color(a * 160 / 255, 150, 20, 36));
        g.centeredText(font, title, cx, y0 + 7, ARGB.color(a, 255, 120, 130));

        // DIE Augen: flankieren die Liste; Pupille schaut die hovered-Zeile an.
        float eyeW = 58;
        float eyeY = y0 + h / 2f;
        // NaN targets mean nothing is hovered, switching eye() to its idle gaze.
        float hx = hovered >= 0 ? cx : Float.NaN, hy = hovered >= 0
                ? y0 + 24 + hovered * ROW + ROW / 2f : Float.NaN;
        eye(g, x0 - eyeW * 0.6f, eyeY, eyeW, false, t, seed, hx, hy, open);
        // The second eye is mirrored and uses an offset seed so the two idle gazes differ.
        eye(g, x0 + W + eyeW * 0.6f, eyeY, eyeW, true, t, seed + 7919, hx, hy, open);

        Minecraft mc = Minecraft.getInstance();
        for (int i = 0; i < rows.size(); i++) {
            int ry = y0 + 24 + i * ROW;
            UUID id = rows.get(i);
            boolean on = current >= 0 && id != null && i - 1 == current;
            if (i == hovered) {
                g.fill(x0 + 4, ry, x0 + W - 4, ry + ROW - 2, ARGB.color(a * 200 / 255, 150, 20, 36));
                g.fill(x0 + 4, ry, x0 + 6, ry + ROW - 2, ARGB.color(a, 255, 90, 100));
            }
            if (id == null) {
                g.text(font, Component.translatable("ronova.doppel.self"), x0 + 32, ry + 6,
                        ARGB.color(a, 255, 90, 100));
                continue;
            }
            // Without tab-list info or a connection the name falls back to the UUID's first 8
            // characters and no face is drawn.
            PlayerInfo info = mc.getConnection() == null ? null : mc.getConnection().getPlayerInfo(id);
            String name = info == null ? id.toString().substring(0, 8) : info.getProfile().name();
            if (info != null)
                PlayerFaceExtractor.extractRenderState(g, info.getSkin(), x0 + 10, ry + 2, 16);
            g.text(font, name, x0 + 32, ry + 6, on ? ARGB.color(a, 255, 200, 120) : ARGB.color(a, 235, 225, 225));
            if (on) {
                Component cur = Component.translatable("ronova.doppel.current");
                g.text(font, cur, x0 + W - 12 - font.width(cur), ry + 6,
                        ARGB.color(a * 180 / 255, 255, 170, 120));
            }
        }
    }

    /** Ein Auge = Canvas-Schichten; Pupille MUSS zum Gegenüber (mirror) schauen. */
    private static void eye(GuiGraphicsExtractor g, float x, float y, float w, boolean mirror,
                            float t, int seed, float tx, float ty, float open) {
        // Converts canvas units to screen units, e.g. w = 58 gives about 0.225.
        float s = w / R_EYE[2];
        float gx, gy;
        if (!Float.isNaN(tx)) {
            // Horizontal gaze is the unit direction times 0.85; vertical uses distance over 60 px,
            // clamped, so dy = 30 gives 0.45.
            float dx = tx - x, dy = ty - y, len = (float) Math.sqrt(dx * dx + dy * dy);
            gx = len < 1 ? 0 : dx / len * 0.85f;
            gy = len < 1 ? 0 : Mth.clamp(dy / 60f, -1, 1) * 0.9f;
        } else {
            float[] gz = RonovaTitle.gaze(t + 0.7f, seed);
            gx = gz[0] * 0.8f;
            gy = gz[1] * 0.8f;
        }
        int col = ARGB.color((int) (255 * open), 255, 255, 255);
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        // Vertical scale grows from 0.35 to 1 as open reaches 1.
        g.pose().scale(s, s * (0.35f + 0.65f * open)); // Lid öffnet sich
        layer(g, EYE, R_EYE, 0, 0, 515, 280, col, mirror);
        // The offset is negated because layer() mirrors positions, so both pupils shift toward the
        // same screen side.
        layer(g, PUPIL, R_PUPIL, mirror ? -gx * GAZE_X : gx * GAZE_X, gy * GAZE_Y, 112, 112, col, mirror);
        layer(g, LIDS, R_LIDS, 0, 0, 570, 248, col, mirror);
        g.pose().popMatrix();
    }

    /** Schicht relativ zur Augenmitte, optional gespiegelt. */
    private static void layer(GuiGraphicsExtractor g, Identifier tex, float[] r,
                              float ox, float oy, int pw, int ph, int col, boolean mirror) {
        float x = r[0] - EYE_CX + ox;
        g.pose().pushMatrix();
        // When mirrored, the rect is flipped about the eye centre and its width subtracted so its
        // right edge lands where the left edge was.
        g.pose().translate(mirror ? -x - r[2] : x, r[1] - EYE_CY + oy);
        g.pose().scale(r[2] / pw, r[3] / ph);
        // Starting at u = pw with width -pw flips the texture horizontally; pw/ph are texture
        // pixels, which the scale above maps onto the canvas rect.
        g.blit(RenderPipelines.GUI_TEXTURED, tex, 0, 0, mirror ? pw : 0.0f, 0.0f, pw, ph, mirror ? -pw : pw, ph, pw, ph, col);
        g.pose().popMatrix();
    }

    private static void tex(GuiGraphicsExtractor g, Identifier tex, float x, float y, float w, float h, int col) {
        g.pose().pushMatrix();
        g.pose().translate(x - w / 2, y - h / 2);
        // Assumes a 256-pixel square texture and fits it into w by h, centred on x, y.
        g.pose().scale(w / 256, h / 256);
        g.blit(RenderPipelines.GUI_TEXTURED, tex, 0, 0, 0, 0, 256, 256, 256, 256, col);
        g.pose().popMatrix();
    }

    private void embers(GuiGraphicsExtractor g, float t, float open) {
        // Per-ember constants come from hash, so the 26 embers need no stored state between
        // frames.
        for (int k = 0; k < 26; k++) {
            float h0 = hash(k, 1), h1 = hash(k, 2), h2 = hash(k, 3);
            float life = 4 + h1 * 4;
            // Phase runs 0 to 1 over a 4 to 8 s life with a per-ember offset; y rises from 1.05 to
            // -0.05 of the height while sin(ph·π) fades alpha in and out.
            float ph = ((t + h2 * life) % life) / life;
            float x = width * (0.08f + 0.84f * h0) + 14 * Mth.sin(t * (0.6f + h1) + k);
            float y = height * (1.05f - ph * 1.1f);
            float tw = 0.6f + 0.4f * Mth.sin(t * (3 + h2 * 4) + k);
            float sz = 3 + h1 * 4;
            float al = Mth.sin(ph * (float) Math.PI) * tw * open;
            tex(g, DOT, x, y, sz, sz, ARGB.color((int) (200 * al), 255, 70 + (int) (60 * h2), 80));
        }
    }

    private static float hash(int k, int salt) {
        // Mixes k and salt with 64-bit multiplies and xor-shifts; the top 24 bits over 2^24 give a
        // value in [0, 1).
        long h = k * -7046029254386353131L ^ (long) salt * -4417276706812531889L;
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        return (h >>> 40) / (float) (1 << 24);
    }

    private static float smooth(float x) {
        x = Mth.clamp(x, 0, 1);
        // Smoothstep on the clamped input, e.g. 0.25 gives 0.15625.
        return x * x * (3 - 2 * x);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int r = rowAt(event.x(), event.y());
        // A click outside the rows sends nothing but still closes the screen.
        if (r >= 0) {
            UUID id = rows.get(r);
            Services.NETWORK.sendToServer(new AbilityRequestPayload(
                    Ronova.id("doppel/" + (id == null ? "self" : id.toString()))));
        }
        onClose();
        return true;
    }
}
