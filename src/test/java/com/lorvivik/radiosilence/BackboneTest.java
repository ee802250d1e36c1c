/*
 * Tests of the chunkless radio and acoustic hooks on a pool server that also has the ccbackbone
 * mod loaded. The WEST to EAST line is checked against a three-block wall at y 80 that is switched
 * between water and stone. Remembered answers change only after later ticks, not when the wall
 * changes. A remembered line whose far chunk is unloaded turns clear once that chunk loads and
 * ticks pass, and the answers survive a restart on the same save folder. Station ports relay
 * acoustic messages beyond direct range, and a wall change is reported to Backbone once.
 */
package com.lorvivik.radiosilence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvivik.ccbackbone.BackboneRuntime;
import com.lorvivik.radiosilence.network.AcousticNetwork;
import com.lorvivik.radiosilence.network.ChunklessHooks;

import dan200.computercraft.api.peripheral.IPeripheral;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Computer;
import standin.ModLoader;

class BackboneTest {
    /**
     * Dimension id passed to both ChunklessHooks and BackboneRuntime.registerPort.
     */
    private static final String OVERWORLD = "minecraft:overworld";
    /**
     * Both points are at y 80.5, above the pool's water (y 60 to 63), and on either side of the
     * wall that wall() builds at x 50 to 52. So the 7-block line between them crosses three wall
     * blocks.
     */
    private static final Vec3 WEST = new Vec3(48.5, 80.5, 2.5), EAST = new Vec3(55.5, 80.5, 2.5);

    @BeforeAll
    static void start() {
        ModLoader.load(RadioSilence.MOD_ID, RadioSilence::new, "ccbackbone");
    }

    @Test
    void rememberedPathsFollowWaterChunkLoadsAndSaves() throws Exception {
        Pool pool = new Pool(40);
        wall(pool, Blocks.WATER);
        // After one tick the access state reads 2. The remembered answers (access 0, no link, no
        // station link) only appear after three more ticks.
        pool.tick(1);
        assertEquals(2, ChunklessHooks.radioAccessState(pool.server, OVERWORLD, WEST, EAST, false));
        pool.tick(3);
        assertEquals(List.of(0, false, false), answers(pool.server));
        // Turning the wall to stone leaves the answer at 2 until ticks pass. Only then do the
        // answers become access 1, radio link true, station link false.
        wall(pool, Blocks.STONE);
        assertEquals(2, ChunklessHooks.radioAccessState(pool.server, OVERWORLD, WEST, EAST, false));
        pool.tick(3);
        assertEquals(List.of(1, true, false), answers(pool.server));
        assertEquals(1, ChunklessHooks.radioAccessState(pool.server, OVERWORLD, WEST, EAST, true));
        // (5.5, 61.5, 2.5) is inside the pool's water, so it reads wet. WEST is in the air above
        // the pool.
        assertEquals(List.of(true, false, true), List.of(ChunklessHooks.radioWet(pool.level, new Vec3(5.5, 61.5, 2.5)),
                ChunklessHooks.radioWet(pool.level, WEST), ChunklessHooks.fixedStation(pool.level, WEST)));

        // The far end of this line lies in a chunk that is unloaded until the line is remembered.
        Vec3 near = new Vec3(10.5, 61.5, 2.5), far = new Vec3(38.5, 61.5, 2.5);
        // Chunk (2, 0) spans x 32 to 47, so it holds far (x 38.5) but not near (x 10.5).
        pool.level.getChunkSource().unloadChunk(2, 0);
        // The first call's result is ignored. It asks for the line, and two ticks later the line
        // still reads not clear while the far chunk is unloaded.
        ChunklessHooks.acousticLink(pool.level, near, far, false);
        pool.tick(2);
        assertEquals(false, ChunklessHooks.acousticLink(pool.level, near, far, false).clear());
        // Reloading the chunk leaves one pending fragment in the status. Three more ticks then
        // make the line read clear.
        pool.level.getChunkSource().getChunk(2, 0);
        assertTrue(ChunklessHooks.status(pool.server).contains("pendingFragments=1"));
        pool.tick(3);
        assertEquals(true, ChunklessHooks.acousticLink(pool.level, near, far, false).clear());
        // The end point at y 70.5 is above the pool's top at y 63. With the extra true argument,
        // this line reads not clear.
        assertEquals(false, ChunklessHooks.acousticLink(pool.level, near, new Vec3(10.5, 70.5, 2.5), false, true).clear());

        // The new server opens the same folder, so its answers can only come from what the first
        // server saved. After one tick they equal the answers from before the stop.
        pool.server.stopServer();
        MinecraftServer next = new MinecraftServer(pool.folder);
        next.tickServer();
        assertEquals(List.of(1, true, false), answers(next));
        assertEquals(true, ChunklessHooks.acousticLink(next.overworld(), near, far, false).clear());
    }

    @Test
    void stationsRelayBeyondDirectRangeAndWaterChangesAreReported() throws Exception {
        // With a range of 16, modems at x 2 and x 58 are 56 blocks apart and out of direct reach.
        // Each is 8 blocks from the nearer port at x 10 or x 50, and the two ports are 40 apart.
        RadioSilenceConfig.ACOUSTIC_RANGE.set(16);
        Pool pool = new Pool(60);
        IPeripheral sender = pool.place(new BlockPos(2, 61, 2), Direction.EAST);
        IPeripheral receiver = pool.place(new BlockPos(58, 61, 2), Direction.WEST);
        Computer alice = new Computer("left"), bob = new Computer("right");
        sender.attach(alice);
        receiver.attach(bob);
        bob.call(receiver, "open", 7);
        // Two ports of station reef in group north, with their contacts at y 61.5 inside the
        // pool's water.
        BackboneRuntime.registerPort(pool.server, OVERWORLD, new BlockPos(10, 62, 2), new Vec3(10.5, 61.5, 2.5), "reef", "north");
        BackboneRuntime.registerPort(pool.server, OVERWORLD, new BlockPos(50, 62, 2), new Vec3(50.5, 61.5, 2.5), "reef", "north");
        pool.tick(1);
        assertTrue(AcousticNetwork.status(pool.server).startsWith("acousticPorts=2"));
        alice.call(sender, "transmit", 7, 8, "relayed");
        // Set to "queued" if the status ever shows two queued acoustic messages while waiting. The
        // loop ends at the first event or after 100 ticks.
        String relaying = "";
        for (int i = 0; i < 100 && bob.events.isEmpty(); i++) {
            pool.tick(1);
            if (AcousticNetwork.status(pool.server).contains("acousticQueued=2")) relaying = "queued";
        }
        assertEquals(List.of(List.of("modem_message", "right", 7, 8, "relayed")), bob.events);
        assertEquals("queued", relaying);

        // A radio line between two station contacts across a water wall is remembered as backhaul.
        BackboneRuntime.registerPort(pool.server, OVERWORLD, new BlockPos(48, 81, 2), WEST, "mast", "north");
        BackboneRuntime.registerPort(pool.server, OVERWORLD, new BlockPos(55, 81, 2), EAST, "mast", "north");
        wall(pool, Blocks.WATER);
        pool.tick(1);
        // This call asks for the line, and two ticks later it reads false across water. The change
        // count is read before the wall is switched.
        ChunklessHooks.radioStationLink(pool.server, OVERWORLD, WEST, EAST, false);
        pool.tick(2);
        int changes = BackboneRuntime.changes(pool.server);
        assertEquals(false, ChunklessHooks.radioStationLink(pool.server, OVERWORLD, WEST, EAST, false));
        // Switching to stone and ticking makes the link true and raises the change count by
        // exactly one.
        wall(pool, Blocks.STONE);
        pool.tick(3);
        assertEquals(true, ChunklessHooks.radioStationLink(pool.server, OVERWORLD, WEST, EAST, false));
        assertEquals(changes + 1, BackboneRuntime.changes(pool.server));
        // An end point at y 90.5 above the wall, which is not a registered contact, reads false.
        assertEquals(false, ChunklessHooks.radioStationLink(pool.server, OVERWORLD, WEST, new Vec3(52.5, 90.5, 2.5), false));
    }

    /**
     * Sets the three blocks x 50, 51 and 52 at y 80, z 2 to the given block.
     */
    private static void wall(Pool pool, net.minecraft.world.level.block.Block block) {
        for (int x = 50; x <= 52; x++) pool.level.setBlockAndUpdate(new BlockPos(x, 80, 2), block.defaultBlockState());
    }

    /**
     * Answers in a fixed order: access state, radio link, station link, each with the last flag
     * false.
     */
    private static List<Object> answers(MinecraftServer server) {
        return List.of(ChunklessHooks.radioAccessState(server, OVERWORLD, WEST, EAST, false),
                ChunklessHooks.radioLink(server, OVERWORLD, WEST, EAST, false),
                ChunklessHooks.radioStationLink(server, OVERWORLD, WEST, EAST, false));
    }
}
