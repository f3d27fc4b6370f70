// Stand-in for Minecraft's LevelRenderer: builds a frame's state and submits (entities, hooks), then "draws" it into counters.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.commands.RenderPass;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;
import org.joml.Matrix4f;

public class LevelRenderer {
    /** Run in each level frame after the entities (where mods that draw into the level hook in). */
    public static final List<Runnable> ON_RENDER = new ArrayList<>();
    private final SubmitNodeStorage storage = new SubmitNodeStorage();
    private final FeatureRenderDispatcher features = new FeatureRenderDispatcher();
    private final CloudRenderer clouds = new CloudRenderer();
    private final LevelRenderState state = new LevelRenderState();
    public int frames, entitySubmits;

    public LevelRenderState levelRenderState() { return state; }
    public SubmitNodeStorage submitNodeStorage() { return storage; }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void renderLevel(Camera camera, float partialTicks) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        frames++;
        CameraRenderState cs = state.cameraRenderState;
        cs.pos = camera.position();
        cs.orientation.set(camera.rotation());
        cs.cameraEntityPartialTicks = partialTicks;
        cs.hudFov = camera.getFov();
        // The aspect ratio is fixed at 16:9 and the far plane at 1024, whereas the game takes them
        // from the window size and the render distance.
        cs.projectionMatrix = new Matrix4f().perspective((float) Math.toRadians(camera.getFov()), 16f / 9f, 0.05f, 1024f);
        cs.viewRotationMatrix = new Matrix4f().rotation(new org.joml.Quaternionf(camera.rotation()).conjugate());
        cs.initialized = true;
        state.gameTime = level.getGameTime();
        storage.clear();
        state.entityRenderStates.clear();

        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        for (Entity e : level.entitiesForRendering()) {
            if (e == camera.entity() && mc.options.getCameraType().isFirstPerson()) continue;
            EntityRenderer r = dispatcher.getRenderer(e);
            EntityRenderState s = (EntityRenderState) r.createRenderState(e, partialTicks);
            state.entityRenderStates.add(s);
            PoseStack ps = new PoseStack();
            ps.translate(s.x - cs.pos.x, s.y - cs.pos.y, s.z - cs.pos.z);
            r.submitState(s, ps, storage, cs);
            entitySubmits++;
        }
        ON_RENDER.forEach(Runnable::run);

        RenderTarget main = mc.gameRenderer.mainRenderTarget();
        RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "main",
                main.getColorTextureView(), Optional.empty(), main.getDepthTextureView(), OptionalDouble.empty());
        FeatureRenderDispatcher.PreparedFrame frame = features.prepare(storage);
        frame.executeSolid(pass);
        clouds.render(pass, RenderPipelines.GUI_TEXTURED);
        executeClassicTransparency(frame, pass);
        executeOutline(frame);
        pass.close();
    }

    private void executeClassicTransparency(FeatureRenderDispatcher.PreparedFrame frame, RenderPass pass) {
        frame.executeTranslucent(pass);
        frame.executeTranslucentAfterTerrain(pass);
    }

    /**
     * This body is empty, so no outline pass runs here, whereas the game draws outlines for
     * glowing entities.
     */
    private void executeOutline(FeatureRenderDispatcher.PreparedFrame featureFrame) {}
}
