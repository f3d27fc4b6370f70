/*
 * Adapts the ServerEvents callbacks to NeoForge's game event bus: each method adds one listener at
 * call time that unwraps the event and calls the given consumer. Player hooks pass only
 * ServerPlayer instances, and the entity hook only fires for server levels, so client-side
 * occurrences are filtered out. The two filter hooks can cancel damage or death but never reverse
 * a cancellation made by someone else. Listeners stay registered for the life of the bus, so
 * calling a method twice runs the callback twice per event.
 */
package dev.mian.ronova.neoforge;

import com.mojang.brigadier.CommandDispatcher;

import dev.mian.ronova.platform.ServerEvents;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** NeoForge game-bus hooks behind {@link ServerEvents}. */
public final class NeoForgeServerEvents implements ServerEvents {

    /**
     * Post phase, so the listener runs once per server tick after that tick's work is done.
     */
    @Override public void onServerTick(Consumer<MinecraftServer> listener) {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> listener.accept(e.getServer()));
    }

    @Override public void onServerStarted(Consumer<MinecraftServer> listener) {
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> listener.accept(e.getServer()));
    }

    @Override public void onServerStopping(Consumer<MinecraftServer> listener) {
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> listener.accept(e.getServer()));
    }

    @Override public void onServerStopped(Consumer<MinecraftServer> listener) {
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> listener.accept(e.getServer()));
    }

    @Override public void onPlayerJoin(Consumer<ServerPlayer> listener) {
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // Only ServerPlayer entities reach the listener; any other player type is ignored, as
            // in the join, leave, respawn and dimension hooks below.
            if (e.getEntity() instanceof ServerPlayer sp) listener.accept(sp);
        });
    }

    @Override public void onPlayerDisconnect(Consumer<ServerPlayer> listener) {
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp) listener.accept(sp);
        });
    }

    @Override public void onPlayerRespawn(Consumer<ServerPlayer> listener) {
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp) listener.accept(sp);
        });
    }

    @Override public void onPlayerChangeLevel(Consumer<ServerPlayer> listener) {
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp) listener.accept(sp);
        });
    }

    @Override public void onAllowDamage(DamageFilter filter) {
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent e) -> {
            // An event already cancelled elsewhere is passed over without asking the filter; when
            // the filter returns false the hit is cancelled, with the incoming amount given for
            // its decision.
            if (!e.isCanceled() && !filter.allow(e.getEntity(), e.getSource(), e.getAmount())) e.setCanceled(true);
        });
    }

    @Override public void onAllowDeath(DamageFilter filter) {
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> {
            // The death event carries no amount, so 0.0F is passed in its place; a false answer
            // from the filter cancels the death.
            if (!e.isCanceled() && !filter.allow(e.getEntity(), e.getSource(), 0.0F)) e.setCanceled(true);
        });
    }

    @Override public void onEntityLoad(BiConsumer<Entity, ServerLevel> listener) {
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            // The join event also fires for client levels; only ServerLevel joins reach the
            // listener, with that level passed along.
            if (e.getLevel() instanceof ServerLevel sl) listener.accept(e.getEntity(), sl);
        });
    }

    @Override public void onRegisterCommands(Consumer<CommandDispatcher<CommandSourceStack>> listener) {
        // Hands the dispatcher over each time commands are registered, so the listener may run
        // more than once per game session.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> listener.accept(e.getDispatcher()));
    }
}
