// Stand-in for Minecraft's EnvironmentAttributes: the sky attributes the mod overrides.
package net.minecraft.world.attribute;

import org.joml.Vector3f;

public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<Float> SUN_ANGLE = new EnvironmentAttribute<>("sun_angle", 0f), MOON_ANGLE = new EnvironmentAttribute<>("moon_angle", 180f),
            STAR_ANGLE = new EnvironmentAttribute<>("star_angle", 0f), STAR_BRIGHTNESS = new EnvironmentAttribute<>("star_brightness", 0f),
            SKY_LIGHT_FACTOR = new EnvironmentAttribute<>("sky_light_factor", 1f);
    public static final EnvironmentAttribute<Vector3f> SKY_LIGHT_COLOR = new EnvironmentAttribute<>("sky_light_color", new Vector3f(1f, 1f, 1f));
    private EnvironmentAttributes() {}
}
