// Stand-in for Minecraft's PlayerChatMessage: a chat line a player sent, as shown to others.
package net.minecraft.network.chat;

import java.util.UUID;

public record PlayerChatMessage(UUID sender, String signedContent, Component decoratedContent) {
    public static PlayerChatMessage system(String text) { return new PlayerChatMessage(null, text, Component.literal(text)); }
    public static PlayerChatMessage unsigned(UUID sender, String text) { return new PlayerChatMessage(sender, text, Component.literal(text)); }
}
