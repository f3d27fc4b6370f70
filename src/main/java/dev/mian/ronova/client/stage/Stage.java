package dev.mian.ronova.client.stage;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.DevHooks;
import dev.mian.ronova.client.PerfLog;
import dev.mian.ronova.platform.Services;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.world.phys.Vec3;

/**
 * Gate + command polling
 */
public final class Stage {

    private static int tick;

    private Stage() {
    }

    /**
     * Register the stage hooks iff the stage/ folder exists in the game dir
     */
    public static void register() {
        File dir = Services.PLATFORM.gameDir().resolve("stage").toFile();

        // Without stage/ nothing is registered and every stage hook stays inert.
        if (!dir.isDirectory()) {
            return;
        }

        Ronova.LOGGER.info("Ronova stage armed; commands in {}", new File(dir, "commands.txt"));

        StageState.titleOverHud = true;
        // the client's dev hooks now answer from the stage: camera path, held button, title, recording
        DevHooks.install(new DevHooks() {
            @Override public boolean holdLmb() { return StageCommands.holdLmb(); }
            @Override public boolean recording() { return StageState.recFrames > 0; }
            @Override public boolean cineActive() { return CineCam.active(); }
            @Override public Vec3 cinePosition() { return CineCam.position(); }
            @Override public float[] cineRotation(Vec3 at, float partialTicks) { return CineCam.rotation(at, partialTicks); }
            @Override public float cineFov(float fov) { return CineCam.fov(fov); }
            @Override public boolean titleOverHud() { return StageState.titleOverHud; }
            @Override public void perfEvent(String what) { PerfLog.event(what); }
        });
        // after an autoload, queue the stage screen once the client joins the world
        Services.Client.HOOKS.onClientJoin(se -> {
            if (StageState.openScreenOnJoin) {
                StageState.openScreenOnJoin = false;
                StageState.openScreenPending = true;
            }
        });

        Services.Client.HOOKS.onClientTick(mc -> {
            // autoload: first time at the title -> read stage/autoload.txt for a world to open
            if (!StageState.titleSeen && mc.gui.screen() instanceof TitleScreen) {
                StageState.titleSeen = true;
                readAutoload(dir);
            }

            // open the queued world once there's no level yet and we're at the title screen
            String world = StageState.pendingWorld;

            if (world != null && mc.level == null && mc.gui.screen() instanceof TitleScreen) {
                // Cleared before opening, so a failed open isn't retried every tick; the failure
                // callback returns to the title.
                StageState.pendingWorld = null;
                Ronova.LOGGER.info("stage: opening world '{}'", world);

                mc.createWorldOpenFlows().openWorld(world, () -> {
                    Ronova.LOGGER.warn("stage: world '{}' did not open", world);
                    mc.gui.setScreen(new TitleScreen());
                });
            }

            if (StageState.openScreenPending && mc.player != null && mc.level != null) {
                StageState.openScreenPending = false;

                // If another screen is showing, the request is dropped, not retried.
                if (mc.gui.screen() == null) {
                    mc.gui.setScreen(new StageScreen());
                }
            }

            // a close also cancels a pending open
            if (StageState.closeScreenPending) {
                StageState.closeScreenPending = false;
                StageState.openScreenPending = false;

                if (mc.gui.screen() instanceof StageScreen) {
                    mc.gui.setScreen(null);
                }
            }

            StageCommands.tickShot();
            StageCommands.tickScheduled();
            SoundLog.tick(mc);

            // Commands are polled every 10 client ticks, about twice a second at 20 ticks per
            // second.
            if (++tick % 10 == 0) {
                StageCommands.poll();
            }
        });
    }

    /**
     * Read stage/autoload.txt ONCE (at the title) -> the world to boot into -> load that world and open the front
     * screen on join
     */
    private static void readAutoload(File dir) {
        File autoload = new File(dir, "autoload.txt");

        if (!autoload.isFile()) {
            return;
        }

        try {
            String world = Files.readString(autoload.toPath(), StandardCharsets.UTF_8).trim();

            // The content is trimmed, so a blank file queues nothing.
            if (!world.isEmpty()) {
                StageState.pendingWorld = world;
                StageState.openScreenOnJoin = true;
                Ronova.LOGGER.info("stage: will open world '{}'", world);
            }
        } catch (IOException e) {
            Ronova.LOGGER.warn("stage: cannot read autoload.txt", e);
        }
    }
}
