// Stand-in for Minecraft's BlockBehaviour: block settings (Properties) and the overridable block hooks.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;

    protected BlockBehaviour(Properties p) { properties = p; hasCollision = p.hasCollision; }

    public Properties properties() { return properties; }

    /**
     * The factory is ignored and an empty codec returned, as with propertiesCodec below;
     * Minecraft's builds a codec that reads the properties and calls the factory.
     */
    public static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> make) { return new MapCodec<>(); }
    protected static <B extends Block> RecordCodecBuilder<B, Properties> propertiesCodec() { return new RecordCodecBuilder<>(); }

    // ---- hooks (defaults: a full solid cube that does nothing; air and liquids have no outline) ----
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return properties.isAir || properties.liquid ? Shapes.empty() : Shapes.block(); }
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return hasCollision ? state.getShape(level, pos) : Shapes.empty(); }
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext ctx) { return properties.replaceable && (ctx.getItemInHand().isEmpty() || !ctx.getItemInHand().is(state.getBlock().asItem())); }
    protected boolean canSurvive(BlockState state, net.minecraft.world.level.LevelReader level, BlockPos pos) { return true; }
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {}
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { tick(state, level, pos, random); }
    protected boolean isRandomlyTicking(BlockState state) { return properties.randomTicks; }
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction dir, BlockPos neighbourPos, BlockState neighbour, RandomSource random) { return state; }
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) { return InteractionResult.PASS; }
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, net.minecraft.world.InteractionHand hand, BlockHitResult hit) { return InteractionResult.TRY_WITH_EMPTY_HAND; }

    public enum OffsetType { NONE, XZ, XYZ }

    /** Test on a block state at a position, e.g. whether a mob may spawn there. */
    public interface StateArgumentPredicate<A> { boolean test(BlockState state, BlockGetter level, BlockPos pos, A arg); }

    /** Block settings, built fluently. */
    public static class Properties {
        public ResourceKey<Block> id;
        public MapColor mapColor = MapColor.NONE;
        public SoundType soundType = SoundType.STONE;
        public float destroyTime, explosionResistance;
        public boolean hasCollision = true, canOcclude = true, randomTicks, requiresCorrectTool, replaceable, ignitedByLava, noLoot, isAir, liquid;
        public ToIntFunction<BlockState> lightEmission = s -> 0;
        public PushReaction pushReaction = PushReaction.NORMAL;
        public OffsetType offsetType = OffsetType.NONE;
        /**
         * Always true here; Minecraft's default also needs a sturdy top face and a light emission
         * below 14.
         */
        public StateArgumentPredicate<EntityType<?>> isValidSpawn = (s, l, p, t) -> true;

        public static Properties of() { return new Properties(); }
        public Properties setId(ResourceKey<Block> k) { id = k; return this; }
        public Properties mapColor(MapColor c) { mapColor = c; return this; }
        public Properties sound(SoundType s) { soundType = s; return this; }
        public Properties strength(float t, float r) { destroyTime = t; explosionResistance = r; return this; }
        public Properties strength(float t) { return strength(t, t); }
        public Properties instabreak() { return strength(0); }
        public Properties noCollision() { hasCollision = false; canOcclude = false; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties randomTicks() { randomTicks = true; return this; }
        public Properties requiresCorrectToolForDrops() { requiresCorrectTool = true; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties ignitedByLava() { ignitedByLava = true; return this; }
        public Properties noLootTable() { noLoot = true; return this; }
        public Properties air() { isAir = true; return this; }
        public Properties liquid() { liquid = true; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> f) { lightEmission = f; return this; }
        public Properties pushReaction(PushReaction r) { pushReaction = r; return this; }
        public Properties offsetType(OffsetType t) { offsetType = t; return this; }
        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> p) { isValidSpawn = p; return this; }
    }
}
