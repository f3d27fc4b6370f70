package dev.mian.ronova.ability;

import dev.mian.ronova.RonovaRealm;
import dev.mian.ronova.RonovaStatus;
import dev.mian.ronova.net.RealmSoulsPayload;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Every {@link #PERIOD} ticks, sends each qualifying player in the realm the positions of the
 *  other non-spectator players in their target world, mapped into realm space. */
public final class RealmSouls {

    /** Send interval in ticks. */
    public static final int PERIOD = 4;
    private static final int MAX = 200; // cap on souls per payload

    private RealmSouls() {}

    public static void tick(MinecraftServer server) {
        // With PERIOD 4, updates go out 5 times a second.
        if (server.getTickCount() % PERIOD != 0) return;
        ServerLevel realm = server.getLevel(RonovaRealm.KEY);
        if (realm == null || realm.players().isEmpty()) return;
        for (ServerPlayer p : realm.players()) {
            if (!RonovaStatus.is(p)) continue;
            ServerLevel world = RonovaRealmAbility.target(p);
            List<RealmSoulsPayload.Soul> souls = new ArrayList<>();
            for (ServerPlayer q : world.players()) {
                // Once MAX souls are collected, the remaining players are skipped.
                if (q == p || q.isSpectator() || souls.size() >= MAX) continue;
                souls.add(new RealmSoulsPayload.Soul(q.getUUID(), q.getScoreboardName(),
                        RonovaRealmAbility.convert(world, realm, q.position().add(0, q.getBbHeight() * 0.6, 0))));
            }
            // A payload is sent even when the list is empty.
            Services.NETWORK.sendToPlayer(p, new RealmSoulsPayload(souls));
        }
    }
}
