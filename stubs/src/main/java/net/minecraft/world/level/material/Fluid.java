/* Stand-in for Minecraft's Fluid: a fluid type with its tags; water is always a source here. */
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

public final class Fluid {
    final Set<TagKey<Fluid>> tags;
    private final FluidState defaultState;

    @SafeVarargs
    Fluid(TagKey<Fluid>... tags) {
        this.tags = Set.of(tags);
        this.defaultState = new FluidState(this, tags.length == 0 ? 0 : 8);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }
}
