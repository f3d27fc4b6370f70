// Stand-in for Minecraft's CubeDeformation: grows a cube on every side.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    public static final CubeDeformation NONE = new CubeDeformation(0f);
    public final float grow;
    public CubeDeformation(float grow) { this.grow = grow; }
    public CubeDeformation extend(float g) { return new CubeDeformation(grow + g); }
}
