/*
 * Tests wireless modems built with the RadioModem helper against range, water and dimension rules.
 * A received entry such as "air@25" carries a number that matches the distance between the two
 * modems: 30.5 − 5.5 = 25 blocks. RESTRICT_RADIO and WATER_BARRIER are changed for a single send
 * and set back right after. Ender modems are checked across dimensions, and a packet sent off the
 * server thread waits for the next tick. Block modems send from their outer side.
 */
package com.lorvivik.radiosilence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dan200.computercraft.shared.peripheral.modem.wireless.WirelessNetwork;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ModLoader;
import standin.RadioModem;
import standin.WirelessModemBlock;

class RadioNetworkTest {
    @BeforeAll
    static void start() {
        ModLoader.load(RadioSilence.MOD_ID, RadioSilence::new);
    }

    @Test
    void wirelessPacketsFollowRangeAndWaterRules() throws Exception {
        Pool pool = new Pool(20);
        WirelessNetwork network = new WirelessNetwork();
        // The sender has range 64 and near has 16. Near is 25 blocks away and still receives. Far
        // is 95 blocks away and gets nothing. Wet sits at y 61.5 in the pool's water.
        RadioModem sender = new RadioModem(network, pool.level, new Vec3(5.5, 70.5, 2.5), 64, false);
        RadioModem near = new RadioModem(network, pool.level, new Vec3(30.5, 70.5, 2.5), 16, false);
        RadioModem far = new RadioModem(network, pool.level, new Vec3(100.5, 70.5, 2.5), 16, false);
        RadioModem wet = new RadioModem(network, pool.level, new Vec3(10.5, 61.5, 2.5), 64, false);
        pool.level.setBlockAndUpdate(new BlockPos(100, 70, 2), Blocks.AIR.defaultBlockState());
        sender.transmit(network, 1, 1, "air");
        // With the restriction on, the wet modem neither reaches anyone nor hears the dry sender.
        wet.transmit(network, 1, 1, "water");
        assertEquals(List.of(List.of("air@25"), List.of(), List.of()), List.of(near.received, far.received, wet.received));
        // With the restriction off, the wet modem hears the sender about 10.3 blocks away (dx 5,
        // dy 9), listed as 10.
        RadioSilenceConfig.RESTRICT_RADIO.set(false);
        sender.transmit(network, 1, 1, "unrestricted");
        RadioSilenceConfig.RESTRICT_RADIO.set(true);
        assertEquals(List.of("unrestricted@10"), wet.received);

        // Two dry modems on either side of a water wall three blocks thick.
        for (int x = 50; x <= 52; x++) pool.level.setBlockAndUpdate(new BlockPos(x, 80, 2), Blocks.WATER.defaultBlockState());
        // A separate network, so the modems above don't hear these sends.
        WirelessNetwork shore = new WirelessNetwork();
        RadioModem west = new RadioModem(shore, pool.level, new Vec3(48.5, 80.5, 2.5), 64, false);
        RadioModem east = new RadioModem(shore, pool.level, new Vec3(55.5, 80.5, 2.5), 64, false);
        west.transmit(shore, 1, 1, "blocked");
        // At a barrier of 1.0 the three-block wall stops "blocked". At 4.0, "through" crosses the
        // 7 blocks; the value is then set back.
        RadioSilenceConfig.WATER_BARRIER.set(4.0);
        west.transmit(shore, 1, 1, "through");
        RadioSilenceConfig.WATER_BARRIER.set(1.0);
        assertEquals(List.of("through@7"), east.received);
    }

    @Test
    void enderCrossesDimensionsAndOffThreadPacketsWaitForTheTick() throws Exception {
        Pool pool = new Pool(20);
        ServerLevel nether = pool.server.getLevel(Level.NETHER);
        // Clears the nether block holding the ender modem at (5.5, 70.5).
        nether.setBlockAndUpdate(new BlockPos(5, 70, 2), Blocks.AIR.defaultBlockState());
        WirelessNetwork network = new WirelessNetwork();
        RadioModem sender = new RadioModem(network, pool.level, new Vec3(5.5, 70.5, 2.5), 64, true);
        RadioModem wet = new RadioModem(network, pool.level, new Vec3(10.5, 61.5, 2.5), 64, true);
        RadioModem plain = new RadioModem(network, nether, new Vec3(6.5, 70.5, 2.5), 64, false);
        RadioModem ender = new RadioModem(network, nether, new Vec3(5.5, 70.5, 2.5), 64, true);
        sender.transmit(network, 1, 1, "ender");
        // Both nether modems hear the ender sender, the plain one included. The ender modem in the
        // overworld's water hears nothing.
        assertEquals(List.of(List.of("ender"), List.of("ender"), List.of()), List.of(plain.received, ender.received, wet.received));

        // A send from another thread is not delivered when the thread finishes. It arrives only on
        // the next server tick.
        Thread thread = new Thread(() -> sender.transmit(network, 1, 1, "later"));
        thread.start();
        thread.join();
        assertEquals(1, ender.received.size());
        pool.server.tickServer();
        assertEquals(List.of("ender", "later"), ender.received);

        // Stopping the server clears its inbox, so a packet still waiting there is never delivered.
        thread = new Thread(() -> sender.transmit(network, 1, 1, "lost"));
        thread.start();
        thread.join();
        // Stopping before the tick means the pending "lost" packet never reaches the ender modem.
        pool.server.stopServer();
        pool.server.tickServer();
        assertEquals(List.of("ender", "later"), ender.received);
    }

    @Test
    void blockModemsSendFromTheirOuterSide() throws Exception {
        Pool pool = new Pool(20);
        WirelessNetwork network = new WirelessNetwork();
        // At x -0.5 this modem is just west of the pool, which starts at x 0, and above its water.
        RadioModem air = new RadioModem(network, pool.level, new Vec3(-0.5, 70.5, 2.5), 64, false);
        // Hung on the west at the pool's edge, its outer side is in the water; hung on the floor, in the air.
        BlockPos pos = new BlockPos(-1, 63, 2);
        RadioModem side = new RadioModem(network, WirelessModemBlock.hang(pool.level, pos, Direction.WEST), 64);
        side.transmit(network, 1, 1, "wet");
        air.transmit(network, 1, 1, "to wet");
        RadioModem top = new RadioModem(network, WirelessModemBlock.hang(pool.level, pos, Direction.DOWN), 64);
        top.transmit(network, 1, 1, "dry");
        air.transmit(network, 1, 1, "to dry");
        // Once the modem block is removed, "broken" reaches no one.
        pool.level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        air.transmit(network, 1, 1, "broken");
        // Only the floor-hung modem sends and receives. The west-hung one sends nothing out and
        // hears nothing.
        assertEquals(List.of(List.of("dry@6"), List.of(), List.of("to dry@6")), List.of(air.received, side.received, top.received));
    }
}
