// Stand-in for the game's RenderPass: an open draw pass; counts binds and closes.
package com.mojang.renderpearl.api.commands;

public class RenderPass implements AutoCloseable {
    public final String label;
    public int uniformBinds;
    public boolean closed;
    public RenderPass(String label) { this.label = label; }
    @Override public void close() { closed = true; }
}
