/*
 * Adapts the server events interface to Forge by subscribing each listener to its Forge event at
 * the moment the on* method is called, so nothing is buffered and calling a method twice
 * subscribes twice. Lifecycle and tick listeners receive the MinecraftServer. Player listeners run
 * only when the event's entity is a ServerPlayer. The damage and death filters are negated into
 * the listener's boolean result, and entity-load listeners run only for server levels.
 */
package dev.mian.ronova.forge;

import com.mojang.brigadier.CommandDispatcher;

import dev.mian.ronova.platform.ServerEvents;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

/// Forge server event wiring. Player events are only passed on for
/// server players; damage and death filters cancel the event when
/// the filter refuses.
public final class ForgeServerEvents implements ServerEvents {

    @Override
    public void onServerTick(Consumer<MinecraftServer> listener) {
        // Post runs the listener after each server tick; e.server() is the server that ticked.
        TickEvent.ServerTickEvent.Post.BUS.addListener(
                e -> listener.accept(e.server()));
    }

    @Override
    public void onServerStarted(Consumer<MinecraftServer> listener) {
        ServerStartedEvent.BUS.addListener(e -> listener.accept(e.getServer()));
    }

    @Override
    public void onServerStopping(Consumer<MinecraftServer> listener) {
        ServerStoppingEvent.BUS.addListener(e -> listener.accept(e.getServer()));
    }

    @Override
    public void onServerStopped(Consumer<MinecraftServer> listener) {
        ServerStoppedEvent.BUS.addListener(e -> listener.accept(e.getServer()));
    }

    @Override
    public void onPlayerJoin(Consumer<ServerPlayer> listener) {
        PlayerEvent.PlayerLoggedInEvent.BUS.addListener(e -> {
            // Pattern matching skips any player that is not a ServerPlayer, so listeners can use
            // server-only methods without a cast.
            if (e.getEntity() instanceof ServerPlayer p) listener.accept(p);
        });
    }

    @Override
    public void onPlayerDisconnect(Consumer<ServerPlayer> listener) {
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(e -> {
            if (e.getEntity() instanceof ServerPlayer p) listener.accept(p);
        });
    }

    @Override
    public void onPlayerRespawn(Consumer<ServerPlayer> listener) {
        PlayerEvent.PlayerRespawnEvent.BUS.addListener(e -> {
            if (e.getEntity() instanceof ServerPlayer p) listener.accept(p);
        });
    }

    @Override
    public void onPlayerChangeLevel(Consumer<ServerPlayer> listener) {
        PlayerEvent.PlayerChangedDimensionEvent.BUS.addListener(e -> {
            if (e.getEntity() instanceof ServerPlayer p) listener.accept(p);
        });
    }

    /**
     * allow true makes the listener return false and the attack goes ahead; allow false returns
     * true and Forge cancels the attack before its amount (e.getAmount()) is applied.
     */
    @Override
    public void onAllowDamage(DamageFilter filter) {
        // returning true cancels the event
        LivingAttackEvent.BUS.addListener(
                e -> !filter.allow(e.getEntity(), e.getSource(), e.getAmount()));
    }

    @Override
    public void onAllowDeath(DamageFilter filter) {
        // The filter is always passed 0f as the amount, so a filter shared with onAllowDamage
        // cannot use the amount to decide deaths; refusing cancels the death.
        LivingDeathEvent.BUS.addListener(
                e -> !filter.allow(e.getEntity(), e.getSource(), 0f));
    }

    @Override
    public void onEntityLoad(BiConsumer<Entity, ServerLevel> listener) {
        // Joins to client levels fail the ServerLevel match and are skipped.
        EntityJoinLevelEvent.BUS.addListener(e -> {
            if (e.getLevel() instanceof ServerLevel level) {
                listener.accept(e.getEntity(), level);
            }
            // Always returning false means this listener never cancels the join, whatever the
            // callback does.
            return false;
        });
    }

    @Override
    public void onRegisterCommands(
            Consumer<CommandDispatcher<CommandSourceStack>> listener) {
        // The listener receives the dispatcher every time Forge fires RegisterCommandsEvent.
        RegisterCommandsEvent.BUS.addListener(e -> listener.accept(e.getDispatcher()));
    }
}
