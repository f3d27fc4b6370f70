package dev.mian.ronova.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.ability.AimAssistAbility;
import dev.mian.ronova.ability.CrimsonBeamAbility;
import dev.mian.ronova.ability.CrimsonOrbAbility;
import dev.mian.ronova.client.config.ClientChoice;
import dev.mian.ronova.client.fx.RealmFx;
import dev.mian.ronova.client.skills.Skills;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.AbilityRequestPayload;
import dev.mian.ronova.net.AimInfoPayload;
import dev.mian.ronova.platform.Services;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2fStack;
import org.joml.Vector3fc;

/**
 * Авто-наводка. Клиент сам ведёт камеру: каждый кадр рассчитывает, где будет
 * цель в момент встречи со снарядом, и плавно доворачивает взгляд туда.
 *
 * Предикт идёт по последней присланной скорости цели (с гравитацией, если
 * цель падает).
 *
 * Над целью: печать наведения, нить к точке упреждения и глаз с веками на
 * точке упреждения. Карточка цели (имя, здоровье, флаги) — по данным сервера.
 */
public final class AimAssist {

    private static KeyMapping key;
    private static boolean active;
    /**
     * Режим: hold — только пока клавиша зажата, toggle — по нажатию;
     * выключится сам, если наводка недоступна или цель мертва.
     */
    public static final ClientChoice MODE = new ClientChoice("aim.txt",
            List.of("hold", "toggle"), "hold");
    /** toggle: защёлкнут ли флаг. */
    private static boolean latched;
    private static boolean wasDown;
    /**
     * Set by the first target frame after activation. A no-target frame clears the toggle latch
     * only once a target has been seen, so turning on before the server answers does not drop it.
     */
    private static boolean hadTarget;
    /** Внешний удерживающий флаг наводки. */
    public static boolean stageHold;

    private static int targetId = -1;
    /** Базис экстраполяции — последний кадр цели с сервера. */
    private static Vec3 tPos;
    private static Vec3 tVel = Vec3.ZERO;
    /** Цель в падении — модель гравитации для предикта. */
    private static boolean tFalling;

    /** Офсет точки прицела, присланный сервером, в блоках мира. */
    private static Vec3 aimOff = Vec3.ZERO;
    /** Глаз закрыт по сигналу сервера. */
    private static boolean hidden;
    private static float hideK;
    private static long tNs;

    /**
     * Negative until the first frame, which then gets dt = 0 and does not turn the camera. It is
     * updated even while inactive, so dt stays one frame long after reactivation.
     */
    private static long lastFrameNs = -1;
    private static long lockedNs;

    private static final Identifier ATLAS = Ronova.id("textures/gui/aim_eye.png");
    /** Постоянная времени сглаживания поворота камеры (сек). */
    private static final float AIM_TAU = 0.05f;
    private static AimInfoPayload info;

    private AimAssist() {}

    /** Whether aim assist is engaged now. */
    public static boolean isActive() { return active; }

    public static void register() {
        key = Services.Client.HOOKS.registerKey(new KeyMapping(
                "key.ronova.aim_tab", InputConstants.Type.KEYBOARD, 43, RonovaKeys.CATEGORY));
        Services.Client.HOOKS.onClientTick(AimAssist::tick);
        Services.Client.HOOKS.addHudLayer(Ronova.id("aim_assist"), AimAssist::frame);
    }

    /** Серверный офсет прицела и признак закрытого глаза для текущей цели. */
    public static void onAimPoint(ClientLevel level, AbilityFxPayload p) {
        // Frames for any other entity belong to an earlier target and are dropped.
        if (p.entityId() != targetId) return;
        aimOff = p.pos();
        hidden = p.aux().x > 0.5;
    }

    public static void onInfo(AimInfoPayload p) {
        info = p;
    }

    /**
     * Кадр цели: позиция и скорость (в aux). Смена цели сбрасывает лок, офсет
     * и состояние глаза.
     */
    public static void onTarget(ClientLevel level, AbilityFxPayload p) {
        if (p.entityId() < 0) {
            if (hadTarget) latched = false; // пропала цель — защёлка флага гаснет
            targetId = -1;
            tPos = null;
            return;
        }
        // tPos is cleared on activation, so re-locking the same entity still counts as a new lock
        // and replays the open animation.
        boolean same = targetId == p.entityId() && tPos != null;
        if (!same) {
            lockedNs = System.nanoTime(); // смена цели сбрасывает лок
            aimOff = Vec3.ZERO;            // новая цель — свой прицел
            hidden = false;
            hideK = 0;
        }
        hadTarget = true;
        tVel = p.aux();
        tFalling = p.fx().equals(AimAssistAbility.FX_TARGET_FALL);
        targetId = p.entityId();
        tPos = p.pos();
        tNs = System.nanoTime();
    }

    /**
     * Скорость снаряда (блок/тик): в режиме копья — 1.1, бим — 11, сфера — 3;
     * 0 — наводка недоступна.
     */
    private static double projectileSpeed() {
        // Beam and orb take precedence; spear mode applies only when neither is selected.
        var id = Skills.selected().ability();
        if (!id.equals(CrimsonBeamAbility.ID) && !id.equals(CrimsonOrbAbility.ID)
                && RonovaKeys.spearMode(Minecraft.getInstance())) return 1.1;
        if (id.equals(CrimsonBeamAbility.ID)) return 11;
        if (id.equals(CrimsonOrbAbility.ID)) return 3.0;
        return 0;
    }

    private static void tick(Minecraft mc) {
        boolean can = mc.player != null && mc.gui.screen() == null
                && ClientRonovaStatus.is(mc.player) && !RealmFx.isPeeking()
                && projectileSpeed() > 0;
        boolean down = key.isDown();
        if (MODE.get().equals("toggle")) {
            // Rising edge only, so a held key flips the latch once. Ignored while a screen is
            // open.
            if (down && !wasDown && mc.gui.screen() == null) latched = !latched;
            if (latched && mc.gui.screen() == null && !can) latched = false;
            if (latched && targetId >= 0 && mc.level != null) {
                if (!(mc.level.getEntity(targetId) instanceof LivingEntity le) || !le.isAlive()) {
                    latched = false; // мёртвая цель — не держим флаг
                }
            }
        } else latched = false;
        wasDown = down;
        // Hold mode follows the key, toggle uses the latch, and stageHold keeps it on in either
        // mode, but only while can is true.
        boolean want = can && ((down && !MODE.get().equals("toggle")) || latched || stageHold);
        if (want && !active) {
            // При включении старая цель сбрасывается — ждём свежий кадр с сервера
            targetId = -1;
            hadTarget = false;
            tPos = null;
            Services.NETWORK.sendToServer(new AbilityRequestPayload(AimAssistAbility.ID, false));
        } else if (!want && active) {
            Services.NETWORK.sendToServer(new AbilityRequestPayload(AimAssistAbility.ID, true));
            // Target data is dropped on stop, so frame() returns early until the next activation.
            targetId = -1;
            tPos = null;
        }
        active = want;
    }

    /** Позиция правой руки: глаза + вперёд + правый бок, чуть ниже. */
    private static Vec3 hand(LocalPlayer p, float partial) {
        Vec3 eye = p.getEyePosition(partial);
        Vec3 look = p.getViewVector(partial);
        Vec3 right = look.cross(new Vec3(0, 1, 0)).normalize();
        // Offsets from the eyes: 0.7 forward, 0.32 right, 0.28 down. look × up points to the
        // player's right; looking along +Z gives −X.
        return eye.add(look.scale(0.7)).add(right.scale(0.32)).add(0, -0.28, 0);
    }

    /**
     * Встреча снаряда с целью: цель движется по модели позиция+скорость
     * (гравитация при {@code falling}), снаряд — со скоростью {@code s}
     * блок/тик от {@code from}. Шаг — один тик, не более 200 тиков.
     *
     * @return {x, y, z, ftTicks} точки попадания и время, либо null (не встретимся)
     */
    private static double[] intercept(Vec3 target, Vec3 v, boolean falling, Vec3 from, double s) {
        Vec3 p = target;
        Vec3 prevP = target;
        double prevGap = target.distanceTo(from);
        // Zero distance means a hit at once, at time 0.
        if (prevGap <= 0) return new double[] {target.x, target.y, target.z, 0};
        for (int n = 1; n <= 200; n++) {
            prevP = p;
            if (falling) v = new Vec3(v.x, (v.y - 0.08) * 0.98, v.z); // гравитация, потом трение
            p = p.add(v);
            // gap is how far the target stays beyond the projectile's reach after n ticks. The
            // first n where it drops to 0 or below is the meeting tick.
            double gap = p.distanceTo(from) - s * n;
            if (gap <= 0) {
                // встреча внутри тика: интерполируем точку на отрезке
                double f = prevGap / (prevGap - gap);
                Vec3 hit = prevP.lerp(p, f);
                return new double[] {hit.x, hit.y, hit.z, (n - 1) + f};
            }
            prevGap = gap;
        }
        // Null when there is no meeting within 200 ticks (10 s). With s = 0 this happens unless
        // the target reaches the launch point.
        return null;
    }

    /**
     * Кадр: камера к точке упреждения, анимированная печать над целью, нить
     * к точке упреждения, глаз с веками и карточка цели.
     */
    public static void frame(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        long now = System.nanoTime();
        // Frame time in seconds, capped at 0.1 s so a stall does not snap the camera in one step.
        float dt = lastFrameNs < 0 ? 0 : Math.min(0.1f, (now - lastFrameNs) / 1.0e9f);
        lastFrameNs = now;
        LocalPlayer p = mc.player;
        if (!active || p == null || tPos == null) return;
        float partial = delta.getGameTimeDeltaPartialTick(true);
        // экстраполяция от последнего кадра цели: целые тики по модели, остаток линейно
        double ticks = (now - tNs) / 5.0e7;
        double tk = Math.min(ticks, 10.0);
        Vec3 target = tPos;
        Vec3 velNow = tVel;
        for (int i = 0; i < (int) tk; i++) {
            if (tFalling) velNow = new Vec3(velNow.x, (velNow.y - 0.08) * 0.98, velNow.z);
            target = target.add(velNow);
        }
        target = target.add(velNow.scale(tk - (int) tk));
        Vec3 from = hand(p, partial);
        double s = projectileSpeed();

        // Starts from the extrapolated state, so the velocity passed on already has gravity
        // applied for the elapsed whole ticks.
        double[] ic = intercept(target, velNow, tFalling, from, s);
        double ft = ic == null ? -1 : ic[3];
        Vec3 lead; // точка в мире, куда стрелять
        // No meeting point, so aim straight at the extrapolated target.
        lead = ic == null ? target : new Vec3(ic[0], ic[1], ic[2]);
        lead = lead.add(aimOff); // серверный сдвиг прицела
        lastLead = lead;
        lastFt = ft;
        Vec3 d = lead.subtract(from);
        double horiz = Math.sqrt(d.x * d.x + d.z * d.z);
        // Yaw 0 faces +Z, hence the −90° on the atan2 angle. Pitch is negative when looking up.
        float wantYaw = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90f;
        float wantPitch = (float) -(Mth.atan2(d.y, horiz) * Mth.RAD_TO_DEG);
        // Frame-rate independent approach. At 60 fps, dt ≈ 0.0167 s and k ≈ 0.28 of the remaining
        // angle per frame.
        float k = 1f - (float) Math.exp(-dt / AIM_TAU);
        // wrapDegrees takes the short way round: going from 350° to 10° turns 20°, not 340°.
        float yaw = p.getYRot() + Mth.wrapDegrees(wantYaw - p.getYRot()) * k;
        float pitch = Mth.clamp(p.getXRot() + (wantPitch - p.getXRot()) * k, -90f, 90f);
        p.setYRot(yaw);
        p.setXRot(pitch);
        // Previous-rotation fields match the new ones, so rendering does not interpolate back
        // toward the old angle within this frame.
        p.yRotO = yaw;
        p.xRotO = pitch;
        p.setYHeadRot(yaw);

        Camera cam = mc.gameRenderer.mainCamera();
        int w = g.guiWidth(), h = g.guiHeight();
        // якорь печати — центр хитбокса цели, если сущность видна клиенту
        Vec3 seen = target;
        Entity te = mc.level == null ? null : mc.level.getEntity(targetId);
        if (te != null) seen = te.getPosition(partial).add(0, te.getBbHeight() * 0.5, 0);
        float[] st = project(cam, seen, w, h);

        float[] sl = project(cam, lead, w, h);
        float age = (now - lockedNs) / 1.0e9f;
        // Eases hideK toward 0 or 1 with a time constant of about 0.08 s. hidden only narrows the
        // eye; the seal uses openS alone.
        hideK += ((hidden ? 1f : 0f) - hideK) * Math.min(1f, dt / 0.08f);
        // Lock-open animation: 0 at lock, 1 after 0.18 s.
        float openS = smooth(age / 0.18f);
        float open = openS * (1f - hideK);

        if (st != null && sl != null) thread(g, st[0], st[1], sl[0], sl[1], age);
        if (st != null) {
            // печать наведения: два вращающихся круга и пульсирующая звезда
            int alpha = (int) (240 * openS);
            Matrix3x2fStack pose = g.pose();
            pose.pushMatrix();
            pose.translate(st[0], st[1]);
            // The seal grows from 60% to 100% of its base scale while opening.
            pose.scale(0.21875f * (0.6f + 0.4f * openS));
            pose.pushMatrix();
            pose.rotate(age * 0.35f);
            blitC(g, 0, 256, 256, 256, 0, 0, SEAL_BASE, SEAL_BASE, ARGB.color(alpha, 255, 255, 255));
            pose.popMatrix();
            pose.pushMatrix();
            pose.rotate(-age * 0.6f);
            blitC(g, 256, 256, 256, 256, 0, 0, SEAL_BASE, SEAL_BASE, ARGB.color(alpha, 255, 255, 255));
            pose.popMatrix();
            pose.pushMatrix();
            pose.scale(1f + 0.08f * (float) Math.sin(age * 5f));
            blitC(g, 192, 512, 128, 128, 0, 0, STAR_BASE, STAR_BASE, ARGB.color(alpha, 255, 255, 255));
            pose.popMatrix();
            pose.popMatrix();
        }
        if (sl != null) {
            // глаз на точке упреждения; зрачок смещён в сторону якоря
            float ew = 26f, eh = 13f * open, px = 0f, py = 0f;
            if (st != null) {
                float dx = st[0] - sl[0], dy = st[1] - sl[1];
                float len = (float) Math.hypot(dx, dy);
                if (len > 0.5f) {
                    // The pupil offset reaches full strength at 40 px or more from the seal. Under
                    // 0.5 px it stays centred, which avoids dividing by near zero.
                    float lk = Math.min(1f, len / 40f);
                    px = dx / len * 9f * 0.5f * lk;
                    py = dy / len * 2.5f * 0.5f * lk;
                }
            }
            if (open > 0.3f) {
                // зрачок обрезается по форме века: по столбцу пикселей через scissor
                float ps = 8f * smooth((open - 0.3f) / 0.7f);
                float ix = sl[0] + px, iy = sl[1] + py;
                float halfW = ew * 196f / 512f;
                float halfH = eh * 72 / 256 - 0.35f;
                // Each one-pixel column is clipped to the lid height there, so the square pupil
                // takes the lid's curve. Columns outside the lid or thinner than 0.4 px are
                // skipped.
                for (int col = (int) Math.floor(ix - ps / 2); col <= (int) Math.ceil(ix + ps / 2); col++) {
                    float t = ((col + 0.5f) - sl[0]) / halfW;
                    if (Math.abs(t) >= 1f) continue;
                    float yh = halfH * lid(t);
                    if (yh < 0.4f) continue;
                    g.enableScissor(col, Math.round(sl[1] - yh), col + 1, Math.round(sl[1] + yh));
                    blitC(g, 0, 512, 128, 128, ix, iy, ps, ps, ARGB.color(240, 255, 255, 255));
                    g.disableScissor();
                }
            }
            // Height is at least 1 px, so a closed eye still draws as a line.
            blitC(g, 0, 0, 512, 256, sl[0], sl[1], ew, Math.max(1f, eh), ARGB.color(245, 255, 255, 255));
        }
        if (st != null) {
            // инфоблок под печатью: дистанция до цели + время встречи в секундах
            MutableComponent info = Component.translatable("ronova.hud.meters", Math.round(target.distanceTo(from)));
            // ft / 20 converts ticks to seconds. It is shown only when an intercept was found at a
            // positive time.
            if (ft > 0) info = info.append("  ").append(
                    Component.translatable("ronova.hud.seconds", String.format(Locale.ROOT, "%.2f", ft / 20)));
            g.centeredText(mc.font, info, (int) st[0],
                    (int) (st[1] + 7f + 4f), ARGB.color(235, 255, 196, 200));
            // карточка цели — над печатью
            targetCard(g, mc, st[0], st[1] - 7f - 4f, openS);
        }
    }

    private static final Identifier HEART = Identifier.withDefaultNamespace("hud/heart/full");
    private static final Identifier HEART_GOLD = Identifier.withDefaultNamespace("hud/heart/absorbing_full");
    /** Масштаб карточки цели. */
    private static final float CARD = 0.7f;

    /**
     * Карточка цели: строка здоровья (сердце + «hp / max», золотое сердце и
     * поглощение, если есть), над ней имя, выше — флаги (неуязвимость, тотем).
     */
    private static void targetCard(GuiGraphicsExtractor g, Minecraft mc, float cx, float by, float a) {
        AimInfoPayload in = info;
        // Drawn only for info about the current target, and only once the seal is at least 5%
        // open.
        if (in == null || in.entityId() != targetId || a < 0.05f) return;
        Font font = mc.font;
        int al = (int) (235 * a);
        Component name = in.translate() ? Component.translatable(in.name()) : Component.literal(in.name());
        // max of at least 1 keeps the clamp range valid for zero or negative max health.
        float max = Math.max(1f, in.maxHealth());
        float hp = Mth.clamp(in.health(), 0f, max);
        float abs = Math.max(0f, in.absorption());
        String hpText = fmt(hp) + " / " + fmt(max);
        String absText = abs > 0f ? fmt(abs) : null;
        MutableComponent flags = null;
        // Bit 2 is invulnerable and bit 1 is totem; both can show together.
        if ((in.flags() & 2) != 0) flags = Component.translatableWithFallback("ronova.hud.aim.invulnerable", "Invulnerable");
        if ((in.flags() & 1) != 0) {
            MutableComponent t = Component.translatableWithFallback("ronova.hud.aim.totem", "Totem");
            flags = flags == null ? t : flags.append("  ").append(t);
        }
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(cx, by);
        pose.scale(CARD);
        // The 9 px heart plus a 2 px gap gives 11. The absorption block adds a 6 px gap plus its
        // own 11.
        int y = -9, wHp = 11 + font.width(hpText), wAbs = absText == null ? 0 : 17 + font.width(absText),
                x = -(wHp + wAbs) / 2; // строка здоровья центрируется целиком
        g.blitSprite(RenderPipelines.GUI_TEXTURED, HEART, x, y, 9, 9, ARGB.color(al, 255, 255, 255));
        g.text(font, hpText, x + 11, y + 1, ARGB.color(al, 255, 214, 214), true);
        if (absText != null) {
            int ax = x + wHp + 6;
            g.blitSprite(RenderPipelines.GUI_TEXTURED, HEART_GOLD, ax, y, 9, 9, ARGB.color(al, 255, 255, 255));
            g.text(font, absText, ax + 11, y + 1, ARGB.color(al, 255, 220, 120), true);
        }
        y -= 11;
        g.centeredText(font, name, 0, y, ARGB.color(al, 255, 236, 236));
        if (flags != null) {
            y -= 10;
            g.centeredText(font, flags.withStyle(ChatFormatting.GOLD), 0, y, ARGB.color(al, 255, 255, 255));
        }
        pose.popMatrix();
    }

    private static String fmt(float v) {
        // Values within 0.05 of a whole number print as integers: 18.02 gives "18", 18.7 gives
        // "18.7".
        return Math.abs(v - Math.round(v)) < 0.05f ? String.valueOf(Math.round(v)) : String.format(Locale.ROOT, "%.1f", v); // 18 vs 18.7
    }

    /** Профиль века (доля полувысоты от края к центру и обратно). */
    private static final float[] LID = {0.009f, 0.077f, 0.114f, 0.184f, 0.258f, 0.34f, 0.43f, 0.519f, 0.614f, 0.698f,
            0.77f, 0.835f, 0.893f, 0.939f, 0.97f, 0.991f, 0.996f, 0.991f, 0.97f, 0.939f, 0.893f, 0.835f, 0.77f, 0.698f,
            0.614f, 0.519f, 0.43f, 0.34f, 0.258f, 0.184f, 0.114f, 0.077f, 0.009f};
    private static Vec3 lastLead; // последняя точка упреждения
    private static double lastFt;

    private static final float SEAL_PX = 14f;
    /** Размеры кадров печати и звезды в атласе. */
    private static final int SEAL_BASE = 64, STAR_BASE = 34;
    private static final float UI = 0.5f;

    private static float lid(float t) {
        float f = (Mth.clamp(t, -1f, 1f) + 1f) * 0.5f * (LID.length - 1);
        // i is capped at length − 2 so i + 1 stays in range at t = 1. Example: t = 0 gives f = 16,
        // the middle entry.
        int i = Math.min(LID.length - 2, (int) f);
        return Mth.lerp(f - i, LID[i], LID[i + 1]);
    }

    /**
     * Лог выстрела: что ожидалось (цель, скорость, упреждение, время полёта)
     * и насколько ось луча прошла мимо точки упреждения.
     */
    public static void logShot(Vec3 start, Vec3 end) {
        if (!active || tPos == null) return;
        double ticks = (System.nanoTime() - tNs) / 5.0e7;
        Vec3 dir = end.subtract(start).normalize();
        Vec3 lead = lastLead == null ? tPos : lastLead;
        Vec3 rel = lead.subtract(start);
        double along = rel.dot(dir);
        // The last value is the lead point's distance from the beam axis: rel minus its projection
        // on dir.
        Ronova.LOGGER.info(String.format(Locale.ROOT,
                "aimlog-client: цель (%.1f %.1f %.1f) v=(%.2f %.2f %.2f) a=(%.3f %.3f %.3f) пакет %.1f тик назад | упреждение (%.1f %.1f %.1f) полёт %.1f тик | ось луча от упреждения %.2f бл",
                tPos.x, tPos.y, tPos.z, tVel.x, tVel.y, tVel.z, 0.0, tFalling ? -0.08 : 0.0, 0.0,
                ticks, lead.x, lead.y, lead.z, lastFt, rel.subtract(dir.scale(along)).length()));
    }

    /** Мир → экранные пиксели GUI (pinhole-проекция по камере). */
    private static float[] project(Camera cam, Vec3 p, int w, int h) {
        Vec3 d = p.subtract(cam.position());
        Vector3fc f = cam.forwardVector(), up = cam.upVector(), left = cam.leftVector();
        double z = d.x * f.x() + d.y * f.y() + d.z * f.z();
        // Points behind the camera or nearer than 0.1 blocks return null, and callers skip drawing
        // them.
        if (z < 0.1) return null;
        double x = d.x * left.x() + d.y * left.y() + d.z * left.z();
        double y = d.x * up.x() + d.y * up.y() + d.z * up.z();
        // Focal length comes from the vertical FOV: at 70° and h = 240, focal ≈ 120 / 0.700 ≈ 171
        // px. x is subtracted because it is measured along the left axis.
        double focal = (h / 2.0) / Math.tan(Math.toRadians(cam.getFov()) / 2.0);
        return new float[] {(float) (w / 2.0 - x / z * focal), (float) (h / 2.0 - y / z * focal)};
    }

    private static float smooth(float x) {
        x = Mth.clamp(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    /** Кадр атласа с центром в (cx,cy). */
    private static void blitC(GuiGraphicsExtractor g, int u, int v, int uw, int vh, float cx, float cy, float w, float h, int color) {
        // размеры округляются до целых пикселей GUI
        int iw = Math.max(1, Math.round(w)), ih = Math.max(1, Math.round(h));
        // The atlas is 512 × 768. (cx, cy) is the centre, so the top-left is offset by half the
        // rounded size.
        g.blit(RenderPipelines.GUI_TEXTURED, ATLAS, Math.round(cx - iw / 2f), Math.round(cy - ih / 2f),
                u, v, iw, ih, uw, vh, 512, 768, color);
    }

    /** Нить: бегущие точки от печати к глазу, ярче к середине. */
    private static void thread(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, float age) {
        double len = Math.hypot(x1 - x0, y1 - y0);
        // Dots keep 10 px clear of the seal and 13 px of the eye, so shorter lines draw nothing.
        if (len < 22.5) return;
        double step = 3.5;
        // Dots scroll at 10 px/s and wrap every 3.5 px step.
        double shift = (age * 20f * 0.5f) % step;
        for (double s = 10 + shift; s < len - 13; s += step) {
            double f = s / len;
            float x = (float) (x0 + (x1 - x0) * f);
            float y = (float) (y0 + (y1 - y0) * f);
            // Alpha runs from 0.35 at the ends to 0.85 mid-line.
            float a = (float) (0.35 + 0.5 * Math.sin(Math.PI * f));
            blitC(g, 128, 512, 64, 64, x, y, 2f, 2f, ARGB.color((int) (230 * a), 255, 255, 255));
        }
    }
}
