package dev.mian.ronova.platform;

import com.mojang.brigadier.CommandDispatcher;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Server and gameplay events: server lifecycle, player lifecycle, entity loading, damage gating,
 * and command registration.
 */
public interface ServerEvents {

    /**
     * Runs every server tick with the server instance.
     */
    void onServerTick(Consumer<MinecraftServer> listener);

    void onServerStarted(Consumer<MinecraftServer> listener);

    /**
     * Stopping fires before shutdown completes; stopped fires afterwards.
     */
    void onServerStopping(Consumer<MinecraftServer> listener);

    void onServerStopped(Consumer<MinecraftServer> listener);

    void onPlayerJoin(Consumer<ServerPlayer> listener);

    void onPlayerDisconnect(Consumer<ServerPlayer> listener);

    void onPlayerRespawn(Consumer<ServerPlayer> listener);

    /**
     * Fires when a player moves between levels, not when they respawn or join.
     */
    void onPlayerChangeLevel(Consumer<ServerPlayer> listener);

    /**
     * All filters must allow for damage to proceed; any one returning false vetoes.
     */
    void onAllowDamage(DamageFilter filter);

    /**
     * All filters must allow for death to proceed; any one returning false vetoes.
     */
    void onAllowDeath(DamageFilter filter);

    /** Called when an entity is loaded into the given level (server-side). */
    void onEntityLoad(BiConsumer<Entity, ServerLevel> listener);

    /** Called during command registration, allowing feature modules to add commands. */
    void onRegisterCommands(Consumer<CommandDispatcher<CommandSourceStack>> listener);

    @FunctionalInterface
    interface DamageFilter {
        /**
         * Returning false vetoes; one interface serves both the damage hook and the death hook.
         */
        boolean allow(LivingEntity target, DamageSource source, float amount);
    }
}
