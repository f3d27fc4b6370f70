// Stand-in for Forge's CustomPayloadEvent: only its Context, handed to a channel's payload handlers.
package net.minecraftforge.event.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public final class CustomPayloadEvent {
    private CustomPayloadEvent() { }

    public static final class Context {
        private final Connection connection;
        private final ServerPlayer sender;
        private boolean packetHandled;

        /** {@code sender} is the sending player for a serverbound payload, null on the client. */
        public Context(Connection connection, ServerPlayer sender) {
            this.connection = connection;
            this.sender = sender;
        }

        public Connection getConnection() { return connection; }
        public ServerPlayer getSender() { return sender; }

        /** The stand-in game runs on one thread, which is the receiving side's main thread: the work runs now. */
        public void enqueueWork(Runnable work) { work.run(); }

        public void setPacketHandled(boolean handled) { packetHandled = handled; }
    }
}
