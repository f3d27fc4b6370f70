/*
 * Shows the local player's model on a solid backdrop: dragging the mouse turns it and the scroll
 * wheel zooms. Every view setting is read from and written to static fields of StageState, so they
 * are shared with other code and survive reopening the screen. Each frame the background is filled
 * first, then drawPlayer builds a fresh render state from the entity renderer. It overrides that
 * state's rotations and scale and hands it, with a pose and a camera quaternion, to
 * graphics.entity. An optional caption prints the current yaw, pitch and zoom.
 */
package dev.mian.ronova.client.stage;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Экран сцены: протяжкой мыши вращаем героя, колёсом — зум.
 * Тело рисуется через {@link GuiGraphicsExtractor#entity}.
 */
public final class StageScreen extends Screen {

    public StageScreen() {
        super(Component.literal("Ronova stage"));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Only the low 24 bits of the setting are used and alpha is forced opaque, e.g. 0x2B2B2B
        // is filled as 0xFF2B2B2B.
        graphics.fill(0, 0, this.width, this.height, 0xFF000000 | (StageState.background & 0xFFFFFF));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        LocalPlayer player = this.minecraft.player;
        // With no player there is no model and no caption, only what super drew.
        if (player == null) return;
        drawPlayer(graphics, player);
        if (StageState.caption) {
            String text = String.format(Locale.ROOT, "yaw %.0f  pitch %.0f  zoom %.2f",
                    StageState.yaw, StageState.pitch, StageState.zoom);
            graphics.text(this.font, text, 4, 4, 0xFFFFFFFF, true);
        }
    }

    private void drawPlayer(GuiGraphicsExtractor graphics, LocalPlayer player) {
        // Integer division runs before the zoom is applied, e.g. height 240 gives 80 × zoom, and
        // the floor of 30 keeps the model visible in short windows.
        float scale = Math.max(30, this.height / 3) * StageState.zoom;

        EntityRenderState state = extractRenderState(player);
        if (state instanceof LivingEntityRenderState living) {
            // Head yaw and pitch are zeroed, so only the body rotation follows the stage yaw.
            living.bodyRot = 180.0F + StageState.yaw;
            living.yRot = 0.0F;
            living.xRot = 0.0F;
            living.boundingBoxWidth /= living.scale; // габариты приводим к масштабу 1
            living.boundingBoxHeight /= living.scale;
            living.scale = 1.0F;
        }

        // Стоймя на ногах; pitch крутим камерой.
        Quaternionf camera = new Quaternionf().rotateX(StageState.pitch * ((float) Math.PI / 180F));
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI).mul(camera);
        // Lifts the model by half its height plus 1/16 plus offsetY, e.g. 0.9 + 0.0625 = 0.9625
        // for a 1.8-tall box at offset 0.
        Vector3f translation = new Vector3f(0.0F, state.boundingBoxHeight / 2.0F + 0.0625F + StageState.offsetY, 0.0F);

        graphics.entity(state, scale, translation, pose, camera, 0, 0, this.width, this.height);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static EntityRenderState extractRenderState(LivingEntity entity) {
        EntityRenderer<? super LivingEntity, ?> renderer = Minecraft.getInstance()
                .getEntityRenderDispatcher().getRenderer(entity);
        // Partial tick 1.0 samples the entity at the end of the current tick; clearing shadow
        // pieces and the outline colour keeps both out of the GUI draw.
        EntityRenderState state = renderer.createRenderState(entity, 1.0F);
        state.shadowPieces.clear();
        state.outlineColor = 0;
        return state;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Java's % keeps the sign, so 370 becomes 10 while -10 stays -10.
        StageState.yaw = (StageState.yaw + (float) dx) % 360.0F;
        // Dragging down (positive dy) lowers pitch, which is clamped to the range -90 to 90.
        StageState.pitch = Mth.clamp(StageState.pitch - (float) dy, -90.0F, 90.0F);
        return true;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Only a positive scrollY zooms in by ×1.1; zero or negative divides by 1.1, and the
        // result stays within 0.2 to 8.
        StageState.zoom = Mth.clamp(StageState.zoom * (scrollY > 0 ? 1.1F : 1.0F / 1.1F), 0.2F, 8.0F);
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
