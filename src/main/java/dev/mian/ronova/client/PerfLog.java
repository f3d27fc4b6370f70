/*
 * Writes one line of client performance stats per second to ronova_perf.log in the game directory
 * while recording is on. Recording is on exactly while the writer is open: start opens the file,
 * writes a header and resets the counters, and stop closes it. The HUD layer from register calls
 * frame on every render, and frame stores frame intervals. Once a second has passed, frame calls
 * write, which derives the frame statistics, ranks the accumulated geometry cost and appends the
 * line. geom and event gather data only while recording, and write clears that data after each
 * line.
 */
package dev.mian.ronova.client;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.fx.FxTypes;
import dev.mian.ronova.platform.Services;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;

/**
 * Лог производительности для сравнения режимов {@link PerfMode#opt} ("до" и "после").
 * Раз в секунду пишет строку в {@code ronova_perf.log} в папке игры.
 *
 * <p>Оверлей в углу показывает, что идёт запись, и в каком режиме.
 *
 * <p>Что измеряется:
 * <ul>
 *   <li>кадр (мс): среднее / p95 / макс</li>
 *   <li>геометрия (мс/с): суммарно и по самым дорогим кускам, переданным в {@link #geom}</li>
 *   <li>число частиц, сущностей, тик сервера, куча.</li>
 * </ul>
 */

public final class PerfLog {
    /**
     * Non-null exactly while recording. on() tests it, and an IO error in write closes it through
     * stop.
     */
    private static BufferedWriter out;
    /**
     * secStart of -1 means no window is open yet. lastFrame must be positive before an interval is
     * stored, so the very first frame stores none.
     */
    private static long secStart = -1, lastFrame = -1;
    /**
     * Fixed capacity: past 2000 frames in one window, further intervals are not stored until write
     * resets the count.
     */
    private static final long[] FRAMES = new long[2000];
    private static int frames;

    /** Геометрия по кускам: класс -> [наносекунды, вызовы, вершины]. */
    private static final Map<String, long[]> GEOM = new HashMap<>();

    /** События, попадают в ближайшую строку лога. */
    private static final List<String> EVENTS = new ArrayList<>();

    private static final DateTimeFormatter T = DateTimeFormatter.ofPattern("HH:mm:ss");

    private PerfLog() {
    }

    public static boolean on() {
        return out != null;
    }

    public static void register() {
        Services.Client.HOOKS.addHudLayer(Ronova.id("perf_log"), (g, delta) -> {
            frame();
            if (on())
                g.text(Minecraft.getInstance().font,
                        Component.literal("● REC perf · " + (PerfMode.opt ? "ПОСЛЕ" : "ДО")),
                        4, 4, ARGB.color(230, 255, 60, 60));
            else if (!PerfMode.opt)   // напоминание, что включён старый режим
                g.text(Minecraft.getInstance().font,
                        Component.literal("perf: режим ДО"), 4, 4,
                        ARGB.color(230, 255, 200, 60));
        });
    }

    public static void startLog() {
        start();
    }

    public static void stopLog() {
        stop();
    }

    /**
     * stop comes first so that a restart closes the previous writer. newBufferedWriter with no
     * options truncates an existing log.
     */
    static synchronized void start() {
        stop();
        try {
            Path p = Services.PLATFORM.gameDir().resolve("ronova_perf.log");
            out = Files.newBufferedWriter(p, StandardCharsets.UTF_8);
            var mc = Minecraft.getInstance();
            out.write("# ronova perf " + LocalDateTime.now()
                    + " | window " + mc.getWindow().getWidth() + "x" + mc.getWindow().getHeight()
                    + " | render distance " + mc.options.renderDistance().get()
                    + " | shaders " + FxTypes.shadersOn()
                    + " | improvedTransparency " + mc.gameRenderer.useImprovedTransparency()
                    + " | mode " + (PerfMode.opt ? "new" : "old") + "\n");
            out.write("# time fps | frame ms avg/p95/max | geom ms/s total | particles | entities"
                    + " | server tick ms | heap MB | top geometry: class ms/s (calls, kverts) | events\n");
            out.flush();
            // The next recorded frame then opens a fresh window, so time spent before recording is
            // never counted.
            secStart = -1;
            frames = 0;
            GEOM.clear();
            EVENTS.clear();
        } catch (IOException e) {
            Ronova.LOGGER.warn("perf log: {}", e.toString());
            // Recording stays off when the file cannot be opened, and every collector then returns
            // early.
            out = null;
        }
    }

    static synchronized void stop() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            out = null;
        }
    }

    public static void event(String e) {
        if (on()) synchronized (EVENTS) {
            EVENTS.add(e);
        }
    }

    /** Копит время, вызовы и вершины куска геометрии до следующей строки лога. */
    public static void geom(String key, long ns, int verts) {
        if (!on()) return;
        // The first sight of a key creates a zeroed triple of nanoseconds, calls and vertices.
        long[] s = GEOM.computeIfAbsent(key, k -> new long[3]);
        s[0] += ns;
        s[1]++;
        s[2] += verts;
    }

    private static void frame() {
        long now = System.nanoTime();
        if (!on()) {
            // lastFrame keeps being updated while recording is off, so the first interval after
            // start measures a real frame.
            lastFrame = now;
            return;
        }
        if (lastFrame > 0 && frames < FRAMES.length)
            FRAMES[frames++] = now - lastFrame;
        lastFrame = now;
        if (secStart < 0) {
            secStart = now;
            return;
        }
        // The window closes on the first frame at or past one second, so its true length in
        // seconds is passed on and used to scale the rates.
        if (now - secStart < 1_000_000_000L) return;
        write((now - secStart) / 1e9);
        secStart = now;
    }

    private static void write(double sec) {
        var mc = Minecraft.getInstance();
        long[] f = Arrays.copyOf(FRAMES, frames);
        Arrays.sort(f);
        double avg = 0;
        for (long x : f) avg += x;
        avg = f.length == 0 ? 0 : avg / f.length / 1e6;
        // Nearest-rank style index: for 60 frames, (int)(60 * 0.95) = 57, the 58th smallest
        // interval. For 1 frame the index is 0.
        double p95 = f.length == 0 ? 0 : f[Math.min(f.length - 1, (int) (f.length * 0.95))] / 1e6;
        double max = f.length == 0 ? 0 : f[f.length - 1] / 1e6;

        // Самые дорогие куски геометрии за секунду.
        List<Map.Entry<String, long[]>> g = new ArrayList<>(GEOM.entrySet());
        g.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
        double total = 0;
        // The total covers every key, not only the eight shown. For example, 50,000,000 ns over a
        // 1.02 s window gives 49.0 ms/s.
        for (var e : g) total += e.getValue()[0] / 1e6 / sec;
        StringBuilder top = new StringBuilder();
        // Only the eight most expensive keys are listed, sorted by time descending.
        for (int i = 0; i < Math.min(8, g.size()); i++) {
            long[] v = g.get(i).getValue();
            top.append(String.format(Locale.ROOT, "%s %.1f (%d, %.0fk); ",
                    g.get(i).getKey(), v[0] / 1e6 / sec, v[1], v[2] / 1e3));
        }

        String srv = "-";
        if (mc.getSingleplayerServer() != null)
            srv = String.format(Locale.ROOT, "%.1f",
                    mc.getSingleplayerServer().getCurrentSmoothedTickTime());
        Runtime rt = Runtime.getRuntime();
        String ev;
        synchronized (EVENTS) {
            ev = EVENTS.isEmpty() ? "" : String.join(" ", EVENTS);
            EVENTS.clear();
        }

        String line = String.format(Locale.ROOT,
                (PerfMode.opt ? "N " : "O ") + "%s %3d | %5.1f/%5.1f/%5.1f | %6.1f | %s | %d | %s | %d | %s| %s%n",
                LocalDateTime.now().format(T),
                mc.getFps(), avg, p95, max, total,
                mc.particleEngine.countParticles(),
                mc.level == null ? 0 : mc.level.getEntityCount(),
                srv, (rt.totalMemory() - rt.freeMemory()) >> 20,
                top, ev);
        try {
            out.write(line);
            out.flush();
        } catch (IOException e) {
            stop();
        }
        // Counters reset even if the write failed, so the next window starts empty.
        frames = 0;
        GEOM.clear();
    }
}
