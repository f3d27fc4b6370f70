package dev.mian.ronova.block;

import com.mojang.serialization.MapCodec;

import dev.mian.ronova.fx.RonovaSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A perched crow. It flies off when a player comes near or its perch goes away, and
 * returns once no player is within range.
 */
public class CrowBlock extends HorizontalDirectionalBlock {

    public static final IntegerProperty HEAD = IntegerProperty.create("head", 0, 2);

    /** True while the crow has flown off. */
    public static final BooleanProperty GONE = BooleanProperty.create("gone");

    /** The perched outline. A gone crow has no shape at all. */
    private static final VoxelShape SHAPE =
            Block.box(5, 0, 4, 11, 7, 12);

    /** A non-spectator player within this range scares the crow off. */
    private static final double SCARE = 16.0;
    /** A gone crow returns only when no player is within this range. */
    private static final double RETURN_CLEAR = 48.0;

    public static final MapCodec<CrowBlock> CODEC = simpleCodec(CrowBlock::new);

    public CrowBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(HEAD, 0).setValue(GONE, false));
    }

    @Override
    protected MapCodec<CrowBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(GONE) ? Shapes.empty() : SHAPE;
    }

    /** A gone crow can be replaced by placing a block over it. */
    @Override
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        // Once the crow is gone, any placement may overwrite it. While perched, the normal
        // replaceability rules apply.
        return state.getValue(GONE) || super.canBeReplaced(state, context);
    }

    /** The collider is always empty; the outline shape is not. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        // A GONE or HEAD change also triggers onPlace with the old state of this same block.
        // Scheduling only on a fresh placement keeps one tick loop per crow.
        if (!level.isClientSide() && !old.is(this)) level.scheduleTick(pos, this, 20 + level.getRandom().nextInt(20));
    }

    /** Perched when the block below has a non-empty collision shape. */
    private static boolean perched(BlockGetter level, BlockPos pos) {
        BlockPos b = pos.below();
        // The collision shape is tested, so a crow below does not count as a perch, because its
        // collider is always empty.
        return !level.getBlockState(b).getCollisionShape(level, b).isEmpty();
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource rnd) {
        double cx = pos.getX() + 0.5, cy = pos.getY() + 0.3, cz = pos.getZ() + 0.5;
        if (!perched(level, pos)) { // the perch is gone: fly off and wait for it
            if (!state.getValue(GONE)) {
                // Flag 2 sends the change to clients without notifying neighbours.
                level.setBlock(pos, state.setValue(GONE, true), 2);
                takeoffSound(level, pos, rnd);
            }
            // While unperched, the crow checks again every 200 ticks (10 s) and never returns
            // until a perch exists.
            level.scheduleTick(pos, this, 200);
            return;
        }
        if (state.getValue(GONE)) { // returns once no player is nearby
            Player near = level.getNearestPlayer(cx, cy, cz, RETURN_CLEAR, false);
            if (near == null) {
                // A random head pose from 0 to 2 is chosen on each return.
                level.setBlock(pos, state.setValue(GONE, false).setValue(HEAD, rnd.nextInt(3)), 2);
                level.scheduleTick(pos, this, 20 + rnd.nextInt(20));
            } else {
                level.scheduleTick(pos, this, 200);
            }
            return;
        }
        // Spectators never scare the crow off.
        Player near = level.getNearestPlayer(cx, cy, cz, SCARE, p -> !p.isSpectator());
        if (near != null) {
            level.setBlock(pos, state.setValue(GONE, true), 2);
            takeoffSound(level, pos, rnd);
            // 3600 to 7199 ticks is 3 to 6 minutes at 20 ticks per second; a player within
            // RETURN_CLEAR delays the return further.
            level.scheduleTick(pos, this, 3600 + rnd.nextInt(3600)); // try again in 3-6 min
        } else {
            // The crow polls every 4 to 8 ticks so an approaching player is noticed quickly.
            level.scheduleTick(pos, this, 4 + rnd.nextInt(5)); // keep watching for players
        }
    }

    private static void takeoffSound(ServerLevel level, BlockPos pos, RandomSource rnd) {
        level.playSound(null, pos, RonovaSounds.CROW_TAKEOFF, SoundSource.AMBIENT,
                0.9F, 0.9F + rnd.nextFloat() * 0.2F);
        level.playSound(null, pos, RonovaSounds.CROW_CAW, SoundSource.AMBIENT,
                1.0F, 0.95F + rnd.nextFloat() * 0.15F);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
        // Only a change below matters. GONE is already set by the time the next tick runs, so that
        // tick plays no takeoff sound.
        return direction == Direction.DOWN && !state.getValue(GONE) && !perched(level, pos) ? state.setValue(GONE, true) : state;
    }

    /** Restarts the tick loop if no tick is scheduled. */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource rnd) {
        // Restarts the loop whenever no tick is pending, so a crow with a lapsed loop resumes.
        if (!level.getBlockTicks().hasScheduledTick(pos, this)) level.scheduleTick(pos, this, 20 + rnd.nextInt(20));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE; // no block model is drawn
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HEAD, GONE);
    }
}
