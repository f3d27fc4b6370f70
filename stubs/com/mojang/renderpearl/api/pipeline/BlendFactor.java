// Stand-in for the game's blend factors.
package com.mojang.renderpearl.api.pipeline;

public enum BlendFactor { ONE, ZERO, SRC_ALPHA, ONE_MINUS_SRC_ALPHA, SRC_COLOR, DST_COLOR }
