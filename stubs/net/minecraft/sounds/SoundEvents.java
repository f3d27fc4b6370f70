// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays (some held as registry holders).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    private SoundEvents() {}

    /**
     * Ids are built from the field names with dots, such as amethyst.block.chime, not Minecraft's
     * real sound ids, such as block.amethyst_block.chime.
     */
    private static SoundEvent of(String name) { return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(name)); }
    /**
     * These holders are direct holders made on the spot and never registered, unlike Minecraft,
     * where they are references into the sound event registry.
     */
    private static Holder<SoundEvent> holder(String name) { return Holder.direct(of(name)); }

    public static final Holder<SoundEvent> AMBIENT_CAVE = holder("ambient.cave");
    public static final Holder<SoundEvent> AMBIENT_SOUL_SAND_VALLEY_MOOD = holder("ambient.soul.sand.valley.mood");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = of("amethyst.block.chime");
    public static final SoundEvent AMETHYST_BLOCK_HIT = of("amethyst.block.hit");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = of("amethyst.block.resonate");
    public static final SoundEvent AMETHYST_CLUSTER_BREAK = of("amethyst.cluster.break");
    public static final SoundEvent AZALEA_LEAVES_BREAK = of("azalea.leaves.break");
    public static final SoundEvent AZALEA_LEAVES_PLACE = of("azalea.leaves.place");
    public static final SoundEvent BEACON_ACTIVATE = of("beacon.activate");
    public static final SoundEvent BEACON_DEACTIVATE = of("beacon.deactivate");
    public static final SoundEvent BEACON_POWER_SELECT = of("beacon.power.select");
    public static final SoundEvent BELL_BLOCK = of("bell.block");
    public static final SoundEvent BELL_RESONATE = of("bell.resonate");
    public static final SoundEvent BONE_BLOCK_BREAK = of("bone.block.break");
    public static final SoundEvent BONE_MEAL_USE = of("bone.meal.use");
    public static final SoundEvent BOOK_PAGE_TURN = of("book.page.turn");
    public static final SoundEvent BOOK_PUT = of("book.put");
    public static final SoundEvent BUCKET_EMPTY = of("bucket.empty");
    public static final SoundEvent CHAIN_PLACE = of("chain.place");
    public static final SoundEvent DEEPSLATE_BREAK = of("deepslate.break");
    public static final SoundEvent DEEPSLATE_BRICKS_BREAK = of("deepslate.bricks.break");
    public static final SoundEvent DEEPSLATE_BRICKS_PLACE = of("deepslate.bricks.place");
    public static final SoundEvent DEEPSLATE_STEP = of("deepslate.step");
    public static final SoundEvent DRY_GRASS = of("dry.grass");
    public static final SoundEvent ELYTRA_FLYING = of("elytra.flying");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = of("enchantment.table.use");
    public static final SoundEvent ENDERMAN_TELEPORT = of("enderman.teleport");
    public static final SoundEvent ENDER_DRAGON_FLAP = of("ender.dragon.flap");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = of("experience.orb.pickup");
    public static final SoundEvent FIRE_EXTINGUISH = of("fire.extinguish");
    public static final Holder<SoundEvent> GENERIC_EXPLODE = holder("generic.explode");
    public static final SoundEvent GENERIC_SPLASH = of("generic.splash");
    public static final SoundEvent GLASS_BREAK = of("glass.break");
    public static final SoundEvent GRASS_BREAK = of("grass.break");
    public static final SoundEvent GRAVEL_BREAK = of("gravel.break");
    public static final SoundEvent GRINDSTONE_USE = of("grindstone.use");
    public static final SoundEvent ITEM_PICKUP = of("item.pickup");
    public static final SoundEvent MOSS_PLACE = of("moss.place");
    public static final SoundEvent NETHERITE_BLOCK_STEP = of("netherite.block.step");
    public static final SoundEvent PHANTOM_FLAP = of("phantom.flap");
    public static final SoundEvent PLAYER_LEVELUP = of("player.levelup");
    public static final SoundEvent PLAYER_SPLASH_HIGH_SPEED = of("player.splash.high.speed");
    public static final SoundEvent POLISHED_DEEPSLATE_BREAK = of("polished.deepslate.break");
    public static final Holder<SoundEvent> RESPAWN_ANCHOR_DEPLETE = holder("respawn.anchor.deplete");
    public static final SoundEvent ROOTED_DIRT_BREAK = of("rooted.dirt.break");
    public static final SoundEvent SCULK_CATALYST_BLOOM = of("sculk.catalyst.bloom");
    public static final SoundEvent SCULK_SHRIEKER_SHRIEK = of("sculk.shrieker.shriek");
    public static final Holder<SoundEvent> SOUL_ESCAPE = holder("soul.escape");
    public static final SoundEvent STONE_BREAK = of("stone.break");
    public static final SoundEvent STONE_STEP = of("stone.step");
    public static final SoundEvent TOTEM_USE = of("totem.use");
    public static final SoundEvent TRIAL_SPAWNER_CLOSE_SHUTTER = of("trial.spawner.close.shutter");
    public static final SoundEvent TRIDENT_HIT = of("trident.hit");
    public static final Holder<SoundEvent> TRIDENT_THROW = holder("trident.throw");
    public static final SoundEvent TUFF_BREAK = of("tuff.break");
    public static final SoundEvent UI_BUTTON_CLICK = of("ui.button.click");
    public static final SoundEvent WARDEN_ATTACK_IMPACT = of("warden.attack.impact");
    public static final SoundEvent WARDEN_DIG = of("warden.dig");
    public static final SoundEvent WARDEN_EMERGE = of("warden.emerge");
    public static final SoundEvent WARDEN_HEARTBEAT = of("warden.heartbeat");
    public static final SoundEvent WARDEN_ROAR = of("warden.roar");
    public static final SoundEvent WARDEN_SONIC_BOOM = of("warden.sonic.boom");
    public static final SoundEvent WATER_AMBIENT = of("water.ambient");
}
