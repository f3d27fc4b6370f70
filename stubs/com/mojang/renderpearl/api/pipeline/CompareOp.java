// Stand-in for the game's depth compare ops.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp { ALWAYS, LESS_THAN_OR_EQUAL, GREATER_THAN_OR_EQUAL }
