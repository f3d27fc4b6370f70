package dev.mian.ronova.client.skills;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.ability.SealingAbility;
import dev.mian.ronova.client.ClientRonovaStatus;
import dev.mian.ronova.client.RonovaKeys;
import dev.mian.ronova.client.fx.DeathAuthorityFx;
import dev.mian.ronova.client.fx.DeathWaveFx;
import dev.mian.ronova.client.fx.RealmFx;
import dev.mian.ronova.client.fx.SpearFx;
import dev.mian.ronova.platform.Services;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

/**
 * The mouse-button hints below the crosshair: a mouse image with a small context
 * icon beside it and the action name underneath - with a rift, Death (left) /
 * Realm (right); holding Slay means slay (left) / release (right); feathered,
 * spears (left) / gaze (right). The whole pair fades in when a context applies
 * and fades out again, still showing the last context, when it stops applying.
 */
public final class RiftHintHud {
    private static final Identifier MOUSE_L = Ronova.id("textures/gui/skills/mouse_l.png");
    private static final Identifier MOUSE_R = Ronova.id("textures/gui/skills/mouse_r.png");
    private static final Identifier DEATH = Ronova.id("textures/gui/skills/death.png");
    private static final Identifier REALM = Ronova.id("textures/gui/skills/realm.png");
    private static final Identifier PEEK = Ronova.id("textures/gui/skills/authority.png");
    private static final Identifier RELEASE = Ronova.id("textures/gui/skills/release.png");
    private static final Identifier SLAY = Ronova.id("textures/gui/skills/slay.png");
    private static final Identifier SPEAR = Ronova.id("textures/gui/skills/spear.png");
    private static final Identifier GAZE = Ronova.id("textures/gui/skills/gaze.png");
    private static final Identifier DOPPEL = Ronova.id("textures/gui/skills/doppel.png");
    private static float shown;
    private static boolean lastRift;
    private static boolean lastRealm;
    private static boolean lastFeathers;
    private static boolean lastDoppel;
    private static int lastHeld;
    private static long lastNs = -1;

    private RiftHintHud() {}

    public static void register() {
        Services.Client.HOOKS.addHudLayer(Ronova.id("rift_hint"), RiftHintHud::render);
    }

    private static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        long now = System.nanoTime();
        // The first frame after load gets dt 0 so the fade does not jump. Later frames cap dt at
        // 0.1 s, so a long stall moves the fade at most one capped step.
        float dt = lastNs < 0 ? 0f : Math.min(0.1f, (now - lastNs) / 1_000_000_000f);
        lastNs = now;
        // Hints apply only to a Ronova player with no screen open. Every context flag below is
        // false otherwise.
        boolean me = mc.player != null && ClientRonovaStatus.is(mc.player) && mc.gui.screen() == null;
        boolean rift = me && DeathAuthorityFx.hasOwnRift(mc.player.getId());
        boolean realm = me && RealmFx.inRealm(mc);
        int held = me ? DeathWaveFx.captives() : 0;
        boolean feathers = me && RonovaKeys.spearMode(mc);
        // Only when no other context applies and the sealing skill is selected.
        boolean doppel = me && !rift && !realm && held == 0 && !feathers
                && Skills.selected().ability().equals(SealingAbility.ID);
        // Holding Slay turns the hints on even with no captives. Peeking hides them in every
        // context.
        boolean on = (rift || realm || held > 0 || (me && DeathWaveFx.holding()) || feathers
                || doppel) && !RealmFx.isPeeking();
        // While on, remember the context. While off, fall back to it so the fading pair keeps the
        // last labels. The holding check further down is read live, not from this memory.
        if (on) {
            lastRift = rift;
            lastRealm = realm;
            lastHeld = held;
            lastFeathers = feathers;
            lastDoppel = doppel;
        } else { // fade out showing the last context, not instantly
            rift = lastRift;
            realm = lastRealm;
            held = lastHeld;
            feathers = lastFeathers;
            doppel = lastDoppel;
        }
        // Exponential approach toward 1 or 0. At 60 fps (dt ≈ 0.0167) each frame closes about 13%
        // of the gap.
        shown += ((on ? 1f : 0f) - shown) * Math.min(1f, dt * 8f);
        // Below 2% opacity nothing is drawn. The player check also covers a fade that outlives the
        // player.
        if (shown < 0.02f || mc.player == null) {
            return;
        }
        int w = g.guiWidth();
        int h = g.guiHeight();
        // Both pairs sit 26 px below the screen centre, 52 px left and right of it.
        int cy = h / 2 + 26;
        int size = 18;
        float a = shown;
        if (me && DeathWaveFx.holding()) {
            pair(g, mc, w / 2 - 52, cy, size, MOUSE_L, true, SLAY,
                    held > 0 ? Component.translatable("ronova.hint.slay", held)
                            : Component.translatable("ronova.hint.slay_land"), a, 0f, 1f);
            pair(g, mc, w / 2 + 52, cy, size, MOUSE_R, false, RELEASE,
                    Component.translatable("ronova.hint.release"), a, 0f, 1f);
        } else if (doppel && !rift && !realm && held == 0 && !feathers) {
            pair(g, mc, w / 2 + 52, cy, size, MOUSE_R, false, DOPPEL,
                    Component.translatable("ronova.hint.doppel"), a, 0f, 1f);
        } else if (feathers && !rift && !realm) {
            // Feathered: spears and gaze, each with its own cooldown veil.
            pair(g, mc, w / 2 - 52, cy, size, MOUSE_L, true, SPEAR,
                    Component.translatable("ronova.hint.spears"), a, SpearFx.ownVolleyCooldown(), 1f);
            pair(g, mc, w / 2 + 52, cy, size, MOUSE_R, false, GAZE,
                    Component.translatable("ronova.hint.gaze"), a, RonovaKeys.gazeCooldown(), 1f);
        } else {
            Identifier leftIcon = rift ? DEATH : PEEK;
            Component leftName = Component.translatable(rift ? "ronova.hint.death" : "ronova.hint.peek");
            // With a rift the death icon carries its cooldown veil, and its
            // brightness pulses while the death press is charging.
            float cd = rift ? RonovaKeys.deathCooldown() : 0f;
            // A negative deathChargeSince() means no death press is charging.
            boolean charging = rift && RonovaKeys.deathChargeSince() >= 0;
            // At 9 rad/s this is about 1.4 cycles per second, swinging brightness between 0.5 and
            // 1.0.
            float pulse = charging ? 0.75f + 0.25f * (float) Math.sin(now / 1e9 * 9.0) : 1f;
            pair(g, mc, w / 2 - 52, cy, size, MOUSE_L, true, leftIcon, leftName, a, cd, pulse);
            // Inside the realm the right label reads "exit"; it turns red while
            // the escape cooldown is still running.
            float esc = realm ? Skills.escapeLeftS() : 0f;
            Component rightName = Component.translatable(realm ? "ronova.hint.exit" : "ronova.hint.realm");
            // The label turns red only inside the realm while escape time remains.
            pair(g, mc, w / 2 + 52, cy, size, MOUSE_R, false, REALM, rightName, a, 0f, 1f, esc > 0f);
        }
    }

    /** One mouse with an icon beside it on the chosen side + its name below.
     *  {@code pulse} scales the brightness (1 = steady). While {@code cd > 0}
     *  the icon is darkened from the bottom over the fraction {@code cd}. */
    private static void pair(GuiGraphicsExtractor g, Minecraft mc, int cx, int cy, int size,
            Identifier mouse, boolean mouseRight, Identifier icon, Component name, float a, float cd, float pulse) {
        pair(g, mc, cx, cy, size, mouse, mouseRight, icon, name, a, cd, pulse, false);
    }

    private static void pair(GuiGraphicsExtractor g, Minecraft mc, int cx, int cy, int size,
            Identifier mouse, boolean mouseRight, Identifier icon, Component name, float a, float cd,
            float pulse, boolean warn) {
        int mw = size;
        // Mouse and icon overlap by 6 px, so with size 18 the pair spans 30 px and x0 = cx - 15.
        int x0 = cx - (mw - 6 + size) / 2;
        // pulse never exceeds 1 here, so alpha stays within 0..255.
        int col = ARGB.color((int) (255 * a * pulse), 255, 255, 255);
        // The mouse goes on the side named by mouseRight and the icon on the other, 12 px apart
        // for size 18.
        int mx = mouseRight ? x0 + size - 6 : x0;
        int ix = mouseRight ? x0 : x0 + mw - 6;
        int iy = cy - size / 2;
        blit(g, mouse, mx, cy - size / 2, mw, size, col);
        IconArt.draw(g, icon, ix + size / 2f, iy + size / 2f, size, col);
        if (cd > 0.0f) {
            // Dark over the portion still waiting, measured from the bottom.
            int hh = Math.round(size * cd);
            g.enableScissor(ix, iy + size - hh, ix + size, iy + size);
            IconArt.draw(g, icon, ix + size / 2f, iy + size / 2f, size,
                    ARGB.color((int) (190 * a), 0, 0, 0));
            g.disableScissor();
        }
        // The label is centred under the icon, 2 px below the pair's bottom edge.
        g.centeredText(mc.font, name, ix + size / 2, cy + size / 2 + 2,
                warn ? ARGB.color((int) (240 * a), 255, 110, 110)
                        : ARGB.color((int) (230 * a), 255, 200, 205));
    }

    private static void blit(GuiGraphicsExtractor g, Identifier tex, int x, int y, int ww, int hh, int color) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        // Mouse textures are 128×128 and are scaled to the requested box.
        g.pose().scale(ww / 128f, hh / 128f);
        g.blit(RenderPipelines.GUI_TEXTURED, tex, 0, 0, 0.0f, 0.0f, 128, 128, 128, 128, color);
        g.pose().popMatrix();
    }
}
