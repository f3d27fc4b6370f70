package dev.mian.ronova.entity;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.platform.Services;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * Ronova's entity types, registered lazily through the loader-agnostic
 * {@code Services.PLATFORM.registerLazy} seam.
 */
public final class RonovaEntities {
    /** Peek's floating eye: follows a peeking owner and can be shot (5 HP). Never saved. */
    public static final Supplier<EntityType<PeekEyeEntity>> PEEK_EYE =
            Services.PLATFORM.registerLazy(
                    (Registry) BuiltInRegistries.ENTITY_TYPE,
                    Ronova.id("peek_eye"),
                    () -> EntityType.Builder.of(PeekEyeEntity::new, MobCategory.MISC)
                            .sized(0.8F, 0.5F)
                            .noSave()
                            .build(ResourceKey.create(Registries.ENTITY_TYPE, Ronova.id("peek_eye"))));

    /** The Rift's floating eye: large, fire-immune, never saved. */
    public static final Supplier<EntityType<RiftEyeEntity>> RIFT_EYE =
            Services.PLATFORM.registerLazy(
                    (Registry) BuiltInRegistries.ENTITY_TYPE,
                    Ronova.id("rift_eye"),
                    () -> EntityType.Builder.of(RiftEyeEntity::new, MobCategory.MISC)
                            .sized(9.0F, 7.0F)
                            .noSave()
                            .fireImmune()
                            .clientTrackingRange(16)
                            .updateInterval(20)
                            .build(ResourceKey.create(Registries.ENTITY_TYPE, Ronova.id("rift_eye"))));

    /**
     * A static holder only. The registrations run during class initialisation, which any field
     * access or init() triggers. The peek eye's 0.5 height is the box PeekEyeEntity halves to
     * centre itself on its owner's eyes.
     */
    private RonovaEntities() {}

    /** Forces class-init, triggering the supplier registrations. */
    public static void init() {
    }
}
