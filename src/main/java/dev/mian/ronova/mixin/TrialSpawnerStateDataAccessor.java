package dev.mian.ronova.mixin;

import net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerStateData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Sets the previous-frame spin of a trial spawner's state data. */
@Mixin(TrialSpawnerStateData.class)
public interface TrialSpawnerStateDataAccessor {
    /**
     * A generated setter for the oSpin field, used to hold a sealed trial spawner's spinner still.
     */
    @Accessor("oSpin")
    void ronova$setOSpin(double v);
}
