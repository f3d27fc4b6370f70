// Stand-in for Minecraft's ConfirmLinkScreen: asks before opening a link (opens nothing here).
package net.minecraft.client.gui.screens;

import java.net.URI;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    public final Screen parent;
    public final URI uri;
    public ConfirmLinkScreen(Screen parent, URI uri) { super(Component.literal("Open link? " + uri)); this.parent = parent; this.uri = uri; }
    public static void confirmLinkNow(Screen parent, URI uri) { Minecraft.getInstance().gui.setScreen(new ConfirmLinkScreen(parent, uri)); }
}
