/*
 * Runs staging commands from a text file in the game's stage directory and reports each result
 * back to a status file. poll claims stage/commands.txt by renaming it to commands.done, then
 * sends each non-blank, non-# line to run. run either acts at once (screens, network payloads,
 * camera paths) or stores values in StageState and in this class's static fields. tickShot turns
 * those stored values into per-tick behaviour: player orbit, a pushed velocity, frame recording
 * and a delayed screenshot. tickScheduled keeps held mouse buttons pressed and sends `at` commands
 * to run once their deadline passes.
 */
package dev.mian.ronova.client.stage;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.RonovaKeys;
import dev.mian.ronova.client.skills.ManualScreen;
import dev.mian.ronova.client.skills.SkillWheelScreen;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Command file driver: picks up {@code stage/commands.txt}, runs its commands
 * in order and writes the results to {@code stage/status.txt}.
 */
public final class StageCommands {

    /**
     * Second-resolution stamp used as the default screenshot name, so two unnamed shots within one
     * second resolve to the same file name.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    private StageCommands() {}

    /**
     * Builds the stage folder under the game directory and creates it on every call, so callers
     * can write into it without checking that it exists.
     */
    public static File dir() {
        File dir = new File(Minecraft.getInstance().gameDirectory, "stage");
        dir.mkdirs();
        return dir;
    }

    /** Run any pending batch of commands. */
    public static void poll() {
        // Only drive a session that has an integrated (singleplayer) server.
        if (!Minecraft.getInstance().hasSingleplayerServer()) return;
        // A missing commands.txt is the normal idle case, and poll returns without writing any
        // status.
        File dir = dir();
        File commands = new File(dir, "commands.txt");
        if (!commands.isFile()) return;

        File taken = new File(dir, "commands.done"); // overwritten per batch
        List<String> lines;
        try {
            // Renaming claims the batch, so each file is run at most once. If the rename fails,
            // poll returns and leaves commands.txt in place, so a later poll tries again.
            taken.delete();                       // windows: rename won't overwrite
            if (!commands.renameTo(taken)) return; // rename failed: leave the batch
            // The batch is read from the renamed copy, so a new commands.txt can be written while
            // this one runs.
            lines = Files.readAllLines(taken.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            writeStatus(List.of("! cannot read commands: " + e));
            return;
        }

        List<String> status = new ArrayList<>();
        // Lines are trimmed before the checks, so an indented "#" line still counts as a comment.
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Each line gets its own try, so one bad line is reported as "! line -> exception" and
            // the rest of the batch still runs.
            try {
                run(line, status);
            } catch (Exception e) {
                status.add("! " + line + " -> " + e);
                Ronova.LOGGER.warn("stage command failed: {}", line, e);
            }
        }
        // Status is written once per batch. A batch of only comments still produces a status file
        // with just the header and "# done".
        writeStatus(status);
    }

    /**
     * Each entry is {Long nanoTime deadline, String command line}. Entries are added by `at` and
     * `realm_exit` in run and removed by tickScheduled.
     */
    private static final java.util.List<Object[]> SCHEDULED = new java.util.ArrayList<>();
    /**
     * While set, these flags make tickScheduled press the matching key again on every call, so a
     * button stays down across ticks.
     */
    private static boolean holdLmb, holdRmb;

    public static boolean holdLmb() {
        return holdLmb;
    }

    /** Keeps held mouse buttons down and runs scheduled `at` commands that are due. */
    public static void tickScheduled() {
        Minecraft mc = Minecraft.getInstance();
        if (holdLmb) mc.options.keyAttack.setDown(true);
        if (holdRmb) mc.options.keyUse.setDown(true);
        if (SCHEDULED.isEmpty()) return;
        long now = System.nanoTime();
        List<String> out = new java.util.ArrayList<>();
        // The loop walks a copy because run can add entries (a nested `at`) while entries are
        // being removed here. Entries added during this call are only checked on the next one.
        for (java.util.Iterator<Object[]> it = new java.util.ArrayList<>(SCHEDULED).iterator(); it.hasNext(); ) {
            Object[] e = it.next();
            // Due entries run in insertion order, not in deadline order.
            if (now >= (Long) e[0]) {
                // The entry is removed before it runs, so a command that throws is logged once and
                // not retried. remove matches by identity, since arrays do not override equals.
                SCHEDULED.remove(e);
                try {
                    // Output lines from scheduled commands are collected but never written to
                    // status.txt; failures only reach the log.
                    run((String) e[1], out);
                } catch (Exception ex) {
                    Ronova.LOGGER.warn("stage at: {}", e[1], ex);
                }
            }
        }
    }

    /**
     * Easing value passed to every later `cam path` and `cam orbit`. It is set by `cam ease`,
     * persists across batches and starts at 1.
     */
    private static float camEase = 1f;

    private static void cam(String rest, List<String> out) {
        // Arguments are separated by runs of spaces only. An empty rest gives a[0] = "", which
        // falls to default and throws.
        String[] a = rest.split(" +");
        switch (a[0]) {
            case "off" -> CineCam.off();
            case "ease" -> camEase = Float.parseFloat(a[1]);
            case "follow" -> CineCam.follow(a[1], a.length > 2 ? Double.parseDouble(a[2]) : 1.2);
            case "look" -> CineCam.lookAt(new net.minecraft.world.phys.Vec3(
                    Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3])));
            case "fixed" -> CineCam.fixed(Float.parseFloat(a[1]), Float.parseFloat(a[2]));
            case "path" -> {
                // cam path <dur> [delay] | x y z [yaw] | x y z [yaw] ...
                String[] seg = rest.split("[|]");
                String[] head = seg[0].trim().split(" +");
                List<CineCam.Key> keys = new ArrayList<>();
                for (int i = 1; i < seg.length; i++) {
                    String[] v = seg[i].trim().split(" +");
                    keys.add(new CineCam.Key(new net.minecraft.world.phys.Vec3(
                            Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2])),
                            v.length > 3 ? Float.parseFloat(v[3]) : 0f));
                }
                CineCam.path(keys, Double.parseDouble(head[1]),
                        head.length > 2 ? Double.parseDouble(head[2]) : 0, camEase);
            }
            case "orbit" -> {
                // cam orbit <dur> <delay> cx cy cz radius height startDeg endDeg [yawStart yawEnd]
                double dur = Double.parseDouble(a[1]), delay = Double.parseDouble(a[2]);
                double cx = Double.parseDouble(a[3]), cy = Double.parseDouble(a[4]), cz = Double.parseDouble(a[5]);
                double r = Double.parseDouble(a[6]), h = Double.parseDouble(a[7]);
                double start = Math.toRadians(Double.parseDouble(a[8]));
                double end = Math.toRadians(Double.parseDouble(a[9]));
                float y0 = a.length > 10 ? Float.parseFloat(a[10]) : 0f;
                float y1 = a.length > 11 ? Float.parseFloat(a[11]) : y0;
                List<CineCam.Key> keys = new ArrayList<>();
                // i runs from 0 to n inclusive, so 25 keys are made. For example, with centre 0 64
                // 0, radius 5, height 2 and angles 0→90: i=0 is at (5, 66, 0) and i=24 is at about
                // (0, 66, 5). Yaw is interpolated linearly by the same t.
                int n = 24;
                for (int i = 0; i <= n; i++) {
                    double t = (double) i / n;
                    double an = start + (end - start) * t;
                    keys.add(new CineCam.Key(new net.minecraft.world.phys.Vec3(
                            cx + r * Math.cos(an), cy + h, cz + r * Math.sin(an)),
                            (float) (y0 + (y1 - y0) * t)));
                }
                CineCam.path(keys, dur, delay, camEase);
            }
            default -> throw new IllegalArgumentException("cam " + a[0]);
        }
        // Only reached when the subcommand parsed and ran, so every failure shows up as a "!" line
        // instead.
        out.add("cam " + rest);
    }

    private static void run(String line, List<String> out) {
        Minecraft mc = Minecraft.getInstance();
        // Splits once into the command word and the rest. Only the command word is lowercased, so
        // matching is case-insensitive for it alone.
        String[] parts = line.split("\\s+", 2);
        String cmd = parts[0].toLowerCase(java.util.Locale.ROOT);
        String rest = parts.length > 1 ? parts[1].trim() : "";

        switch (cmd) {
            // ---- app-level (carried across the join for `world`)
            case "world" -> {
                // Nothing is opened here. The world name and the open-on-join flag are stored in
                // StageState for code that acts on them later.
                StageState.pendingWorld = rest;
                StageState.openScreenOnJoin = true;
                out.add("world: will open '" + rest + "'");
            }
            case "open" -> { StageState.openScreenPending = true; out.add("open"); }
            case "manual" -> {
                // manual [section] - open the manual on a section (default basics)
                String sec = rest.isEmpty() ? "basics" : rest.trim();
                mc.gui.setScreen(new ManualScreen(sec));
                out.add("manual " + sec);
            }
            case "wheel" -> {
                // Open the skill wheel over the current world.
                mc.gui.setScreen(SkillWheelScreen.skills(RonovaKeys.wheelKey()));
                out.add("wheel");
            }
            case "close" -> { StageState.closeScreenPending = true; out.add("close"); }
            case "yaw" -> { StageState.yaw = Float.parseFloat(rest); out.add("yaw " + StageState.yaw); }
            // Pitch is clamped to -90..90 and zoom to 0.2..8, so "zoom 10" is stored and echoed as
            // 8.0.
            case "pitch" -> { StageState.pitch = Mth.clamp(Float.parseFloat(rest), -90, 90); out.add("pitch " + StageState.pitch); }
            case "zoom" -> { StageState.zoom = Mth.clamp(Float.parseFloat(rest), 0.2f, 8f); out.add("zoom " + StageState.zoom); }
            case "offset" -> { StageState.offsetY = Float.parseFloat(rest); out.add("offset " + StageState.offsetY); }
            // A '#' anywhere is removed and the rest is parsed as base-16 into an int. Values
            // above 7fffffff throw and are reported as a failed line.
            case "bg" -> { StageState.background = Integer.parseInt(rest.replace("#", ""), 16); out.add("bg " + Integer.toHexString(StageState.background)); }
            // Any value other than "off", including an empty one, turns the caption on.
            case "caption" -> { StageState.caption = !rest.equalsIgnoreCase("off"); out.add("caption " + StageState.caption); }

            // ---- in-world
            case "window" -> {
                // window <w> <h> - set the window size
                String[] wh = rest.split("\\s+");
                mc.getWindow().setWindowed(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
                out.add("window " + wh[0] + "x" + wh[1]);
            }
            case "hud" -> {
                boolean hide = rest.equalsIgnoreCase("off");
                // Toggles only when the current state differs, so repeating "hud off" leaves the
                // HUD hidden.
                if (mc.gui.hud.isHidden() != hide) mc.gui.hud.toggle();
                out.add("hud " + (mc.gui.hud.isHidden() ? "hidden" : "shown"));
            }
            case "view" -> {
                // view 0|1|2 - first person / third person back / third person front
                int n = Integer.parseInt(rest.trim());
                // The index is clamped, so "view 5" selects entry 2 and "view -1" selects entry 0.
                mc.options.setCameraType(net.minecraft.client.CameraType.values()[Mth.clamp(n, 0, 2)]);
                out.add("view " + mc.options.getCameraType());
            }
            case "shot" -> {
                // Any character that is not a word character, '.' or '-' becomes '_', so "my shot"
                // becomes "my_shot.png".
                String name = rest.isEmpty() ? LocalDateTime.now().format(STAMP)
                        : rest.replaceAll("[^\\w.-]", "_");
                if (!name.endsWith(".png")) name += ".png";
                File target = new File(new File(dir(), "screenshots"), name);
                // The old file is removed now, so a file found at this path afterwards comes from
                // this shot.
                target.delete(); // clear any old file of the same name
                // deferred: the file is written in tickShot a few frames later
                StageState.pendingShot = name;
                // tickShot decrements before testing, so the grab happens on the fourth tickShot
                // call after this command.
                StageState.shotDelay = 4;
                out.add("shot " + target.getAbsolutePath());
            }
            case "cmd" -> {
                requirePlayer(mc);
                // A leading slash is dropped because sendCommand takes the command text without
                // it.
                String c = rest.startsWith("/") ? rest.substring(1) : rest;
                mc.player.connection.sendCommand(c);
                out.add("cmd /" + c);
            }
            case "cast" -> {
                requirePlayer(mc);
                net.minecraft.resources.Identifier id =
                        Ronova.id(rest.trim());
                dev.mian.ronova.platform.Services.NETWORK.sendToServer(
                        new dev.mian.ronova.net.AbilityRequestPayload(id));
                out.add("cast " + id);
            }
            case "title" -> {
                // play the title effect
                dev.mian.ronova.client.fx.RonovaTitle.play();
                out.add("title");
            }
            case "mark" -> {
                // open the mark screen
                mc.gui.setScreen(new MarkScreen());
                out.add("mark");
            }
            case "target" -> {
                // send a realm target by id
                requirePlayer(mc);
                dev.mian.ronova.platform.Services.NETWORK.sendToServer(
                        new dev.mian.ronova.net.RealmTargetPayload(
                                net.minecraft.resources.Identifier.parse(rest.trim())));
                out.add("target " + rest.trim());
            }
            case "fx" -> {
                // client-side only: build a realm fx payload at the player and
                // play it. Usage: fx arrive | fx exit
                requirePlayer(mc);
                // The payload is built before the argument is checked, so an unknown argument
                // throws in the inner switch and plays nothing.
                var p = new dev.mian.ronova.net.AbilityFxPayload(
                        Ronova.id(rest.trim()), mc.player.getId(),
                        mc.player.position(), mc.player.getLookAngle());
                switch (rest.trim()) {
                    case "arrive" -> dev.mian.ronova.client.fx.RealmFx.onArrive(mc.level, p);
                    case "exit" -> dev.mian.ronova.client.fx.RealmFx.onExit(mc.level, p);
                    default -> throw new IllegalArgumentException("fx arrive|exit");
                }
                out.add("fx " + rest.trim());
            }
            case "castq" -> {
                // Tap cast: press and release with no hold between them.
                requirePlayer(mc);
                net.minecraft.resources.Identifier cid = Ronova.id(rest.trim());
                dev.mian.ronova.platform.Services.NETWORK.sendToServer(
                        new dev.mian.ronova.net.AbilityRequestPayload(cid, false));
                dev.mian.ronova.platform.Services.NETWORK.sendToServer(
                        new dev.mian.ronova.net.AbilityRequestPayload(cid, true));
                out.add("castq " + cid);
            }
            case "fxbeam", "fxbeamq" -> {
                // Play the beam visuals client-side; `fxbeamq` plays the quick beam.
                //   fxbeam <yaw> [len] [dx dy dz]
                requirePlayer(mc);
                String[] a = rest.trim().split(" +");
                double yaw = Math.toRadians(Double.parseDouble(a[0]));
                double len = a.length > 1 ? Double.parseDouble(a[1]) : 40.0;
                // Horizontal direction from the yaw in degrees: yaw 0 gives (0,0,1) and yaw 90
                // gives (-1,0,0). This matches the yaw formula in `lookat`.
                Vec3 dir = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
                // Default origin: one block ahead of the eyes, slightly lower;
                // otherwise an explicit offset from the eyes.
                Vec3 start = mc.player.getEyePosition().add(dir.scale(1.0)).add(0, -0.3, 0);
                // The explicit offset is used only when all three of dx, dy and dz follow yaw and
                // len. With fewer values the default origin stays.
                if (a.length > 4) {
                    start = mc.player.getEyePosition()
                            .add(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                }
                var p = new dev.mian.ronova.net.AbilityFxPayload(
                        dev.mian.ronova.ability.CrimsonBeamAbility.FX_FIRE,
                        mc.player.getId(), start, start.add(dir.scale(len)));
                if (cmd.equals("fxbeamq")) {
                    dev.mian.ronova.client.fx.BeamFx.onFireQuick(mc.level, p);
                } else {
                    dev.mian.ronova.client.fx.BeamFx.onFire(mc.level, p);
                }
                out.add(cmd + " " + a[0]);
            }
            case "fly" -> {
                // fly [on|off] - toggle flight
                requirePlayer(mc);
                boolean on = !rest.equalsIgnoreCase("off");
                // mayfly is only ever raised here. "fly off" stops flying but leaves mayfly as it
                // was.
                mc.player.getAbilities().mayfly = on || mc.player.getAbilities().mayfly;
                mc.player.getAbilities().flying = on;
                mc.player.onUpdateAbilities();
                out.add("fly " + (on ? "on (needs creative)" : "off"));
            }
            case "push" -> {
                // push <x> <y> <z> [ticks] - hold a velocity for some ticks (default 40)
                requirePlayer(mc);
                String[] a = rest.split(" +");
                StageState.pushX = Double.parseDouble(a[0]);
                StageState.pushY = Double.parseDouble(a[1]);
                StageState.pushZ = Double.parseDouble(a[2]);
                // push needs three numbers. Fewer throw and are reported, and the fields already
                // assigned before the failure keep their new values.
                StageState.pushTicks = a.length > 3 ? Integer.parseInt(a[3]) : 40;
                out.add("push " + StageState.pushX + " " + StageState.pushY + " " + StageState.pushZ
                        + " x" + StageState.pushTicks);
            }
            case "rec" -> {
                // rec <name> <seconds> [every] - capture stage/rec/<name>_NNNN.png
                // every `every`th tick (default 1).
                String[] a = rest.split("\\s+");
                StageState.recName = a[0].replaceAll("[^\\w.-]", "_");
                // The step is floored at 1, which keeps the modulo in tickShot from dividing by
                // zero.
                StageState.recEvery = a.length > 2 ? Math.max(1, Integer.parseInt(a[2])) : 1;
                // the length is given in seconds (20 ticks each), not in captures
                StageState.recFrames = (int) Math.ceil(Double.parseDouble(a[1]) * 20.0 / StageState.recEvery);
                StageState.recIndex = 0;
                StageState.recTick = 0;
                // clear old frames of this name
                File d = new File(new File(dir(), "rec"), "screenshots");
                d.mkdirs();
                for (File f : d.listFiles((dir, fn) -> fn.startsWith(StageState.recName + "_")))
                    f.delete();
                out.add("rec " + StageState.recName + " " + StageState.recFrames
                        + " frames every " + StageState.recEvery + " ticks");
            }
            case "orbit" -> {
                // orbit <rate> [ticks] - turn the player by <rate> degrees per tick
                String[] a = rest.split(" +");
                StageState.orbitRate = Float.parseFloat(a[0]);
                // No player is needed here. tickShot counts the ticks down only while a player
                // exists.
                StageState.orbitTicks = a.length > 1 ? Integer.parseInt(a[1]) : 40;
                out.add("orbit " + StageState.orbitRate + " x" + StageState.orbitTicks);
            }
            case "face" -> {
                // face <yaw> [pitch] - turn the player's body and head
                requirePlayer(mc);
                String[] yp = rest.split("\\s+");
                float fy = Float.parseFloat(yp[0]);
                float fp = yp.length > 1 ? Float.parseFloat(yp[1]) : 0f;
                // The rotation is set only on the client. Unlike `lookat`, no packet is sent to
                // the server.
                mc.player.setYRot(fy);
                mc.player.yBodyRot = fy;
                mc.player.yHeadRot = fy;
                mc.player.setXRot(fp);
                out.add("face yaw " + fy + " pitch " + fp);
            }
            case "respawn" -> {
                // respawn and close the death screen
                requirePlayer(mc);
                mc.player.respawn();
                mc.gui.setScreen(null);
                out.add("respawn");
            }
            case "slayme" -> {
                // kill the current player on the integrated server
                requirePlayer(mc);
                // The kill runs on the server thread through execute, and the server-side player
                // is found there by UUID. Nothing happens if that player is gone or is not in a
                // ServerLevel.
                net.minecraft.server.MinecraftServer srv = mc.getSingleplayerServer();
                java.util.UUID uuid = mc.player.getUUID();
                srv.execute(() -> {
                    var sp = srv.getPlayerList().getPlayer(uuid);
                    if (sp != null && sp.level() instanceof net.minecraft.server.level.ServerLevel lvl) {
                        dev.mian.ronova.ability.RonovaDeath.slay(sp, lvl,
                                ((dev.mian.ronova.mixin.DamageSourcesAccessor) lvl.damageSources())
                                        .ronova$source(dev.mian.ronova.RonovaDamageTypes.DOOM));
                    }
                });
                out.add("slayme");
            }
            case "fps" -> { out.add("fps " + mc.getFps()); }
            case "perf" -> {
                // Any argument other than "old", including none, selects the new mode.
                boolean on = !rest.trim().equalsIgnoreCase("old");
                dev.mian.ronova.client.PerfMode.opt = on;
                out.add("perf " + (on ? "new" : "old"));
            }
            case "mouse" -> {
                // mouse lmb|rmb up|down - hold or release a mouse button;
                // tickScheduled keeps a held button down every tick.
                String[] a = rest.split(" +");
                // Any button name other than "rmb" means the left button, and any state other than
                // "down" releases it.
                KeyMapping k = a[0].equalsIgnoreCase("rmb") ? mc.options.keyUse : mc.options.keyAttack;
                boolean down = a[1].equalsIgnoreCase("down");
                k.setDown(down);
                // The flag makes tickScheduled keep pressing the key until a later "up" clears it.
                if (k == mc.options.keyAttack) holdLmb = down; else holdRmb = down;
                out.add("mouse " + rest);
            }
            case "at" -> {
                // at <seconds> <command...> - schedule a stage command to run that
                // many seconds from now.
                String[] a = rest.split(" +", 2);
                // Seconds become nanoseconds, so "at 1.5 shot" is due 1,500,000,000 ns from now.
                // Without a command after the seconds, a[1] throws and the line is reported.
                long when = System.nanoTime() + (long) (Double.parseDouble(a[0]) * 1_000_000_000L);
                SCHEDULED.add(new Object[] {when, a[1]});
                out.add("at " + a[0] + " -> " + a[1]);
            }
            case "soundlog" -> {
                String[] a = rest.split(" +");
                if (a[0].equalsIgnoreCase("stop")) {
                    SoundLog.stop();
                } else {
                    try {
                        // Any first word other than "stop" starts logging, and the second word is
                        // the name (default "take"). The checked IOException is wrapped so that
                        // poll reports it like any other failure.
                        SoundLog.start(a.length > 1 ? a[1] : "take");
                    } catch (java.io.IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
                out.add("soundlog " + rest);
            }
            case "realm_exit" -> {
                // leave the realm with a short right-click press, released
                // 0.2 s later through the schedule. No-op outside a realm.
                if (mc.player != null && dev.mian.ronova.client.fx.RealmFx.inRealm(mc)) {
                    mc.options.keyUse.setDown(true);
                    // 200,000,000 ns is 0.2 s. The scheduled "mouse rmb up" both releases the key
                    // and clears holdRmb.
                    SCHEDULED.add(new Object[] {System.nanoTime() + 200_000_000L, "mouse rmb up"});
                    // Keeps the right button pressed every tick until the scheduled release runs.
                    holdRmb = true;
                    out.add("realm_exit: leaving");
                } else {
                    out.add("realm_exit: not in realm");
                }
            }
            case "titlehud" -> {
                // titlehud on|off
                StageState.titleOverHud = !rest.trim().equalsIgnoreCase("off");
                out.add("titlehud " + StageState.titleOverHud);
            }
            case "release" -> {
                // release a held ability
                requirePlayer(mc);
                net.minecraft.resources.Identifier id = Ronova.id(rest.trim());
                dev.mian.ronova.platform.Services.NETWORK.sendToServer(
                        new dev.mian.ronova.net.AbilityRequestPayload(id, true));
                out.add("release " + id);
            }
            case "lookat" -> {
                // lookat <x> <y> <z> - turn body and head toward a world point
                requirePlayer(mc);
                String[] v = rest.split(" +");
                net.minecraft.world.phys.Vec3 d = new net.minecraft.world.phys.Vec3(
                        Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]))
                        .subtract(mc.player.getEyePosition());
                // A target straight along +Z gives yaw 0, and one along -X gives 90. Pitch is the
                // negated elevation, so a point above the eyes gives a negative pitch.
                float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
                float pitch = (float) -Math.toDegrees(Math.atan2(d.y,
                        Math.sqrt(d.x * d.x + d.z * d.z)));
                mc.player.setYRot(yaw);
                mc.player.yBodyRot = yaw;
                mc.player.yHeadRot = yaw;
                mc.player.setXRot(pitch);
                // tell the server the new rotation too
                mc.player.connection.send(new net.minecraft.network.protocol.game
                        .ServerboundMovePlayerPacket.Rot(yaw, pitch,
                        mc.player.onGround(), mc.player.horizontalCollision));
                out.add("lookat yaw " + yaw + " pitch " + pitch);
            }
            case "cam" -> cam(rest, out);
            case "skill" -> {
                // select a wheel skill by index
                dev.mian.ronova.client.skills.Skills.select(Integer.parseInt(rest.trim()));
                out.add("skill " + rest.trim());
            }
            case "aim" -> {
                // aim on|off - set the aim assist's stage hold
                dev.mian.ronova.client.AimAssist.stageHold = !rest.trim().equalsIgnoreCase("off");
                out.add("aim " + dev.mian.ronova.client.AimAssist.stageHold);
            }
            case "perflog" -> {
                if (rest.trim().equalsIgnoreCase("stop")) dev.mian.ronova.client.PerfLog.stopLog();
                else dev.mian.ronova.client.PerfLog.startLog();
                out.add("perflog " + rest.trim());
            }
            case "info" -> {
                // Missing level, player, server or screen are each printed as "none" instead of
                // failing, so info works from the title screen.
                out.add("world: " + (mc.level == null ? "none" : mc.level.dimension().identifier())
                        + ", player: " + (mc.player == null ? "none" : mc.player.getName().getString()));
                out.add("level: " + (mc.getSingleplayerServer() == null ? "none"
                        : mc.getSingleplayerServer().getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                            .toAbsolutePath().normalize().getFileName()));
                out.add("screen: " + (mc.gui.screen() == null ? "none" : mc.gui.screen().getClass().getSimpleName())
                        + ", window " + mc.getWindow().getWidth() + "x" + mc.getWindow().getHeight());
                out.add(mc.player == null ? "pos: none" : java.lang.String.format(java.util.Locale.ROOT,
                        "pos: %.3f %.3f %.3f", mc.player.getX(), mc.player.getY(), mc.player.getZ()));
                out.add(dev.mian.ronova.client.look.SkirtPhysics.debug());
            }
            // Unknown words do not throw. They appear with a "?" prefix, so they can be told apart
            // from "!" failures.
            default -> out.add("? unknown command: " + line);
        }
    }

    /** Advance orbit, push and recording, and take a pending shot once its delay runs out. */
    public static void tickShot() {
        Minecraft mc = Minecraft.getInstance();
        // orbit: turn the player, then count down
        if (StageState.orbitTicks > 0 && mc.player != null) {
            StageState.orbitTicks--;
            float y = mc.player.getYRot() + StageState.orbitRate;
            mc.player.setYRot(y);
            mc.player.yHeadRot = y;
        }
        // push: keep re-applying the velocity
        if (StageState.pushTicks > 0 && mc.player != null) {
            StageState.pushTicks--;
            // The velocity is replaced on every tick, not added, so the player moves at exactly
            // the pushed speed until pushTicks reaches 0.
            mc.player.setDeltaMovement(StageState.pushX, StageState.pushY, StageState.pushZ);
        }
        // continuous frame capture
        if (StageState.recFrames > 0 && StageState.recTick++ % StageState.recEvery == 0) {
            StageState.recFrames--;
            // The index is padded to four digits (clip_0000.png). Beyond 9999 the field grows
            // wider.
            String n = String.format(Locale.ROOT, "%s_%04d.png", StageState.recName, StageState.recIndex++);
            Screenshot.grab(new File(dir(), "rec"), n, mc.gameRenderer.mainRenderTarget(), 1, msg -> {});
        }
        String name = StageState.pendingShot;
        if (name == null) return;
        // With shotDelay 4, the first three calls return here and the fourth grabs. The shot runs
        // after rec, so both can happen on one tick.
        if (--StageState.shotDelay > 0) return; // still waiting out the delay
        StageState.pendingShot = null;
        Screenshot.grab(dir(), name, mc.gameRenderer.mainRenderTarget(), 1,
                msg -> Ronova.LOGGER.info("stage shot: {}", msg.getString()));
    }

    private static void requirePlayer(Minecraft mc) {
        // The unchecked exception reaches the try in poll, which reports the line as "! … no
        // player - not in a world".
        if (mc.player == null) throw new IllegalStateException("no player - not in a world");
    }

    private static void writeStatus(List<String> lines) {
        List<String> all = new ArrayList<>();
        // The file starts with a timestamp header and ends with "# done", so a reader can tell a
        // finished report from one still being written.
        all.add("# " + LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        all.addAll(lines);
        all.add("# done");
        try {
            // Files.write replaces any previous status.txt, so only the latest batch's report is
            // kept.
            Files.write(new File(dir(), "status.txt").toPath(), all, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Ronova.LOGGER.warn("stage: cannot write status", e);
        }
    }
}
