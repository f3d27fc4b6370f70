package dev.mian.ronova.client.mixin;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the key a {@link KeyMapping} is currently bound to ({@code KeyMapping#key}).
 */
@Mixin(KeyMapping.class)
public interface KeyMappingAccessor {
    /**
     * Mixin generates the body, reading the field named "key".
     */
    @Accessor("key")
    InputConstants.Key ronova$boundKey();
}
