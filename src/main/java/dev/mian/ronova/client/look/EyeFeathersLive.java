package dev.mian.ronova.client.look;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.CommandEncoder;

import dev.mian.ronova.Ronova;

import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

/**
 * Animates regions of a texture live: a worker thread crossfades frames read
 * from an atlas into back buffers, and the render thread uploads them into the
 * texture.
 *
 * <p>Any failure leaves the animation off.
 */
public final class EyeFeathersLive {

    /** Where an atlas keeps its frames, where they go, and how fast they turn. */
    public interface EyeFeathersAtlas {
        /** Number of cell sets. */
        int count();
        /** x0, y0, x1, y1 of each frame in the atlas. */
        int[][] frameCells(int frame);
        /** Target x, y in the texture of the two live regions. */
        int[][] liveCells(int frame);
        /** Frames per second. */
        float fps();
    }

    /** The frames and their target cells for one set. */
    private static final class Cells {
        int w, h;
        int[][] frames; // frame pixels from the atlas
        int[][] live; // the two live regions' target corners
        NativeImage[][] buf; // [side][back buffer], reused across pushes
    }

    private final String atlasPath;
    private final Identifier texture;
    private final String name;

    private static final long   PERIOD_NS = 25_000_000; // push every 25 ms
    private static final long   IDLE_NS   = 2_000_000_000L; // idle past 2 s without a caller

    private volatile Cells[] cells;

    private float fps = 16f;

    private volatile long wantNs; // last caller, for the idle check
    private volatile boolean pending; // back buffer waiting upload
    /**
     * The buffer index the worker fills and the render thread uploads; flipped only after a
     * successful upload.
     */
    private volatile int back = 1;
    private Thread worker;
    private volatile boolean failed;
    private boolean uploadedOnce;
    private boolean starting;

    public EyeFeathersLive(String atlasPath, Identifier texture, String name) {
        this.atlasPath = atlasPath;
        this.texture = texture;
        this.name = name;
    }

    /** Start the worker if needed; true once the live cells hold a frame. */
    public boolean want(EyeFeathersAtlas atlas) {
        // Stamped on every call, even after failure, so the worker's idle check sees live callers.
        wantNs = System.nanoTime();
        if (failed) return false;
        if (cells == null) {
            // starting never resets, so at most one worker is ever started per instance.
            if (!starting) {
                starting = true;
                worker = new Thread(() -> {
                    if (init(atlas)) run();
                    else failed = true;
                }, name);
                worker.setDaemon(true);
                worker.start();
            }
            return false;
        }
        // Uploads happen only on the caller's thread, where the command encoder is used.
        if (pending) upload();
        return uploadedOnce;
    }

    private boolean init(EyeFeathersAtlas atlas) {
        try (InputStream in = EyeFeathersLive.class.getResourceAsStream(atlasPath)) {
            if (in == null) { Ronova.LOGGER.error("eye feathers live: atlas missing"); return false; }
            NativeImage img = NativeImage.read(in);
            int aw = img.getWidth();
            int[] px = img.getPixelsABGR();
            img.close();
            Cells[] out = new Cells[atlas.count()];
            for (int f = 0; f < out.length; f++) {
                int[][] fc = atlas.frameCells(f);
                int[][] lc = atlas.liveCells(f);
                Cells c = new Cells();
                // Every frame in a set is taken to be the size of its first cell, e.g. 10,4,18,10
                // gives 8 by 6.
                c.w = fc[0][2] - fc[0][0];
                c.h = fc[0][3] - fc[0][1];
                c.frames = new int[fc.length][c.w * c.h];
                for (int k = 0; k < fc.length; k++) {
                    for (int j = 0; j < c.h; j++)
                        System.arraycopy(px, (fc[k][1] + j) * aw + fc[k][0], c.frames[k], j * c.w, c.w);
                }
                // Only the first two live targets are used, one per side.
                c.live = new int[][]{{lc[0][0], lc[0][1]}, {lc[1][0], lc[1][1]}};
                c.buf = new NativeImage[2][2];
                for (int side = 0; side < 2; side++)
                    for (int b = 0; b < 2; b++) c.buf[side][b] = new NativeImage(c.w, c.h, false);
                out[f] = c;
            }
            fps = atlas.fps();
            // Published last through the volatile field, so want() only ever sees fully built
            // sets.
            cells = out;
            return true;
        } catch (Exception e) {
            Ronova.LOGGER.error("eye feathers live", e);
            return false;
        }
    }

    private void upload() {
        try {
            AbstractTexture tex = Minecraft.getInstance().getTextureManager().getTexture(texture);
            CommandEncoder enc = RenderSystem.getDevice().createCommandEncoder();
            int b = back;
            for (Cells c : cells)
                for (int side = 0; side < 2; side++)
                    enc.writeToTexture(tex.getTexture(), c.buf[side][b], 0, 0, c.live[side][0], c.live[side][1]);
            back = 1 - b;
            uploadedOnce = true;
        } catch (Exception e) {
            Ronova.LOGGER.warn("eye feathers live upload: {}", e.toString());
        } finally {
            // Cleared even on failure so the worker resumes; back is not flipped then.
            pending = false;
        }
    }

    /**
     * Worker loop: while callers keep asking and the last buffer has been
     * uploaded, renders the next crossfade into the back buffer every period.
     */
    private void run() {
        try {
            while (true) {
                long now = System.nanoTime();
                // Waits 2 ms for an upload to finish, or 100 ms when no caller has asked for 2 s.
                if (now - wantNs > IDLE_NS || pending) { Thread.sleep(pending ? 2 : 100); continue; }
                // Taken modulo 1000 s to keep float precision; nanoTime may be negative, which
                // floorMod below handles.
                float t = (now % 1_000_000_000_000L) / 1e9f;
                int b = back;
                for (Cells c : cells) {
                    int n = c.frames.length;
                    for (int side = 0; side < 2; side++) {
                        // The second side runs half a cycle ahead of the first.
                        double ft = t * fps + (side == 1 ? n * 0.5 : 0);
                        int fa = (int) Math.floor(ft);
                        // ft = 3.25 gives frames 3 and 4 with m8 = 64, a quarter of the way to
                        // frame 4.
                        int m8 = (int) ((ft - fa) * 256);
                        mix(c.frames[Math.floorMod(fa, n)], c.frames[Math.floorMod(fa + 1, n)], m8, c.buf[side][b], c.w, c.h);
                    }
                }
                // Set only after both sides of every set are written.
                pending = true;
                long spent = System.nanoTime() - now;
                // Sleeps the rest of the 25 ms period, split into milliseconds and nanoseconds.
                if (spent < PERIOD_NS) Thread.sleep((PERIOD_NS - spent) / 1_000_000, (int) ((PERIOD_NS - spent) % 1_000_000));
            }
        } catch (InterruptedException ignored) {
        } catch (Throwable e) {
            Ronova.LOGGER.error("eye feathers live worker", e);
            failed = true;
        }
    }

    /** Alpha weighted crossfade of two ABGR frames, m8 of 256 toward b. */
    private static void mix(int[] a, int[] b, int m8, NativeImage out, int w, int h) {
        int im8 = 256 - m8;
        for (int j = 0, k = 0; j < h; j++)
            for (int i = 0; i < w; i++, k++) {
                int pa = a[k], pb = b[k];
                // Each pixel's weight is its alpha times its share, so a transparent pixel adds no
                // colour.
                int wa = (pa >>> 24) * im8, wb = (pb >>> 24) * m8;
                int ws = wa + wb;
                int v;
                // Both inputs fully transparent gives a transparent black pixel.
                if (ws == 0) v = 0;
                else {
                    int r = ((pa & 255) * wa + (pb & 255) * wb) / ws;
                    int g = ((pa >>> 8 & 255) * wa + (pb >>> 8 & 255) * wb) / ws;
                    int bl = ((pa >>> 16 & 255) * wa + (pb >>> 16 & 255) * wb) / ws;
                    // Output alpha is the weight sum over 256, e.g. alphas 255 and 0 at m8 = 128
                    // give 127.
                    v = (ws >>> 8) << 24 | bl << 16 | g << 8 | r;
                }
                out.setPixelABGR(i, j, v);
            }
    }

}
