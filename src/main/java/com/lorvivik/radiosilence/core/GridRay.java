/*
 * Walks, in order, the unit grid cells that a straight segment crosses, and tells a visitor each
 * cell and the length of segment inside it. Progress is a fraction of the segment from 0 to 1, and
 * each step advances along whichever axis reaches its next cell boundary first.
 */
package com.lorvivik.radiosilence.core;

public final class GridRay {
	private GridRay() {
	}

	public static boolean walk(double startX, double startY, double startZ, double endX, double endY,
		double endZ, int maximumCells, Visitor visitor) {
		double dx = endX - startX;
		double dy = endY - startY;
		double dz = endZ - startZ;
		double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// A non-finite length or a cap below one cell visits nothing and reports failure; the walk
		// also fails if the visitor stops it or the cap runs out.
		if (!Double.isFinite(length) || maximumCells < 1) {
			return false;
		}
		int x = (int) Math.floor(startX);
		int y = (int) Math.floor(startY);
		int z = (int) Math.floor(startZ);
		int stepX = Double.compare(dx, 0.0D);
		int stepY = Double.compare(dy, 0.0D);
		int stepZ = Double.compare(dz, 0.0D);
		double nextX = firstBoundary(startX, x, dx);
		double nextY = firstBoundary(startY, y, dy);
		double nextZ = firstBoundary(startZ, z, dz);
		double deltaX = dx == 0.0D ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(dx);
		double deltaY = dy == 0.0D ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(dy);
		double deltaZ = dz == 0.0D ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(dz);
		double position = 0.0D;
		for (int visited = 0; visited < maximumCells; visited++) {
			double stop = Math.min(1.0D, Math.min(nextX, Math.min(nextY, nextZ)));
			// Example: from (0.5,0.5,0) to (2.5,0.5,0) it visits x=0, 1 and 2 with lengths 0.5,
			// 1.0 and 0.5.
			if (!visitor.visit(x, y, z, Math.max(0.0D, stop - position) * length)) {
				return false;
			}
			if (stop >= 1.0D) {
				return true;
			}
			// Axes that tie step together, so a ray passing exactly through an edge or corner
			// skips the side cells.
			if (nextX <= stop) {
				x += stepX;
				nextX += deltaX;
			}
			if (nextY <= stop) {
				y += stepY;
				nextY += deltaY;
			}
			if (nextZ <= stop) {
				z += stepZ;
				nextZ += deltaZ;
			}
			position = stop;
		}
		return false;
	}

	private static double firstBoundary(double start, int cell, double component) {
		if (component == 0.0D) {
			return Double.POSITIVE_INFINITY;
		}
		double boundary = component > 0.0D ? cell + 1.0D : cell;
		return (boundary - start) / component;
	}

	public interface Visitor {
		boolean visit(int x, int y, int z, double enteredDistance);
	}
}
