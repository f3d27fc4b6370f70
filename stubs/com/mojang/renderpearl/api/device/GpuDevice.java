// Stand-in for the game's GPU device: hands out one command encoder.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.commands.CommandEncoder;

public class GpuDevice {
    private final CommandEncoder encoder = new CommandEncoder();
    public CommandEncoder createCommandEncoder() { return encoder; }
}
