// Stand-in for Forge's FMLEnvironment: the side the game runs as (the start is a single-player client).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() { }
}
