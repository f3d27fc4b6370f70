// Stand-in for LWJGL's SDLMouse (SDL's mouse, which this machine lacks): the buttons the start holds down.
package org.lwjgl.sdl;

import java.nio.FloatBuffer;

public final class SDLMouse {
    private SDLMouse() {}
    /** The buttons held, button n as bit n-1 (the start holds a mapping bound to a mouse button through it). */
    public static int buttons;

    /** The held buttons' mask; no pointer position is written. */
    public static int SDL_GetMouseState(FloatBuffer x, FloatBuffer y) { return buttons; }
}
