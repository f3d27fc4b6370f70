package dev.mian.ronova.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Iron-bar railing that runs along a single axis ({@link #LINE}, X or Z)
 * unless it is connected on both axes.
 *
 * <p>A straight rail is a thin slab through the whole block, with wider
 * end pieces on the sides that have no connection. The collision shape
 * uses the same outline but is 1.5 blocks tall.
 */
public class RailingBlock extends IronBarsBlock {

    /**
     * The serialized names are the values stored in block state data, so renaming one changes what
     * saved states and models refer to.
     */
    public enum Line implements StringRepresentable {
        /** Rail runs along the X axis. */
        X("x"),
        /** Rail runs along the Z axis. */
        Z("z"),
        /** Connected on both axes; shaped like plain bars. */
        NONE("none");

        private final String name;

        Line(String name) { this.name = name; }

        @Override
        public String getSerializedName() { return name; }
    }

    public static final EnumProperty<Line> LINE =
            EnumProperty.create("line", Line.class);

    /**
     * One outline per block state, built on first use; the shape depends only on the state, so
     * caching by state alone is enough.
     */
    private final Map<BlockState, VoxelShape> shapes = new ConcurrentHashMap<>();
    /**
     * Kept apart from the outline cache because collision shapes are built 24 pixels tall instead
     * of 16.
     */
    private final Map<BlockState, VoxelShape> collisions = new ConcurrentHashMap<>();

    public RailingBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(LINE, Line.X));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // The side connections registered by super are what withLine reads, so LINE is added
        // alongside them.
        builder.add(LINE);
    }

    /** Keeps the line property consistent with the side connections. */
    private static BlockState withLine(BlockState s, Line keep) {
        // Connections decide first: both axes give NONE, one axis gives that axis. Only with no
        // connection is keep used, and a kept NONE falls back to X, so an unconnected rail is
        // never NONE.
        boolean x = s.getValue(EAST) || s.getValue(WEST);
        boolean z = s.getValue(NORTH) || s.getValue(SOUTH);
        Line l = x && z ? Line.NONE
                : x ? Line.X
                : z ? Line.Z
                : keep == Line.NONE ? Line.X : keep;
        return s.setValue(LINE, l);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState s = super.getStateForPlacement(context);
        // Perpendicular to the player's look: they stand behind the rail.
        Line facing = context.getHorizontalDirection().getAxis() == Direction.Axis.Z
                ? Line.X : Line.Z;
        // The look direction only counts when there are no connections: looking north gives X, but
        // a rail joined on its north side still becomes Z.
        return withLine(s, facing);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
            BlockPos pos, Direction direction, BlockPos neighbourPos,
            BlockState neighbourState, RandomSource random) {
        // super recalculates the side connections first; LINE must be derived afterwards or it
        // would reflect the old connections.
        BlockState s = super.updateShape(state, level, ticks, pos, direction,
                neighbourPos, neighbourState, random);
        // Keep the previous line when no side connection decides it.
        return withLine(s, state.getValue(LINE));
    }

    /**
     * Picks the line from the ground under the rail: the axis with more
     * solid blocks below wins. On a tie the state is returned unchanged.
     */
    public static BlockState guessLine(BlockState s, BlockGetter level, BlockPos pos) {
        // Counts solid blocks diagonally below, one per side. Example: solid below-west and
        // below-east, only below-north solid gives sx 2, sz 1, so X. Zero against zero is also a
        // tie.
        BlockPos b = pos.below();
        int sx = (level.getBlockState(b.west()).isSolid() ? 1 : 0)
                + (level.getBlockState(b.east()).isSolid() ? 1 : 0);
        int sz = (level.getBlockState(b.north()).isSolid() ? 1 : 0)
                + (level.getBlockState(b.south()).isSolid() ? 1 : 0);
        if (sx == sz) return s;
        return s.setValue(LINE, sx > sz ? Line.X : Line.Z);
    }

    /** Builds the outline of the given state with height {@code h}. */
    private static VoxelShape build(BlockState s, double h) {
        Line l = s.getValue(LINE);
        // Unlike the straight cases, NONE draws arms only on connected sides, around a 6-pixel
        // centre post.
        if (l == Line.NONE) {
            VoxelShape v = Block.box(5.0, 0.0, 5.0, 11.0, h, 11.0);
            if (s.getValue(NORTH)) v = Shapes.or(v, Block.box(7.0, 0.0, 0.0, 9.0, h, 8.0));
            if (s.getValue(SOUTH)) v = Shapes.or(v, Block.box(7.0, 0.0, 8.0, 9.0, h, 16.0));
            if (s.getValue(WEST))  v = Shapes.or(v, Block.box(0.0, 0.0, 7.0, 8.0, h, 9.0));
            if (s.getValue(EAST))  v = Shapes.or(v, Block.box(8.0, 0.0, 7.0, 16.0, h, 9.0));
            return v;
        }

        if (l == Line.X) {
            // Slab along the full X length, with wider end pieces on
            // the sides that have no connection.
            VoxelShape v = Block.box(0.0, 0.0, 7.0, 16.0, h, 9.0);
            // End pieces are 4 pixels wide and 4 long, twice the 2-pixel slab, and sit only on
            // ends with no neighbour.
            if (!s.getValue(WEST))  v = Shapes.or(v, Block.box(0.0, 0.0, 6.0, 4.0, h, 10.0));
            if (!s.getValue(EAST))  v = Shapes.or(v, Block.box(12.0, 0.0, 6.0, 16.0, h, 10.0));
            return v;
        }
        VoxelShape v = Block.box(7.0, 0.0, 0.0, 9.0, h, 16.0);
        if (!s.getValue(NORTH)) v = Shapes.or(v, Block.box(6.0, 0.0, 0.0, 10.0, h, 4.0));
        if (!s.getValue(SOUTH)) v = Shapes.or(v, Block.box(6.0, 0.0, 12.0, 10.0, h, 16.0));
        return v;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes.computeIfAbsent(state, s -> build(s, 16.0));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // 1.5 blocks tall, like a fence, so it can't be jumped over.
        return collisions.computeIfAbsent(state, s -> build(s, 24.0));
    }
}
