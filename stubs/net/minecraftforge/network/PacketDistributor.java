// Stand-in for Forge's PacketDistributor: picks the connections a payload is sent to.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor<T> {
    /**
     * Only PLAYER is modelled, unlike Forge's many targets; a player without a connection gets
     * none.
     */
    public static final PacketDistributor<ServerPlayer> PLAYER =
            new PacketDistributor<>(p -> p.connection == null ? List.of() : List.of(p.connection.getConnection()));
    private final Function<T, List<Connection>> targets;

    private PacketDistributor(Function<T, List<Connection>> targets) { this.targets = targets; }

    public PacketTarget with(T target) { return new PacketTarget(targets.apply(target)); }

    public record PacketTarget(List<Connection> connections) { }
}
