// Stand-in for Minecraft's RenderType: a named render setup (private create factory, as the mod's accessor expects).
package net.minecraft.client.renderer.rendertype;


public class RenderType {
    private final String name;
    private final RenderSetup state;

    private RenderType(String name, RenderSetup state) { this.name = name; this.state = state; }

    private static RenderType create(String name, RenderSetup state) { return new RenderType(name, state); }

    static RenderType of(String name, RenderSetup state) { return create(name, state); }

    public boolean hasBlending() {
        return state.pipeline.colorTarget != null && state.pipeline.colorTarget.blend() != null;
    }
    public boolean isOutline() { return state.outline; }
    public boolean sortOnUpload() { return state.sortOnUpload; }
    public boolean forceSolidModelPhase() { return !hasBlending(); }
    @Override public String toString() { return name + state.textures; }
}
