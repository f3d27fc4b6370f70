package dev.mian.ronova.client.skills;

import dev.mian.ronova.ability.RonovaAfterlife;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.blockentity.AbstractEndPortalRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Draws a dimension as a small portal: a ring of frame blocks around the portal's inside. Mod
 * dimensions use their own portal block sprite and a frame block (learned, from the per-namespace
 * table below, or found by name); the Nether, the End, the Overworld and the afterlife get
 * dedicated looks.
 */
final class WorldPortalIcon {
    /** @param eye the end-frame eye overlay, or null for a plain frame */
    private record Look(TextureAtlasSprite frame, Inner inner, TextureAtlasSprite portal,
            TextureAtlasSprite eye) {
        /**
         * Shorthand for looks without an end-frame eye overlay.
         */
        Look(TextureAtlasSprite frame, Inner inner, TextureAtlasSprite portal) {
            this(frame, inner, portal, null);
        }
    }

    /**
     * How the opening is filled: SPRITE tiles the portal sprite, END uses the end-portal pipeline,
     * SKY paints a sky over grass.
     */
    private enum Inner { SPRITE, END, SKY }

    /** Frame shell block by namespace, used when no frame block has been learned for it. */
    private static final Map<String, String> FRAMES = Map.of(
            "chronodawn", "chronodawn:clockstone_block",
            "the_sift", "minecraft:reinforced_deepslate",
            "aether", "minecraft:glowstone",
            "twilightforest", "minecraft:grass_block",
            "undergarden", "minecraft:stone_bricks",
            "blue_skies", "minecraft:stone_bricks");
    /**
     * Looks by dimension. A null value records that the dimension has no portal look.
     */
    private static final Map<ResourceKey<Level>, Look> CACHE = new HashMap<>();

    private WorldPortalIcon() {
    }

    /**
     * Empties only the look cache; portal blocks found by portalBlock() stay cached.
     */
    static void clear() {
        CACHE.clear();
    }

    /** Draws a portal frame filled with the dimension (or the afterlife) look; false = no portal look. */
    static boolean draw(GuiGraphicsExtractor gui, ResourceKey<Level> key, float x, float y,
            float size, int alpha, int dim) {
        // The afterlife is drawn directly and never enters the cache.
        if (key.equals(RonovaAfterlife.KEY)) {
            drawAfterlife(gui, x, y, size, alpha, dim);
            return true;
        }
        // containsKey is used rather than a null check, so a cached null result counts as a hit
        // and find() is not rerun for it.
        if (!CACHE.containsKey(key)) {
            CACHE.put(key, find(key));
        }
        Look look = CACHE.get(key);
        if (look == null) {
            return false;
        }
        int col = ARGB.color(alpha, dim, dim, dim);
        gui.pose().pushMatrix();
        gui.pose().translate(x, y);
        // Handled before the scale below because drawEnd applies its own scale; the matrix pushed
        // above still has to be popped here.
        if (look.inner() == Inner.END) {
            drawEnd(gui, look, size, col); // the End look draws its own frame
            gui.pose().popMatrix();
            return true;
        }
        // All shapes are laid out in a 34-unit box centred on (x, y). The frame spans -16..16,
        // which leaves one unit of margin on each side; with size 68, each unit is two pixels.
        gui.pose().scale(size / 34f, size / 34f);
        switch (look.inner()) {
            case SPRITE -> {
                // tile the portal sprite across the opening, animation included
                for (int ty = -12; ty < 12; ty += 8) {
                    for (int tx = -12; tx < 12; tx += 8) {
                        // Tiles start at -12, -4 and 4, so a 3×3 grid of 8-unit tiles fills the
                        // 24-unit opening exactly. The 225/255 factor keeps the portal slightly
                        // see-through: alpha 255 becomes 225.
                        gui.blitSprite(RenderPipelines.GUI_TEXTURED, look.portal(), tx, ty, 8, 8,
                                ARGB.color(alpha * 225 / 255, dim, dim, dim));
                    }
                }
            }
            case SKY -> {
                // The sky gradient runs top to bottom; the green strip drawn next covers the
                // bottom four units as ground.
                gui.fillGradient(-12, -12, 12, 12,
                        ARGB.color(alpha, 70 * dim / 255, 130 * dim / 255, 230 * dim / 255),
                        ARGB.color(alpha, 185 * dim / 255, 220 * dim / 255, 250 * dim / 255));
                gui.fill(-12, 8, 12, 12,
                        ARGB.color(alpha, 80 * dim / 255, 165 * dim / 255, 60 * dim / 255));
            }
            default -> {
            }
        }
        // ring of frame blocks standing just outside the portal opening
        for (int i = -16; i < 16; i += 4) {
            gui.blitSprite(RenderPipelines.GUI_TEXTURED, look.frame(), i, -16, 4, 4, col);
            gui.blitSprite(RenderPipelines.GUI_TEXTURED, look.frame(), i, 12, 4, 4, col);
            // Top and bottom rows each lay 8 tiles across -16..16. The side columns skip -16 and
            // 12 because those corner tiles are already drawn, giving 6 per side and 28 tiles in
            // all.
            if (i > -16 && i < 12) {
                gui.blitSprite(RenderPipelines.GUI_TEXTURED, look.frame(), -16, i, 4, 4, col);
                gui.blitSprite(RenderPipelines.GUI_TEXTURED, look.frame(), 12, i, 4, 4, col);
            }
        }
        gui.pose().popMatrix();
        return true;
    }

    /**
     * The afterlife's doorway: a dark frame with a gold top rim, light bands widening downward
     * inside a gold outline, and a floor slab below.
     */
    private static void drawAfterlife(GuiGraphicsExtractor gui, float x, float y, float size,
            int alpha, int dim) {
        gui.pose().pushMatrix();
        gui.pose().translate(x, y);
        gui.pose().scale(size / 34f, size / 34f);
        gui.fill(-15, -16, 15, 16, tint(alpha, dim, 40, 30, 48));        // dark frame
        gui.fill(-15, -16, 15, -15, tint(alpha, dim, 230, 170, 40));     // gold top rim
        // bands widening downward: gold outlines first, then the light gradient fill
        final int[][] bands = {{-13, -11, 1}, {-11, -8, 2}, {-8, -4, 4}, {-4, 13, 6}};
        // Each band is {top, bottom, half width}. Outlines are 2 units wider on each side and
        // start 2 units higher, and the fills drawn after them cover all but that rim.
        for (int[] b : bands) {
            gui.fill(-b[2] - 2, b[0] - 2, b[2] + 2, b[1], tint(alpha, dim, 236, 178, 46));
        }
        for (int[] b : bands) {
            // k maps y from -13..13 onto 0..1; a top of -4 gives 9/26 ≈ 0.35 and green 250 - 14 =
            // 236. Each band's bottom equals the next band's top, so the gradient runs on without
            // a step.
            float k0 = (b[0] + 13) / 26f;
            float k1 = (b[1] + 13) / 26f;
            gui.fillGradient(-b[2], b[0], b[2], b[1],
                    tint(alpha, dim, 255, (int) (250 - 40 * k0), (int) (252 - 25 * k0)),
                    tint(alpha, dim, 255, (int) (250 - 40 * k1), (int) (252 - 25 * k1)));
        }
        gui.fill(-11, 13, 11, 14, tint(alpha, dim, 150, 140, 150));      // floor slab
        gui.fill(-13, 14, 13, 16, tint(alpha, dim, 115, 105, 118));
        gui.pose().popMatrix();
    }

    /**
     * Scales each channel by dim/255: dim 255 keeps the colour, while dim 128 turns 230 into 115.
     */
    private static int tint(int alpha, int dim, int r, int g, int b) {
        return ARGB.color(alpha, r * dim / 255, g * dim / 255, b * dim / 255);
    }

    /** The End look reuses vanilla's {@code end_portal} pipeline, filled with its sky + portal
     *  textures, plus end-frame blocks with their eye overlay. */
    private static void drawEnd(GuiGraphicsExtractor gui, Look look, float size, int col) {
        // This only scales: draw() has already translated and pushed the matrix, and pops it
        // afterwards.
        gui.pose().scale(size / 34f, size / 34f);
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        AbstractTexture sky = tm.getTexture(AbstractEndPortalRenderer.END_SKY_LOCATION);
        AbstractTexture portal = tm.getTexture(AbstractEndPortalRenderer.END_PORTAL_LOCATION);
        gui.fill(RenderPipelines.END_PORTAL,
                TextureSetup.doubleTexture(sky.getTextureView(), sky.getSampler(),
                        portal.getTextureView(), portal.getSampler()),
                -9, -9, 9, 9);
        // Three 6-unit tiles per side at -9, -3 and 3 span the 18-unit opening; the corner squares
        // stay empty.
        for (int i = -9; i < 9; i += 6) {
            int[][] at = {{i, -15}, {i, 9}, {-15, i}, {9, i}};
            for (int[] p : at) {
                gui.blitSprite(RenderPipelines.GUI_TEXTURED, look.frame(), p[0], p[1], 6, 6, col);
                if (look.eye() != null) {
                    gui.pose().pushMatrix();
                    // A 24-unit sprite at 0.25 scale covers 6 units, the whole tile, centred on
                    // it.
                    gui.pose().translate(p[0] + 3, p[1] + 3);
                    gui.pose().scale(0.25f, 0.25f);
                    // clip the enlarged eye sprite to its part of the block tile
                    gui.enableScissor(-6, -6, 6, 6);
                    gui.blitSprite(RenderPipelines.GUI_TEXTURED, look.eye(), -12, -12, 24, 24, col);
                    gui.disableScissor();
                    gui.pose().popMatrix();
                }
            }
        }
    }

    private static Look find(ResourceKey<Level> key) {
        if (key.equals(Level.NETHER)) {
            return new Look(sprite(Blocks.OBSIDIAN), Inner.SPRITE, sprite(Blocks.NETHER_PORTAL));
        }
        if (key.equals(Level.END)) {
            return new Look(atlas("block/end_portal_frame_top"), Inner.END, null,
                    atlas("block/end_portal_frame_eye"));
        }
        if (key.equals(Level.OVERWORLD)) {
            return new Look(sprite(Blocks.OAK_LOG), Inner.SKY, null);
        }
        String ns = key.identifier().getNamespace();
        Block portal = portalBlock(ns);
        // sprite() yields null for a missing texture, which counts as having no portal block.
        TextureAtlasSprite ps = portal == null ? null : sprite(portal);
        if (ps == null) {
            return null; // no portal block → nothing to frame
        }
        // Frame shell: learned frame first, then the per-namespace table, then any mod block
        // resembling a portal frame, then obsidian.
        Block frame = PortalFrameLearner.learned(ns);
        if (frame == null && FRAMES.containsKey(ns)) {
            frame = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(FRAMES.get(ns))).orElse(null);
        }
        if (frame == null) {
            // The first match in registry order wins.
            for (Block b : BuiltInRegistries.BLOCK) {
                Identifier id = BuiltInRegistries.BLOCK.getKey(b);
                if (id.getNamespace().equals(ns)
                        && (id.getPath().contains("portal_frame") || id.getPath().endsWith("_frame"))) {
                    frame = b;
                    break;
                }
            }
        }
        TextureAtlasSprite fs = frame == null ? null : sprite(frame);
        // Obsidian also stands in when the chosen frame block has no texture.
        return new Look(fs != null ? fs : sprite(Blocks.OBSIDIAN), Inner.SPRITE, ps);
    }

    private static final Map<String, Block> PORTALS = new HashMap<>();

    /** The namespace's own portal block ({@code <ns>:*portal*}, frames excluded), cached. */
    static Block portalBlock(String ns) {
        // A null result is cached too, so a namespace without a portal block is scanned only once.
        if (PORTALS.containsKey(ns)) {
            return PORTALS.get(ns);
        }
        Block portal = null;
        for (Block b : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(b);
            String p = id.getPath();
            // Frame blocks are skipped so a portal_frame block is never taken for the portal
            // itself.
            if (id.getNamespace().equals(ns) && p.contains("portal") && !p.contains("frame")
                    && (portal == null
                    || better(p, BuiltInRegistries.BLOCK.getKey(portal).getPath()))) {
                portal = b;
            }
        }
        PORTALS.put(ns, portal);
        return portal;
    }

    /** Canonical beats overspecific: "<name>_portal" (the portal itself), then shorter names. */
    private static boolean better(String p, String cur) {
        // "x_portal" beats "x_portal_block". Between two names that both end in portal the shorter
        // wins, and a tie keeps the one met first in registry order.
        boolean pEndsPortal = p.endsWith("portal");
        boolean curEndsPortal = cur.endsWith("portal");
        return pEndsPortal != curEndsPortal ? pEndsPortal : p.length() < cur.length();
    }

    private static TextureAtlasSprite atlas(String path) {
        TextureAtlasSprite s = Minecraft.getInstance().getAtlasManager()
                .getAtlasOrThrow(AtlasIds.BLOCKS).getSprite(Identifier.withDefaultNamespace(path));
        // The atlas returns the missing-texture sprite rather than failing; mapping it to null
        // lets callers fall back.
        return s.contents().name().equals(MissingTextureAtlasSprite.getLocation()) ? null : s;
    }

    private static TextureAtlasSprite sprite(Block b) {
        TextureAtlasSprite s = Minecraft.getInstance().getModelManager().getBlockStateModelSet()
                .getParticleMaterial(b.defaultBlockState()).sprite();
        // This is the same missing-texture check as atlas(), applied to a block's particle sprite.
        return s.contents().name().equals(MissingTextureAtlasSprite.getLocation()) ? null : s;
    }
}
