// Stand-in for the game's ColorTargetState: blend (if any), target format and write mask of a colour target.
package com.mojang.renderpearl.api.pipeline;

import java.util.Optional;

public record ColorTargetState(Optional<BlendFunction> blendFunction, String format, int writeMask) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty(), "rgba8", 0xF);
    public ColorTargetState(BlendFunction blend) { this(Optional.of(blend), DEFAULT.format, 0xF); }
    public BlendFunction blend() { return blendFunction.orElse(null); }
}
