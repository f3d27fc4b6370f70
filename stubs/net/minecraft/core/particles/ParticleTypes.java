// Stand-in for Minecraft's ParticleTypes: the vanilla particles the mod spawns.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    public static final SimpleParticleType END_ROD = simple("end_rod"), HAPPY_VILLAGER = simple("happy_villager"), CRIMSON_SPORE = simple("crimson_spore"),
            BUBBLE = simple("bubble"), CHERRY_LEAVES = simple("cherry_leaves"), CLOUD = simple("cloud"), FISHING = simple("fishing"), LARGE_SMOKE = simple("large_smoke"),
            RED_POPLAR_LEAVES = simple("red_poplar_leaves"), SPLASH = simple("splash"), TOTEM_OF_UNDYING = simple("totem_of_undying"), WHITE_ASH = simple("white_ash"),
            SMOKE = simple("smoke"), FLAME = simple("flame"), SOUL = simple("soul"), ASH = simple("ash");
    public static final ParticleType<BlockParticleOption> BLOCK = reg("block", new ParticleType<>(false) {}), FALLING_DUST = reg("falling_dust", new ParticleType<>(false) {}),
            BLOCK_CRUMBLE = reg("block_crumble", new ParticleType<>(false) {}), DUST_PILLAR = reg("dust_pillar", new ParticleType<>(false) {});
    public static final ParticleType<ColorParticleOption> TINTED_LEAVES = reg("tinted_leaves", new ParticleType<>(false) {});
    public static final ParticleType<DustColorTransitionOptions> DUST_COLOR_TRANSITION = reg("dust_color_transition", new ParticleType<>(false) {});
    public static final ParticleType<DustParticleOptions> DUST = reg("dust", new ParticleType<>(false) {});

    private ParticleTypes() {}
    private static SimpleParticleType simple(String n) { return reg(n, new SimpleParticleType(false)); }
    private static <T extends ParticleType<?>> T reg(String n, T t) { return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(n), t); }
}
