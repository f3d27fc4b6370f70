// Stand-in for the game's GPU sampler.
package com.mojang.renderpearl.api.textures;

public record GpuSampler(String name) {}
