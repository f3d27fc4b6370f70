// Stand-in for Minecraft's FeatureRenderDispatcher: prepares a frame from the submits and "draws" it into a counter.
package net.minecraft.client.renderer.feature;

import com.mojang.renderpearl.api.commands.RenderPass;
import net.minecraft.client.renderer.CountingVertexConsumer;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.SubmitNodeStorage;

public class FeatureRenderDispatcher {
    private final CustomFeatureRenderer custom = new CustomFeatureRenderer();
    /** Vertices every executed frame produced, in total. */
    public final CountingVertexConsumer counter = new CountingVertexConsumer();

    public PreparedFrame prepare(SubmitNodeStorage storage) { return new PreparedFrame(storage); }

    public class PreparedFrame {
        private final SubmitNodeStorage storage;
        PreparedFrame(SubmitNodeStorage storage) { this.storage = storage; }

        /**
         * The pass is ignored and only custom-geometry submits run, into the vertex counter,
         * unlike Minecraft, which draws the frame.
         */
        public void executeSolid(RenderPass pass) {
            for (SubmitNodeCollection c : storage.collections()) custom.render(c.solid, counter);
        }

        public void executeTranslucent(RenderPass pass) {
            for (SubmitNodeCollection c : storage.collections()) {
                custom.render(c.opaqueTranslucent, counter);
                custom.render(c.oitTranslucent, counter);
            }
        }

        public void executeTranslucentAfterTerrain(RenderPass pass) {
            for (SubmitNodeCollection c : storage.collections()) custom.render(c.afterTerrain, counter);
        }
    }
}
