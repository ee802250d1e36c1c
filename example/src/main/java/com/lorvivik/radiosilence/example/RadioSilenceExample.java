/*
 * Starts Radio Silence on the stand-ins as the loader would, then plays a short session on a
 * stand-in server: two acoustic modems in one pool exchange a message, and two wireless modems
 * talk through the water rules.
 */
package com.lorvivik.radiosilence.example;

import com.lorvivik.radiosilence.RadioSilence;
import com.lorvivik.radiosilence.network.AcousticNetwork;

import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.PeripheralCapability;
import dan200.computercraft.shared.peripheral.modem.wireless.WirelessNetwork;

import java.nio.file.Files;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import standin.Computer;
import standin.ModLoader;
import standin.RadioModem;

public final class RadioSilenceExample {
    public static void main(String[] args) throws Exception {
        ModLoader.Loaded loaded = ModLoader.load(RadioSilence.MOD_ID, RadioSilence::new, "ccbackbone");
        System.out.println("block: " + BuiltInRegistries.BLOCK.getKey(RadioSilence.ACOUSTIC_MODEM.get()));
        System.out.println("item: " + BuiltInRegistries.ITEM.getKey(RadioSilence.ACOUSTIC_MODEM_ITEM.get()));
        System.out.println("block entity type: " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(RadioSilence.MODEM_ENTITY.get()));
        System.out.println("creative tabs: " + loaded.tabs());
        System.out.println("config: " + loaded.container().getConfigs());

        MinecraftServer server = new MinecraftServer(Files.createTempDirectory("radiosilence"));
        ServerLevel level = server.overworld();
        for (int i = 0; i < 3; i++) server.tickServer();
        System.out.println("ticked to " + level.getGameTime() + ": " + AcousticNetwork.status(server));

        // A pool 40 blocks long; the modems face each other across 20 blocks of water.
        for (int x = 0; x <= 40; x++) for (int y = 60; y <= 63; y++) for (int z = 0; z <= 8; z++)
            level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.WATER.defaultBlockState());
        IPeripheral sender = place(level, new BlockPos(5, 61, 4), Direction.EAST);
        IPeripheral receiver = place(level, new BlockPos(25, 61, 4), Direction.WEST);
        System.out.println("capability provider gives: " + sender.getType() + " " + sender.getAdditionalTypes());
        Computer alice = new Computer("left"), bob = new Computer("right");
        sender.attach(alice);
        receiver.attach(bob);
        System.out.println("mounts: " + alice.mounts.keySet() + ", program path " + alice.call(sender, "getProgramPath"));
        bob.call(receiver, "open", 7);
        alice.call(sender, "transmit", 7, 8, "hello through the water");
        int ticks = 0;
        while (bob.events.isEmpty() && ticks++ < 400) server.tickServer();
        System.out.println("after " + ticks + " ticks the receiver has " + bob.events + ", sender status " + alice.call(sender, "getStatus"));

        // Wireless modems: both in air, then one under water.
        WirelessNetwork network = new WirelessNetwork();
        RadioModem dry = new RadioModem(network, level, new Vec3(5.5, 70.5, 4.5), 64, false);
        RadioModem wet = new RadioModem(network, level, new Vec3(10.5, 61.5, 4.5), 64, false);
        RadioModem far = new RadioModem(network, level, new Vec3(30.5, 70.5, 4.5), 64, false);
        dry.transmit(network, 1, 1, "over the air");
        System.out.println("wireless: far heard " + far.received + ", wet heard " + wet.received);
        server.stopServer();
        System.out.println("stopped: " + AcousticNetwork.status(server));
    }

    private static IPeripheral place(ServerLevel level, BlockPos pos, Direction face) {
        level.setBlockAndUpdate(pos, RadioSilence.ACOUSTIC_MODEM.get().getStateForPlacement(new BlockPlaceContext(level, pos, face)));
        return level.getCapability(PeripheralCapability.get(), pos, face);
    }
}
