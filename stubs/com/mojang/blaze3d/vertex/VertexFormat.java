// Stand-in for Minecraft's VertexFormat: just a name.
package com.mojang.blaze3d.vertex;

public record VertexFormat(String name) {}
