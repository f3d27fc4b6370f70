/*
 * Runs the timed decay of altar zones. start records an altar under a key packed from its grid
 * coordinates, with its level and starting game time, then plays sounds and sends an effect
 * payload to nearby players. tick, called once per server tick, handles each recorded altar. While
 * progress is below 1, it withers random cells of the zone, using the progress as the threshold,
 * and sweeps dropped items every 10 ticks of age. Once progress is full, it withers the whole zone
 * twice, sweeps, passes the altar to AltarRegrow.died and removes it from the map. tick resets
 * sndBudget for each altar, so each altar plays at most one wither sound per tick.
 */
package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Смерть алтаря. Пока идёт выцветание (DECAY_TICKS), каждый тик PER_TICK
 * случайных клеток зоны увядают с растущей вероятностью. По окончании вся зона
 * добивается сразу, мусор убирается, а алтарь передаётся в AltarRegrow.
 */
public final class AltarDecay {

    /** Длительность выцветания живого (тиков): медленное умирание, не мгновенное. */
    private static final int DECAY_TICKS = 120; // 6 с
    /**
     * Picks can repeat. The zone holds 15×15×12 = 2700 cells, and 120 ticks × 70 gives 8400 random
     * picks in total, so some cells are never chosen before the final sweep.
     */
    private static final int PER_TICK = 70;   // клеток в тик при выцветании живого

    /** Зона по 7 блоков во все четыре стороны (15×15). */
    private static final int R = 7;
    /** Высота зоны над основанием алтаря. */
    private static final int H = 11;

    /**
     * Effect id sent in the AbilityFxPayload by start, which lets clients play the decay visuals.
     */
    public static final Identifier FX_DECAY = Ronova.id("afterlife_decay");

    /**
     * Each value is laid out as [level, gx, gz, start game time]. The casts in tick depend on this
     * exact order and on the boxed Integer and Long types.
     */
    private static final Map<Long, Object[]> ACTIVE = new HashMap<>();
    private static int sndBudget;

    private AltarDecay() {}

    static boolean dying(int gx, int gz) {
        // gx goes into the high 32 bits and gz into the low 32. The mask stops a negative gz from
        // sign-extending over gx. For example, gx=1, gz=-1 gives 0x1_FFFFFFFF.
        return ACTIVE.containsKey((((long) gx) << 32) ^ (gz & 0xffffffffL));
    }

    /** Запускает выцветание алтаря. */
    static void start(ServerLevel level, int gx, int gz, long now) {
        long key = (((long) gx) << 32) ^ (gz & 0xffffffffL);
        // A second start for an altar that is already decaying is ignored, so the first start time
        // still decides progress.
        if (ACTIVE.containsKey(key)) return;
        ACTIVE.put(key, new Object[] {level, gx, gz, now});

        BlockPos c = BlockPos.containing(RonovaAfterlife.altarTop(gx, gz));
        // опустошение: листва осыпается, души уходят
        level.playSound(null, c, SoundEvents.AZALEA_LEAVES_BREAK, SoundSource.BLOCKS, 1.2f, 0.6f);

        // The 0.5 offsets put the point at the middle of the altar's column.
        Vec3 centre = new Vec3(
                RonovaAfterlife.cx(gx, gz) + 0.5, RonovaAfterlife.height(gx, gz),
                RonovaAfterlife.cz(gx, gz) + 0.5);
        for (ServerPlayer p : level.players()) {
            // The squared distance is compared with 160², so players within 160 blocks of the
            // centre get the effect.
            if (p.distanceToSqr(centre) < 160.0 * 160.0) {
                // The x component of the vector carries DECAY_TICKS, the decay length in ticks;
                // the y and z components are zero.
                Services.NETWORK.sendToPlayer(p,
                        new AbilityFxPayload(FX_DECAY,
                                p.getId(), centre, new Vec3(DECAY_TICKS, 0, 0)));
            }
        }

        level.playSound(null, c, SoundEvents.SOUL_ESCAPE.value(), SoundSource.BLOCKS, 1.6f, 0.6f);
    }

    public static void tick(MinecraftServer server) {
        if (ACTIVE.isEmpty()) return;
        Iterator<Map.Entry<Long, Object[]>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Object[] e = it.next().getValue();
            ServerLevel level = (ServerLevel) e[0];
            int gx = (int) e[1];
            int gz = (int) e[2];
            // Age is measured against the game time of the level stored for this altar. For
            // example, started at 1000 and now 1060 gives age 60 and progress 0.5.
            long age = level.getGameTime() - (long) e[3];
            int cx = RonovaAfterlife.cx(gx, gz);
            int cz = RonovaAfterlife.cz(gx, gz);
            int h = RonovaAfterlife.height(gx, gz);
            float progress = Math.min(1f, age / (float) DECAY_TICKS);
            RandomSource rnd = level.getRandom();
            BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();

            // This check comes before the chunk-readiness check, so the final sweep runs even when
            // the chunk is not ready.
            if (progress >= 1f) {
                // выцветание закончено: сметаем ВСЁ мгновенно
                for (int x = -R; x <= R; x++)
                    for (int z = -R; z <= R; z++)
                        for (int y = h; y <= h + H; y++) {
                            // Two passes are needed because flowering azalea leaves only become
                            // plain leaves on the first pass. At progress 1, rnd.nextFloat() < 1
                            // always holds, so the second pass turns those leaves into a dead bush
                            // or air.
                            wither(level, q.set(cx + x, y, cz + z), 1.0f, rnd, false);
                            // второй проход добивает то, что первый лишь перекрасил
                            wither(level, q, 1.0f, rnd, false);
                        }
                // Sweeping after both passes removes items dropped during the whole decay before
                // the altar is passed on.
                sweep(level, cx, cz, h);
                BlockPos c = BlockPos.containing(RonovaAfterlife.altarTop(gx, gz));
                level.playSound(null, c, SoundEvents.AZALEA_LEAVES_BREAK, SoundSource.BLOCKS, 1.0f, 0.45f);
                level.playSound(null, c, SoundEvents.SOUL_ESCAPE.value(), SoundSource.BLOCKS, 1.4f, 0.45f);
                AltarRegrow.died(level, gx, gz);
                // Removal goes through the iterator, so the map can change while it is being
                // walked without a ConcurrentModificationException.
                it.remove();
                continue;
            }

            // Чанк ещё не готов → не выцветаем в этот тик.
            if (!RonovaAfterlife.ready(level, cx >> 4, cz >> 4)) continue;

            // не больше одного звука увядания за тик
            sndBudget = 1;
            for (int n = 0; n < PER_TICK; n++) {
                // x and z are uniform in -7..7 and y in h..h+11, matching the bounds of the final
                // full pass.
                int x = rnd.nextInt(2 * R + 1) - R;
                int z = rnd.nextInt(2 * R + 1) - R;
                int y = h + rnd.nextInt(H + 1);
                wither(level, q.set(cx + x, y, cz + z), progress, rnd, true);
            }
            // This runs only on ticks whose age is an exact multiple of 10. If the chunk is not
            // ready on such a tick, that sweep is skipped.
            if (age % 10 == 0) {
                sweep(level, cx, cz, h); // выносим упавшие ветки/палки из зоны
            }
        }
    }

    /**
     * Увядание одного блока: чем больше progress, тем больше видов блоков
     * увядает. При fx — частицы и звуки.
     */
    private static void wither(ServerLevel level, BlockPos at, float progress, RandomSource rnd, boolean fx) {
        BlockState s = level.getBlockState(at);
        BlockState ns = null;
        // Flowers are stripped at any progress. Plain leaves then wither only once progress
        // exceeds 0.35, with a chance equal to progress.
        if (s.is(Blocks.FLOWERING_AZALEA_LEAVES)) {
            ns = Blocks.AZALEA_LEAVES.defaultBlockState()
                    .setValue(LeavesBlock.PERSISTENT, true);
        } else if (s.is(Blocks.AZALEA_LEAVES) && progress > 0.35f && rnd.nextFloat() < progress) {
            ns = rnd.nextFloat() < 0.35f ? Blocks.DEAD_BUSH.defaultBlockState()
                    : Blocks.AIR.defaultBlockState();
            // A dead bush is placed only on a block with a sturdy top face; otherwise the cell
            // becomes air.
            if (!ns.isAir() && !level.getBlockState(at.below()).isFaceSturdy(level, at.below(), Direction.UP)) {
                ns = Blocks.AIR.defaultBlockState();
            }
            if (fx) {
                // листва отрывается частицами, шелест — не от каждой ветки
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s),
                        at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5,
                        12, 0.4, 0.3, 0.4, 0.02);
                if (rnd.nextInt(4) == 0) {
                    level.playSound(null, at, SoundEvents.AZALEA_LEAVES_BREAK, SoundSource.BLOCKS,
                            0.6f, 0.7f + rnd.nextFloat() * 0.3f);
                }
            }
        } else if ((s.is(Blocks.LILY_OF_THE_VALLEY) || s.is(Blocks.ALLIUM) || s.is(Blocks.CORNFLOWER))
                && progress > 0.15f) {
            ns = Blocks.DEAD_BUSH.defaultBlockState();        // цветы — в мёртвые кустики
        } else if (s.is(Blocks.MOSS_CARPET) && progress > 0.25f) {
            ns = Blocks.AIR.defaultBlockState();
        } else if (s.is(Blocks.SPORE_BLOSSOM) && progress > 0.2f) {
            ns = Blocks.AIR.defaultBlockState();
        } else if (s.is(Blocks.MOSS_BLOCK) && progress > 0.45f) {
            ns = Blocks.ROOTED_DIRT.defaultBlockState();      // мох — в корнистую землю
        } else if ((s.is(Blocks.WATER) || s.is(Blocks.ICE)) && progress > 0.6f) {
            ns = Blocks.AIR.defaultBlockState();
        } else if (s.is(Blocks.SMOOTH_QUARTZ_SLAB) && s.getValue(SlabBlock.WATERLOGGED) && progress > 0.6f) {
            ns = s.setValue(SlabBlock.WATERLOGGED, false); // плита высыхает
        } else if (s.is(Blocks.LILY_PAD) && progress > 0.3f) {
            ns = Blocks.AIR.defaultBlockState();
        } else if (s.is(Blocks.VINE) && progress > 0.3f) {
            ns = Blocks.AIR.defaultBlockState();
        }
        // звук зависит от того, что увяло
        if (ns != null && fx && sndBudget > 0) {
            // The budget is used up even when the random roll below plays no sound, so at most one
            // sound attempt is made per altar per tick.
            sndBudget--;
            if (s.is(Blocks.MOSS_BLOCK) && rnd.nextInt(3) == 0) {
                level.playSound(null, at, SoundEvents.ROOTED_DIRT_BREAK, SoundSource.BLOCKS,
                        0.5f, 0.6f + rnd.nextFloat() * 0.2f);
            } else if ((s.is(Blocks.SMOOTH_QUARTZ_SLAB) || s.is(Blocks.WATER)) && rnd.nextInt(2) == 0) {
                level.playSound(null, at, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS,
                        0.25f, 0.5f + rnd.nextFloat() * 0.2f);
            } else if ((s.is(Blocks.LILY_OF_THE_VALLEY) || s.is(Blocks.ALLIUM)
                    || s.is(Blocks.CORNFLOWER) || s.is(Blocks.LILY_PAD)) && rnd.nextInt(2) == 0) {
                level.playSound(null, at, SoundEvents.GRASS_BREAK, SoundSource.BLOCKS, 0.4f, 0.6f);
            }
        }
        // Flag 34 combines 2 (send the change to clients) and 32 (the replaced block drops
        // nothing).
        if (ns != null) level.setBlock(at, ns, 34);
    }

    /** Собрать выпавший мусор (палки, листва, цветы) внутри зоны. */
    private static void sweep(ServerLevel level, int cx, int cz, int h) {
        // The box reaches 2 blocks past the zone sideways and below and 3 above. Since the upper
        // corner is exclusive, +3 covers block cx+R+2.
        AABB box = new AABB(cx - R - 2, h - 2, cz - R - 2, cx + R + 3, h + H + 3, cz + R + 3);
        for (ItemEntity it
                : level.getEntitiesOfClass(ItemEntity.class, box)) {
            ItemStack st = it.getItem();
            // Only plant and stick items from the altar are removed; any other item in the box
            // stays.
            if (st.is(Items.STICK) || st.is(Items.DEAD_BUSH)
                    || st.is(Items.AZALEA) || st.is(Items.FLOWERING_AZALEA)
                    || st.is(Items.AZALEA_LEAVES) || st.is(Items.FLOWERING_AZALEA_LEAVES)
                    || st.is(Items.SPORE_BLOSSOM) || st.is(Items.VINE)
                    || st.is(Items.MOSS_CARPET) || st.is(Items.LILY_OF_THE_VALLEY)
                    || st.is(Items.ALLIUM) || st.is(Items.CORNFLOWER)
                    || st.is(Items.PINK_PETALS) || st.is(Items.LEAF_LITTER)
                    || st.is(Items.LILY_PAD)) {
                it.discard();
            }
        }
    }

    /**
     * This drops every pending decay without finishing it, so those altars are never passed to
     * AltarRegrow.
     */
    public static void clear() {
        ACTIVE.clear();
    }
}
