/*
 * Declares every block of the set as a lazy registry supplier, built by block() or blockNoItem()
 * from a factory and a properties supplier. Each block() call also registers a BlockItem under the
 * same id and appends that item's supplier to ITEMS, so ITEMS follows the order in which the
 * fields are declared here. The creative tab reads ITEMS when it builds its list, so blocks made
 * with blockNoItem never appear in it. All registration runs in static initializers, which execute
 * when the class first loads, for example through init().
 */
package dev.mian.ronova.block;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * The Khaenri'ah building set and its creative tab. Every block registered through {@link #block} also
 * gets a block item, which is listed in {@link #TAB}.
 */
public final class KhaenriahBlocks {

  /**
   * This must stay declared above every block field. Static initializers run top to bottom and
   * block() adds to this list, so a later declaration would leave it null during those calls. Its
   * order is the order of items in the tab.
   */
  private static final List<Supplier<Item>> ITEMS = new ArrayList<>();

  // ---- patterned stones: the part is keyed off absolute world position ----

  public static final Supplier<Block> TILE = block("khaenriah_tile",
      p -> new PatternBlock(p, true), () -> stone(MapColor.COLOR_LIGHT_GRAY));
  /**
   * Same factory and properties as TILE; only the id differs.
   */
  public static final Supplier<Block> TILE_DARK = block("khaenriah_tile_dark",
      p -> new PatternBlock(p, true), () -> stone(MapColor.COLOR_LIGHT_GRAY));
  /**
   * Slate passes false, so its part alternates by row (y) instead of following the 2×2 floor cell.
   */
  public static final Supplier<Block> SLATE = block("khaenriah_slate",
      p -> new PatternBlock(p, false), () -> stone(MapColor.COLOR_PURPLE));
  /**
   * Built exactly like SLATE, under its own id.
   */
  public static final Supplier<Block> SLATE_LIT = block("khaenriah_slate_lit",
      p -> new PatternBlock(p, false), () -> stone(MapColor.COLOR_PURPLE));

  /**
   * A plain Block with no part property, so it looks the same at every position.
   */
  public static final Supplier<Block> PILLAR = block("khaenriah_pillar", Block::new,
      () -> stone(MapColor.COLOR_BLACK));
  /**
   * Uses the shared gold() properties, and its item is the tab icon.
   */
  public static final Supplier<Block> GOLD = block("khaenriah_gold", GoldBandBlock::new, KhaenriahBlocks::gold);

  /**
   * This is gold() plus noOcclusion, so the faces of neighbouring blocks are not culled against
   * it.
   */
  public static final Supplier<Block> RAILING = block("khaenriah_railing", RailingBlock::new,
      () -> gold().noOcclusion());
  /**
   * Unlike RAILING, this is a plain Block on stone properties.
   */
  public static final Supplier<Block> RAILING_POST = block("khaenriah_railing_post", Block::new,
      () -> stone(MapColor.COLOR_BLACK));

  // ---- stairs and slabs of the same stones ----

  public static final Supplier<Block> TILE_STAIRS = block("khaenriah_tile_stairs",
      p -> new PatternStairBlock.Stairs(TILE.get().defaultBlockState(), p, true),
      () -> stone(MapColor.COLOR_LIGHT_GRAY));
  /**
   * The slab passes the same floor flag as TILE, so its part matches the full tiles beside it.
   */
  public static final Supplier<Block> TILE_SLAB = block("khaenriah_tile_slab",
      p -> new PatternStairBlock.Slab(p, true), () -> stone(MapColor.COLOR_LIGHT_GRAY));
  /**
   * The patterned stairs read their base block's default state inside the factory. The base
   * supplier is therefore resolved only when the stairs are constructed, not while this class
   * loads.
   */
  public static final Supplier<Block> SLATE_STAIRS = block("khaenriah_slate_stairs",
      p -> new PatternStairBlock.Stairs(SLATE.get().defaultBlockState(), p, false),
      () -> stone(MapColor.COLOR_PURPLE));
  public static final Supplier<Block> SLATE_SLAB = block("khaenriah_slate_slab",
      p -> new PatternStairBlock.Slab(p, false), () -> stone(MapColor.COLOR_PURPLE));
  /**
   * Pillar, gold and ashlar stairs use KhaenriahStairBlock, which has no part property, and their
   * slabs are vanilla SlabBlock.
   */
  public static final Supplier<Block> PILLAR_STAIRS = block("khaenriah_pillar_stairs",
      p -> new KhaenriahStairBlock(PILLAR.get().defaultBlockState(), p), () -> stone(MapColor.COLOR_BLACK));
  public static final Supplier<Block> PILLAR_SLAB = block("khaenriah_pillar_slab", SlabBlock::new,
      () -> stone(MapColor.COLOR_BLACK));
  public static final Supplier<Block> GOLD_STAIRS = block("khaenriah_gold_stairs",
      p -> new KhaenriahStairBlock(GOLD.get().defaultBlockState(), p), KhaenriahBlocks::gold);
  public static final Supplier<Block> GOLD_SLAB = block("khaenriah_gold_slab", SlabBlock::new, KhaenriahBlocks::gold);

  // ---- frieze ----

  public static final Supplier<Block> BORDER = block("khaenriah_border", BorderBlock::new,
      () -> stone(MapColor.COLOR_LIGHT_GRAY));

  // ---- ashlar masonry and its stairs/slabs ----

  public static final Supplier<Block> ASHLAR_PALE = block("khaenriah_ashlar_pale", AshlarBlock::new,
      () -> stone(MapColor.COLOR_LIGHT_GRAY));

  /**
   * Shares AshlarBlock with the pale variant and differs only in map colour.
   */
  public static final Supplier<Block> ASHLAR_DARK = block("khaenriah_ashlar_dark", AshlarBlock::new,
      () -> stone(MapColor.COLOR_PURPLE));

  public static final Supplier<Block> ASHLAR_PALE_STAIRS = block("khaenriah_ashlar_pale_stairs",
      p -> new KhaenriahStairBlock(ASHLAR_PALE.get().defaultBlockState(), p),
      () -> stone(MapColor.COLOR_LIGHT_GRAY));
  public static final Supplier<Block> ASHLAR_PALE_SLAB = block("khaenriah_ashlar_pale_slab", SlabBlock::new,
      () -> stone(MapColor.COLOR_LIGHT_GRAY));
  public static final Supplier<Block> ASHLAR_DARK_STAIRS = block("khaenriah_ashlar_dark_stairs",
      p -> new KhaenriahStairBlock(ASHLAR_DARK.get().defaultBlockState(), p),
      () -> stone(MapColor.COLOR_PURPLE));
  public static final Supplier<Block> ASHLAR_DARK_SLAB = block("khaenriah_ashlar_dark_slab", SlabBlock::new,
      () -> stone(MapColor.COLOR_PURPLE));

  // ---- carvings and braziers ----

  public static final Supplier<Block> INSCRIPTION = block("khaenriah_inscription", CarvedBlock.Inscription::new,
      () -> stone(MapColor.COLOR_PURPLE));
  public static final Supplier<Block> RELIEF = block("khaenriah_relief", CarvedBlock.Relief::new,
      () -> stone(MapColor.COLOR_PURPLE));

  public static final Supplier<Block> BRAZIER = block("khaenriah_brazier", BrazierBlock::new,
      () -> gold().noOcclusion());

  // ---- sarcophagi ----

  public static final Supplier<Block> SARCOPHAGUS = block("khaenriah_sarcophagus", SarcophagusBlock::new,
      () -> stone(MapColor.COLOR_BLACK).noOcclusion());

  // ---- statues ----

  public static final Supplier<Block> STATUE_KNEELING = block("khaenriah_statue_kneeling",
      p -> new StatueBlock(p, 4), () -> stone(MapColor.COLOR_LIGHT_GRAY).noOcclusion());
  /**
   * The light comes from the properties, not the block: lightLevel returns a constant 11 for every
   * state.
   */
  public static final Supplier<Block> STATUE_LANTERN = block("khaenriah_statue_lantern",
      p -> new StatueBlock(p, 16), () -> stone(MapColor.COLOR_LIGHT_GRAY).noOcclusion().lightLevel(s -> 11));
  /**
   * Constant light 8; the kneeling and headless statues set no light level.
   */
  public static final Supplier<Block> STATUE_CHALICE = block("khaenriah_statue_chalice",
      p -> new StatueBlock(p, 16), () -> stone(MapColor.COLOR_LIGHT_GRAY).noOcclusion().lightLevel(s -> 8));
  public static final Supplier<Block> STATUE_HEADLESS = block("khaenriah_statue_headless",
      p -> new StatueBlock(p, 4), () -> stone(MapColor.COLOR_LIGHT_GRAY).noOcclusion());

  /**
   * Constant light 15, and random ticks are enabled so the block receives randomTick calls.
   */
  public static final Supplier<Block> HANGING_LANTERN = block("khaenriah_hanging_lantern",
      HangingLanternBlock::new,
      () -> gold().noOcclusion().lightLevel(s -> 15).randomTicks());

  public static final Supplier<Block> HANGING_BRAZIER = block("khaenriah_hanging_brazier",
      HangingBrazierBlock::new, () -> gold().noOcclusion());

  // ---- crows ----

  public static final Supplier<Block> CROW = block("khaenriah_crow", CrowBlock::new, () -> BlockBehaviour.Properties.of()
      .mapColor(MapColor.COLOR_BLACK)
      .noCollision().instabreak()
      .sound(SoundType.WOOL).pushReaction(PushReaction.POPPED)
      .noOcclusion().randomTicks());

  // ---- bell rope ----

  public static final Supplier<Block> BELL_ROPE = block("khaenriah_bell_rope", BellRopeBlock::new, () -> BlockBehaviour.Properties.of()
      .mapColor(MapColor.COLOR_BROWN)
      .noCollision().strength(0.8f)
      .sound(SoundType.CHAIN).noOcclusion());

  // ---- spider lily ----

  public static final Supplier<Block> SPIDER_LILY = block("khaenriah_spider_lily", SpiderLilyBlock::new, () -> BlockBehaviour.Properties.of()
      .mapColor(MapColor.COLOR_RED)
      .noCollision().instabreak()
      .sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).pushReaction(PushReaction.POPPED));

  // ---- paper tile variants ----

  public static final Supplier<Block> TILE_PAPER = block("khaenriah_tile_paper",
      p -> new PatternBlock(p, true), () -> stone(MapColor.COLOR_LIGHT_GRAY));
  /**
   * The paper variants are built exactly like TILE and TILE_DARK, as floor patterns indexed by x
   * and z.
   */
  public static final Supplier<Block> TILE_DARK_PAPER = block("khaenriah_tile_dark_paper",
      p -> new PatternBlock(p, true), () -> stone(MapColor.COLOR_LIGHT_GRAY));

  // ---- furnishings ----

  public static final Supplier<Block> BOOKSHELF = block("khaenriah_bookshelf", BookshelfBlock::new, () -> BlockBehaviour.Properties.of()
      .mapColor(MapColor.COLOR_BROWN).strength(1.5f)
      .sound(SoundType.CHISELED_BOOKSHELF).ignitedByLava().noOcclusion());
  /**
   * Not based on stone(): no tool requirement, no collision, strength 0.2, popped when pushed by a
   * piston, and can be set alight by lava.
   */
  public static final Supplier<Block> BOOKS = block("khaenriah_books", BooksBlock::new, () -> BlockBehaviour.Properties.of()
      .mapColor(MapColor.COLOR_RED)
      .noCollision().strength(0.2f)
      .sound(SoundType.CHISELED_BOOKSHELF).pushReaction(PushReaction.POPPED)
      .noOcclusion().ignitedByLava());
  public static final Supplier<Block> SPOUT = block("khaenriah_spout", SpoutBlock::new,
      () -> stone(MapColor.COLOR_BLACK).noOcclusion());

  /** Lit only in its sphere part. */
  public static final Supplier<Block> ASTROLABE = block("khaenriah_astrolabe", AstrolabeBlock::new, () -> BlockBehaviour.Properties.of()
      .mapColor(MapColor.GOLD).strength(3.0f)
      .sound(SoundType.METAL).noOcclusion().lightLevel(s -> s.getValue(AstrolabeBlock.PART) == AstrolabeBlock.Part.SPHERE ? 6 : 0));


  // ---- the giant statue: unbreakable, no item, no loot, no spawns on it ----

  public static final Supplier<Block> GIANT_STATUE = blockNoItem("khaenriah_giant_statue", GiantStatueBlock::new, () -> BlockBehaviour.Properties.of()
      .mapColor(MapColor.COLOR_LIGHT_GRAY)
      .strength(-1.0f, 3600000.0f).noLootTable()
      .sound(SoundType.DEEPSLATE_TILES).noOcclusion()
      .isValidSpawn((s, l, p, t) -> false));

  /**
   * Same properties as GIANT_STATUE. Hardness -1 makes it unbreakable, blast resistance is very
   * large, there is no loot table, and the isValidSpawn predicate rejects every spawn. It is
   * registered through blockNoItem, so neither giant block is in ITEMS or the tab.
   */
  public static final Supplier<Block> GIANT_CORE = blockNoItem("khaenriah_giant_core", GiantStatueBlock.Core::new, () -> BlockBehaviour.Properties.of()
      .mapColor(MapColor.COLOR_LIGHT_GRAY)
      .strength(-1.0f, 3600000.0f).noLootTable()
      .sound(SoundType.DEEPSLATE_TILES).noOcclusion()
      .isValidSpawn((s, l, p, t) -> false));

  /**
   * The tab is registered lazily as well. Its display supplier maps ITEMS to fresh stacks each
   * time it is called, so it lists the block items in field order. Row TOP and column 0 set its
   * position, and the icon is the item of the GOLD block.
   */
  public static final Supplier<CreativeModeTab> TAB = Services.PLATFORM.registerLazy(
      BuiltInRegistries.CREATIVE_MODE_TAB, Ronova.id("khaenriah"),
      () -> CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0)
          .title(Component.translatable("itemGroup.ronova.khaenriah"))
          .icon(() -> new ItemStack(GOLD.get()))
          .displayItems(Services.PLATFORM.tabItems(() ->
              ITEMS.stream().map(it -> new ItemStack(it.get())).toList()))
          .build());

  /**
   * Base properties for most blocks: drops only with the correct tool, hardness 1.5, blast
   * resistance 6.0, deepslate tile sounds. Each call builds a new Properties, so callers can chain
   * noOcclusion or lightLevel without affecting other blocks.
   */
  private static BlockBehaviour.Properties stone(MapColor color) {
    return BlockBehaviour.Properties.of()
        .mapColor(color)
        .requiresCorrectToolForDrops().strength(1.5f, 6.0f)
        .sound(SoundType.DEEPSLATE_TILES);
  }

  /**
   * Metal counterpart of stone(): gold map colour, tool required, hardness 2.0, resistance 6.0.
   */
  private static BlockBehaviour.Properties gold() {
    return BlockBehaviour.Properties.of()
        .mapColor(MapColor.GOLD)
        .requiresCorrectToolForDrops().strength(2.0f, 6.0f)
        .sound(SoundType.METAL);
  }

  /**
   * Registers the block and its BlockItem under one id and returns the block supplier.
   */
  private static Supplier<Block> block(
      String name, Function<BlockBehaviour.Properties, Block> factory,
      Supplier<BlockBehaviour.Properties> props) {
    var id = Ronova.id(name);
    // setId gives the properties the block's resource key before the factory sees them. Both
    // props.get() and the factory run only when the lazy supplier is resolved.
    var b = Services.PLATFORM.registerLazy(BuiltInRegistries.BLOCK, id, () -> factory.apply(
        props.get().setId(ResourceKey.create(Registries.BLOCK, id))));
    // The item calls b.get() inside its own lazy supplier, so the block is resolved when the item
    // is built. useBlockDescriptionPrefix makes the item use the block's translation key.
    ITEMS.add(Services.PLATFORM.registerLazy(BuiltInRegistries.ITEM, id, () -> new BlockItem(
        b.get(),
        new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))
            .useBlockDescriptionPrefix())));
    return b;
  }

  /** Registers a block without a block item. */
  private static Supplier<Block> blockNoItem(
      String name, Function<BlockBehaviour.Properties, Block> factory,
      Supplier<BlockBehaviour.Properties> props) {
    var id = Ronova.id(name);
    // Same block registration as block(), but with no item and no ITEMS entry.
    return Services.PLATFORM.registerLazy(BuiltInRegistries.BLOCK, id, () -> factory.apply(
        props.get().setId(ResourceKey.create(Registries.BLOCK, id))));
  }

  private KhaenriahBlocks() {
  }

  /**
   * Calling this forces the class to load, which runs every field initializer above and so every
   * registration.
   */
  public static void init() { // loading the class registers every supplier
  }
}
