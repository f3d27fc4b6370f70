// Stand-in for Minecraft's GameRenderer: the camera, main target and one frame (level, screen effects, HUD, screen).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

public class GameRenderer {
    private final Camera camera = new Camera();
    /**
     * A fixed 1280 by 720 size; Minecraft's main render target follows the window size.
     */
    private final RenderTarget target = new RenderTarget(1280, 720);
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final ScreenEffectRenderer screenEffectRenderer = new ScreenEffectRenderer();
    public final FirstPersonHandsAndItemsRenderer handsRenderer = new FirstPersonHandsAndItemsRenderer();
    /** The GUI graphics of the last frame (its recorded text). */
    public GuiGraphicsExtractor lastGui;
    public int useCount, attackCount;

    public Camera mainCamera() { return camera; }
    public RenderTarget mainRenderTarget() { return target; }
    public boolean useImprovedTransparency() { return false; }

    /** One frame: camera, level, screen effects, first-person hands, HUD layers and the open screen. */
    public void render(DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        float pt = delta.getGameTimeDeltaPartialTick(false);
        if (mc.level != null && mc.getCameraEntity() != null) {
            camera.update(mc.getCameraEntity(), pt);
            levelRenderer.renderLevel(camera, pt);
            PlayerRenderState ps = new PlayerRenderState();
            screenEffectRenderer.submit(pt, levelRenderer.submitNodeStorage(), ps, levelRenderer.levelRenderState().cameraRenderState, mc.gui.hud.isHidden());
            if (mc.options.getCameraType().isFirstPerson())
                handsRenderer.submitHands(new com.mojang.blaze3d.vertex.PoseStack(), levelRenderer.submitNodeStorage(), ps, 0xF000F0);
        }
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        if (mc.level != null) mc.gui.hud.extractRenderState(g, delta);
        if (mc.gui.screen() != null) mc.gui.screen().extractRenderState(g, -1, -1, pt);
        lastGui = g;
    }
}
