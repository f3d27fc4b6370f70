// Stand-in for NeoForge's IPayloadContext: what a payload handler learns about its arrival (the player it concerns).
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface IPayloadContext {
    /** The sender on the server; the client's own player on the client. */
    Player player();
}
