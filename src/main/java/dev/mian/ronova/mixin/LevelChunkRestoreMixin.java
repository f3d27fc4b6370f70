package dev.mian.ronova.mixin;

import dev.mian.ronova.ability.AfterlifeRestore;
import dev.mian.ronova.ability.RonovaAfterlife;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reports every block change in the afterlife dimension to the restore engine, with the old
 *  state returned by setBlockState and the new one. Only runs server side and only in the
 *  afterlife; require = 0 so a failed injection doesn't stop the game from loading. */
@Mixin(LevelChunk.class)
public abstract class LevelChunkRestoreMixin {
    @Shadow @Final private Level level;

    /**
     * At RETURN the change has been applied and the previous state is available as the return
     * value.
     */
    @Inject(method = "setBlockState", at = @At("RETURN"), require = 0)
    private void ronova$afterlifeChanged(BlockPos pos, BlockState state, int flags,
                                         CallbackInfoReturnable<BlockState> cir) {
        // A null return means setBlockState changed nothing, so there is nothing to report.
        BlockState old = cir.getReturnValue();
        if (old == null || level.isClientSide() || !level.dimension().equals(RonovaAfterlife.KEY)) return;
        // The cast is valid only because client levels were rejected just above.
        AfterlifeRestore.changed((ServerLevel) level, pos, old, state);
    }
}
