/* Stand-in for the optional Sable mod's SubLevelAccess: what any vessel tells of where it is. */
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.companion.math.Pose3dc;

public interface SubLevelAccess {
    Pose3dc logicalPose();
}
