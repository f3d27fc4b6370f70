// Stand-in for Minecraft's ClientboundPlayerAbilitiesPacket: a player's abilities, sent to its client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Abilities;

public record ClientboundPlayerAbilitiesPacket(boolean invulnerable, boolean flying, boolean mayfly, boolean instabuild, float flyingSpeed) implements Packet<Object> {
    public ClientboundPlayerAbilitiesPacket(Abilities a) { this(a.invulnerable, a.flying, a.mayfly, a.instabuild, a.getFlyingSpeed()); }
}
