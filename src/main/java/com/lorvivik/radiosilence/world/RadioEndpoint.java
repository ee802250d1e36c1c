/*
 * Turns a device's reported position, or the block entity behind a ComputerCraft peripheral, into
 * a world position and classifies it for radio propagation. The local position is mapped into the
 * world through VesselBridge, then checked for water and for being inside a dry vessel. The
 * resulting record flags whether the endpoint is wet and whether its cell is loaded; any failure
 * yields an endpoint marked invalid.
 */
package com.lorvivik.radiosilence.world;

import com.lorvivik.radiosilence.RadioSilence;
import com.lorvivik.radiosilence.compat.VesselBridge;
import com.lorvivik.radiosilence.world.WaterPaths.Cell;

import dan200.computercraft.api.peripheral.IPeripheral;

import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * wet is true only when the endpoint is not sealed in a dry vessel and its world cell is water;
 * valid is false when the cell is unloaded or resolution failed.
 */
public record RadioEndpoint(ServerLevel level, Vec3 world, UUID dryVessel, boolean wet, boolean valid) {
  public static RadioEndpoint resolve(ServerLevel level, Vec3 reported, Object peripheral) {
    Vec3 local = reported;
    // When the peripheral is backed by a block entity, the block's centre replaces the reported
    // position.
    if (peripheral instanceof IPeripheral ccPeripheral && ccPeripheral.getTarget() instanceof BlockEntity blockEntity) {
      if (blockEntity.isRemoved()) return invalid(level);
      local = Vec3.atCenterOf(blockEntity.getBlockPos());
      String blockName = BuiltInRegistries.BLOCK.getKey(blockEntity.getBlockState().getBlock()).getPath();
      // Wireless modems sit on a block face; shift the position outward from the block they are attached to.
      if (blockName.startsWith("wireless_modem_") && blockEntity.getBlockState().hasProperty(BlockStateProperties.FACING)) {
        Direction outward = blockEntity.getBlockState().getValue(BlockStateProperties.FACING).getOpposite();
        // For example, a modem facing NORTH shifts SOUTH, so the centre at z + 0.5 moves to z +
        // 1.15.
        local = local.add(outward.getStepX() * .65D, outward.getStepY() * .65D, outward.getStepZ() * .65D);
      }
    }
    // A non-finite squared length means some coordinate is NaN or infinite, so no usable position
    // exists.
    if (local == null || !Double.isFinite(local.lengthSqr())) return invalid(level);
    Vec3 world = VesselBridge.toWorld(level, local);
    if (world == null) return invalid(level);
    // Logging is on only when the JVM system property radiosilence.debug is "true".
    if (Boolean.getBoolean("radiosilence.debug")) {
      Object target = peripheral instanceof IPeripheral p ? p.getTarget() : null;
      RadioSilence.LOGGER.info("RADIO_SILENCE_POSITION device={} reported={} local={} plot={} world={} target={}",
        peripheral == null ? "unknown" : peripheral.getClass().getName(), reported, local,
        VesselBridge.inPlot(level, local), world, target instanceof BlockEntity be ? be.getBlockPos() : target);
    }
    Cell cell = WaterPaths.cell(level, world);
    UUID dry = VesselBridge.dryVessel(level, world);
    // A device inside a vessel's plot that is itself in water is not treated as sealed in the dry vessel.
    if (dry != null && VesselBridge.inPlot(level, local) && Cell.WATER == WaterPaths.cell(level, local)) dry = null;
    // Validity depends only on the world cell, so a dry-vessel endpoint still counts as valid when
    // its cell is loaded.
    return new RadioEndpoint(level, world, dry, dry == null && cell == Cell.WATER, cell != Cell.UNLOADED);
  }

  private static RadioEndpoint invalid(ServerLevel level) {
    // A placeholder at the origin that is neither wet nor valid, so callers can tell a failed
    // resolution apart.
    return new RadioEndpoint(level, Vec3.ZERO, null, false, false);
  }
}
