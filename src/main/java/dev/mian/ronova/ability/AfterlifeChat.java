package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaStatus;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Chat in the afterlife: proximity chat for the dead, and a Ronova's words shown as a title. */
public final class AfterlifeChat {
    public static final Identifier FX_UNHEARD = Ronova.id("afterlife_unheard");
    // Number of phrases the client can show when nobody heard the sender.
    public static final int PHRASES = 16;

    // Last phrase index per player, so the same one is never picked twice in a row.
    private static final Map<UUID, Integer> LAST = new HashMap<>();

    private AfterlifeChat() {
    }

    static void forget(UUID id) {
        LAST.remove(id);
    }

    static void clear() {
        LAST.clear();
    }

    // A Ronova inside the afterlife is shown to every player there as a red
    // italic subtitle; the normal chat message still goes out.
    private static boolean ronova(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound chatType) {
        // Null when the afterlife level is not loaded, and then nothing is shown.
        ServerLevel al = sender.level().getServer().getLevel(RonovaAfterlife.KEY);
        if (al != null && sender.level() == al) {
            Component words = message.decoratedContent().copy()
                    .withStyle(ChatFormatting.RED, ChatFormatting.ITALIC)
                    .withStyle(st -> st.withInsertion("ronova:voice"));
            for (ServerPlayer p : al.players()) title(p, words);
        }
        return false;
    }

    private static void title(ServerPlayer p, Component words) {
        // Timings in ticks: 15 fade in, 70 stay, 25 fade out (110 total). The subtitle is sent
        // before the title because the client only shows a subtitle once a title arrives, which
        // here is empty.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(15, 70, 25));
        p.connection.send(new ClientboundSetSubtitleTextPacket(words));
        p.connection.send(new ClientboundSetTitleTextPacket(Component.empty()));
    }

    // Returns true when the message was handled here and must not be broadcast normally.
    public static boolean handle(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound chatType) {
        // Holders never go through proximity chat, even inside the afterlife.
        if (RonovaStatus.is(sender)) return ronova(message, sender, chatType);

        if (!sender.level().dimension().equals(RonovaAfterlife.KEY)) return false;
        Component line = chatType.decorate(message.decoratedContent());
        // Logged here because the normal broadcast, which would log it, is skipped.
        sender.level().getServer().logChatMessage(message.decoratedContent(), chatType, "Afterlife");
        int heard = 0;
        for (ServerPlayer p : sender.level().getServer().getPlayerList().getPlayers()) {
            if (p == sender || p.level() != sender.level() || p.isSpectator()) continue;
            // Range is in blocks and the comparison is strict, so a player exactly at the limit
            // still hears.
            if (p.distanceTo(sender) > RonovaConfig.DEAD_CHAT.get()) continue;
            p.sendSystemMessage(line);
            heard++;
        }
        // The sender always sees their own line.
        sender.sendSystemMessage(line);
        if (heard == 0) {
            int last = LAST.getOrDefault(sender.getUUID(), -1);
            // With last = 5, nextInt(15) gives 0..14. Values from 5 up are shifted by one, giving
            // 0..4 or 6..15. With no last phrase, all 16 are possible.
            int n = sender.getRandom().nextInt(PHRASES - (last >= 0 ? 1 : 0));
            if (last >= 0 && n >= last) n++; // never the same twice
            LAST.put(sender.getUUID(), n);
            Services.NETWORK.sendToPlayer(sender, new AbilityFxPayload(
                    FX_UNHEARD, sender.getId(), sender.position(), new Vec3(n, 0, 0)));
        }
        // Every afterlife message from a non-holder is handled here, whether or not anyone heard
        // it.
        return true;
    }
}
