/* Stand-in for Minecraft's FluidState: a fluid and its amount out of 8; a source reaches 8/9 of the block, or the top under the same fluid. */
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;

public final class FluidState {
    private final Fluid fluid;
    private final int amount;

    FluidState(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getType() {
        return fluid;
    }

    public boolean isEmpty() {
        return amount == 0;
    }

    public boolean is(TagKey<Fluid> tag) {
        return fluid.tags.contains(tag);
    }

    public float getHeight(Level level, BlockPos pos) {
        if (isEmpty()) return 0.0F;
        return level.getBlockState(pos.above()).getFluidState().getType() == fluid ? 1.0F : amount / 9.0F;
    }
}
