/*
 * Gives each test a fresh server in its own temporary folder, with a box of the overworld filled
 * with water to send through. place puts an acoustic modem into the level and returns its
 * peripheral, and tick advances the server a number of ticks. The folder is kept so that a second
 * server can reopen the same save.
 */
package com.lorvivik.radiosilence;

import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.PeripheralCapability;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Blocks;

/** A stand-in server whose overworld holds water from x 0 to length, y 60 to 63 and z 0 to 4. */
final class Pool {
    final Path folder;
    final MinecraftServer server;
    final ServerLevel level;

    /**
     * All bounds are inclusive, so Pool(20) fills x 0 to 20: 21 columns, each 4 high and 5 deep.
     */
    Pool(int length) throws IOException {
        folder = Files.createTempDirectory("radiosilence");
        server = new MinecraftServer(folder);
        level = server.overworld();
        for (int x = 0; x <= length; x++) for (int y = 60; y <= 63; y++) for (int z = 0; z <= 4; z++)
            level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.WATER.defaultBlockState());
    }

    IPeripheral place(BlockPos pos, Direction face) {
        // The state comes from the block's placement logic for the given face, and the peripheral
        // is looked up on that same face.
        level.setBlockAndUpdate(pos, RadioSilence.ACOUSTIC_MODEM.get().getStateForPlacement(new BlockPlaceContext(level, pos, face)));
        return level.getCapability(PeripheralCapability.get(), pos, face);
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }
}
