package dev.mian.ronova.client.look;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.platform.Services;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Loads the petal layout descriptor. A copy in {@code <gameDir>/stage} is polled and reloaded
 * when its file changes, and so is a {@code petals_sheet.png} beside it. Otherwise the bundled
 * {@code /assets/ronova/petals_layout.json} and {@code petals_sheet.png} are used.
 */
public final class PetalLayout {

    private static final String RESOURCE = "/assets/ronova/petals_layout.json";
    private static final Identifier SHEET_RES = Ronova.id("textures/entity/petals_sheet.png");
    private static final Identifier SHEET_LIVE = Ronova.id("live/petals_sheet");
    /**
     * The stage files are checked at most once per this many milliseconds, so current() can run
     * every frame without reading the disk each time.
     */
    private static final long POLL_MS = 500;

    /** The shared sheet's pixel size, and sheet pixels per model px. */
    public final int sheetW, sheetH;
    public final float k;
    /** Per-cell pixel rects {@code x0,y0,x1,y1} into the sheet, indexed {@code cell-1}. */
    public final List<Cell> cells;
    /** How far the petals' ground rest sits above the ground, in px. */
    public final float hover;
    /** Waist-ring superellipse semi-axes and exponent (see {@link PetalsMesh}). */
    public final float waistRx, waistRz, waistN;
    /** Splay angles in degrees at the front and at the side; used where there is no dress. */
    public final float splayC, splayS;
    public final List<Petal> petals;

    /** One petal slot: its sheet cell, whether it is mirrored, where it sits, and its own shape (degrees). */
    public record Petal(int cell, boolean pair, float angle, float y,
                        float out, float lean, float roll, float yaw, float scale) {}
    /** A cell rect into the sheet: top-left then bottom-right, pixel coordinates. */
    public record Cell(int x0, int y0, int x1, int y1) {}

    /**
     * "sheet" (with w, h, k and cells), "waist" (with rx and rz), "petals" and each petal's "cell"
     * are required, and a missing one throws here. Every other key falls back to the default
     * written beside it.
     */
    private PetalLayout(JsonObject j) {
        JsonObject sheet = j.getAsJsonObject("sheet");
        this.sheetW = sheet.get("w").getAsInt();
        this.sheetH = sheet.get("h").getAsInt();
        // For example, a cell 24 pixels wide with k = 2 gives a petal 12 px wide before the slot's
        // scale.
        this.k = sheet.get("k").getAsFloat();
        this.cells = new ArrayList<>();
        for (JsonElement c : sheet.getAsJsonArray("cells")) {
            JsonArray a = c.getAsJsonArray();
            cells.add(new Cell(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt(), a.get(3).getAsInt()));
        }
        this.hover = j.has("hover") ? j.get("hover").getAsFloat() : 0.9f;
        JsonObject w = j.getAsJsonObject("waist");
        this.waistRx = w.get("rx").getAsFloat();
        this.waistRz = w.get("rz").getAsFloat();
        this.waistN = w.has("n") ? w.get("n").getAsFloat() : 5.0f;
        this.splayC = j.has("splay_c") ? j.get("splay_c").getAsFloat() : 26f;
        this.splayS = j.has("splay_s") ? j.get("splay_s").getAsFloat() : 36f;
        this.petals = new ArrayList<>();
        for (JsonElement p : j.getAsJsonArray("petals")) {
            JsonObject o = p.getAsJsonObject();
            petals.add(new Petal(
                    o.get("cell").getAsInt(),
                    !o.has("pair") || o.get("pair").getAsBoolean(),
                    f(o, "angle", 0), f(o, "y", 11.5f), f(o, "out", 0),
                    f(o, "lean", 0), f(o, "roll", 0), f(o, "yaw", 0), f(o, "scale", 1f)));
        }
    }

    private static float f(JsonObject o, String key, float def) {
        return o.has(key) ? o.get(key).getAsFloat() : def;
    }

    /**
     * The bundled layout is parsed once and kept; live, while set, is returned in its place.
     */
    private static PetalLayout resource;
    private static PetalLayout live;
    /**
     * -1 means nothing has loaded, so the next poll reads the file even if its time is unchanged.
     */
    private static long liveMtime = -1, liveSheetMtime = -1;
    private static boolean liveSheet;
    private static long nextPoll;

    public static PetalLayout current() {
        if (resource == null) {
            try (InputStream in = PetalLayout.class.getResourceAsStream(RESOURCE)) {
                // resource stays null on failure, so every later call retries and throws again.
                if (in == null) throw new IllegalStateException("missing " + RESOURCE);
                resource = new PetalLayout(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
                Ronova.LOGGER.info("petal layout: {} petals, {} cells", resource.petals.size(), resource.cells.size());
            } catch (Exception e) {
                throw new IllegalStateException("cannot load petal layout", e);
            }
        }
        long now = System.currentTimeMillis();
        if (now >= nextPoll) {
            // The next poll time is set before polling, so a slow or failing poll still waits
            // POLL_MS before the next try.
            nextPoll = now + POLL_MS;
            pollLive();
        }
        return live != null ? live : resource;
    }

    /** The sheet to sample: the live copy once the stage file has loaded, else the bundled resource. */
    public static Identifier sheet() {
        return liveSheet ? SHEET_LIVE : SHEET_RES;
    }

    private static void pollLive() {
        Path dir = Services.PLATFORM.gameDir().resolve("stage");
        Path layout = dir.resolve("petals_layout.json");
        try {
            if (Files.isRegularFile(layout)) {
                long m = Files.getLastModifiedTime(layout).toMillis();
                // Reload only when the modification time changes. A parse failure lands in the
                // catch below, keeps the previous live layout and is retried on every poll.
                if (m != liveMtime) {
                    liveMtime = m;
                    String text = Files.readString(layout, StandardCharsets.UTF_8);
                    live = new PetalLayout(JsonParser.parseString(text).getAsJsonObject());
                    Ronova.LOGGER.info("petal layout (live): {} petals", live.petals.size());
                }
            } else if (live != null) { live = null; liveMtime = -1; }
        } catch (Exception e) {
            liveMtime = -1;
            Ronova.LOGGER.warn("petal layout (live): {}", e.toString());
        }
        Path sheet = dir.resolve("petals_sheet.png");
        try {
            if (Files.isRegularFile(sheet)) {
                long m = Files.getLastModifiedTime(sheet).toMillis();
                if (m != liveSheetMtime) {
                    liveSheetMtime = m;
                    try (InputStream in = Files.newInputStream(sheet)) {
                        NativeImage img = NativeImage.read(in);
                        // Registering under the same id replaces the texture from the previous
                        // load.
                        Minecraft.getInstance().getTextureManager().register(SHEET_LIVE,
                                new DynamicTexture(() -> "ronova petals sheet (live)", img));
                        liveSheet = true;
                        Ronova.LOGGER.info("petal sheet (live): {}x{}", img.getWidth(), img.getHeight());
                    }
                }
            } else if (liveSheet) { liveSheet = false; liveSheetMtime = -1; }
        } catch (Exception e) {
            // liveSheet is left as it was, so an earlier live sheet stays in use while the file is
            // retried.
            liveSheetMtime = -1;
            Ronova.LOGGER.warn("petal sheet (live): {}", e.toString());
        }
    }
}
