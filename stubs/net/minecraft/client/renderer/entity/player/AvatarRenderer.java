// Stand-in for Minecraft's AvatarRenderer: the player renderer (PlayerModel, skin texture, avatar state).
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;

public class AvatarRenderer<A extends AbstractClientPlayer> extends LivingEntityRenderer<A, AvatarRenderState, PlayerModel> {
    private final java.util.Map<Integer, Identifier> skins = new java.util.HashMap<>();

    public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel(LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, slim), 64, 64).bakeRoot(), slim));
    }

    @Override public AvatarRenderState createRenderState() { return new AvatarRenderState(); }

    @Override
    public void extractRenderState(A player, AvatarRenderState state, float partialTicks) {
        super.extractRenderState(player, state, partialTicks);
        state.id = player.getId();
        state.isSpectator = player.isSpectator();
        state.isFallFlying = player.isFallFlying();
        state.name = player.getName().getString();
        // Skins go into a map keyed by entity id that is never cleared, whereas Minecraft keeps
        // the skin in the render state itself.
        skins.put(state.id, player.getSkin().body().texturePath());
    }

    @Override public Identifier getTextureLocation(AvatarRenderState state) {
        return skins.getOrDefault(state.id, Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png"));
    }
}
