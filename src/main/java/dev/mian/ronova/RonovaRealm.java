/*
 * Holds the realm dimension's key, and tests whether an entity is inside the realm by comparing
 * its current level's dimension key with KEY.
 */
package dev.mian.ronova;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Ronova's Realm dimension.
 */
public final class RonovaRealm {
    /** The realm's dimension key, {@code ronova:realm}. */
    public static final ResourceKey<Level> KEY = ResourceKey.create(
            Registries.DIMENSION, Ronova.id("realm"));

    private RonovaRealm() {
    }

    public static boolean isIn(Entity e) {
        return e.level().dimension().equals(KEY);
    }
}
