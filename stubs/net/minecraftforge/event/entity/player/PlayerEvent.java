// Stand-in for Forge's PlayerEvent: the player lifecycle events (log in, log out, respawn, change of dimension).
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class PlayerEvent {
    private final Player player;

    protected PlayerEvent(Player player) { this.player = player; }

    public Player getEntity() { return player; }

    public static final class PlayerLoggedInEvent extends PlayerEvent {
        public static final EventBus<PlayerLoggedInEvent> BUS = EventBus.create(PlayerLoggedInEvent.class);
        public PlayerLoggedInEvent(Player player) { super(player); }
    }

    public static final class PlayerLoggedOutEvent extends PlayerEvent {
        public static final EventBus<PlayerLoggedOutEvent> BUS = EventBus.create(PlayerLoggedOutEvent.class);
        public PlayerLoggedOutEvent(Player player) { super(player); }
    }

    /**
     * Unlike Forge's, this lacks the flag for respawning after leaving the End.
     */
    public static final class PlayerRespawnEvent extends PlayerEvent {
        public static final EventBus<PlayerRespawnEvent> BUS = EventBus.create(PlayerRespawnEvent.class);
        public PlayerRespawnEvent(Player player) { super(player); }
    }

    /**
     * Unlike Forge's, this carries no from or to dimension, only the player.
     */
    public static final class PlayerChangedDimensionEvent extends PlayerEvent {
        public static final EventBus<PlayerChangedDimensionEvent> BUS = EventBus.create(PlayerChangedDimensionEvent.class);
        public PlayerChangedDimensionEvent(Player player) { super(player); }
    }
}
