/*
 * Stores one of 16 horizontal bearings as FACING plus AIM. aimed turns a yaw angle into that
 * state, and dir turns the state back into a unit vector whose elevation depends on PART.
 * Right-clicking a standing astrolabe on the server draws that vector as a line of END_ROD
 * particles from a point above the block's centre and plays two sounds. A FALLEN state passes the
 * click and has no collision. Placement only sets FACING toward the placer, so PART and AIM keep
 * their defaults.
 */
package dev.mian.ronova.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Astrolabe. It points along one of 16 horizontal bearings (FACING plus AIM) at a fixed
 * elevation; right-clicking shows the line of sight as a trail of particles and plays a chime.
 * A fallen astrolabe is inert.
 */
public class AstrolabeBlock extends HorizontalDirectionalBlock {

    /** Form. SPHERE and TELESCOPE point at different elevations; FALLEN is a low, inert chip. */
    public enum Part implements StringRepresentable {
        SPHERE("sphere"), FALLEN("fallen"), TELESCOPE("telescope");

        private final String name;

        Part(String name) { this.name = name; }

        @Override
        public String getSerializedName() { return name; }
    }

    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);
    /** Step within the FACING quadrant: 4 steps of 22.5°, so FACING and AIM give 16 bearings. */
    public static final IntegerProperty AIM = IntegerProperty.create("aim", 0, 3);

    private static final double EL_SPHERE = 25.0;
    private static final double EL_SCOPE = 8.0;

    /** Blockstate for an aim direction: nearest of 16 bins, split into facing quadrant and step. */
    public static BlockState aimed(BlockState s, double yawDeg) {
        // Rounds to the nearest 22.5° bin, and floorMod wraps negative angles and full turns into
        // 0..15. For example, 100° gives 4.44, which rounds to 4 (EAST, AIM 0), and -30° rounds to
        // -1, which wraps to 15 (WEST, AIM 3).
        int k = Math.floorMod((int) Math.round(yawDeg / 22.5), 16);
        // Quadrants run N, E, S, W in the same order that dir decodes them, so aimed followed by
        // dir gives back the binned bearing.
        Direction f = switch (k / 4) {
            case 0 -> Direction.NORTH;
            case 1 -> Direction.EAST;
            case 2 -> Direction.SOUTH;
            default -> Direction.WEST;
        };
        return s.setValue(FACING, f).setValue(AIM, k % 4);
    }

    /** The observed direction as a unit vector (y = elevation). */
    public static double[] dir(BlockState s) {
        // The bearing index is quadrant*4 + AIM, times 22.5°. For example, SOUTH with AIM 1 gives
        // 9 * 22.5 = 202.5°.
        double yaw = Math.toRadians((switch (s.getValue(FACING)) {
            case EAST -> 1; case SOUTH -> 2; case WEST -> 3; default -> 0;
        } * 4 + s.getValue(AIM)) * 22.5);
        // Any part other than TELESCOPE, FALLEN included, uses the sphere's elevation.
        double el = Math.toRadians(s.getValue(PART) == Part.TELESCOPE ? EL_SCOPE : EL_SPHERE);
        // Yaw 0 points to -z (north) and 90° to +x (east). The horizontal part is scaled by
        // cos(el), so the vector has length 1.
        return new double[]{Math.sin(yaw) * Math.cos(el), Math.sin(el), -Math.cos(yaw) * Math.cos(el)};
    }

    private static final VoxelShape SPHERE = Block.box(2, 0, 2, 14, 16, 14);
    private static final VoxelShape TELESCOPE = Block.box(3, 0, 3, 13, 16, 13);
    /** The fallen chip: a low slab, with no collision. */
    private static final VoxelShape FALLEN = Block.box(0, 0, 0, 16, 3, 16);

    public static final MapCodec<AstrolabeBlock> CODEC = simpleCodec(AstrolabeBlock::new);

    public AstrolabeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(PART, Part.SPHERE).setValue(AIM, 0));
    }

    @Override
    protected MapCodec<AstrolabeBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART, AIM);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(PART)) {
            case TELESCOPE -> TELESCOPE;
            case FALLEN -> FALLEN;
            case SPHERE -> SPHERE;
        };
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only the FALLEN chip loses its collider. Its outline shape still exists, so it can be
        // targeted and broken.
        return state.getValue(PART) == Part.FALLEN ? Shapes.empty() : getShape(state, level, pos, context);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing opposite the placer's horizontal view points the astrolabe back toward them, with
        // the default SPHERE part and AIM 0.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // PASS lets the interaction fall through to other handling instead of consuming the click.
        if (state.getValue(PART) == Part.FALLEN) return InteractionResult.PASS;
        // Particles and sounds are produced only on the server. The client side still returns
        // SUCCESS.
        if (level instanceof ServerLevel sl) {
            double cx = pos.getX() + 0.5;
            // The sight line starts at half height for SPHERE and at 0.875 for TELESCOPE.
            double cy = pos.getY() + (state.getValue(PART) == Part.SPHERE ? 0.5 : 0.875);
            double cz = pos.getZ() + 0.5;
            double[] v = dir(state);
            for (int k = 0; k < 14; k++) {
                // There are 14 points spaced 0.32 apart, starting 0.3 from the origin, so the last
                // one lies 0.3 + 13 * 0.32 = 4.46 blocks out.
                double d = 0.3 + k * 0.32;
                sl.sendParticles(ParticleTypes.END_ROD,
                        cx + v[0] * d, cy + v[1] * d, cz + v[2] * d, 1, 0.02, 0.02, 0.02, 0.004);
            }
            // A null player sends the sound to every nearby player, the clicker included. Pitch
            // varies between 0.7 and 0.8.
            level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS,
                    1.0F, 0.7F + level.getRandom().nextFloat() * 0.1F);
            level.playSound(null, pos, SoundEvents.BELL_RESONATE, SoundSource.BLOCKS, 0.35F, 1.6F);
        }
        return InteractionResult.SUCCESS;
    }
}
