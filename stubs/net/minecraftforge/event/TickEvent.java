// Stand-in for Forge's TickEvent: the server's and the client's end-of-tick events on the game's buses.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class TickEvent {
    private TickEvent() { }

    public static final class ServerTickEvent {
        private ServerTickEvent() { }

        /** After the server's tick. */
        public record Post(MinecraftServer server) {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }

    public static final class ClientTickEvent {
        private ClientTickEvent() { }

        /** After the client's tick. */
        public record Post() {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }
}
