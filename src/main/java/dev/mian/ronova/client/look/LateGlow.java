package dev.mian.ronova.client.look;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Marks render types by identity: "late" types and "solid" types, for the
 * renderer to look up.
 */
public final class LateGlow {

    /**
     * Identity sets match only the exact instance that was marked, not equal types. They are not
     * synchronised.
     */
    private static final Set<RenderType> LATE =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Set<RenderType> SOLID =
            Collections.newSetFromMap(new IdentityHashMap<>());

    private LateGlow() {}

    /** Mark the type as late and return it. */
    public static RenderType late(RenderType type) {
        // Returns its argument so a type can be marked where it is built.
        LATE.add(type);
        return type;
    }

    public static boolean isLate(RenderType type) {
        return LATE.contains(type);
    }

    /** Mark the type as solid and return it. */
    public static RenderType solid(RenderType type) {
        SOLID.add(type);
        return type;
    }

    public static boolean isSolid(RenderType type) {
        return SOLID.contains(type);
    }
}
