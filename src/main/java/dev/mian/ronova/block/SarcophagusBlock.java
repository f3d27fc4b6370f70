/*
 * Runs a two-block tomb whose foot half sits at the placed position and whose head half sits one
 * block along FACING. Placement checks the head's cell, setPlacedBy writes the head as a copy of
 * the foot, and updateShape keeps the LID and CONTENT of the two halves equal, or removes a half
 * whose partner is gone. Using either half on the server takes out takeable contents, releases a
 * sealed soul or advances the lid, and setBoth writes the result to both halves. toOther gives the
 * partner's direction for all of these steps.
 */
package dev.mian.ronova.block;

import com.mojang.serialization.MapCodec;

import dev.mian.ronova.ability.AfterlifeSarcophagi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A tomb spanning two blocks, built like a bed with a foot and a head
 * half.
 *
 * <p>The lid cycles closed → ajar → open with each use. Contents live in
 * the block state ({@link #CONTENT}) and are kept the same in both
 * halves.
 */
public class SarcophagusBlock extends HorizontalDirectionalBlock {

    public enum Lid implements StringRepresentable {
        CLOSED("closed"), AJAR("ajar"), OPEN("open");

        private final String name;
        Lid(String name) { this.name = name; }
        @Override public String getSerializedName() { return name; }

        /**
         * Cycles by ordinal, so OPEN (2) wraps to (2 + 1) % 3 = 0, which is CLOSED.
         */
        Lid next() { return values()[(ordinal() + 1) % values().length]; }
    }

    public enum Content implements StringRepresentable {
        NONE("none"), BONES("bones"), SCROLL("scroll"),
        BOOK("book"), GOLD("gold"),
        /** A soul that rises when the closed lid is opened. */
        SOUL("soul");

        private final String name;
        Content(String name) { this.name = name; }
        @Override public String getSerializedName() { return name; }

        /** Whether the content can be taken out by hand. */
        public boolean takeable() { return this != NONE && this != SOUL; }
    }

    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;
    public static final EnumProperty<Content> CONTENT =
            EnumProperty.create("content", Content.class);
    public static final EnumProperty<Lid> LID =
            EnumProperty.create("lid", Lid.class);

    /**
     * A closed lid gives a 12-pixel-tall outline, and ajar and open share the 10-pixel one,
     * because getShape only tests for CLOSED.
     */
    private static final VoxelShape CLOSED_SHAPE =
            Block.box(0.5, 0.0, 0.5, 15.5, 12.0, 15.5);
    private static final VoxelShape OPEN_SHAPE =
            Block.box(0.5, 0.0, 0.5, 15.5, 10.0, 15.5);

    public static final MapCodec<SarcophagusBlock> CODEC = simpleCodec(SarcophagusBlock::new);

    public SarcophagusBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Placement changes only FACING and the head only changes PART, so every new tomb starts
        // closed and empty.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, BedPart.FOOT)
                .setValue(LID, Lid.CLOSED)
                .setValue(CONTENT, Content.NONE));
    }

    @Override
    protected MapCodec<SarcophagusBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Acts only on the server, only when the foot is broken, and only for a player who gets no
        // drops (drops prevented or wrong tool). The head is then removed with its drops
        // suppressed and its break particles shown. In other cases the head becomes air through
        // updateShape once the foot is gone.
        if (!level.isClientSide() && state.getValue(PART) == BedPart.FOOT) {
            if (player.preventsBlockDrops() || !player.hasCorrectToolForDrops(state)) {
                BlockPos other = pos.relative(toOther(state));
                BlockState os = level.getBlockState(other);
                if (os.is(this) && os.getValue(PART) == BedPart.HEAD) {
                    level.setBlock(other, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                    level.levelEvent(player, LevelEvent.PARTICLES_DESTROY_BLOCK, other, Block.getId(os));
                }
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /** Direction from this half to the other half of the sarcophagus. */
    private static Direction toOther(BlockState s) {
        Direction f = s.getValue(FACING);
        // The head lies one step along FACING from the foot, so the foot looks forward and the
        // head looks back: facing EAST, the foot's partner is to the east and the head's partner
        // is to the west.
        return s.getValue(PART) == BedPart.FOOT ? f : f.getOpposite();
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(LID) == Lid.CLOSED ? CLOSED_SHAPE : OPEN_SHAPE;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction d = context.getHorizontalDirection();
        BlockPos head = context.getClickedPos().relative(d);
        Level level = context.getLevel();
        // Returning null cancels placement when the head's cell can't be replaced or lies outside
        // the world border. The foot goes at the clicked position and faces the player's
        // horizontal direction.
        return level.getBlockState(head).canBeReplaced(context) && level.getWorldBorder().isWithinBounds(head)
                ? defaultBlockState().setValue(FACING, d) : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide()) {
            // The head copies the foot's whole state with only PART changed, so FACING, LID and
            // CONTENT match from the start.
            level.setBlock(pos.relative(state.getValue(FACING)), state.setValue(PART, BedPart.HEAD), Block.UPDATE_ALL);
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
        // Only an update from the partner's side matters, and updates from other neighbours leave
        // the state as it is.
        if (direction != toOther(state)) return state;
        if (neighbour.is(this) && neighbour.getValue(PART) != state.getValue(PART)) {
            // The other half dictates the lid and its contents — both
            // halves must always agree.
            return state.setValue(LID, neighbour.getValue(LID))
                    .setValue(CONTENT, neighbour.getValue(CONTENT));
        }
        // The partner is missing or is not the opposite half, so this half also turns into air.
        // This is how breaking one half removes the other.
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client nothing changes but the call still reports SUCCESS, and all state changes
        // happen on the server.
        if (level instanceof ServerLevel sl) {
            Lid lid = state.getValue(LID);
            Content c = state.getValue(CONTENT);
            // With the lid not closed, takeable contents are taken out.
            if (lid != Lid.CLOSED && c.takeable()) {
                AfterlifeSarcophagi.take(sl, pos, player, c);
                // Taking leaves the lid where it is and plays no sound: an AJAR tomb holding GOLD
                // becomes AJAR and empty.
                setBoth(level, pos, state, lid, Content.NONE);
                return InteractionResult.SUCCESS;
            }
            // Opening a closed lid over a soul lets the soul rise;
            // otherwise the lid just moves to its next stage.
            Content nc = c;
            // A soul isn't takeable, so it stays while the lid is open. An OPEN tomb holding a
            // SOUL wraps to CLOSED with the soul still inside, and the next use releases it.
            if (lid == Lid.CLOSED && c == Content.SOUL) {
                AfterlifeSarcophagi.soulRises(sl, pos, state);
                nc = Content.NONE;
            }
            Lid next = lid.next();
            setBoth(level, pos, state, next, nc);
            // Pitch varies from 0.55 to 0.70 on each use.
            level.playSound(null, pos, SoundEvents.GRINDSTONE_USE,
                    SoundSource.BLOCKS, 0.7F, 0.55F + level.getRandom().nextFloat() * 0.15F);
        }
        return InteractionResult.SUCCESS;
    }

    private void setBoth(Level level, BlockPos pos, BlockState state, Lid lid, Content c) {
        // Writes this half first, then writes the partner only if it is still a sarcophagus, so a
        // cell whose partner is gone is never overwritten.
        level.setBlock(pos, state.setValue(LID, lid).setValue(CONTENT, c), Block.UPDATE_ALL);
        BlockPos other = pos.relative(toOther(state));
        BlockState os = level.getBlockState(other);
        if (os.is(this)) {
            level.setBlock(other, os.setValue(LID, lid).setValue(CONTENT, c), Block.UPDATE_ALL);
        }
    }

    /** Centre of the sarcophagus (boundary between the two halves). */
    public static Vec3 centre(BlockPos pos, BlockState state) {
        Direction t = toOther(state);
        // Moves half a block from this half's bottom centre toward the partner. A foot at (0, 64,
        // 0) facing NORTH gives (0.5, 64, 0.0), the edge the two halves share.
        return Vec3.atBottomCenterOf(pos).add(t.getStepX() * 0.5, 0.0, t.getStepZ() * 0.5);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING is declared here together with the other properties, because the parent builder
        // is not called.
        builder.add(FACING, PART, LID, CONTENT);
    }
}
