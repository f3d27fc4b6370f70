// Stand-in for Minecraft's Sound: one sound file of an event.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public record Sound(Identifier location) {
    public Identifier getLocation() { return location; }
    public Identifier getPath() { return location.withPath("sounds/" + location.getPath() + ".ogg"); }
}
