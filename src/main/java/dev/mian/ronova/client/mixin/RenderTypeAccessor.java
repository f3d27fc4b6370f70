package dev.mian.ronova.client.mixin;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Read access to a render type's private {@code state} and {@code name}, and a
 * bridge to its private {@code create} factory.
 */
@Mixin(RenderType.class)
public interface RenderTypeAccessor {
    @Accessor("state")
    RenderSetup ronova$state();

    @Accessor("name")
    String ronova$name();

    /**
     * Mixin replaces this body with a call to the private factory; the AssertionError fires only
     * if that did not happen.
     */
    @Invoker("create")
    static RenderType ronova$create(String name, RenderSetup state) {
        throw new AssertionError();
    }
}
