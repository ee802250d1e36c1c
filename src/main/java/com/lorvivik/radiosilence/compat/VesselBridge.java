/*
 * Maps points between the world and moving vessel sublevels supplied by optional mods, which it
 * reaches only through reflection so it loads without them. Every public method first calls
 * initialize, which checks once which mods are present and stores the resolved reflective handles
 * in static fields that all methods share. toWorld and inPlot map or test points, loadedPlotChunk
 * finds the chunk backing a block inside a vessel, and dryVessel, which reuses loadedPlotChunk,
 * decides whether a point lies in a sealed, intact compartment. When a lookup fails, one error is
 * logged and callers get null, or true from inPlot, instead of the raw point.
 */
package com.lorvivik.radiosilence.compat;

import com.lorvivik.radiosilence.RadioSilence;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

public final class VesselBridge {
	private static boolean initialized;
	/**
	 * sableLoaded only records that the mod is installed, while sableAvailable is set once its
	 * handles have resolved, so the two differ after a failed lookup.
	 */
	private static boolean sableLoaded;
	private static boolean submarineLoaded;
	private static boolean sableAvailable;
	private static boolean warned;
	private static Object companion;
	private static Method project;
	private static Method containing;
	private static Method pose;
	private static Method inverse;
	/**
	 * When findDry resolves it is used on its own, and subs through anchor are resolved only when
	 * it is missing.
	 */
	private static Method findDry;
	private static Method isDryExact;
	private static Method getPlot;
	private static Method vesselLevel;
	private static Method toLocalChunk;
	private static Method getPlotChunk;
	private static Method subs;
	private static Method compartments;
	private static Method sealed;
	private static Method internal;
	private static Method anchor;
	private static Method compromised;

	private VesselBridge() {
	}

	public static Vec3 toWorld(Level level, Vec3 point) {
		initialize();
		// Without the mod, world and vessel coordinates coincide, so the point passes through
		// unchanged.
		if (!sableLoaded) {
			return point;
		}
		try {
			Object world = sableAvailable ? project.invoke(companion, level, point) : null;
			// A NaN or infinite component makes lengthSqr non-finite, so such vectors fall through
			// to the warning and a null result.
			if (world instanceof Vec3 result && Double.isFinite(result.lengthSqr())) {
				return result;
			}
		} catch (ReflectiveOperationException | LinkageError exception) {
			warn(exception);
		}
		warn(null);
		return null;
	}

	public static boolean inPlot(Level level, Vec3 point) {
		initialize();
		if (!sableLoaded) {
			return false;
		}
		try {
			// Unresolved handles, or an invocation error below, make every point count as inside a
			// plot.
			return !sableAvailable || containing.invoke(companion, level, point) != null;
		} catch (ReflectiveOperationException | LinkageError exception) {
			warn(exception);
			return true;
		}
	}

	public static LevelChunk loadedPlotChunk(Level level, BlockPos position) {
		initialize();
		if (!sableAvailable) {
			return null;
		}
		try {
			// The vessel is found at the block centre, then the world chunk position is turned
			// into the plot's local chunk position before the chunk is fetched.
			Object vessel = containing.invoke(companion, level, Vec3.atCenterOf(position));
			if (vessel == null) {
				return null;
			}
			Object plot = getPlot.invoke(vessel);
			ChunkPos worldChunk = new ChunkPos(position);
			Object localChunk = toLocalChunk.invoke(plot, worldChunk);
			return (LevelChunk) getPlotChunk.invoke(plot, localChunk);
		} catch (ReflectiveOperationException | LinkageError exception) {
			warn(exception);
			return null;
		}
	}

	public static UUID dryVessel(Level level, Vec3 point) {
		initialize();
		// Without the submarine mod, or after its handles failed, no point is ever reported dry.
		if (!submarineLoaded || isDryExact == null) {
			return null;
		}
		try {
			if (findDry != null) {
				return (UUID) findDry.invoke(null, level, point);
			}
			if (!Boolean.TRUE.equals(isDryExact.invoke(null, level, point))) {
				return null;
			}
			Object registry = subs.invoke(null);
			// A snapshot holding more than 4,096 sublevels is skipped entirely, which bounds the
			// scan.
			if (!(registry instanceof Map<?, ?> subLevels) || subLevels.size() > 4_096) {
				return null;
			}
			for (Map.Entry<?, ?> entry : subLevels.entrySet()) {
				if (!(entry.getKey() instanceof UUID id) || vesselLevel.invoke(entry.getValue()) != level) {
					continue;
				}
				// The world point goes into the sublevel's local space through the inverse of its
				// logical pose and is floored to a block; an unloaded chunk or water at that block
				// rules the sublevel out.
				BlockPos local = BlockPos.containing((Vec3) inverse.invoke(pose.invoke(entry.getValue()), point));
				LevelChunk chunk = loadedPlotChunk(level, local);
				if (chunk == null || chunk.getBlockState(local).getFluidState().is(FluidTags.WATER)) {
					continue;
				}
				Object rooms = compartments.invoke(null, id);
				if (!(rooms instanceof Iterable<?> values)) {
					continue;
				}
				for (Object room : values) {
					// A compartment counts only if it is sealed, is not compromised at its anchor,
					// and has the local block in its interior set.
					if (!Boolean.TRUE.equals(sealed.invoke(room))
						   || Boolean.TRUE.equals(compromised.invoke(null, id, anchor.invoke(room)))) {
						continue;
					}
					Object interior = internal.invoke(room);
					if (interior instanceof Set<?> cells && cells.contains(local)) {
						return id;
					}
				}
			}
		} catch (ReflectiveOperationException | LinkageError exception) {
			warn(exception);
		}
		return null;
	}

	private static synchronized void initialize() {
		if (initialized) {
			return;
		}
		// Set before resolving, so a failed lookup is not retried on later calls.
		initialized = true;
		sableLoaded = ModList.get().isLoaded("sable");
		submarineLoaded = ModList.get().isLoaded("create_submarine");
		if (!sableLoaded) {
			return;
		}
		try {
			Class<?> companionClass = Class.forName("dev.ryanhcode.sable.companion.SableCompanion");
			Class<?> vesselClass = Class.forName("dev.ryanhcode.sable.companion.SubLevelAccess");
			Class<?> poseClass = Class.forName("dev.ryanhcode.sable.companion.math.Pose3dc");
			companion = companionClass.getField("INSTANCE").get(null);
			project = companionClass.getMethod("projectOutOfSubLevel", Level.class, Vec3.class);
			containing = companionClass.getMethod("getContaining", Level.class, Position.class);
			pose = vesselClass.getMethod("logicalPose");
			inverse = poseClass.getMethod("transformPositionInverse", Vec3.class);
			getPlot = Class.forName("dev.ryanhcode.sable.sublevel.SubLevel").getMethod("getPlot");
			vesselLevel = Class.forName("dev.ryanhcode.sable.sublevel.SubLevel").getMethod("getLevel");
			Class<?> plotClass = Class.forName("dev.ryanhcode.sable.sublevel.plot.LevelPlot");
			toLocalChunk = plotClass.getMethod("toLocal", ChunkPos.class);
			getPlotChunk = plotClass.getMethod("getChunk", ChunkPos.class);
			// A later failure in the compartment section leaves this true, so the vessel methods
			// keep working.
			sableAvailable = true;
			if (!submarineLoaded) {
				return;
			}
			Class<?> tracker = Class.forName("com.maxenonyme.createsubmarine.submarine.compartment.CompartmentTracker");
			isDryExact = tracker.getMethod("isInSealedExact", Level.class, Vec3.class);
			try {
				findDry = tracker.getMethod("findSealedSublevelExact", Level.class, Vec3.class);
			} catch (NoSuchMethodException ignored) {
				subs = tracker.getMethod("getSubsSnapshot");
				compartments = tracker.getMethod("getCompartments", UUID.class);
				compromised = tracker.getMethod("isCompromised", UUID.class, BlockPos.class);
				Class<?> component = Class.forName("com.maxenonyme.createsubmarine.submarine.compartment.CompartmentDetector$Component");
				sealed = component.getMethod("sealed");
				internal = component.getMethod("internal");
				anchor = component.getMethod("anchor");
			}
		} catch (ReflectiveOperationException | LinkageError exception) {
			// Clearing both handles makes dryVessel return null, whichever step failed.
			isDryExact = null;
			findDry = null;
			warn(exception);
		}
	}

	private static void warn(Throwable exception) {
		// Only the first failure is logged, and the exception is null when a projection simply
		// gave no usable vector.
		if (!warned) {
			warned = true;
			RadioSilence.LOGGER.error("Radio Silence could not resolve a vessel integration. Unresolved positions and dry-interior exemptions are blocked.", exception);
		}
	}
}
