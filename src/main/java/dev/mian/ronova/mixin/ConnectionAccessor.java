/*
 * Mixin generates the setter's body at load time, and callers cast a Connection to this interface
 * to use it.
 */
package dev.mian.ronova.mixin;

import io.netty.channel.Channel;

import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Setter for a {@link Connection}'s netty channel. */
@Mixin(Connection.class)
public interface ConnectionAccessor {
    @Accessor("channel")
    void ronova$setChannel(Channel channel);
}
