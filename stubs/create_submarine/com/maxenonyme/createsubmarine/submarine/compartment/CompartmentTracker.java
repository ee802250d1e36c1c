/*
 * Stand-in for the optional Create Submarine mod's CompartmentTracker: the submarines tracked on
 * it, each a Sable vessel with its compartments. A compartment is compromised once water stands
 * in any of its inner cells, and a world point is in a sealed compartment when its plot cell is
 * inside a sealed one that is not compromised.
 */
package com.maxenonyme.createsubmarine.submarine.compartment;

import com.maxenonyme.createsubmarine.submarine.compartment.CompartmentDetector.Component;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

public final class CompartmentTracker {
    private static final Map<UUID, SubLevel> SUBS = new ConcurrentHashMap<>();
    private static final Map<UUID, List<Component>> COMPARTMENTS = new ConcurrentHashMap<>();

    private CompartmentTracker() {
    }

    /** Tracks the vessel as a submarine with these compartments, replacing what was tracked under the id. */
    public static void track(UUID id, SubLevel sub, List<Component> compartments) {
        SUBS.put(id, sub);
        COMPARTMENTS.put(id, List.copyOf(compartments));
    }

    public static boolean isInSealedExact(Level level, Vec3 point) {
        for (Map.Entry<UUID, SubLevel> sub : SUBS.entrySet()) {
            if (sub.getValue().getLevel() != level) continue;
            BlockPos cell = BlockPos.containing(sub.getValue().logicalPose().transformPositionInverse(point));
            for (Component room : getCompartments(sub.getKey()))
                if (room.sealed() && room.internal().contains(cell) && !isCompromised(sub.getKey(), room.anchor())) return true;
        }
        return false;
    }

    public static Map<UUID, SubLevel> getSubsSnapshot() {
        return Map.copyOf(SUBS);
    }

    public static List<Component> getCompartments(UUID id) {
        return COMPARTMENTS.getOrDefault(id, List.of());
    }

    public static boolean isCompromised(UUID id, BlockPos anchor) {
        LevelPlot plot = SUBS.get(id).getPlot();
        for (Component room : getCompartments(id)) {
            if (!room.anchor().equals(anchor)) continue;
            for (BlockPos cell : room.internal()) {
                LevelChunk chunk = plot.getChunk(plot.toLocal(new ChunkPos(cell)));
                if (chunk != null && chunk.getBlockState(cell).getFluidState().is(FluidTags.WATER)) return true;
            }
        }
        return false;
    }
}
