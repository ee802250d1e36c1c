/* Stand-in for the optional Create Submarine mod's CompartmentDetector: only the compartment it reports. */
package com.maxenonyme.createsubmarine.submarine.compartment;

import java.util.Set;

import net.minecraft.core.BlockPos;

public final class CompartmentDetector {
    private CompartmentDetector() {
    }

    /** One room of a submarine: whether its hull closes it, its inner cells (plot positions) and the cell it was found from. */
    public record Component(boolean sealed, Set<BlockPos> internal, BlockPos anchor) {
    }
}
