/*
 * Stand-in for the optional Sable mod's Pose3dc: where a vessel sits in the world. The plot point
 * rotationPoint lands on the world point position, and the vessel is turned by yaw degrees about
 * the vertical through it.
 */
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

public final class Pose3dc {
    private final Vec3 position;
    private final Vec3 rotationPoint;
    private final double cos;
    private final double sin;

    public Pose3dc(Vec3 position, Vec3 rotationPoint, double yaw) {
        this.position = position;
        this.rotationPoint = rotationPoint;
        this.cos = Math.cos(Math.toRadians(yaw));
        this.sin = Math.sin(Math.toRadians(yaw));
    }

    /** A plot point to the world. */
    public Vec3 transformPosition(Vec3 point) {
        Vec3 offset = point.subtract(rotationPoint);
        return position.add(offset.x * cos - offset.z * sin, offset.y, offset.x * sin + offset.z * cos);
    }

    /** A world point to the plot. */
    public Vec3 transformPositionInverse(Vec3 point) {
        Vec3 offset = point.subtract(position);
        return rotationPoint.add(offset.x * cos + offset.z * sin, offset.y, offset.z * cos - offset.x * sin);
    }
}
