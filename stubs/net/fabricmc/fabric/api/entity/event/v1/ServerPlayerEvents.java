// Stand-in for Fabric API's ServerPlayerEvents: fired by the host after a player respawns.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayerEvents {
    public static final Event<AfterRespawn> AFTER_RESPAWN =
            new Event<>(ls -> (o, n, alive) -> ls.forEach(l -> l.afterRespawn(o, n, alive)));

    private ServerPlayerEvents() { }

    @FunctionalInterface public interface AfterRespawn { void afterRespawn(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive); }
}
