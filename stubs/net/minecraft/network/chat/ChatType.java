// Stand-in for Minecraft's ChatType: how a chat line is decorated ("<name> text").
package net.minecraft.network.chat;

public final class ChatType {
    private ChatType() {}

    public record Bound(Component name) {
        public Component decorate(Component content) {
            return Component.literal("<").append(name).append("> ").append(content);
        }
    }

    public static Bound bind(Component name) { return new Bound(name); }
}
