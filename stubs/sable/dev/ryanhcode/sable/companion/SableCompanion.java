/*
 * Stand-in for the optional Sable mod's companion: it keeps the vessels (sublevels) assembled on
 * it, finds the one whose plot holds a point, and projects plot points into the world through that
 * vessel's pose. A point outside every plot is already a world point and passes through.
 */
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class SableCompanion {
    public static final SableCompanion INSTANCE = new SableCompanion();
    private final List<SubLevel> subLevels = new CopyOnWriteArrayList<>();

    private SableCompanion() {
    }

    /** A vessel whose blocks are kept in a square of plotChunks by plotChunks chunks from plotOrigin, placed in the world by pose. */
    public SubLevel assemble(Level level, ChunkPos plotOrigin, int plotChunks, Pose3dc pose) {
        SubLevel subLevel = new SubLevel(level, new LevelPlot(level, plotOrigin, plotChunks), pose);
        subLevels.add(subLevel);
        return subLevel;
    }

    public Vec3 projectOutOfSubLevel(Level level, Vec3 point) {
        SubLevelAccess subLevel = getContaining(level, point);
        return subLevel == null ? point : subLevel.logicalPose().transformPosition(point);
    }

    public SubLevelAccess getContaining(Level level, Position point) {
        ChunkPos chunk = new ChunkPos(BlockPos.containing(point));
        for (SubLevel subLevel : subLevels)
            if (subLevel.getLevel() == level && subLevel.getPlot().getChunk(subLevel.getPlot().toLocal(chunk)) != null) return subLevel;
        return null;
    }
}
