/* Stand-in for the optional Sable mod's SubLevel: a vessel of a level, its plot of blocks and its pose. */
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.world.level.Level;

public final class SubLevel implements SubLevelAccess {
    private final Level level;
    private final LevelPlot plot;
    private final Pose3dc pose;

    public SubLevel(Level level, LevelPlot plot, Pose3dc pose) {
        this.level = level;
        this.plot = plot;
        this.pose = pose;
    }

    @Override
    public Pose3dc logicalPose() {
        return pose;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    public Level getLevel() {
        return level;
    }
}
