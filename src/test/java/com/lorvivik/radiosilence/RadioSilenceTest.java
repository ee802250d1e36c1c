/*
 * Loads the mod without extra mod ids and checks what it registers: the acoustic modem block's id,
 * its item, its creative tab and its server config. Two acoustic modems 20 blocks apart in the
 * pool then pass a ping from one computer to the other, with no station ports reported and sounds
 * played in the level. A second server in a fresh folder finally reports paths as disabled.
 */
package com.lorvivik.radiosilence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvivik.radiosilence.network.AcousticNetwork;

import dan200.computercraft.api.peripheral.IPeripheral;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;

import standin.Computer;
import standin.ModLoader;

class RadioSilenceTest {
    @Test
    void startRegistersAndAcousticMessageCrossesThePool() throws Exception {
        ModLoader.Loaded loaded = ModLoader.load(RadioSilence.MOD_ID, RadioSilence::new);
        assertEquals("radiosilence:acoustic_modem", BuiltInRegistries.BLOCK.getKey(RadioSilence.ACOUSTIC_MODEM.get()).toString());
        assertEquals(RadioSilence.ACOUSTIC_MODEM.get(), RadioSilence.ACOUSTIC_MODEM_ITEM.get().getBlock());
        // The item is listed only under tools and utilities; building blocks stays empty.
        assertEquals(List.of(RadioSilence.ACOUSTIC_MODEM_ITEM.get()), loaded.tabs().get("tools_and_utilities"));
        assertTrue(loaded.tabs().get("building_blocks").isEmpty());
        assertEquals(RadioSilenceConfig.SPEC, loaded.container().getConfigs().get(ModConfig.Type.SERVER));

        Pool pool = new Pool(30);
        MinecraftServer server = pool.server;
        ServerLevel level = pool.level;
        IPeripheral sender = pool.place(new BlockPos(2, 61, 2), Direction.EAST);
        IPeripheral receiver = pool.place(new BlockPos(22, 61, 2), Direction.WEST);
        // Placing against the west face gives the block a FACING of WEST.
        assertEquals(Direction.WEST, level.getBlockState(new BlockPos(22, 61, 2)).getValue(com.lorvivik.radiosilence.block.AcousticModemBlock.FACING));
        Computer alice = new Computer("left"), bob = new Computer("right");
        sender.attach(alice);
        receiver.attach(bob);
        assertEquals("radio_silence", alice.call(sender, "getProgramPath"));
        bob.call(receiver, "open", 7);
        alice.call(sender, "transmit", 7, 8, "ping");
        // Ticks until the receiving computer has an event, for at most 100 ticks.
        for (int i = 0; i < 100 && bob.events.isEmpty(); i++) server.tickServer();
        assertEquals(List.of(List.of("modem_message", "right", 7, 8, "ping")), bob.events);
        assertTrue(AcousticNetwork.status(server).startsWith("acousticPorts=0"));
        assertTrue(!level.sounds.isEmpty());

        server.stopServer();
        MinecraftServer next = new MinecraftServer(Files.createTempDirectory("radiosilence"));
        next.tickServer();
        // The regex drops everything up to the last "; ", leaving only the final status field.
        assertEquals("paths=disabled", AcousticNetwork.status(next).replaceAll(".*; ", ""));
    }
}
