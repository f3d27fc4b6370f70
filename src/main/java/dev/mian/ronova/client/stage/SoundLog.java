/*
 * Writes a semicolon-separated log. start opens a fresh CSV with a header, resets the time origin,
 * and registers one shared listener with the sound manager on the first start only. onPlaySound
 * appends one SND row per played sound and tick appends one CAM row, both timed in seconds since
 * start. stop closes the writer, and a write failure calls stop, after which both producers do
 * nothing until the next start.
 */
package dev.mian.ronova.client.stage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEventListener;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * Logs every sound the client plays, plus one camera sample per tick, to sound/<name>.csv
 */
public final class SoundLog implements SoundEventListener {

    private static BufferedWriter out;
    private static long t0;
    private static final SoundLog LISTENER = new SoundLog();
    /**
     * The listener stays registered after stop, so this flag keeps later starts from adding it a
     * second time.
     */
    private static boolean registered;

    private SoundLog() {
    }

    public static void start(String name) throws IOException {
        // Closes any log already open so a restart does not leave the previous writer open.
        stop();
        File dir = new File(StageCommands.dir(), "sound");
        dir.mkdirs();
        // An existing file of the same name is truncated, because newBufferedWriter's default
        // options create or truncate.
        out = Files.newBufferedWriter(new File(dir, name + ".csv").toPath(), StandardCharsets.UTF_8);
        out.write("# t;kind;ogg;event;volume;pitch;x;y;z;relative;range;source | cam: t;CAM;x;y;z;yaw;pitch\n");
        t0 = System.nanoTime();
        if (!registered) {
            Minecraft.getInstance().getSoundManager().addListener(LISTENER);
            registered = true;
        }
    }

    public static void stop() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            out = null;
        }
    }

    public static boolean on() {
        return out != null;
    }

    /// 1 sample/tick of the camera for A/V sync; t uses the SAME clock as the SND entries
    public static void tick(Minecraft mc) {
        if (out == null || mc.level == null) {
            return;
        }
        Vec3 p = mc.gameRenderer.mainCamera().position();
        float yaw = mc.gameRenderer.mainCamera().yRot(), pitch = mc.gameRenderer.mainCamera().xRot();
        // Locale.ROOT keeps a dot as the decimal mark so numbers never clash with the separators;
        // for example, 1.5 s after start gives a first field of 1.500.
        write(String.format(Locale.ROOT, "%.3f;CAM;%.2f;%.2f;%.2f;%.1f;%.1f",
                (System.nanoTime() - t0) / 1e9, p.x, p.y, p.z, yaw, pitch));
    }

    public void onPlaySound(SoundInstance s, WeighedSoundEvents events, float range) {
        if (out == null) {
            return;
        }

        Sound snd = s.getSound();
        // getSound can be null here, and the row then records a question mark in the ogg column.
        String ogg = snd == null ? "?" : snd.getPath().toString();

        write(String.format(Locale.ROOT, "%.3f;SND;%s;%s;%.3f;%.3f;%.2f;%.2f;%.2f;%s;%.1f;%s",
                (System.nanoTime() - t0) / 1e9,
                ogg,
                s.getIdentifier(),
                s.getVolume(),
                s.getPitch(),
                s.getX(),
                s.getY(),
                s.getZ(),
                s.isRelative() ? 1 : 0,
                range,
                s.getSource().getName()));
    }

    /// closes the log on an I/O error instead of throwing
    private static void write(String line) {
        try {
            out.write(line);
            out.write('\n');
        } catch (IOException e) {
            // stop sets out to null, so later tick and onPlaySound calls return early instead of
            // failing again.
            stop();
        }
    }
}
