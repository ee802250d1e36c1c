/*
 * Checks water along lines directly against the live world, reading only chunks that are already
 * in memory. It decides whether a point is submerged, whether a radio line stays under the water
 * barrier, and whether a sound line stays in water.
 */
package com.lorvivik.radiosilence.world;

import com.lorvivik.radiosilence.RadioSilenceConfig;
import com.lorvivik.radiosilence.compat.VesselBridge;
import com.lorvivik.radiosilence.core.GridRay;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public final class WaterPaths {
	/**
	 * UNLOADED means the block's chunk is not in memory.
	 */
	public enum Cell{WATER,OTHER,UNLOADED}
	private WaterPaths(){}

	/**
	 * Heights outside the build limit read as air. Plot positions go through VesselBridge, and a
	 * null result means no loaded chunk.
	 */
	public static BlockState loadedState(ServerLevel level,BlockPos position){if(level.isOutsideBuildHeight(position))return Blocks.AIR.defaultBlockState();LevelChunk chunk=VesselBridge.inPlot(level,Vec3.atCenterOf(position))?VesselBridge.loadedPlotChunk(level,position):level.getChunkSource().getChunkNow(position.getX()>>4,position.getZ()>>4);if(chunk==null)return null;return chunk.getSection(chunk.getSectionIndex(position.getY())).getBlockState(position.getX()&15,position.getY()&15,position.getZ()&15);}

	/**
	 * Example: a water block at y 64 with fluid height 0.5 is WATER for a point at 64.3 and OTHER
	 * for one at 64.7.
	 */
	public static Cell cell(ServerLevel level,Vec3 point){BlockPos position=BlockPos.containing(point);BlockState state=loadedState(level,position);if(state==null)return Cell.UNLOADED;FluidState fluid=state.getFluidState();return fluid.is(FluidTags.WATER)&&point.y<position.getY()+fluid.getHeight(level,position)?Cell.WATER:Cell.OTHER;}

	/**
	 * Example: for a distance of 2000, direction is scaled by 64/2000 to a length of 64, so only
	 * the 64 blocks at each end are checked.
	 */
	public static boolean radioClear(ServerLevel level,Vec3 source,Vec3 target){double distance=source.distanceTo(target);if(distance>1024){var direction=target.subtract(source).scale(64/distance);return radioSegment(level,source,source.add(direction))&&radioSegment(level,target.subtract(direction),target);}return radioSegment(level,source,target);}

	/**
	 * Blocks that are not loaded add no water, and the visitor returns false once the total
	 * reaches the barrier.
	 */
	private static boolean radioSegment(ServerLevel level,Vec3 source,Vec3 target){double[] water={0};return GridRay.walk(source.x,source.y,source.z,target.x,target.y,target.z,4096,(x,y,z,length)->{BlockState state=loadedState(level,new BlockPos(x,y,z));if(state!=null&&state.getFluidState().is(FluidTags.WATER))water[0]+=length;return water[0]<RadioSilenceConfig.WATER_BARRIER.get();});}

	/**
	 * Any block of positive length that is not loaded or not water makes the visitor return false,
	 * so sound needs water at every step.
	 */
	public static boolean acousticClear(ServerLevel level,Vec3 source,Vec3 target){return GridRay.walk(source.x,source.y,source.z,target.x,target.y,target.z,16384,(x,y,z,length)->{if(length<=1e-08)return true;BlockState state=loadedState(level,new BlockPos(x,y,z));return state!=null&&state.getFluidState().is(FluidTags.WATER);});}

}
