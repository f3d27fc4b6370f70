// Stand-in for Minecraft's EntityAnchorArgument: which point of an entity (feet or eyes) a look is taken from.
package net.minecraft.commands.arguments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityAnchorArgument {
    public enum Anchor {
        FEET, EYES;

        public Vec3 apply(Entity e) { return this == EYES ? e.getEyePosition() : e.position(); }
    }
}
