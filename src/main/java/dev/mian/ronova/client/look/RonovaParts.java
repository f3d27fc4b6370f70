package dev.mian.ronova.client.look;

import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Builds the Ronova geometry onto the head and body parts of {@link RonovaModel}.
 */
final class RonovaParts {

    private static final float TEX = 1f / 16f;

    private RonovaParts() {}

    /**
     * Called from RonovaModel.createLayer with the cleared mesh's head and body.
     */
    static void build(PartDefinition head, PartDefinition body) {
    }
}
