/*
 * Runs a timed death effect for living entities, where the entity darkens, shakes, then folds down
 * in height under a crack overlay and a char overlay. A death start time is kept per entity id in
 * START, and extract turns it into seconds on each render state in STATE. collapse, tint,
 * crackColor, crackType, charColor and charType all read that value through of() and return
 * unchanged or empty results when it is negative. So start must come first, and extract must run
 * on a state before it is rendered. Overlay textures can be cut to the skin's opaque texels,
 * cached per skin and evicted after ten idle seconds.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.mian.ronova.Ronova;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * 死亡炭化特效：着色渐暗、灰朽与泥裂纹叠层、抖动后高度折叠。
 */
public final class AshDeath {
    private AshDeath() {
    }

    /**
     * 泥裂序列帧数。
     */
    private static final int CRACK_FRAMES = 30;
    /**
     * 泥裂伸长时长（秒）。
     */
    private static final float GROW_S = 1.3f;
    /**
     * 灰朽掩模。
     */
    private static final Identifier CHAR = Ronova.id("textures/entity/fx/ash_char.png");
    /**
     * 各帧泥裂纹的渲染类型缓存。
     */
    private static final RenderType[] CRACK_TYPES = new RenderType[CRACK_FRAMES];
    /**
     * 灰朽掩模的渲染类型缓存。
     */
    private static RenderType charType;
    /**
     * 死亡计时（按实体 id）。
     */
    private static final Map<Integer, Long> START = new ConcurrentHashMap<>();
    /**
     * 渲染态死亡计时（秒）。
     */
    private static final Map<LivingEntityRenderState, Float> STATE = new WeakHashMap<>();

    /**
     * 记死亡始时。
     */
    static void start(int entityId) {
        START.put(entityId, System.nanoTime());
    }

    /**
     * 清除死亡计时。
     */
    static void end(int entityId) {
        START.remove(entityId);
    }

    /**
     * 已死时长（秒）；未死返负。
     */
    public static float age(int entityId) {
        Long t0 = START.get(entityId);
        // Nanosecond difference divided by one billion, e.g. 2.5e9 ns gives 2.5 s.
        return t0 == null ? -1f : (float) ((System.nanoTime() - t0) / 1_000_000_000.0);
    }

    /**
     * 高度折叠系数。
     */
    public static double heightScale(double t) {
        // k ramps from 0 to 1 between 1.6 s and 2.8 s and is squared to ease in; at t=2.2, k=0.5
        // and height is 1-0.96*0.25=0.76; from 2.8 s it stays at 0.04, never zero.
        double k = Mth.clamp((t - 1.6) / 1.2, 0.0, 1.0);
        return 1.0 - 0.96 * k * k;
    }

    /**
     * 死亡形体变换：先抖动，后高度折叠并横向略扩。
     */
    public static void collapse(LivingEntityRenderState state, PoseStack ps) {
        // A negative time means the state has no death timer, so the pose is left untouched.
        float t = of(state);
        if (t < 0f) return;
        // 抖动：0.2 秒内渐起，1.4 至 1.9 秒间渐歇
        float shake = (float) (Mth.clamp(t / 0.2, 0.0, 1.0) * Mth.clamp((1.9 - t) / 0.5, 0.0, 1.0)) * 0.022f;
        // Amplitude peaks at 0.022 between 0.2 s and 1.4 s and is zero from 1.9 s on, when the
        // translate is skipped.
        if (shake > 0f) {
            // Different frequencies on x and z keep the two axes from moving in step.
            ps.translate(Math.sin(t * 97f) * shake, 0.0, Math.cos(t * 83f) * shake);
        }
        float sy = (float) heightScale(t);
        // Width grows as height shrinks: at sy=0.04, sxz=1+0.18*0.96=1.1728.
        float sxz = 1f + 0.18f * (1f - sy);
        ps.scale(sxz, sy, sxz);
    }

    /**
     * 炭化：色在一秒内由原色渐暗至近黑。
     */
    public static int tint(LivingEntityRenderState state, int color) {
        float t = of(state);
        if (t < 0f) return color;
        // k reaches 1 at one second; alpha stays 1, and the channels fall from 1 to 0.13, 0.05 and
        // 0.06 before multiplying the input color.
        float k = Mth.clamp(t / 1.0f, 0f, 1f);
        // 炭向近黑（非纯黑）
        int dark = ARGB.colorFromFloat(1f, Mth.lerp(k, 1f, 0.13f), Mth.lerp(k, 1f, 0.05f), Mth.lerp(k, 1f, 0.06f));
        return ARGB.multiply(color, dark);
    }

    /**
     * 泥裂纹叠层色：微光余温降至消。
     */
    public static int crackColor(LivingEntityRenderState state) {
        float t = of(state);
        if (t < 0f) return 0;
        // Alpha is full until 1.9 s and reaches 0 at 2.8 s; the next line smooths it, e.g. t=2.35
        // gives 0.5 before and after.
        float a = Mth.clamp((2.8f - t) / 0.9f, 0f, 1f);
        a = a * a * (3f - 2f * a);
        // Flicker scales alpha between 0.8 and 1.0.
        a *= 0.9f + 0.1f * Mth.sin(t * 11f);
        return ARGB.colorFromFloat(a, 1f, 1f, 1f);
    }

    /**
     * 泥裂纹渲染类型：按伸长程度取序列帧。
     */
    public static RenderType crackType(LivingEntityRenderState state, Identifier skin) {
        // Clamped to zero so a state with no timer shows the first frame.
        float t = Math.max(0f, of(state));
        // Frame index is t/1.3*29 truncated, e.g. t=0.65 gives 14; it holds at 29 from 1.3 s.
        int f = Mth.clamp((int) (t / GROW_S * (CRACK_FRAMES - 1)), 0, CRACK_FRAMES - 1);
        Identifier tex = Ronova.id(String.format("textures/entity/fx/ash_crack_%02d.png", f));
        RenderType m = masked(skin, tex, true);
        if (m != null) return m; // 皮肤有镂空：用按皮肤形状裁切的纹理
        // Unmasked types are built lazily, one per frame index.
        if (CRACK_TYPES[f] == null) {
            CRACK_TYPES[f] = RenderTypes.entityTranslucentEmissive(tex);
        }
        return CRACK_TYPES[f];
    }

    /**
     * 灰朽掩模叠层色：0.1 秒起渐显。
     */
    public static int charColor(LivingEntityRenderState state) {
        float t = of(state);
        if (t < 0f) return 0;
        // Fades in from 0.1 s to 1.0 s and is capped at 0.9 alpha.
        float a = Mth.clamp((t - 0.1f) / 0.9f, 0f, 1f);
        return ARGB.colorFromFloat(a * 0.9f, 1f, 1f, 1f);
    }

    /**
     * 灰朽掩模渲染类型。
     */
    public static RenderType charType(Identifier skin) {
        RenderType m = masked(skin, CHAR, false);
        if (m != null) return m;
        if (charType == null) {
            charType = RenderTypes.entityTranslucent(CHAR);
        }
        return charType;
    }

    /// 皮肤形状遮罩缓存：按皮肤取纹素区域 + 按纹理缓存切罩渲染类型 + 久置逐出
    private static final long KEEP_NS = 10_000_000_000L; // 僻置十秒放之
    private static final int SOLID_ALPHA = 26;            // 纹素占空阈
    /**
     * MASKED is keyed by skin; SOURCES is keyed by overlay texture, so every skin's masks read the
     * same decoded image.
     */
    private static final Map<Identifier, Masked> MASKED = new HashMap<>();
    private static final Map<Identifier, NativeImage> SOURCES = new HashMap<>(); // 泥裂源图缓存（罩间共享）
    /**
     * Gives each generated mask texture a unique id.
     */
    private static int maskSeq;

    /**
     * solid stays null when the skin has no transparent texel or could not be read; types may map
     * a texture to null after a failed build; ids lists registered textures to release.
     */
    private static final class Masked {
        int w, h;                                              // 遮罩区尺寸
        boolean[] solid;                                       // 纹素是否不透明
        final Map<Identifier, RenderType> types = new HashMap<>();
        final List<Identifier> ids = new ArrayList<>();
        long used;
    }

    /**
     * 清空计时与遮罩缓存；纹理释放与源图关闭交由主线程执行。
     */
    public static void clear() {
        START.clear();
        STATE.clear();
        if (MASKED.isEmpty() && SOURCES.isEmpty()) {
            return;
        }
        // Ids and images are copied out before the maps are cleared so the deferred task still
        // holds them.
        List<Identifier> ids = new ArrayList<>();
        MASKED.values().forEach(m -> ids.addAll(m.ids));
        List<NativeImage> sources = new ArrayList<>(SOURCES.values());
        MASKED.clear();
        SOURCES.clear();
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            ids.forEach(mc.getTextureManager()::release);
            sources.forEach(NativeImage::close);
        });
    }

    /**
     * 按皮肤不透明区域裁切纹理并缓存其渲染类型；皮肤无镂空或读取失败时返回 null。
     */
    private static RenderType masked(Identifier skin, Identifier tex, boolean emissive) {
        long now = System.nanoTime();
        Masked m = MASKED.get(skin);
        if (m == null) {
            // Eviction only runs when a new skin entry is about to be added.
            evict(now);
            m = new Masked();
            try {
                readMask(skin, m);
            } catch (Exception e) {
                Ronova.LOGGER.warn("ash mask {}: {}", skin, e.toString());
            }
            MASKED.put(skin, m);
        }
        m.used = now;
        if (m.solid == null) {
            return null;
        }
        // containsKey is used because a cached null, from a failed build, must be returned without
        // retrying.
        if (m.types.containsKey(tex)) {
            return m.types.get(tex);
        }
        RenderType type = null;
        try {
            NativeImage src = SOURCES.get(tex);
            if (src == null) {
                try (InputStream in = Minecraft.getInstance().getResourceManager().open(tex)) {
                    src = NativeImage.read(in);
                }
                SOURCES.put(tex, src);
            }
            // 输出取两者较大尺寸，仅在皮肤不透明处拷贝纹理像素
            int w = Math.max(src.getWidth(), m.w), h = Math.max(src.getHeight(), m.h);
            NativeImage out = new NativeImage(w, h, true);
            for (int y = 0; y < h; y++) {
                int my = y * m.h / h, sy = y * src.getHeight() / h;
                for (int x = 0; x < w; x++) {
                    // Row-major index into the mask, scaled from output to mask coordinates.
                    if (m.solid[x * m.w / w + my * m.w]) {
                        out.setPixel(x, y, src.getPixel(x * src.getWidth() / w, sy));
                    }
                }
            }
            Identifier id = Ronova.id("ash_mask/" + (maskSeq++));
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, out));
            m.ids.add(id);
            type = emissive ? RenderTypes.entityTranslucentEmissive(id) : RenderTypes.entityTranslucent(id);
        } catch (Exception e) {
            Ronova.LOGGER.warn("ash mask {} for {}: {}", tex, skin, e.toString());
        }
        // Stored even when null, so a failed texture is not retried for this skin.
        m.types.put(tex, type);
        return type;
    }

    /**
     * Drops skin entries idle for at least KEEP_NS and releases their textures; source images are
     * closed only once no skin entry remains, since surviving entries may build new masks from
     * them.
     */
    private static void evict(long now) {
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        MASKED.values().removeIf(m -> {
            if (now - m.used < KEEP_NS) return false;
            m.ids.forEach(tm::release);
            return true;
        });
        if (MASKED.isEmpty()) {
            SOURCES.values().forEach(NativeImage::close);
            SOURCES.clear();
        }
    }

    /**
     * 读皮肤 alpha：取已上传之动态纹理或原件流，逐纹素占/空。
     */
    private static void readMask(Identifier skin, Masked m) throws IOException {
        Minecraft mc = Minecraft.getInstance();
        NativeImage img;
        boolean own = false;
        // An uploaded DynamicTexture's pixels are read in place and not owned; own marks only an
        // image decoded here, which is closed in the finally.
        if (mc.getTextureManager().getTexture(skin) instanceof DynamicTexture d && d.getPixels() != null) {
            img = d.getPixels();
        } else {
            Optional<Resource> res = mc.getResourceManager().getResource(skin);
            // A missing resource leaves solid null, so the skin gets no mask.
            if (res.isEmpty()) return;
            try (InputStream in = res.get().open()) {
                img = NativeImage.read(in);
            }
            own = true;
        }
        try {
            int w = img.getWidth(), h = img.getHeight();
            boolean[] solid = new boolean[w * h];
            boolean holes = false; // 无镂空则不设遮罩
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Alpha below 26 counts as a hole.
                    solid[x + y * w] = ARGB.alpha(img.getPixel(x, y)) >= SOLID_ALPHA;
                    holes |= !solid[x + y * w];
                }
            }
            // A fully opaque skin keeps solid null and uses the unmasked render types.
            if (holes) {
                m.w = w;
                m.h = h;
                m.solid = solid;
            }
        } finally {
            if (own) img.close();
        }
    }

    public static float of(LivingEntityRenderState state) {
        Float t = STATE.get(state);
        // -1 marks a state with no recorded death time.
        return t == null ? -1f : t;
    }

    /**
     * 抽取期登记：实体未死且计时已过 0.4 秒则取消计时；记录渲染态计时，并去掉原版死亡倾倒与红色覆盖。
     */
    public static void extract(LivingEntity entity, LivingEntityRenderState state) {
        int entityId = entity.getId();
        // The timer is kept for its first 0.4 s even when the entity is not dead or dying.
        if (!entity.isDeadOrDying() && age(entityId) > 0.4f) {
            end(entityId);
        }
        float t = age(entityId);
        if (t < 0f) {
            // Removed so a reused state object does not keep an old death time.
            STATE.remove(state);
            return;
        }
        STATE.put(state, t);
        // Zero deathTime stops the vanilla death tip-over, leaving the shape change to collapse.
        state.deathTime = 0f;
        // 去其红覆盖，任朽灰呈之
        state.hasRedOverlay = false;
    }

}
