// Stand-in for Minecraft's PlayerRenderState (first-person camera entity snapshot).
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerRenderState extends AvatarRenderState {}
