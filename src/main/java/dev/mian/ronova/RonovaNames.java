package dev.mian.ronova;

import dev.mian.ronova.ability.DoppelgangerAbility;

import java.util.EnumSet;
import java.util.List;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Display names for Ronova. On the server, a Ronova shows as her disguise name
 * or as "Ronova"; on the client the decision is delegated to {@link #client}.
 */
public final class RonovaNames {
    public static final Component RONOVA = Component.literal("Ronova").withStyle(ChatFormatting.RED);

    /** Set by the client side — null on a dedicated server. */
    public static volatile @Nullable Function<Player, @Nullable Component> client;

    private RonovaNames() {
    }

    /** This player's display name override, or null to keep the default name. */
    public static @Nullable Component display(Player p) {
        if (p.level().isClientSide()) {
            // Read once into a local, so a change between the null check and the call cannot leave
            // f null.
            Function<Player, @Nullable Component> f = client;
            return f == null ? null : f.apply(p);
        }
        if (!(p instanceof ServerPlayer sp) || !RonovaStatus.is(sp)) {
            return null;
        }
        String disguise = DoppelgangerAbility.disguiseName(sp.getUUID());
        // A disguise name wins over the red label and shows without its style.
        return disguise != null ? Component.literal(disguise) : RONOVA;
    }

    /** Re-sends every player's tab display name to all players. */
    public static void refreshTab(MinecraftServer server) {
        // A null server makes this a no-op.
        if (server == null) {
            return;
        }
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        // With no players no packet is sent. One packet carries every player, so each client
        // refreshes every tab entry.
        if (!players.isEmpty()) {
            server.getPlayerList().broadcastAll(
                    new ClientboundPlayerInfoUpdatePacket(
                            EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME),
                            players));
        }
    }
}
