// Stand-in for Minecraft's Blocks: the vanilla blocks the mod names, registered under their ids.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = reg("air", Block::new, Properties.of().noCollision().air().replaceable());
    public static final Block WATER = reg("water", LiquidBlock::new, Properties.of().noCollision().liquid().replaceable().mapColor(MapColor.WATER));
    public static final Block LIGHT = reg("light", LightBlock::new, Properties.of().noCollision().replaceable().air());
    /**
     * A plain block here, while Minecraft's barrier has its own class and lets no mob spawn on it.
     */
    public static final Block BARRIER = reg("barrier", Block::new, Properties.of().strength(-1f, 3600000f).noLootTable());
    public static final Block BEDROCK = reg("bedrock", Block::new, Properties.of().strength(-1f, 3600000f).noLootTable());
    /**
     * Unbreakable here; Minecraft gives reinforced deepslate hardness 55 and blast resistance
     * 1200, so survival players can break it.
     */
    public static final Block REINFORCED_DEEPSLATE = reg("reinforced_deepslate", Block::new, Properties.of().strength(-1f, 3600000f).noLootTable());
    /**
     * No light or teleporting here; Minecraft's end portal gives light 15 and sends entities to
     * the End.
     */
    public static final Block END_PORTAL = reg("end_portal", Block::new, Properties.of().noCollision().strength(-1f, 3600000f));
    /**
     * No light or teleporting here; Minecraft's nether portal gives light 11 and moves entities
     * between dimensions.
     */
    public static final Block NETHER_PORTAL = reg("nether_portal", Block::new, Properties.of().noCollision().strength(-1f, 3600000f));
    /**
     * Hardness 1.5 here; Minecraft's spawner has hardness 5.
     */
    public static final Block SPAWNER = reg("spawner", SpawnerBlock::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops().noOcclusion());
    /**
     * Hardness 1.5 here; Minecraft's trial spawner has hardness 50.
     */
    public static final Block TRIAL_SPAWNER = reg("trial_spawner", TrialSpawnerBlock::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops().noOcclusion());
    /**
     * Breaks like stone here; Minecraft gives obsidian hardness 50 and blast resistance 1200.
     */
    public static final Block OBSIDIAN = reg("obsidian", Block::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    public static final Block STONE = reg("stone", Block::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    /**
     * Minecraft gives this and the other deepslate bricks, tiles and polished deepslate hardness
     * 3.5, not 1.5.
     */
    public static final Block CHISELED_DEEPSLATE = reg("chiseled_deepslate", Block::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    public static final Block CHISELED_POLISHED_BLACKSTONE = reg("chiseled_polished_blackstone", Block::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    /**
     * Minecraft's chiseled quartz block and quartz pillar have hardness 0.8, not 1.5.
     */
    public static final Block CHISELED_QUARTZ_BLOCK = reg("chiseled_quartz_block", Block::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    public static final Block CHISELED_TUFF_BRICKS = reg("chiseled_tuff_bricks", Block::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    public static final Block CRACKED_DEEPSLATE_TILES = reg("cracked_deepslate_tiles", Block::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    public static final Block DEEPSLATE_BRICKS = reg("deepslate_bricks", Block::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    public static final Block DEEPSLATE_TILES = reg("deepslate_tiles", Block::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    /**
     * Minecraft's netherrack has hardness 0.4, not 1.5.
     */
    public static final Block NETHERRACK = reg("netherrack", Block::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    public static final Block POLISHED_BLACKSTONE_BRICKS = reg("polished_blackstone_bricks", Block::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    public static final Block POLISHED_DEEPSLATE = reg("polished_deepslate", Block::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    public static final Block QUARTZ_PILLAR = reg("quartz_pillar", Block::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    /**
     * Minecraft's smooth quartz has hardness 2, not 1.5.
     */
    public static final Block SMOOTH_QUARTZ = reg("smooth_quartz", Block::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    public static final Block STONE_BRICKS = reg("stone_bricks", Block::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    public static final Block TUFF_BRICKS = reg("tuff_bricks", Block::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    public static final Block DIRT = reg("dirt", Block::new, Properties.of().strength(0.5f));
    public static final Block COARSE_DIRT = reg("coarse_dirt", Block::new, Properties.of().strength(0.5f));
    public static final Block ROOTED_DIRT = reg("rooted_dirt", Block::new, Properties.of().strength(0.5f));
    /**
     * A plain block here with hardness 0.5; Minecraft's farmland has hardness 0.6 and its own
     * class that dries out and is trampled to dirt.
     */
    public static final Block FARMLAND = reg("farmland", Block::new, Properties.of().strength(0.5f));
    /**
     * Minecraft's moss block has hardness 0.1, not 0.5.
     */
    public static final Block MOSS_BLOCK = reg("moss_block", Block::new, Properties.of().strength(0.5f));
    public static final Block GRASS_BLOCK = reg("grass_block", SpreadingSnowyBlock::new, Properties.of().strength(0.6f).randomTicks().sound(SoundType.GRASS));
    public static final Block MYCELIUM = reg("mycelium", SpreadingSnowyBlock::new, Properties.of().strength(0.6f).randomTicks().sound(SoundType.GRASS));
    /**
     * Minecraft's nylium has hardness 0.4, not 1.5.
     */
    public static final Block CRIMSON_NYLIUM = reg("crimson_nylium", NyliumBlock::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    public static final Block WARPED_NYLIUM = reg("warped_nylium", NyliumBlock::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    /**
     * No slipperiness or melting here; Minecraft's ice has friction 0.98 and melts by random ticks
     * near light.
     */
    public static final Block ICE = reg("ice", Block::new, Properties.of().strength(0.5f).noOcclusion());
    public static final Block MELON = reg("melon", Block::new, Properties.of().strength(1f));
    public static final Block PUMPKIN = reg("pumpkin", Block::new, Properties.of().strength(1f));
    public static final Block CHERRY_WOOD = reg("cherry_wood", Block::new, Properties.of().strength(2f).sound(SoundType.WOOD));
    public static final Block OAK_LOG = reg("oak_log", Block::new, Properties.of().strength(2f).sound(SoundType.WOOD));
    /**
     * Walk-through and instant to break here; Minecraft's cactus has hardness 0.4, a collision box
     * that hurts entities, and grows by random ticks.
     */
    public static final Block CACTUS = reg("cactus", Block::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block SUGAR_CANE = reg("sugar_cane", Block::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    /**
     * Minecraft's bamboo has hardness 1 and a collision box, unlike this walk-through,
     * instant-break block.
     */
    public static final Block BAMBOO = reg("bamboo", Block::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block BAMBOO_SAPLING = reg("bamboo_sapling", Block::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block COCOA = reg("cocoa", Block::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    /**
     * Minecraft's big dripleaf has a collision box entities stand on, which tilts under them; here
     * it has none.
     */
    public static final Block BIG_DRIPLEAF = reg("big_dripleaf", Block::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block BIG_DRIPLEAF_STEM = reg("big_dripleaf_stem", Block::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block SPORE_BLOSSOM = reg("spore_blossom", Block::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block HANGING_ROOTS = reg("hanging_roots", Block::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block PALE_HANGING_MOSS = reg("pale_hanging_moss", Block::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block ATTACHED_MELON_STEM = reg("attached_melon_stem", Block::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block ATTACHED_PUMPKIN_STEM = reg("attached_pumpkin_stem", Block::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    /**
     * Minecraft's lily pad has a thin collision box entities can stand on; here it has none.
     */
    public static final Block LILY_PAD = reg("lily_pad", Block::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    /**
     * Minecraft's moss carpets have hardness 0.1 and a thin collision box; here both carpets have
     * neither.
     */
    public static final Block MOSS_CARPET = reg("moss_carpet", Block::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block PALE_MOSS_CARPET = reg("pale_moss_carpet", Block::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block MELON_STEM = reg("melon_stem", CropBlock::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block PUMPKIN_STEM = reg("pumpkin_stem", CropBlock::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block NETHER_WART = reg("nether_wart", CropBlock::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block WHEAT = reg("wheat", CropBlock::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block SHORT_GRASS = reg("short_grass", TallGrassBlock::new, Properties.of().noCollision().instabreak().replaceable().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block FERN = reg("fern", TallGrassBlock::new, Properties.of().noCollision().instabreak().replaceable().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block BUSH = reg("bush", TallGrassBlock::new, Properties.of().noCollision().instabreak().replaceable().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block DEAD_BUSH = reg("dead_bush", DryVegetationBlock::new, Properties.of().noCollision().instabreak().replaceable().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block SHORT_DRY_GRASS = reg("short_dry_grass", DryVegetationBlock::new, Properties.of().noCollision().instabreak().replaceable().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block TALL_DRY_GRASS = reg("tall_dry_grass", DryVegetationBlock::new, Properties.of().noCollision().instabreak().replaceable().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block TALL_GRASS = reg("tall_grass", DoublePlantBlock::new, Properties.of().noCollision().instabreak().replaceable().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block LARGE_FERN = reg("large_fern", DoublePlantBlock::new, Properties.of().noCollision().instabreak().replaceable().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block TALL_SEAGRASS = reg("tall_seagrass", DoublePlantBlock::new, Properties.of().noCollision().instabreak().replaceable().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block ALLIUM = reg("allium", VegetationBlock::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block CORNFLOWER = reg("cornflower", VegetationBlock::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block LILY_OF_THE_VALLEY = reg("lily_of_the_valley", VegetationBlock::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block WITHER_ROSE = reg("wither_rose", VegetationBlock::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block POPPY = reg("poppy", VegetationBlock::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block DANDELION = reg("dandelion", VegetationBlock::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block OAK_SAPLING = reg("oak_sapling", VegetationBlock::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block PINK_PETALS = reg("pink_petals", FlowerBedBlock::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block WILDFLOWERS = reg("wildflowers", FlowerBedBlock::new, Properties.of().noCollision().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block LEAF_LITTER = reg("leaf_litter", LeafLitterBlock::new, Properties.of().noCollision().instabreak().replaceable().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block RED_POPLAR_LEAVES = reg("red_poplar_leaves", LeavesBlock::new, Properties.of().strength(0.2f).randomTicks().noOcclusion().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block AZALEA_LEAVES = reg("azalea_leaves", LeavesBlock::new, Properties.of().strength(0.2f).randomTicks().noOcclusion().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block CHERRY_LEAVES = reg("cherry_leaves", LeavesBlock::new, Properties.of().strength(0.2f).randomTicks().noOcclusion().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block FLOWERING_AZALEA_LEAVES = reg("flowering_azalea_leaves", LeavesBlock::new, Properties.of().strength(0.2f).randomTicks().noOcclusion().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block OAK_LEAVES = reg("oak_leaves", LeavesBlock::new, Properties.of().strength(0.2f).randomTicks().noOcclusion().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block KELP = reg("kelp", GrowingPlantBlock::new, Properties.of().noCollision().instabreak().replaceable().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block KELP_PLANT = reg("kelp_plant", GrowingPlantBlock::new, Properties.of().noCollision().instabreak().replaceable().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block VINE = reg("vine", VineBlock::new, Properties.of().noCollision().instabreak().replaceable().sound(SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block MUSHROOM_STEM = reg("mushroom_stem", HugeMushroomBlock::new, Properties.of().strength(0.2f));
    public static final Block IRON_CHAIN = reg("iron_chain", Block::new, Properties.of().strength(5f).noOcclusion().sound(SoundType.CHAIN));
    public static final Block FIRE = reg("fire", BaseFireBlock::new, Properties.of().noCollision().instabreak().replaceable().lightLevel(s -> 15));
    public static final Block POLISHED_BLACKSTONE_BRICK_SLAB = reg("polished_blackstone_brick_slab", SlabBlock::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    public static final Block POLISHED_DEEPSLATE_SLAB = reg("polished_deepslate_slab", SlabBlock::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    public static final Block SMOOTH_QUARTZ_SLAB = reg("smooth_quartz_slab", SlabBlock::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    public static final Block STONE_BRICK_SLAB = reg("stone_brick_slab", SlabBlock::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    public static final Block TUFF_BRICK_SLAB = reg("tuff_brick_slab", SlabBlock::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    public static final Block POLISHED_DEEPSLATE_WALL = reg("polished_deepslate_wall", WallBlock::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    public static final Block TUFF_BRICK_WALL = reg("tuff_brick_wall", WallBlock::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    public static final Block POLISHED_BLACKSTONE_BRICK_STAIRS = reg("polished_blackstone_brick_stairs", p -> new StairBlock(POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), p), Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    public static final Block POLISHED_DEEPSLATE_STAIRS = reg("polished_deepslate_stairs", p -> new StairBlock(POLISHED_DEEPSLATE.defaultBlockState(), p), Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    public static final Block SMOOTH_QUARTZ_STAIRS = reg("smooth_quartz_stairs", p -> new StairBlock(SMOOTH_QUARTZ.defaultBlockState(), p), Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    public static final Block STONE_BRICK_STAIRS = reg("stone_brick_stairs", p -> new StairBlock(STONE_BRICKS.defaultBlockState(), p), Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    public static final Block TUFF_BRICK_STAIRS = reg("tuff_brick_stairs", p -> new StairBlock(TUFF_BRICKS.defaultBlockState(), p), Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops());
    /**
     * Minecraft's concrete has hardness 1.8, not 1.5.
     */
    public static final Dyed CONCRETE = new Dyed(c -> reg(c.getName() + "_concrete", Block::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops()));
    public static final Dyed CONCRETE_SLAB = new Dyed(c -> reg(c.getName() + "_concrete_slab", SlabBlock::new, Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops()));
    public static final Dyed CONCRETE_STAIRS = new Dyed(c -> reg(c.getName() + "_concrete_stairs", p -> new StairBlock(CONCRETE.pick(c).defaultBlockState(), p), Properties.of().strength(1.5f, 6f).requiresCorrectToolForDrops()));
    public static final Copper COPPER_BLOCK = new Copper("", "copper_block"), WAXED_COPPER_BLOCK = new Copper("waxed_", "copper_block");

    private Blocks() {}

    /** One block per dye colour. */
    public static final class Dyed {
        private final java.util.Map<DyeColor, Block> byColor = new java.util.EnumMap<>(DyeColor.class);
        Dyed(Function<DyeColor, Block> make) { for (DyeColor c : DyeColor.values()) byColor.put(c, make.apply(c)); }
        public Block pick(DyeColor c) { return byColor.get(c); }
    }

    /** The four weathering stages of a copper block, plain or waxed. */
    public static final class Copper {
        private final Block unaffected, exposed, weathered, oxidized;
        private final String prefix, base;
        Copper(String prefix, String base) {
            this.prefix = prefix; this.base = base;
            // Plain blocks here; Minecraft's unwaxed copper blocks oxidize to the next stage over
            // time through random ticks.
            unaffected = reg(prefix + base, Block::new, props()); exposed = reg(prefix + "exposed_copper", Block::new, props());
            weathered = reg(prefix + "weathered_copper", Block::new, props()); oxidized = reg(prefix + "oxidized_copper", Block::new, props());
        }
        private static Properties props() { return Properties.of().strength(3f, 6f).requiresCorrectToolForDrops().sound(SoundType.METAL); }
        public Block unaffected() { return unaffected; }
        public Block exposed() { return exposed; }
        public Block weathered() { return weathered; }
        public Block oxidized() { return oxidized; }
        public Copper waxed() { return prefix.isEmpty() ? WAXED_COPPER_BLOCK : this; }
    }
    private static Block reg(String name, Function<Properties, Block> f, Properties p) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.BLOCK, id, f.apply(p.setId(ResourceKey.create(Registries.BLOCK, id))));
    }
}
