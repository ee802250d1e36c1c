/*
 * Starts Radio Silence on the stand-ins as the loader would, then plays a short session on a
 * stand-in server: two acoustic modems in one pool exchange messages and show their errors and
 * status, wireless and ender modems (some standing on modem blocks) talk through the water rules,
 * Chunk Backbone remembers water paths and relays through stations, and modems ride a submerged
 * Sable vessel with a Create Submarine compartment.
 */
package com.lorvivik.radiosilence.example;

import com.lorvivik.ccbackbone.BackboneRuntime;
import com.lorvivik.radiosilence.RadioSilence;
import com.lorvivik.radiosilence.RadioSilenceConfig;
import com.lorvivik.radiosilence.block.AcousticModemBlock;
import com.lorvivik.radiosilence.block.AcousticModemBlockEntity;
import com.lorvivik.radiosilence.compat.VesselBridge;
import com.lorvivik.radiosilence.network.AcousticNetwork;
import com.lorvivik.radiosilence.network.ChunklessHooks;
import com.lorvivik.radiosilence.world.RadioEndpoint;
import com.lorvivik.radiosilence.world.WaterPaths;
import com.maxenonyme.createsubmarine.submarine.compartment.CompartmentDetector.Component;
import com.maxenonyme.createsubmarine.submarine.compartment.CompartmentTracker;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.PeripheralCapability;
import dan200.computercraft.shared.peripheral.modem.wireless.WirelessNetwork;

import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import standin.Computer;
import standin.ModLoader;
import standin.RadioModem;
import standin.WirelessModemBlock;

/**
 * Runs one long scripted session in main and prints each result. The four private helpers below
 * catch Lua errors, read status maps, fill boxes of blocks and place modems by clicked face.
 */
public final class RadioSilenceExample {
    /**
     * Later sections each build a new server, so per-server state such as AcousticNetwork.status
     * starts empty in each. Values set on RadioSilenceConfig are static and carry across, which is
     * why ACOUSTIC_RANGE is set back to 1024 after the relay part.
     */
    public static void main(String[] args) throws Exception {
        // VesselBridge reads the mod list once, so Sable and Create Submarine are present from the start;
        // until the vessel section nothing stands in a plot, and positions pass through.
        ModLoader.Loaded loaded = ModLoader.load(RadioSilence.MOD_ID, RadioSilence::new, "ccbackbone", "sable", "create_submarine");
        // These lookups run after ModLoader.load has constructed RadioSilence, whose holders they
        // read through get().
        System.out.println("block: " + BuiltInRegistries.BLOCK.getKey(RadioSilence.ACOUSTIC_MODEM.get()));
        System.out.println("item: " + BuiltInRegistries.ITEM.getKey(RadioSilence.ACOUSTIC_MODEM_ITEM.get()));
        System.out.println("block entity type: " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(RadioSilence.MODEM_ENTITY.get()));
        System.out.println("creative tabs: " + loaded.tabs());
        System.out.println("config: " + loaded.container().getConfigs());

        // Each server gets a fresh temporary folder. Only the reef server's folder is kept in a
        // variable, because it is reopened later to show saved state.
        MinecraftServer server = new MinecraftServer(Files.createTempDirectory("radiosilence"));
        ServerLevel level = server.overworld();
        for (int i = 0; i < 3; i++) server.tickServer();
        System.out.println("ticked to " + level.getGameTime() + ": " + AcousticNetwork.status(server));

        // A pool 40 blocks long; the modems face each other across 20 blocks of water.
        fill(level, new BlockPos(0, 60, 0), new BlockPos(40, 63, 8), Blocks.WATER);
        // The face passed to place becomes FACING. The sender's transducer points east toward the
        // receiver 20 blocks away, and the receiver's points back west.
        IPeripheral sender = place(level, new BlockPos(5, 61, 4), Direction.EAST);
        IPeripheral receiver = place(level, new BlockPos(25, 61, 4), Direction.WEST);
        System.out.println("capability provider gives: " + sender.getType() + " " + sender.getAdditionalTypes());
        // The names given to Computer show up as the second element of each modem_message event,
        // as the test's expected events show with "right".
        Computer alice = new Computer("left"), bob = new Computer("right");
        sender.attach(alice);
        receiver.attach(bob);
        // Attaching mounts the program folder, and getProgramPath returns the mount name this
        // computer actually got.
        System.out.println("mounts: " + alice.mounts.keySet() + ", program path " + alice.call(sender, "getProgramPath"));
        List<String> programs = new ArrayList<>();
        // list fills programs with the mount's entries from the root path ""; the test expects
        // exactly sonar.lua.
        alice.mounts.get("radio_silence").list("", programs);
        System.out.println("the mount holds " + programs);
        // waterContact is 0.65 past the block centre along FACING: (6.15, 61.5, 4.5) for this
        // east-facing modem at (5, 61, 4).
        System.out.println("sender faces " + level.getBlockState(new BlockPos(5, 61, 4)).getValue(AcousticModemBlock.FACING)
                + ", water contact " + ((AcousticModemBlockEntity) sender.getTarget()).waterContact());
        Computer carol = new Computer("back");
        // Carol already holds a mount named radio_silence, borrowed from alice, so attaching her
        // makes the modem pick radio_silence2.
        carol.mount("radio_silence", alice.mounts.get("radio_silence"));
        receiver.attach(carol);
        // Open channels belong to the modem, not to the computer, so a channel opened through
        // carol is also open for bob.
        carol.call(receiver, "open", 99);
        System.out.println("a second computer whose radio_silence is taken gets " + carol.call(receiver, "getProgramPath"));
        // Detaching removes only the mount the modem added, so carol keeps the borrowed one.
        // Channels reset only when the last attached computer leaves, and bob is still attached.
        receiver.detach(carol);
        System.out.println("after detach radio_silence2 is unmounted, leaving " + carol.mounts.keySet() + ", and with bob still attached channel 99 stays open: " + bob.call(receiver, "isOpen", 99));
        // Channel 99 must be closed by hand because bob stays attached; after this only channel 7
        // is open.
        bob.call(receiver, "close", 99);
        bob.call(receiver, "open", 7);
        System.out.println("receiver channel 7 open: " + bob.call(receiver, "isOpen", 7) + ", wireless: " + bob.call(receiver, "isWireless"));
        // The arguments are channel, reply channel and message. The receiver must have the channel
        // open, and the event carries both numbers.
        alice.call(sender, "transmit", 7, 8, "hello through the water");
        int ticks = 0;
        while (bob.events.isEmpty() && ticks++ < 400) server.tickServer();
        System.out.println("after " + ticks + " ticks the receiver has " + bob.events + ", sender status " + alice.call(sender, "getStatus"));
        // Numbers in a table arrive as doubles, so depth 12 shows up as 12.0; booleans and strings
        // arrive unchanged.
        alice.call(sender, "transmit", 7, 8, Map.of("depth", 12, "ok", true));
        for (int i = 0; i < 10; i++) server.tickServer();
        // get(1) is the second event, because the events list is never cleared here.
        System.out.println("a table arrives as " + bob.events.get(1));
        // The receiver is busy sending a long frame when the next one arrives.
        bob.call(receiver, "transmit", 1, 1, "x".repeat(1000));
        alice.call(sender, "transmit", 7, 8, "while you talk");
        for (int i = 0; i < 10; i++) server.tickServer();
        System.out.println("busy receiver: " + bob.call(receiver, "getStatus"));
        bob.call(receiver, "close", 7);
        System.out.println("after close channel 7 open: " + bob.call(receiver, "isOpen", 7));

        // Each refused call is a Lua error, and some leave a code in lastError.
        Map<Object, Object> cyclic = new HashMap<>();
        cyclic.put("self", cyclic);
        Object deep = "bottom";
        // Seventeen wrappings around a string make a table one level deeper than the 16 allowed.
        for (int i = 0; i < 17; i++) deep = Map.of("in", deep);
        // Each value fails a different check: unsupported type, non-finite number, cycle, depth,
        // and 2000 characters over the size limit. The test accepts 1000 characters and refuses
        // 1004.
        for (Object message : new Object[] { new Object(), Double.POSITIVE_INFINITY, cyclic, deep, "x".repeat(2000) })
            System.out.println("transmit " + message.getClass().getSimpleName() + ": " + error(alice, sender, "transmit", 1, 1, message));
        // 70000 is above channel 65535. Argument errors like this leave lastError empty, as the
        // test checks.
        System.out.println("open 70000: " + error(alice, sender, "open", 70000));
        // Channels 0 to 127 fill the 128 allowed, so 500 would be the 129th.
        for (int channel = 0; channel < 128; channel++) alice.call(sender, "open", channel);
        System.out.println("open a 129th channel: " + error(alice, sender, "open", 500));
        // Eight packets fill the queue with no tick in between, so the ninth is refused and
        // lastError becomes queueFull.
        for (int i = 0; i < 8; i++) alice.call(sender, "transmit", 1, 1, "queued");
        System.out.println("ninth queued packet: " + error(alice, sender, "transmit", 1, 1, "queued") + ", lastError " + status(alice, sender).get("lastError"));
        // At y 64 this modem is above the water, which ends at y 63, and facing up its face points
        // into air. Transmit fails with lastError dry.
        IPeripheral dryFace = place(level, new BlockPos(5, 64, 4), Direction.UP);
        System.out.println("dry face: " + error(alice, dryFace, "transmit", 1, 1, "x") + ", lastError " + status(alice, dryFace).get("lastError"));
        // Stone at (6, 62, 4) covers the east face of the modem at (5, 62, 4), so the face touches
        // no water although the block sits inside the pool.
        level.setBlockAndUpdate(new BlockPos(6, 62, 4), Blocks.STONE.defaultBlockState());
        IPeripheral sealed = place(level, new BlockPos(5, 62, 4), Direction.EAST);
        System.out.println("sealed face: " + error(alice, sealed, "transmit", 1, 1, "x"));
        // Both print null, because waterContact gives no point when the block in front is air or
        // stone.
        System.out.println("water contact of the dry face " + ((AcousticModemBlockEntity) dryFace.getTarget()).waterContact()
                + ", of the sealed face " + ((AcousticModemBlockEntity) sealed.getTarget()).waterContact());
        // Carol is the only computer on this modem, so detaching her empties it and resets its
        // channels; channel 5 then reads closed.
        sealed.attach(carol);
        carol.call(sealed, "open", 5);
        sealed.detach(carol);
        sealed.attach(carol);
        System.out.println("the last computer left the sealed modem, so channel 5 reset: open " + carol.call(sealed, "isOpen", 5));
        // A row of 4,096 modems at y 100, well above the pool. With the four placed earlier, the
        // next modem is past the server limit of 4,096 that the test names, and it fails with
        // lastError networkFull.
        for (int i = 0; i < 4_096; i++) place(level, new BlockPos(i, 100, 40), Direction.UP);
        IPeripheral extra = place(level, new BlockPos(7, 61, 4), Direction.EAST);
        System.out.println("modem past the server limit: " + error(alice, extra, "transmit", 1, 1, "x") + ", lastError " + status(alice, extra).get("lastError"));
        System.out.println("acoustic network: " + AcousticNetwork.status(server));

        // Wireless modems: two in air, one under water, and two on either shore of the pool.
        WirelessNetwork network = new WirelessNetwork();
        // Far is 25 blocks east of dry, both above the pool. Wet is inside the water. Shore at x
        // -6.5 and across at x 46.5 stand outside the pool's x 0 to 40, 53 blocks apart with the
        // pool between them.
        RadioModem dry = new RadioModem(network, level, new Vec3(5.5, 70.5, 4.5), 64, false);
        RadioModem wet = new RadioModem(network, level, new Vec3(10.5, 61.5, 4.5), 64, false);
        RadioModem far = new RadioModem(network, level, new Vec3(30.5, 70.5, 4.5), 64, false);
        RadioModem shore = new RadioModem(network, level, new Vec3(-6.5, 61.5, 4.5), 64, false);
        RadioModem across = new RadioModem(network, level, new Vec3(46.5, 61.5, 4.5), 64, false);
        level.setBlockAndUpdate(new BlockPos(-6, 70, 4), Blocks.AIR.defaultBlockState());
        // Both packets go out before any tick, and the received lists are read right after.
        dry.transmit(network, 1, 1, "over the air");
        shore.transmit(network, 1, 1, "along the pool");
        System.out.println("wireless: far heard " + far.received + ", wet heard " + wet.received + ", the far shore heard " + across.received);
        ServerLevel nether = server.getLevel(Level.NETHER);
        nether.setBlockAndUpdate(new BlockPos(5, 70, 4), Blocks.AIR.defaultBlockState());
        // This ender modem is in the nether at the same x and z as dry. The overworld modem that
        // sends to it is an ender modem too.
        RadioModem ender = new RadioModem(network, nether, new Vec3(5.5, 70.5, 4.5), 64, true);
        new RadioModem(network, level, new Vec3(8.5, 70.5, 4.5), 64, true).transmit(network, 2, 2, "to the nether");
        System.out.println("ender modem in the nether heard " + ender.received);
        // The thread is joined before counting, so the count before the tick and the list after it
        // show whether delivery waits for the server tick.
        Thread thread = new Thread(() -> dry.transmit(network, 3, 3, "from another thread"));
        thread.start();
        thread.join();
        System.out.print("off-thread packet: far heard " + far.received.size() + " packets before the tick");
        server.tickServer();
        System.out.println(", " + far.received + " after it");
        // A block modem hung on the pool's west wall has its outer side in the water; hung on the floor, in the air.
        WirelessNetwork masts = new WirelessNetwork();
        RadioModem mast = new RadioModem(masts, level, new Vec3(-0.5, 70.5, 4.5), 64, false);
        // The edge block sits just west of the pool at its top layer. The stone placed west of it
        // and below it gives two walls to hang on.
        BlockPos edge = new BlockPos(-1, 63, 4);
        level.setBlockAndUpdate(edge.relative(Direction.WEST), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(edge.relative(Direction.DOWN), Blocks.STONE.defaultBlockState());
        // Hung on the west stone, its outer side faces east onto the water block at (0, 63, 4).
        RadioModem hung = new RadioModem(masts, WirelessModemBlock.hang(level, edge, Direction.WEST), 64);
        hung.transmit(masts, 4, 4, "from the edge");
        mast.transmit(masts, 4, 4, "to the edge");
        System.out.print("block modem with its outer side in water: it heard " + hung.received + ", the mast heard " + mast.received);
        // Hung on the stone below, its outer side faces up to (-1, 64, 4), which is above the
        // water.
        RadioModem turned = new RadioModem(masts, WirelessModemBlock.hang(level, edge, Direction.DOWN), 64);
        turned.transmit(masts, 4, 4, "turned up");
        mast.transmit(masts, 4, 4, "to the turned modem");
        // Setting the edge to air breaks the hung modem before the last transmit.
        level.setBlockAndUpdate(edge, Blocks.AIR.defaultBlockState());
        mast.transmit(masts, 4, 4, "to a broken modem");
        System.out.println("; turned to the air: it heard " + turned.received + ", the mast heard " + mast.received + ", and nothing once broken");
        System.out.println("positions pass through the vessel bridge unchanged: " + VesselBridge.toWorld(level, new Vec3(1.5, 2.5, 3.5)));
        // The status printed after stopServer shows what the network keeps for a stopped server.
        // The next server's status shows nothing left over.
        server.stopServer();
        System.out.println("stopped: " + AcousticNetwork.status(server));
        MinecraftServer next = new MinecraftServer(Files.createTempDirectory("radiosilence"));
        next.tickServer();
        System.out.println("a new server starts clean: " + AcousticNetwork.status(next));

        // With Chunk Backbone present: remembered water paths, and a station relaying beyond direct range.
        Path folder = Files.createTempDirectory("radiosilence");
        MinecraftServer reef = new MinecraftServer(folder);
        ServerLevel sea = reef.overworld();
        // A long, narrow pool, x 0 to 60 and z 0 to 4.
        fill(sea, new BlockPos(0, 60, 0), new BlockPos(60, 63, 4), Blocks.WATER);
        // A three-block water wall at y 80 sits between two points, x 48.5 and x 55.5. The same
        // box is later refilled with stone or water to flip the path.
        BlockPos wallFrom = new BlockPos(50, 80, 2), wallTo = new BlockPos(52, 80, 2);
        fill(sea, wallFrom, wallTo, Blocks.WATER);
        Vec3 west = new Vec3(48.5, 80.5, 2.5), east = new Vec3(55.5, 80.5, 2.5);
        reef.tickServer();
        // Each access state is printed before and after a tick, both when the wall is water and
        // when it is stone. This shows when the remembered state catches up.
        ChunklessHooks.radioLink(reef, "minecraft:overworld", west, east, false);
        System.out.print("radio across a water wall: access " + ChunklessHooks.radioAccessState(reef, "minecraft:overworld", west, east, false));
        reef.tickServer();
        System.out.print(", then " + ChunklessHooks.radioAccessState(reef, "minecraft:overworld", west, east, false));
        fill(sea, wallFrom, wallTo, Blocks.STONE);
        System.out.print("; turned to stone " + ChunklessHooks.radioAccessState(reef, "minecraft:overworld", west, east, false));
        reef.tickServer();
        System.out.println(", then " + ChunklessHooks.radioAccessState(reef, "minecraft:overworld", west, east, false)
                + ", link " + ChunklessHooks.radioLink(reef, "minecraft:overworld", west, east, false));
        // DeepEnd at x 38.5 is in chunk column 2 (38 / 16 = 2), the column unloaded next; near at
        // x 10.5 is in column 0.
        Vec3 near = new Vec3(10.5, 61.5, 2.5), deepEnd = new Vec3(38.5, 61.5, 2.5);
        sea.getChunkSource().unloadChunk(2, 0);
        ChunklessHooks.acousticLink(sea, near, deepEnd, false);
        reef.tickServer();
        reef.tickServer();
        System.out.print("sound into an unloaded chunk: clear " + ChunklessHooks.acousticLink(sea, near, deepEnd, false).clear());
        sea.getChunkSource().getChunk(2, 0);
        System.out.print("; chunk loaded: " + ChunklessHooks.status(reef));
        reef.tickServer();
        System.out.println("; clear " + ChunklessHooks.acousticLink(sea, near, deepEnd, false).clear()
                + "; wet in the pool " + ChunklessHooks.radioWet(sea, near) + ", fixed station " + ChunklessHooks.fixedStation(sea, near));

        // At range 16, shallows at x 2 and abyss at x 58 are 56 blocks apart, too far to hear each
        // other directly. Each is 8 blocks from a reef port, at x 10 and x 50.
        RadioSilenceConfig.ACOUSTIC_RANGE.set(16);
        IPeripheral shallows = place(sea, new BlockPos(2, 61, 2), Direction.EAST);
        IPeripheral abyss = place(sea, new BlockPos(58, 61, 2), Direction.WEST);
        Computer diver = new Computer("left"), keeper = new Computer("right");
        shallows.attach(diver);
        abyss.attach(keeper);
        keeper.call(abyss, "open", 7);
        BackboneRuntime.registerPort(reef, "minecraft:overworld", new BlockPos(10, 62, 2), new Vec3(10.5, 61.5, 2.5), "reef", "north");
        BackboneRuntime.registerPort(reef, "minecraft:overworld", new BlockPos(50, 62, 2), new Vec3(50.5, 61.5, 2.5), "reef", "north");
        reef.tickServer();
        // A baseline, so that only the changes after this point are counted at the end.
        int changes = BackboneRuntime.changes(reef);
        diver.call(shallows, "transmit", 7, 8, "relayed by the reef");
        ticks = 0;
        String relaying = "";
        // relaying keeps the first status whose acousticQueued is not 0. The loop stops at
        // keeper's first event or after 100 ticks.
        while (keeper.events.isEmpty() && ticks++ < 100) {
            reef.tickServer();
            if (relaying.isEmpty() && !AcousticNetwork.status(reef).contains("acousticQueued=0")) relaying = AcousticNetwork.status(reef);
        }
        System.out.println("relaying: " + relaying);
        System.out.println("56 blocks apart with range 16, after " + ticks + " ticks the keeper has " + keeper.events);
        // Set back to 1024, the range that the test's status reports.
        RadioSilenceConfig.ACOUSTIC_RANGE.set(1024);
        // Ports named mast at the west and east points make the station link span the wall, which
        // is refilled with water next.
        BackboneRuntime.registerPort(reef, "minecraft:overworld", new BlockPos(48, 81, 2), west, "mast", "north");
        BackboneRuntime.registerPort(reef, "minecraft:overworld", new BlockPos(55, 81, 2), east, "mast", "north");
        fill(sea, wallFrom, wallTo, Blocks.WATER);
        reef.tickServer();
        ChunklessHooks.radioStationLink(reef, "minecraft:overworld", west, east, false);
        for (int i = 0; i < 2; i++) reef.tickServer();
        System.out.print("station masts across water: link " + ChunklessHooks.radioStationLink(reef, "minecraft:overworld", west, east, false));
        fill(sea, wallFrom, wallTo, Blocks.STONE);
        for (int i = 0; i < 3; i++) reef.tickServer();
        System.out.println(", across stone " + ChunklessHooks.radioStationLink(reef, "minecraft:overworld", west, east, false)
                + "; Backbone told of " + (BackboneRuntime.changes(reef) - changes) + " environment changes");
        // Stopping this server and opening a new one on the same folder shows which remembered
        // links and paths come back, after one tick and no new calls.
        reef.stopServer();
        MinecraftServer reloaded = new MinecraftServer(folder);
        reloaded.tickServer();
        System.out.println("saved and loaded back: " + ChunklessHooks.status(reloaded) + "; station link "
                + ChunklessHooks.radioStationLink(reloaded, "minecraft:overworld", west, east, false)
                + ", sound clear " + ChunklessHooks.acousticLink(reloaded.overworld(), near, deepEnd, false).clear());

        // With Sable and Create Submarine: a submarine whose plot is chunk (100, 0), turned half round so that
        // plot (1603.5, 61.5, 2.5) lies at (20.5, 61.5, 2.5) in the sea, with one sealed room of three cells.
        MinecraftServer harbour = new MinecraftServer(Files.createTempDirectory("radiosilence"));
        ServerLevel bay = harbour.overworld();
        // The same pool shape as the first section, so world x 20.5 lies in water.
        fill(bay, new BlockPos(0, 60, 0), new BlockPos(40, 63, 8), Blocks.WATER);
        // Plot chunk 100 starts at x 1600 (100 × 16). The pose pairs world (20.5, 61.5, 2.5) with
        // plot (1603.5, 61.5, 2.5) and a turn of 180.
        SubLevel sub = SableCompanion.INSTANCE.assemble(bay, new ChunkPos(100, 0), 1,
                new Pose3dc(new Vec3(20.5, 61.5, 2.5), new Vec3(1603.5, 61.5, 2.5), 180));
        // The hull is written straight into this plot chunk, at plot positions x 1601 to 1605.
        LevelChunk hull = sub.getPlot().getChunk(new ChunkPos(0, 0));
        BlockPos fore = new BlockPos(1602, 61, 2), middle = new BlockPos(1603, 61, 2), aft = new BlockPos(1604, 61, 2);
        Set<BlockPos> room = Set.of(fore, middle, aft);
        // A 5 by 3 by 3 stone box with only the three room cells at y 61, z 2 left as air.
        for (int x = 1601; x <= 1605; x++) for (int y = 60; y <= 62; y++) for (int z = 1; z <= 3; z++)
            hull.setBlockState(new BlockPos(x, y, z), (room.contains(new BlockPos(x, y, z)) ? Blocks.AIR : Blocks.STONE).defaultBlockState(), false);
        UUID submarine = UUID.randomUUID();
        // The compartment is the three cells, with middle as its given cell. The flag is true here
        // and false in the later re-track for the unsealed case.
        CompartmentTracker.track(submarine, sub, List.of(new Component(true, room, middle)));
        harbour.tickServer();

        WirelessNetwork fleet = new WirelessNetwork();
        Vec3 deckPoint = new Vec3(1603.5, 66.5, 2.5);
        // The deck modem gets a plot position. The pier at x 30.5 is 10 blocks from world x 20.5,
        // where plot x 1603.5 lies.
        RadioModem deck = new RadioModem(fleet, bay, deckPoint, 64, false);
        RadioModem pier = new RadioModem(fleet, bay, new Vec3(30.5, 66.5, 2.5), 64, false);
        deck.transmit(fleet, 1, 1, "from the deck");
        System.out.println("vessel: the deck modem at plot " + deckPoint + " stands at " + VesselBridge.toWorld(bay, deckPoint) + " (in plot "
                + VesselBridge.inPlot(bay, deckPoint) + "), and the pier heard " + pier.received + "; the hull at plot (1601, 61, 2) reads "
                + (WaterPaths.loadedState(bay, new BlockPos(1601, 61, 2)) == hull.getBlockState(new BlockPos(1601, 61, 2)) ? "stone" : "something else")
                + " through plot chunk " + VesselBridge.loadedPlotChunk(bay, middle).getPos());
        // Bow and stern stand in the end cells of the room, two blocks apart. resolve reports wet
        // and the dry vessel's UUID for each.
        RadioModem bow = new RadioModem(fleet, bay, Vec3.atCenterOf(fore), 64, false);
        RadioModem stern = new RadioModem(fleet, bay, Vec3.atCenterOf(aft), 64, false);
        bow.transmit(fleet, 2, 2, "onboard");
        System.out.print("sealed room: wet " + RadioEndpoint.resolve(bay, bow.getPosition(), bow).wet() + "/" + RadioEndpoint.resolve(bay, stern.getPosition(), stern).wet()
                + ", same dry vessel " + submarine.equals(RadioEndpoint.resolve(bay, stern.getPosition(), stern).dryVessel()) + ", the stern heard " + stern.received);
        hull.setBlockState(middle, Blocks.WATER.defaultBlockState(), false);
        bow.transmit(fleet, 2, 2, "flooded");
        System.out.print("; flooded: wet " + RadioEndpoint.resolve(bay, bow.getPosition(), bow).wet() + "/" + RadioEndpoint.resolve(bay, stern.getPosition(), stern).wet()
                + ", the stern heard " + stern.received);
        // Emptying the cell and re-tracking with false gives a dry room that is not sealed.
        hull.setBlockState(middle, Blocks.AIR.defaultBlockState(), false);
        CompartmentTracker.track(submarine, sub, List.of(new Component(false, room, middle)));
        bow.transmit(fleet, 2, 2, "unsealed");
        System.out.println("; pumped dry but unsealed: wet " + RadioEndpoint.resolve(bay, bow.getPosition(), bow).wet() + ", the stern heard " + stern.received);

        CompartmentTracker.track(submarine, sub, List.of(new Component(true, room, middle)));
        // Outer sits in the box's east wall and faces out of the hull to plot x 1606. Inner sits
        // in the west wall and faces into the fore cell.
        BlockPos outer = new BlockPos(1605, 61, 2), inner = new BlockPos(1601, 61, 2);
        for (BlockPos pos : List.of(outer, inner))
            hull.setBlockState(pos, RadioSilence.ACOUSTIC_MODEM.get().defaultBlockState().setValue(AcousticModemBlock.FACING, Direction.EAST), false);
        // The block entity is read from the hull chunk. Its peripheral is attached directly, not
        // through the capability lookup.
        AcousticModemBlockEntity sonar = (AcousticModemBlockEntity) hull.getBlockEntity(outer);
        IPeripheral buoy = place(bay, new BlockPos(5, 61, 2), Direction.EAST);
        // A station far out of range turns Backbone's remembered routes on.
        BackboneRuntime.registerPort(harbour, "minecraft:overworld", new BlockPos(5000, 61, 2), new Vec3(5000.5, 61.5, 2.5), "far", "south");
        Computer captain = new Computer("left"), listener = new Computer("right");
        sonar.peripheral().attach(captain);
        buoy.attach(listener);
        listener.call(buoy, "open", 7);
        harbour.tickServer();
        Vec3 contact = sonar.waterContact();
        // The outer probe is 0.65 past its centre to the east, at plot (1606.15, 61.5, 2.5). The
        // equality checks that waterContact reports the world position of that point.
        System.out.println(String.format("acoustic modem facing out of the hull: water contact (%.2f, %.2f, %.2f), toWorld of its probe %s; facing into the room: %s; fixed station %s",
                contact.x, contact.y, contact.z, contact.equals(VesselBridge.toWorld(bay, new Vec3(1606.15, 61.5, 2.5))),
                ((AcousticModemBlockEntity) hull.getBlockEntity(inner)).waterContact(), ChunklessHooks.fixedStation(bay, Vec3.atCenterOf(outer))));
        captain.call(sonar.peripheral(), "transmit", 7, 8, "from the hull");
        ticks = 0;
        while (listener.events.isEmpty() && ticks++ < 100) harbour.tickServer();
        System.out.println("after " + ticks + " ticks the buoy has " + listener.events + ", over live water: " + ChunklessHooks.status(harbour));
    }

    /**
     * Returns the Lua error message, or "accepted" when the call goes through. Only LuaException
     * is caught, so any other failure still ends main.
     */
    private static String error(Computer computer, IPeripheral peripheral, String method, Object... arguments) {
        try {
            computer.call(peripheral, method, arguments);
            return "accepted";
        } catch (LuaException exception) {
            return exception.getMessage();
        }
    }

    /**
     * getStatus gives a map, and the cast lets callers read keys such as lastError.
     */
    private static Map<?, ?> status(Computer computer, IPeripheral peripheral) throws LuaException {
        return (Map<?, ?>) computer.call(peripheral, "getStatus");
    }

    /**
     * Bounds are inclusive and must run from low to high on each axis, or a loop runs zero times.
     * (0, 60, 0) to (40, 63, 8) sets 41 × 4 × 9 = 1476 blocks.
     */
    private static void fill(ServerLevel level, BlockPos from, BlockPos to, Block block) {
        for (int x = from.getX(); x <= to.getX(); x++) for (int y = from.getY(); y <= to.getY(); y++) for (int z = from.getZ(); z <= to.getZ(); z++)
            level.setBlockAndUpdate(new BlockPos(x, y, z), block.defaultBlockState());
    }

    /**
     * The clicked face becomes FACING, and the same face is the side asked for in the capability
     * lookup.
     */
    private static IPeripheral place(ServerLevel level, BlockPos pos, Direction face) {
        level.setBlockAndUpdate(pos, RadioSilence.ACOUSTIC_MODEM.get().getStateForPlacement(new BlockPlaceContext(level, pos, face)));
        return level.getCapability(PeripheralCapability.get(), pos, face);
    }
}
