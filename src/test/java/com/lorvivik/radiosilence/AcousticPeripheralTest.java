/*
 * JUnit checks of the acoustic modem peripheral. Each test places modems in a Pool by clicked
 * face, attaches Computer objects and calls the modem's Lua methods by name. It then compares
 * events, Lua error messages and getStatus maps with exact values, with pool.tick moving packets
 * along. Config values that a test changes are set back inside that test, since every test shares
 * them.
 */
package com.lorvivik.radiosilence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvivik.radiosilence.block.AcousticModemBlock;
import com.lorvivik.radiosilence.block.AcousticModemBlockEntity;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.peripheral.IPeripheral;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Computer;
import standin.ModLoader;

class AcousticPeripheralTest {
    @BeforeAll
    static void start() {
        // Runs once for the class, before any pool or modem is made.
        ModLoader.load(RadioSilence.MOD_ID, RadioSilence::new);
    }

    @Test
    void transmitsStringsAndTablesAndDropsWhileBusy() throws Exception {
        Pool pool = new Pool(30);
        IPeripheral sender = pool.place(new BlockPos(2, 61, 2), Direction.EAST);
        // The two faces look at each other, 20 blocks apart along x.
        IPeripheral receiver = pool.place(new BlockPos(22, 61, 2), Direction.WEST);
        Computer alice = new Computer("left"), bob = new Computer("right");
        sender.attach(alice);
        receiver.attach(bob);
        bob.call(receiver, "open", 7);
        assertEquals(true, bob.call(receiver, "isOpen", 7));
        assertEquals(false, bob.call(receiver, "isOpen", 8));
        alice.call(sender, "transmit", 7, 8, "ping");
        alice.call(sender, "transmit", 7, 8, Map.of("n", 1, "deep", Map.of("yes", true)));
        // Channel 9 is not open on the receiver, so this packet gives no event and only two events
        // are expected.
        alice.call(sender, "transmit", 9, 8, "closed channel");
        pool.tick(20);
        // The table's 1 comes back as 1.0, because numbers inside tables arrive as doubles.
        assertEquals(List.of(List.of("modem_message", "right", 7, 8, "ping"),
                List.of("modem_message", "right", 7, 8, Map.of("n", 1.0, "deep", Map.of("yes", true)))), bob.events);

        // The receiver is still sending its own long frame when the next one arrives.
        bob.events.clear();
        // With distance reporting on, each event gets a sixth element, the distance.
        RadioSilenceConfig.REPORT_DISTANCE.set(true);
        bob.call(receiver, "transmit", 1, 1, "x".repeat(1000));
        alice.call(sender, "transmit", 7, 8, "lost");
        pool.tick(10);
        Map<?, ?> busy = (Map<?, ?>) bob.call(receiver, "getStatus");
        // dropped 1 is the frame that arrived mid-transmit. received 2 counts the ping and the
        // table; the channel-9 packet is not counted.
        assertEquals(List.of(1L, 2L, "busy", true), List.of(busy.get("dropped"), busy.get("received"), busy.get("lastError"), busy.get("transmitting")));
        // Eighty more ticks let the 1000-character frame finish before the next packet is sent.
        pool.tick(80);
        alice.call(sender, "transmit", 7, 8, "heard");
        pool.tick(10);
        assertEquals(List.of("modem_message", "right", 7, 8, "heard"), bob.events.get(0).subList(0, 5));
        // 18.7 is the gap between the contact points: 22.5 − 0.65 = 21.85 and 2.5 + 0.65 = 3.15.
        assertEquals(18.7, (Double) bob.events.get(0).get(5), 1e-9);
        RadioSilenceConfig.REPORT_DISTANCE.set(false);

        bob.call(receiver, "close", 7);
        assertEquals(false, bob.call(receiver, "isOpen", 7));
        bob.call(receiver, "open", 3);
        // closeAll shuts every channel, so 3 reads closed.
        bob.call(receiver, "closeAll");
        assertEquals(false, bob.call(receiver, "isOpen", 3));
        assertEquals(true, bob.call(receiver, "isWireless"));
    }

    @Test
    void transmitAndOpenErrorsAreLuaErrors() throws Exception {
        Pool pool = new Pool(20);
        IPeripheral modem = pool.place(new BlockPos(2, 61, 2), Direction.EAST);
        Computer computer = new Computer("top");
        modem.attach(computer);
        assertError("Channel must be between 0 and 65535.", "", computer, modem, "open", 65536);
        // The reply channel is range-checked too, so -1 fails like 65536.
        assertError("Channel must be between 0 and 65535.", "", computer, modem, "transmit", 1, -1, "x");
        for (int channel = 0; channel < 128; channel++) computer.call(modem, "open", channel);
        // Reopening an open channel is accepted and does not count again. Channel 128 would be the
        // 129th.
        computer.call(modem, "open", 5);
        assertError("Too many open channels (maximum 128).", "", computer, modem, "open", 128);
        Map<Object, Object> cyclic = new HashMap<>();
        cyclic.put("self", cyclic);
        Object deep = "bottom";
        // Seventeen wrappings, one past the 16-level limit.
        for (int level = 0; level < 17; level++) deep = Map.of("in", deep);
        assertError("Unsupported acoustic value: Object", "", computer, modem, "transmit", 1, 1, new Object());
        assertError("Acoustic numbers must be finite.", "", computer, modem, "transmit", 1, 1, Double.NaN);
        assertError("Acoustic table keys must be strings, numbers or booleans.", "", computer, modem, "transmit", 1, 1, Map.of(List.of(), 1));
        assertError("Acoustic packets cannot contain cyclic tables.", "", computer, modem, "transmit", 1, 1, cyclic);
        assertError("Acoustic tables may be at most 16 levels deep.", "", computer, modem, "transmit", 1, 1, deep);
        // 1004 characters are too many, while the first test sends 1000.
        assertError("Packet exceeds the acoustic packet size limit.", "", computer, modem, "transmit", 1, 1, "x".repeat(1004));

        // Eight packets fill the queue with no tick in between.
        for (int packet = 0; packet < 8; packet++) computer.call(modem, "transmit", 1, 1, "x");
        assertEquals(true, ((Map<?, ?>) computer.call(modem, "getStatus")).get("queueFull"));
        assertError("Acoustic transmit queue is full.", "queueFull", computer, modem, "transmit", 1, 1, "x");
        pool.tick(20);
        RadioSilenceConfig.QUEUE_BYTES.set(64);
        // Each packet counts 21 bytes beyond its text, so 30 characters take 51 of the 64 bytes.
        // One more character needs 22 more, which goes past 64.
        computer.call(modem, "transmit", 1, 1, "x".repeat(30));
        assertError("Acoustic transmit queue is full.", "queueFull", computer, modem, "transmit", 1, 1, "x");
        // Set back to 8192 so the later tests queue normally.
        RadioSilenceConfig.QUEUE_BYTES.set(8192);

        IPeripheral dry = pool.place(new BlockPos(2, 64, 2), Direction.UP);
        // Facing up at y 64, the face points into air above the pool.
        assertError("Transducer face must be exposed to water.", "dry", computer, dry, "transmit", 1, 1, "x");
        // Stone at (3, 62, 2) covers the east face, leaving it dry although the block is under
        // water.
        pool.level.setBlockAndUpdate(new BlockPos(3, 62, 2), Blocks.STONE.defaultBlockState());
        IPeripheral sealed = pool.place(new BlockPos(2, 62, 2), Direction.EAST);
        assertError("Transducer face must be exposed to water.", "dry", computer, sealed, "transmit", 1, 1, "x");

        // The server takes 4,096 acoustic modems; the next one cannot join the network.
        for (int i = 3; i < 4_096; i++) pool.place(new BlockPos(i, 100, 40), Direction.UP);
        IPeripheral refused = pool.place(new BlockPos(4, 61, 2), Direction.EAST);
        assertError("Server acoustic modem limit reached.", "networkFull", computer, refused, "transmit", 1, 1, "x");
    }

    @Test
    void statusReportsQueueCountersAndDrying() throws Exception {
        Pool pool = new Pool(10);
        IPeripheral modem = pool.place(new BlockPos(2, 61, 2), Direction.EAST);
        Computer computer = new Computer("top");
        modem.attach(computer);
        computer.call(modem, "transmit", 1, 1, "ab");
        computer.call(modem, "transmit", 1, 1, "abc");
        // queuedBytes 47 is (2 + 21) + (3 + 21): each queued packet counts its text plus 21 bytes.
        // Nothing has been sent before a tick.
        assertEquals(Map.ofEntries(Map.entry("medium", "acoustic"), Map.entry("state", "ready"), Map.entry("waterContact", true),
                Map.entry("transmitting", false), Map.entry("queuedPackets", 2), Map.entry("queuedBytes", 47), Map.entry("queueFull", false),
                Map.entry("lastError", ""), Map.entry("sent", 0L), Map.entry("received", 0L), Map.entry("dropped", 0L),
                Map.entry("range", 1024), Map.entry("bytesPerSecond", 256), Map.entry("maximumPacketBytes", 1024)),
                computer.call(modem, "getStatus"));
        pool.tick(3);
        Map<?, ?> sending = (Map<?, ?>) computer.call(modem, "getStatus");
        // After 3 ticks the first packet is sent, and the second remains at 3 + 21 = 24 bytes.
        assertEquals(List.of("transmitting", 1L, 1, 24), List.of(sending.get("state"), sending.get("sent"), sending.get("queuedPackets"), sending.get("queuedBytes")));

        computer.call(modem, "transmit", 1, 1, "abcd");
        // Air in front of the face dries it. One tick later both queued packets, abc and abcd, are
        // dropped and the queue is empty.
        pool.level.setBlockAndUpdate(new BlockPos(3, 61, 2), Blocks.AIR.defaultBlockState());
        pool.tick(1);
        Map<?, ?> dried = (Map<?, ?>) computer.call(modem, "getStatus");
        assertEquals(List.of("dry", false, 2L, "dry", 0), List.of(dried.get("state"), dried.get("waterContact"), dried.get("dropped"), dried.get("lastError"), dried.get("queuedPackets")));
    }

    @Test
    void placementSetsFacingAndWaterContactFollowsTheFace() throws Exception {
        Pool pool = new Pool(10);
        BlockPos pos = new BlockPos(2, 61, 2);
        pool.place(pos, Direction.SOUTH);
        AcousticModemBlockEntity modem = (AcousticModemBlockEntity) pool.level.getBlockEntity(pos);
        assertEquals(Direction.SOUTH, pool.level.getBlockState(pos).getValue(AcousticModemBlock.FACING));
        // Going 0.65 past the centre (2.5, 61.5, 2.5) toward south, +z, gives z 3.15.
        assertEquals(new Vec3(2.5, 61.5, 3.15), modem.waterContact());
        pool.level.setBlockAndUpdate(pos.relative(Direction.SOUTH), Blocks.STONE.defaultBlockState());
        assertNull(modem.waterContact());
        // Placing again at the same position replaces the block, so the block entity has to be
        // fetched anew.
        pool.place(pos, Direction.UP);
        modem = (AcousticModemBlockEntity) pool.level.getBlockEntity(pos);
        // Air in front counts as no water contact, the same as stone.
        pool.level.setBlockAndUpdate(pos.relative(Direction.UP), Blocks.AIR.defaultBlockState());
        assertNull(modem.waterContact());
    }

    @Test
    void eachComputerGetsItsOwnMountAndChannelsResetWhenTheLastLeaves() throws Exception {
        Pool pool = new Pool(10);
        IPeripheral modem = pool.place(new BlockPos(2, 61, 2), Direction.EAST);
        Computer first = new Computer("left"), second = new Computer("right");
        // Second already has an empty radio_silence mount, so the modem mounts as radio_silence2
        // for it.
        second.mount("radio_silence", (path, contents) -> { });
        modem.attach(first);
        modem.attach(second);
        assertEquals(List.of("radio_silence", "radio_silence2"), List.of(first.call(modem, "getProgramPath"), second.call(modem, "getProgramPath")));
        List<String> programs = new ArrayList<>();
        first.mounts.get("radio_silence").list("", programs);
        assertEquals(List.of("sonar.lua"), programs);

        first.call(modem, "open", 4);
        modem.detach(first);
        // First's mount is gone, and channel 4 stays open because second is still attached.
        assertEquals(List.of(List.of(), true), List.of(List.copyOf(first.mounts.keySet()), second.call(modem, "isOpen", 4)));
        modem.detach(second);
        // Only the modem's radio_silence2 is removed; second's own mount stays.
        assertEquals(List.of("radio_silence"), List.copyOf(second.mounts.keySet()));
        modem.attach(first);
        // Second was the last computer to leave, so reattaching finds the channels reset.
        assertEquals(false, first.call(modem, "isOpen", 4));
    }

    private static void assertError(String message, String lastError, Computer computer, IPeripheral modem, String method, Object... arguments) throws LuaException {
        // Checks the message, then reads lastError after the failed call.
        assertEquals(message, assertThrows(LuaException.class, () -> computer.call(modem, method, arguments)).getMessage());
        assertEquals(lastError, ((Map<?, ?>) computer.call(modem, "getStatus")).get("lastError"));
    }
}
