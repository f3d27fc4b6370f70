package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.platform.NativeImage;

import dev.mian.ronova.Ronova;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

// reads the totem texture into a pixel grid: a voxel model for the world, petrol tiles over the pool
// pixels in the gui and on the model.
public final class TotemSealModel {
    private TotemSealModel() {}

    //  textures
    private static final Identifier TEX = Identifier.withDefaultNamespace("textures/item/totem_of_undying.png");
    private static final Identifier WHITE = dev.mian.ronova.Ronova.id("textures/entity/fx/white.png");
    private static final Identifier PETROL = dev.mian.ronova.Ronova.id("textures/entity/fx/petrol.png");

    //  image; inner: true=pool pixel
    private static int[] argb;
    private static boolean[] inner;
    private static int width, height;
    private static boolean tried;

    private static boolean load() {
        // Loading is tried only once, so a failure is not retried every frame until reload()
        // clears the flag.
        if (tried) return argb != null;
        tried = true;
        try {
            var res = Minecraft.getInstance().getResourceManager().getResource(TEX);
            if (res.isEmpty()) return false;
            try (var in = res.get().open(); var img = NativeImage.read(in)) {
                width = img.getWidth(); height = img.getHeight();
                argb = new int[width * height];
                inner = new boolean[width * height];
                for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
                    int c = img.getPixel(x, y);
                    argb[y * width + x] = c;
                    // pool pixel: opaque, bright, and not green-heavy (g <= r)
                    float r = (c >> 16 & 0xff) / 255f, g = (c >> 8 & 0xff) / 255f, b = (c & 0xff) / 255f;
                    float L = 0.3f * r + 0.59f * g + 0.11f * b;
                    // A pool pixel has alpha above 16, luminance (0.3/0.59/0.11 weights) above
                    // 0.47, and green no higher than red.
                    inner[y * width + x] = (c >>> 24) > 16 && L > 0.47f && g <= r;
                }
                // eye: opaque, distinctly green-heavy pixels. a pixel with eye pixels both to its right
                // and below it is dropped from the pool.
                boolean[] eye = new boolean[width * height];
                for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
                    int c = argb[y * width + x];
                    // Eye pixels are those whose green exceeds red by more than 30.
                    eye[y * width + x] = (c >>> 24) > 16 && ((c >> 8 & 0xff) > (c >> 16 & 0xff) + 30);
                }
                // Removal reads eye, not inner, so the result does not depend on scan order.
                for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
                    boolean right = x + 1 < width && eye[y * width + x + 1];
                    boolean below = y + 1 < height && eye[(y + 1) * width + x];
                    if (right && below) inner[y * width + x] = false;
                }
            }
        } catch (Exception e) {
            Ronova.LOGGER.warn("totem texture: {}", e.toString());
            // A null argb marks failure. Every caller checks load() before touching inner.
            argb = null;
        }
        return argb != null;
    }

    /** re-read the icon on next use. **/
    public static void reload() { tried = false; argb = null; }

    private static boolean solid(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) return false;
        // Uses the same alpha cutoff as the pool test. Out-of-bounds counts as empty, so edge
        // voxels get side faces.
        return (argb[y * width + x] >>> 24) > 0x10;
    }

    //  iris translucent type when shaders are on, else soft
    private static net.minecraft.client.renderer.rendertype.RenderType opaque(Identifier tex) {
        var ti = FxTypes.shadersOn() ? FxTypes.transIris(tex) : null;
        return ti != null ? ti : FxTypes.soft(tex);
    }

    //  gui: petrol fills the pool pixels up to a wavy waterline that rises with 'paint'.

    public static void guiPaint(GuiGraphicsExtractor g, float t, float paint, float a) {
        if (!load() || a < 0.01f || paint <= 0f) return;
        int am = Math.min(255, (int) (255 * a));
        // paintY runs from -1.5 at paint 0 to height + 1.5 at paint 1. The ±0.9 ripple on surf
        // therefore starts fully below the line and ends fully covered. Example: height 16 gives
        // -1.5..17.5.
        float paintY = paint * (height + 3) - 1.5f;
        // Offsets wrap at 256, the size of the petrol texture.
        int poolU = (int) (t * 9f) % 256, poolV = (int) (t * 6.5f) % 256;
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            if (!inner[y * width + x]) continue;
            // Height above the bottom row, plus a moving ripple.
            float surf = (height - 1 - y) + 0.9f * Mth.sin(x * 1.3f + t * 3f);
            if (surf > paintY) continue;
            int ux = x - width / 2, uy = y - height / 2;
            // One 1x1 blit per pool pixel, centred on the pose origin, sampling a 14x14 patch of
            // the petrol texture.
            g.blit(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, PETROL,
                    ux, uy, poolU + x * 14, poolV + y * 14, 1, 1, 14, 14, 256, 256, ARGB.color(am, 255, 255, 255));
            // Foam fades out over 1.6 units below the waterline and is not drawn once paint
            // reaches 1.
            float foam = 1f - Mth.clamp((paintY - surf) / 1.6f, 0f, 1f);
            if (foam > 0.02f && paint < 1f)  // white foam riding the surface while filling
                g.fill(ux, uy, ux + 1, uy + 1, ARGB.color((int) (am * foam * 0.85f), 255, 250, 240));
        }
    }

    //  world: the voxel model.

    /**
     * submit the voxel totem into the level queue. {@code c} = world centre, rotated by {@code yaw} and {@code roll}.
     */
    public static void submit(LevelRenderHooks.Context ctx, Vec3 cam, Vec3 c, float yaw, float roll, float size, float k, float t, int order) {
        if (!load()) return;
        var m = new org.joml.Matrix4f().translate((float) (c.x - cam.x), (float) (c.y - cam.y), (float) (c.z - cam.z))
                .rotateY(yaw).rotateZ(roll);
        layers(ctx, m, size, k, t, order, false);
        // additive glow pass on top when iris needs it
        if (FxTypes.additiveIris()) layers(ctx, m, size, k, t, order + 3, true);
    }

    private static void layers(LevelRenderHooks.Context ctx, org.joml.Matrix4f m, float size, float k, float t, int order, boolean glow) {
        // The glow pass repeats everything at 22% brightness.
        float kk = glow ? 0.22f : 1f;

        //  layer 1: the voxel model. lit when glowing, else opaque()
        float ps = size / width;
        float dep = ps * 0.5f;
        float mx = width / 2f, my = height / 2f;
        float maxD = (float) Math.hypot(mx, my);
        ctx.submitNodeCollector().order(order).submitCustomGeometry(
                new com.mojang.blaze3d.vertex.PoseStack(),
                glow ? FxTypes.lit(WHITE) : opaque(WHITE), (pose, vc) -> {
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
                if (!solid(x, y)) continue;
                int c = argb[y * width + x];
                float r = (c >> 16 & 0xff) / 255f, gg = (c >> 8 & 0xff) / 255f, b = (c & 0xff) / 255f;
                // pool pixels brighten while the wave front passes over them
                if (inner[y * width + x]) {
                    float D = (float) Math.hypot(x + 0.5f - mx, y + 0.5f - my);
                    // Same front as wave(). It reaches the far corner when k * 1.35 = 1 (k ≈ 0.74)
                    // and is full there at k ≈ 0.93.
                    float front = Mth.clamp((k * 1.35f - D / maxD) / 0.25f, 0f, 1f);
                    // Brightens only while the front is passing, peaking at +0.6 when front is
                    // 0.5.
                    float wave = front > 0f && front < 1f ? (float) Math.sin(front * Math.PI) * 0.6f : 0f;
                    r = Math.min(1f, r + wave);
                    gg = Math.min(1f, gg + wave * 0.9f);
                    b = Math.min(1f, b + wave * 0.8f);
                }
                float x0 = (x - mx) * ps, x1 = x0 + ps;
                // Image rows go down and model y goes up.
                float y1 = (my - y) * ps, y0 = y1 - ps;
                // Side faces are emitted only where the neighbour is not solid. Row y + 1 lies
                // below, so it gates the bottom face.
                cube(pose, vc, m, x0, y0, -dep, x1, y1, dep, r * kk, gg * kk, b * kk,
                        !solid(x - 1, y), !solid(x + 1, y), !solid(x, y + 1), !solid(x, y - 1));
            }
        });

        //  layer 2: two petrol film layers over the pool pixels, revealed by the wave as k grows
        if (k <= 0.001f) return;
        var petrol = glow ? FxTypes.lit(PETROL) : opaque(PETROL);
        // Films sit just off the voxel faces to avoid z-fighting, with the second layer further
        // out.
        float ed = ps * 0.02f;
        for (int ld = 0; ld < 2; ld++) {
            final int ly = ld;
            ctx.submitNodeCollector().order(order + 1 + ld).submitCustomGeometry(
                    new com.mojang.blaze3d.vertex.PoseStack(), petrol, (pose, vc) -> {
                // uv drift from two detuned sines per layer; the second layer is smaller and half as strong
                float scale = ly == 0 ? 0.55f : 0.4f;
                // The windows stay inside the texture. Layer 0 spans 0.025..0.425 plus 0.55, at
                // most 0.975. Layer 1 spans 0.02..0.58 plus 0.4, at most 0.98.
                float vu = ly == 0 ? 0.225f + 0.20f * Mth.sin(t * 0.13f) : 0.30f + 0.28f * Mth.sin(-t * 0.17f + 1f);
                float vv = ly == 0 ? 0.225f + 0.20f * Mth.cos(t * 0.11f) : 0.30f + 0.28f * Mth.cos(t * 0.15f + 2f);
                float aMult = ly == 0 ? 1f : 0.5f;
                for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
                    if (!inner[y * width + x]) continue;
                    float aa = wave(x, y, k, mx, my, maxD) * aMult * kk;
                    if (aa < 0.01f) continue;
                    float x0 = (x - mx) * ps, x1 = x0 + ps;
                    float y1 = (my - y) * ps, y0 = y1 - ps;
                    // each texel samples its part of a scaled, drifting window of the petrol texture
                    float u0 = vu + x * scale / width, u1 = vu + (x + 1) * scale / width;
                    float v0p = vv + y * scale / height, v1p = vv + (y + 1) * scale / height;
                    float zf = dep + ed * (1 + ly);
                    // front
                    tex(pose, vc, m, x0, y0, zf, u0, v1p, aa); tex(pose, vc, m, x1, y0, zf, u1, v1p, aa);
                    tex(pose, vc, m, x1, y1, zf, u1, v0p, aa); tex(pose, vc, m, x0, y1, zf, u0, v0p, aa);
                    // front reversed, then the back side in both windings
                    tex(pose, vc, m, x0, y1, zf, u0, v0p, aa); tex(pose, vc, m, x1, y1, zf, u1, v0p, aa);
                    tex(pose, vc, m, x1, y0, zf, u1, v1p, aa); tex(pose, vc, m, x0, y0, zf, u0, v1p, aa);
                    tex(pose, vc, m, x1, y0, -zf, u1, v1p, aa); tex(pose, vc, m, x0, y0, -zf, u0, v1p, aa);
                    tex(pose, vc, m, x0, y1, -zf, u0, v0p, aa); tex(pose, vc, m, x1, y1, -zf, u1, v0p, aa);
                    tex(pose, vc, m, x1, y1, -zf, u1, v0p, aa); tex(pose, vc, m, x0, y1, -zf, u0, v0p, aa);
                    tex(pose, vc, m, x0, y0, -zf, u0, v1p, aa); tex(pose, vc, m, x1, y0, -zf, u1, v1p, aa);
                }
            });
        }
    }

    /**
     * wave front spreading out from the centre as k grows, 0..1 per pixel
     */
    private static float wave(int x, int y, float k, float mx, float my, float maxD) {
        float d = (float) Math.hypot(x + 0.5f - mx, y + 0.5f - my) / maxD;     // 0 centre -> 1 far corner
        return Mth.clamp((k * 1.35f - d) / 0.25f, 0f, 1f);
    }

    /**
     * Scratch vector, overwritten by each vertex and read at once.
     */
    private static final org.joml.Vector3f VEC = new org.joml.Vector3f();

    private static void tex(com.mojang.blaze3d.vertex.PoseStack.Pose pose, com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f m,
                            float x, float y, float z, float u, float v, float a) {
        m.transformPosition(x, y, z, VEC);
        vc.addVertex(pose, VEC.x, VEC.y, VEC.z).setColor(1f, 1f, 1f, a).setUv(u, v)
                .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0).setNormal(pose, 0, 1, 0);   // fullbright
    }

    /**
     * one voxel: front and back faces always, shaded side faces only where exposed.
     */
    private static void cube(com.mojang.blaze3d.vertex.PoseStack.Pose pose, com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f m,
                             float x0, float y0, float z0, float x1, float y1, float z1, float r, float g, float b,
                             boolean neg, boolean pos, boolean bot, boolean top) {
        // Front and back faces are always emitted. Only sides are culled by neighbours.
        face(pose, vc, m, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, r, g, b);        // +z
        face(pose, vc, m, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, r, g, b);        // -z
        float sr = r * 0.75f, sg = g * 0.75f, sb = b * 0.75f;                       // cheap shade steps
        if (neg) face(pose, vc, m, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, sr, sg, sb);
        if (pos) face(pose, vc, m, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, sr, sg, sb);
        if (top) face(pose, vc, m, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, sr, sg, sb);
        if (bot) face(pose, vc, m, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, sr, sg, sb);
    }

    /**
     * quad in both windings
     */
    private static void face(com.mojang.blaze3d.vertex.PoseStack.Pose pose, com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f m,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float r, float g, float b) {
        // Emitted once in each winding so the face shows from both sides.
        vtx(pose, vc, m, ax, ay, az, r, g, b);
        vtx(pose, vc, m, bx, by, bz, r, g, b);
        vtx(pose, vc, m, cx, cy, cz, r, g, b);
        vtx(pose, vc, m, dx, dy, dz, r, g, b);
        vtx(pose, vc, m, dx, dy, dz, r, g, b);   // back
        vtx(pose, vc, m, cx, cy, cz, r, g, b);
        vtx(pose, vc, m, bx, by, bz, r, g, b);
        vtx(pose, vc, m, ax, ay, az, r, g, b);
    }

    private static void vtx(com.mojang.blaze3d.vertex.PoseStack.Pose pose, com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f m,
                            float x, float y, float z, float r, float g, float b) {
        m.transformPosition(x, y, z, VEC);
        // uv at the middle of the white texture; the vertex colour carries the pixel colour
        vc.addVertex(pose, VEC.x, VEC.y, VEC.z).setColor(r, g, b, 1f).setUv(0.5f, 0.5f)
                .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0).setNormal(pose, 0, 1, 0);   // up normal
    }
}
