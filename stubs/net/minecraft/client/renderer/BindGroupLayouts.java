// Stand-in for the game's shader bind-group layouts (names only).
package net.minecraft.client.renderer;

public final class BindGroupLayouts {
    public record Layout(String name) {}
    public static final Layout SAMPLER0 = new Layout("sampler0"), SAMPLER1 = new Layout("sampler1"),
            PROJECTION = new Layout("projection"), DYNAMIC_TRANSFORMS = new Layout("dynamic_transforms");
    private BindGroupLayouts() {}
}
