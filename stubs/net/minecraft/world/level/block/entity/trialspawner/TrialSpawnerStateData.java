// Stand-in for Minecraft's TrialSpawnerStateData: a trial spawner's spin and cooldown.
package net.minecraft.world.level.block.entity.trialspawner;

public class TrialSpawnerStateData {
    private double spin, oSpin;
    long cooldownEndsAt;

    public double getSpin() { return spin; }
    public double getOSpin() { return oSpin; }
    void spinOnce() { oSpin = spin; spin = (spin + 10.0) % 360.0; }
}
