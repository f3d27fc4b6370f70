package dev.mian.ronova.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * The anchor of a giant statue: one of the four statues ({@link #KIND}) at three times its size,
 * standing on this block. The block draws nothing; the client draws the scaled statue from its
 * state (AfterlifeGiantFx), and {@link Core} blocks give the body its bulk. Both are unbreakable
 * and have no item.
 */
public class GiantStatueBlock extends HorizontalDirectionalBlock {

    /** 0 kneeling, 1 lantern, 2 chalice, 3 headless; see {@link #statueOf}. */
    public static final IntegerProperty KIND = IntegerProperty.create("kind", 0, 3);
    /** The same wear property as the statue it is drawn from. */
    public static final IntegerProperty WEAR = StatueBlock.WEAR;

    public static final MapCodec<GiantStatueBlock> CODEC = simpleCodec(GiantStatueBlock::new);

    public GiantStatueBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(KIND, 0).setValue(WEAR, 0));
    }

    @Override
    protected MapCodec<GiantStatueBlock> codec() {
        return CODEC;
    }

    /** The statue a giant of this kind is drawn from. */
    public static Block statueOf(int kind) {
        return switch (kind) {
            case 1 -> KhaenriahBlocks.STATUE_LANTERN.get();
            case 2 -> KhaenriahBlocks.STATUE_CHALICE.get();
            case 3 -> KhaenriahBlocks.STATUE_HEADLESS.get();
            default -> KhaenriahBlocks.STATUE_KNEELING.get();
        };
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE; // drawn scaled up by AfterlifeGiantFx
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, KIND, WEAR);
    }

    /** The giant's body: an invisible full block filling the space the scaled statue takes. */
    public static class Core extends Block {

        public Core(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.INVISIBLE;
        }
    }
}
