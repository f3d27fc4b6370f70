/*
 * Stops natural spawning in two ways. A position inside a doom zone is reported as an invalid
 * spawn block, and the whole per-chunk spawning pass is skipped in the Afterlife dimension. Both
 * hooks cut off static NaturalSpawner methods at their head.
 */
package dev.mian.ronova.mixin;

import dev.mian.ronova.ability.DoomZones;
import dev.mian.ronova.ability.RonovaAfterlife;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** No spawn block is valid inside a doom zone. */
@Mixin(NaturalSpawner.class)
abstract class NaturalSpawnerMixin {
    @Inject(method = "isValidEmptySpawnBlock", at = @At("HEAD"), cancellable = true)
    private static void ronova$doomZone(BlockGetter level, BlockPos pos, BlockState state,
            FluidState fluid, EntityType<?> type, CallbackInfoReturnable<Boolean> cir) {
        // The zone check needs a Level, so a BlockGetter that is not a Level falls through to the
        // vanilla test. Returning false makes the position unusable without throwing an error.
        if (level instanceof Level l && DoomZones.inZone(l, pos)) cir.setReturnValue(false);
    }

    /** No natural chunk spawning in the Afterlife. */
    @Inject(method = "spawnForChunk", at = @At("HEAD"), cancellable = true)
    private static void ronova$noAfterlifeSpawns(ServerLevel level, LevelChunk chunk,
            NaturalSpawner.SpawnState state, List<MobCategory> categories, CallbackInfo ci) {
        // Matching on the dimension key skips every chunk of that level, for every mob category.
        if (level.dimension().equals(RonovaAfterlife.KEY)) ci.cancel();
    }
}
