// Stand-in for the game's DepthStencilState: compare op and depth write.
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp compare, boolean write) {}
