package dev.mian.ronova.client.fx;

import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Client-side ambient effects while the player is in the Afterlife: crumbling debris from nearby overhangs
 *  and a distant bell tolling three strokes followed by a softer resonating one. */
public final class AfterlifeAmbientFx {
    private AfterlifeAmbientFx() {}

    private static float nextDebris = -1f;
    private static float nextToll = -1f;
    private static boolean wasIn;

    public static void register() {
        Services.Client.HOOKS.onClientTick(AfterlifeAmbientFx::tick);
    }

    private static void tick(Minecraft mc) {
        if (mc.level == null || mc.player == null || !AfterlifeSkyFx.in(mc)) {
            wasIn = false;
            // Leaving drops pending strokes, so a bell scheduled in the Afterlife never sounds
            // outside it. Strokes queued by tollNow outside it are also dropped here on the next
            // tick.
            QUEUE.clear();
            return;
        }
        float t = FxClock.sec();
        RandomSource rnd = mc.player.getRandom();
        if (!wasIn) {
            // A fresh entry: wait a little before the first effects.
            wasIn = true;
            // A fresh entry puts the first debris 3 to 8 seconds out and the first toll 40 to 120
            // seconds out. This runs before the pause check, so an entry made while paused is
            // still recorded.
            nextDebris = t + 3f + rnd.nextFloat() * 5f;
            nextToll = t + 40f + rnd.nextFloat() * 80f;
        }
        if (mc.isPaused()) {
            return;
        }

        if (t >= nextDebris) {
            // Retry a few columns until one has an overhang to crumble from.
            for (int k = 0; k < 12 && !debris(mc, rnd); k++) {
            }
            // Deliberately uneven, so it never settles into a rhythm.
            nextDebris = t + 4f + rnd.nextFloat() * 7f;
        }
        if (t >= nextToll) {
            toll(mc, t, rnd);
            // The next toll comes 80 to 220 seconds later, well past the 8.8 seconds one toll
            // spans.
            nextToll = t + 80f + rnd.nextFloat() * 140f;
        }

        // Play whichever strokes have come due, each at its own world position.
        for (int i = QUEUE.size() - 1; i >= 0; i--) {
            // Walking backwards keeps remove(i) from skipping the entry that shifts into slot i.
            double[] q = QUEUE.get(i);
            if (t >= q[0]) {
                SoundEvent s = q[6] == 0d ? SoundEvents.BELL_BLOCK : SoundEvents.BELL_RESONATE;
                mc.level.playLocalSound(q[1], q[2], q[3], s, SoundSource.AMBIENT, (float) q[4], (float) q[5], false);
                QUEUE.remove(i);
            }
        }
    }

    /** Pending bell strokes: time, x, y, z, volume, pitch, and a flag (element 6) for the resonating stroke. */
    private static final List<double[]> QUEUE = new ArrayList<>();

    /** Debug hook: schedules a toll right away around the player. */
    public static void tollNow() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            toll(mc, FxClock.sec(), mc.player.getRandom());
        }
    }

    /** Debug hook: tries up to 30 columns until one crumbles, so a preview does not depend on
     *  the terrain around you. */
    public static boolean debrisNow() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return false;
        }
        for (int k = 0; k < 30; k++) {
            if (debris(mc, mc.player.getRandom())) {
                return true;
            }
        }
        return false;
    }

    /** Drops dust and chips from an overhang in a random column near the player. Returns whether one was found. */
    private static boolean debris(Minecraft mc, RandomSource rnd) {
        double ang = rnd.nextDouble() * Math.PI * 2d;
        // The distance is 10 to 36 blocks. Only columns under 24 blocks also get a break sound
        // below.
        double dist = 10d + rnd.nextDouble() * 26d;
        int x = Mth.floor(mc.player.getX() + Math.cos(ang) * dist);
        int z = Mth.floor(mc.player.getZ() + Math.sin(ang) * dist);
        int y0 = Mth.floor(mc.player.getY());

        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Scanning top down from 18 above to 24 below the feet means the highest overhang in the
        // column is used.
        for (int y = y0 + 18; y >= y0 - 24; y--) {
            BlockState st = mc.level.getBlockState(p.set(x, y, z));
            // A solid block with two air blocks below it is an overhang, the only place debris can fall from
            if (st.isAir() || st.is(Blocks.LIGHT) || !st.isSolidRender()
                    || !mc.level.getBlockState(p.set(x, y - 1, z)).isAir()
                    || !mc.level.getBlockState(p.set(x, y - 2, z)).isAir()) {
                continue;
            }
            // Fine falling dust, then a few block chips; occasionally a larger clump.
            int n = 6 + rnd.nextInt(8);
            for (int i = 0; i < n; i++) {
                mc.level.addParticle(new BlockParticleOption(ParticleTypes.FALLING_DUST, st),
                        x + rnd.nextDouble(), y - 0.05, z + rnd.nextDouble(), 0, 0, 0);
            }
            // Usually 3 to 6 chips, from nextInt(4). One time in five it is 3 to 12, from
            // nextInt(10).
            int crumbs = 3 + rnd.nextInt(rnd.nextFloat() < 0.2f ? 10 : 4);
            for (int i = 0; i < crumbs; i++) {
                mc.level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, st),
                        x + rnd.nextDouble(), y - 0.1, z + rnd.nextDouble(),
                        (rnd.nextDouble() - 0.5) * 0.08, -0.05, (rnd.nextDouble() - 0.5) * 0.08);
            }
            if (dist < 24d) {
                mc.level.playLocalSound(x + 0.5, y, z + 0.5, st.getSoundType().getBreakSound(),
                        SoundSource.AMBIENT, 0.25f, 0.5f + rnd.nextFloat() * 0.2f, false);
            }
            return true;
        }
        return false;
    }

    /** Schedules a distant bell: three strokes 2.8 seconds apart, then a quieter resonating one. */
    private static void toll(Minecraft mc, float t, RandomSource rnd) {
        double ang = rnd.nextDouble() * Math.PI * 2d;
        double dist = 55d + rnd.nextDouble() * 35d;
        double x = mc.player.getX() + Math.cos(ang) * dist;
        double z = mc.player.getZ() + Math.sin(ang) * dist;
        // Placed high above the player
        double y = mc.player.getY() + 15d + rnd.nextDouble() * 20d;

        // One pitch of 0.45 to 0.55 is shared by all four strokes, so they sound like the same
        // bell.
        float pitch = 0.45f + rnd.nextFloat() * 0.1f;
        for (int k = 0; k < 3; k++) {
            // Strokes land at t, t+2.8 and t+5.6. A volume above 1 widens how far Minecraft lets a
            // sound carry, which the 55 to 90 block distance needs.
            QUEUE.add(new double[]{t + k * 2.8, x, y, z, 6f, pitch, 0});
        }
        // The resonating stroke, one beat after the last and a little later
        QUEUE.add(new double[]{t + 2.8 * 3 + 0.4, x, y, z, 5f, pitch, 1});
    }
}
