/*
 * Recomputes each band block's state from its six neighbours. compute checks the three axes for
 * band blocks on both opposite faces. If exactly one axis qualifies, it records that axis as SHAPE
 * and the parity of the block's coordinate along it as PART. The same computation runs at
 * placement and on every neighbour shape update, so a straight line of bands alternates PART 0 and
 * 1 along its length. Ends, corners and crossings fall back to NONE with PART 0.
 */
package dev.mian.ronova.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * The Gold Band. A band block stores the axis it runs along ({@code shape}) and the
 * parity of its position along that axis ({@code part}), both derived from its neighbours
 * and its world position.
 */
public class GoldBandBlock extends Block {

    public enum Shape implements StringRepresentable {
        X("x"), Y("y"), Z("z"), NONE("none");

        private final String name;

        Shape(String name) { this.name = name; }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    public static final EnumProperty<Shape> SHAPE = EnumProperty.create("shape", Shape.class);
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 1);

    public GoldBandBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(SHAPE, Shape.NONE).setValue(PART, 0));
    }

    private boolean band(BlockGetter level, BlockPos pos) {
        // Any state of this same block counts as a band neighbour, whatever its SHAPE or PART.
        return level.getBlockState(pos).is(this);
    }

    /**
     * Exactly one axis with band blocks on both sides: the band runs along that axis.
     * Otherwise NONE with part 0.
     */
    public BlockState compute(BlockState base, BlockGetter level, BlockPos pos) {
        boolean bx = band(level, pos.west()) && band(level, pos.east());
        boolean by = band(level, pos.below()) && band(level, pos.above());
        boolean bz = band(level, pos.north()) && band(level, pos.south());
        // n counts the qualifying axes. For example, a block at the centre of a plus sign with
        // bands to its west, east, north and south gets n = 2 and therefore NONE.
        int n = (bx ? 1 : 0) + (by ? 1 : 0) + (bz ? 1 : 0);
        Shape s = n == 1 ? (bx ? Shape.X : by ? Shape.Y : Shape.Z) : Shape.NONE;
        int part = switch (s) {
            // & 1 yields 0 or 1 for negative coordinates as well, because of two's complement. For
            // example, x = -3 gives 1 and x = -4 gives 0, so parity keeps alternating across zero.
            case X -> pos.getX() & 1;
            case Y -> pos.getY() & 1;
            case Z -> pos.getZ() & 1;
            case NONE -> 0;
        };
        return base.setValue(SHAPE, s).setValue(PART, part);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return compute(defaultBlockState(), context.getLevel(), context.getClickedPos());
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
        // The update direction is ignored, so a change on any face recomputes the whole state.
        // Changes spread along a band because each neighbour in turn receives its own shape
        // update.
        return compute(state, level, pos);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SHAPE, PART);
    }
}
