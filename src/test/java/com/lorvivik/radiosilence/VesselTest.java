/*
 * Tests with Sable and Create Submarine loaded: one submarine is built in plot chunk (100, 0) and
 * posed over the pool. Plot positions map into the world, and the plot's blocks are read through
 * the vessel's chunk. Modems in the sealed room talk until water stands in it. An acoustic modem
 * on the hull sends from the world point of its water contact.
 */
package com.lorvivik.radiosilence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.lorvivik.ccbackbone.BackboneRuntime;
import com.lorvivik.radiosilence.block.AcousticModemBlock;
import com.lorvivik.radiosilence.block.AcousticModemBlockEntity;
import com.lorvivik.radiosilence.compat.VesselBridge;
import com.lorvivik.radiosilence.network.ChunklessHooks;
import com.lorvivik.radiosilence.world.RadioEndpoint;
import com.lorvivik.radiosilence.world.WaterPaths;
import com.maxenonyme.createsubmarine.submarine.compartment.CompartmentDetector.Component;
import com.maxenonyme.createsubmarine.submarine.compartment.CompartmentTracker;

import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.shared.peripheral.modem.wireless.WirelessNetwork;

import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Computer;
import standin.ModLoader;
import standin.RadioModem;

/** A submarine whose plot is chunk (100, 0), turned half round so that plot (1603.5, 61.5, 2.5) lies at (20.5, 61.5, 2.5) in the pool. */
class VesselTest {
    /**
     * Plot cells of the room, in a row along x. MIDDLE is the compartment's anchor.
     */
    private static final BlockPos FORE = new BlockPos(1602, 61, 2), MIDDLE = new BlockPos(1603, 61, 2), AFT = new BlockPos(1604, 61, 2);
    private static final Set<BlockPos> ROOM = Set.of(FORE, MIDDLE, AFT);

    @BeforeAll
    static void start() {
        ModLoader.load(RadioSilence.MOD_ID, RadioSilence::new, "sable", "create_submarine", "ccbackbone");
    }

    /**
     * Holds the id the submarine is tracked under, its sub-level, and the plot chunk holding the
     * hull. set writes straight into that chunk.
     */
    private record Vessel(UUID id, SubLevel sub, LevelChunk chunk) {
        void set(BlockPos pos, Block block) {
            chunk.setBlockState(pos, block.defaultBlockState(), false);
        }
    }

    /** A stone hull from x 1601 to 1605, y 60 to 62 and z 1 to 3 around one sealed room of three cells. */
    private static Vessel launch(Pool pool) {
        // The half turn maps plot x 1603.5 + d to world x 20.5 − d. For example, plot 1605.5 lands
        // at world 18.5.
        SubLevel sub = SableCompanion.INSTANCE.assemble(pool.level, new ChunkPos(100, 0), 1,
                new Pose3dc(new Vec3(20.5, 61.5, 2.5), new Vec3(1603.5, 61.5, 2.5), 180));
        // Local chunk (0, 0) of the plot holds the hull: plot chunk (100, 0) spans x 1600 to 1615,
        // which covers 1601 to 1605.
        Vessel vessel = new Vessel(UUID.randomUUID(), sub, sub.getPlot().getChunk(new ChunkPos(0, 0)));
        for (int x = 1601; x <= 1605; x++) for (int y = 60; y <= 62; y++) for (int z = 1; z <= 3; z++)
            vessel.set(new BlockPos(x, y, z), ROOM.contains(new BlockPos(x, y, z)) ? Blocks.AIR : Blocks.STONE);
        // A single sealed compartment over the three room cells, anchored at MIDDLE.
        CompartmentTracker.track(vessel.id, sub, List.of(new Component(true, ROOM, MIDDLE)));
        return vessel;
    }

    @Test
    void plotPointsMapIntoTheWorldAndReadTheVesselsBlocks() throws Exception {
        Pool pool = new Pool(40);
        Vessel vessel = launch(pool);
        WirelessNetwork network = new WirelessNetwork();
        // Deck is at plot x 1603.5, which is world x 20.5, and so 10 blocks from shore at x 30.5.
        // "deck@10" shows the plot position was mapped into the world.
        RadioModem deck = new RadioModem(network, pool.level, new Vec3(1603.5, 66.5, 2.5), 64, false);
        RadioModem shore = new RadioModem(network, pool.level, new Vec3(30.5, 66.5, 2.5), 64, false);
        deck.transmit(network, 1, 1, "deck");
        assertEquals(List.of("deck@10"), shore.received);
        assertEquals(List.of(true, false), List.of(VesselBridge.inPlot(pool.level, new Vec3(1603.5, 66.5, 2.5)), VesselBridge.inPlot(pool.level, new Vec3(20.5, 66.5, 2.5))));
        assertSame(vessel.chunk, VesselBridge.loadedPlotChunk(pool.level, MIDDLE));
        // World cell (20, 61, 2) is pool water outside any plot, so no plot chunk is returned.
        assertNull(VesselBridge.loadedPlotChunk(pool.level, new BlockPos(20, 61, 2)));
        assertEquals(Blocks.STONE.defaultBlockState(), WaterPaths.loadedState(pool.level, new BlockPos(1601, 61, 2)));
        vessel.set(FORE, Blocks.WATER);
        assertEquals(WaterPaths.Cell.WATER, WaterPaths.cell(pool.level, Vec3.atCenterOf(FORE)));
    }

    @Test
    void modemsInASealedCompartmentTalkUntilItFloodsOrOpens() throws Exception {
        Pool pool = new Pool(40);
        Vessel vessel = launch(pool);
        WirelessNetwork network = new WirelessNetwork();
        RadioModem fore = new RadioModem(network, pool.level, Vec3.atCenterOf(FORE), 64, false);
        RadioModem aft = new RadioModem(network, pool.level, Vec3.atCenterOf(AFT), 64, false);
        fore.transmit(network, 1, 1, "onboard");
        assertEquals(List.of("onboard@2"), aft.received);
        assertEquals(List.of(false, false, vessel.id), List.of(wet(pool, fore), wet(pool, aft), RadioEndpoint.resolve(pool.level, fore.getPosition(), fore).dryVessel()));

        // Water in MIDDLE compromises the room, since water stands in one of its inner cells. Both
        // modems turn wet and neither "flooded" send arrives.
        vessel.set(MIDDLE, Blocks.WATER);
        fore.transmit(network, 1, 1, "flooded");
        aft.transmit(network, 1, 1, "flooded");
        assertEquals(List.of(true, true, List.of(), List.of("onboard@2")), List.of(wet(pool, fore), wet(pool, aft), fore.received, aft.received));
        vessel.set(MIDDLE, Blocks.AIR);
        // The room is drained but now tracked as not sealed, so fore stays wet and aft still holds
        // only the first message.
        CompartmentTracker.track(vessel.id, vessel.sub, List.of(new Component(false, ROOM, MIDDLE)));
        fore.transmit(network, 1, 1, "open");
        assertEquals(List.of(true, List.of("onboard@2")), List.of(wet(pool, fore), aft.received));
    }

    @Test
    void acousticModemOnAVesselSendsFromItsWorldContactOverLiveWater() throws Exception {
        Pool pool = new Pool(40);
        Vessel vessel = launch(pool);
        BlockPos outer = new BlockPos(1605, 61, 2), inner = new BlockPos(1601, 61, 2);
        for (BlockPos pos : List.of(outer, inner))
            vessel.chunk.setBlockState(pos, RadioSilence.ACOUSTIC_MODEM.get().defaultBlockState().setValue(AcousticModemBlock.FACING, Direction.EAST), false);
        AcousticModemBlockEntity hull = (AcousticModemBlockEntity) vessel.chunk.getBlockEntity(outer);
        // The contact is at plot x 1606.15, 0.65 beyond the outer block's centre. The pose maps it
        // to 20.5 − (1606.15 − 1603.5) = 17.85.
        assertEquals(0, hull.waterContact().distanceTo(new Vec3(17.85, 61.5, 2.5)), 1e-9);
        assertEquals(VesselBridge.toWorld(pool.level, new Vec3(1606.15, 61.5, 2.5)), hull.waterContact());
        // The inner modem faces the air-filled FORE cell, so it has no water contact.
        assertNull(((AcousticModemBlockEntity) vessel.chunk.getBlockEntity(inner)).waterContact());

        IPeripheral reef = pool.place(new BlockPos(5, 61, 2), Direction.EAST);
        // The hull modem is not a fixed station; the reef modem placed in the pool is.
        assertEquals(List.of(false, true), List.of(ChunklessHooks.fixedStation(pool.level, Vec3.atCenterOf(outer)), ChunklessHooks.fixedStation(pool.level, new Vec3(5.5, 61.5, 2.5))));
        // A station far out of range turns Backbone's remembered routes on; the vessel's link still reads live water.
        BackboneRuntime.registerPort(pool.server, "minecraft:overworld", new BlockPos(5000, 61, 2), new Vec3(5000.5, 61.5, 2.5), "far", "south");
        Computer captain = new Computer("left"), keeper = new Computer("right");
        hull.peripheral().attach(captain);
        reef.attach(keeper);
        keeper.call(reef, "open", 7);
        pool.tick(1);
        captain.call(hull.peripheral(), "transmit", 7, 8, "from the hull");
        for (int i = 0; i < 100 && keeper.events.isEmpty(); i++) pool.tick(1);
        assertEquals(List.of(List.of("modem_message", "right", 7, 8, "from the hull")), keeper.events);
        // Zero remembered paths, although Backbone routes are on because of the far port.
        assertEquals("paths=0,", ChunklessHooks.status(pool.server).substring(0, 8));
    }

    /**
     * Reads whether the modem resolves as wet at its own position.
     */
    private static boolean wet(Pool pool, RadioModem modem) {
        return RadioEndpoint.resolve(pool.level, modem.getPosition(), modem).wet();
    }
}
