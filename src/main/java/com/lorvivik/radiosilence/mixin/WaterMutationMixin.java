/*
 * Runs after each block-state change on a chunk and compares whether the previous state (the
 * method's return value) and the new state hold water. When a server-side position flips between
 * water and non-water, the position is passed to ChunklessHooks.waterChanged. A null previous
 * state, a client level or a change that keeps the water status the same is ignored.
 */
package com.lorvivik.radiosilence.mixin;

import com.lorvivik.radiosilence.network.ChunklessHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class WaterMutationMixin {
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void waterline$changed(
        BlockPos pos,
        BlockState state,
        boolean moving,
        CallbackInfoReturnable<BlockState> callback
    ) {
        BlockState old = callback.getReturnValue();
        LevelChunk chunk = (LevelChunk) (Object) this;
        if (old != null
                && chunk.getLevel() instanceof ServerLevel level
                && old.getFluidState().is(FluidTags.WATER) != state.getFluidState().is(FluidTags.WATER)) {
            ChunklessHooks.waterChanged(level, pos);
        }
    }
}
