/*
 * Makes every spawn rule check fail at its start when DoomZones reports the position as blocked.
 * The entity type's own placement rules never run for that position.
 */
package dev.mian.ronova.mixin;

import dev.mian.ronova.ability.DoomZones;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.ServerLevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Spawn rules fail wherever {@link DoomZones} blocks the spawn. */
@Mixin(SpawnPlacements.class)
abstract class SpawnBlockMixin {
    @Inject(method = "checkSpawnRules", at = @At("HEAD"), cancellable = true)
    private static <T extends Entity> void ronova$doomZone(EntityType<T> type,
            ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos,
            RandomSource random, CallbackInfoReturnable<Boolean> cir) {
        // getLevel hands DoomZones the ServerLevel behind the accessor. The spawn reason is passed
        // on, so the decision can depend on how the entity is being spawned.
        if (DoomZones.blocks(level.getLevel(), pos, reason)) cir.setReturnValue(false);
    }
}
