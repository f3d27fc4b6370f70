/*
 * Adapts the shared server event interface to Fabric. Each method registers the listener on one
 * Fabric API event and keeps only the argument the shared signature passes on: the server, player,
 * entity and level, or command dispatcher. The rest is dropped. No state is kept, and each call
 * adds one more handler.
 */
package dev.mian.ronova.fabric;

import com.mojang.brigadier.CommandDispatcher;

import dev.mian.ronova.platform.ServerEvents;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Fabric implementation of the shared server seam: each method delegates to the
 *  matching Fabric API event. */
public final class FabricServerEvents implements ServerEvents {
    @Override
    public void onServerTick(Consumer<MinecraftServer> listener) {
        // Runs after each server tick completes.
        ServerTickEvents.END_SERVER_TICK.register(listener::accept);
    }

    @Override
    public void onServerStarted(Consumer<MinecraftServer> listener) {
        ServerLifecycleEvents.SERVER_STARTED.register(listener::accept);
    }

    @Override
    public void onServerStopping(Consumer<MinecraftServer> listener) {
        // STOPPING fires as shutdown begins and STOPPED once it has finished, so work that needs
        // the live server belongs on the former.
        ServerLifecycleEvents.SERVER_STOPPING.register(listener::accept);
    }

    @Override
    public void onServerStopped(Consumer<MinecraftServer> listener) {
        ServerLifecycleEvents.SERVER_STOPPED.register(listener::accept);
    }

    @Override
    public void onPlayerJoin(Consumer<ServerPlayer> listener) {
        // The player comes from the connection handler; the packet sender and server are unused.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> listener.accept(handler.getPlayer()));
    }

    @Override
    public void onPlayerDisconnect(Consumer<ServerPlayer> listener) {
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> listener.accept(handler.getPlayer()));
    }

    @Override
    public void onPlayerRespawn(Consumer<ServerPlayer> listener) {
        // Passes the new player object created for the respawn; the old instance and the alive
        // flag are dropped.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> listener.accept(newPlayer));
    }

    @Override
    public void onPlayerChangeLevel(Consumer<ServerPlayer> listener) {
        // Fires after the move, so the player is already in the new level; the origin and
        // destination levels are not passed on.
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register(
                (player, from, to) -> listener.accept(player));
    }

    @Override
    public void onAllowDamage(DamageFilter filter) {
        // The filter's boolean decides whether the damage goes ahead; false cancels it.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(filter::allow);
    }

    @Override
    public void onAllowDeath(DamageFilter filter) {
        // Returning false here keeps the entity from dying.
        ServerLivingEntityEvents.ALLOW_DEATH.register(filter::allow);
    }

    @Override
    public void onEntityLoad(BiConsumer<Entity, ServerLevel> listener) {
        ServerEntityEvents.ENTITY_LOAD.register(listener::accept);
    }

    @Override
    public void onRegisterCommands(Consumer<CommandDispatcher<CommandSourceStack>> listener) {
        // Registry access and environment are dropped, so the listener registers the same commands
        // on dedicated and integrated servers.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, env) -> listener.accept(dispatcher));
    }
}
