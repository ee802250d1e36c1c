/*
 * Keeps one RememberedPaths store per server and answers whether radio and acoustic links between
 * two points are clear. It reaches an optional Backbone runtime by reflection for station lists,
 * contact snapshots and invalidation. tick syncs the restriction flags from config, loads the
 * store from overworld saved data on its first run, pushes changed contacts into it, and then
 * advances it. Until a store exists, path queries report routes as blocked or awaiting, and water
 * and chunk events are dropped. clear forgets a server's state.
 */
package com.lorvivik.radiosilence.network;

import com.lorvivik.radiosilence.RadioSilenceConfig;
import com.lorvivik.radiosilence.compat.VesselBridge;
import com.lorvivik.radiosilence.world.RememberedPaths;
import com.lorvivik.radiosilence.world.WaterPaths;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/** Optional Chunk Backbone acoustic authority.
 *
 * Backbone is reached only by reflection, so this layer does nothing when
 * Backbone is absent instead of becoming a build dependency.
 */
public final class ChunklessHooks {
    /**
     * Filled only by tick, and only after Backbone was found; removed by clear.
     */
    private static final Map<MinecraftServer, RememberedPaths> MEMORIES = new ConcurrentHashMap<>();
    /**
     * Set on the first find call and never reset, so the reflective lookup happens once and a
     * failed lookup stays failed.
     */
    private static boolean checked;
    private static Method stationSnapshot, contactSnapshot, invalidate, nativeEnabled;
    /**
     * Last contact snapshot object per server, compared by identity so an unchanged snapshot is
     * not rebuilt.
     */
    private static final Map<MinecraftServer, Object> CONTACTS = new HashMap<>();
    /**
     * Start true, so links count as restricted until tick copies the config values.
     */
    private static volatile boolean restrictRadio = true;
    private static volatile boolean restrictEnder = true;

    private ChunklessHooks() {
    }

    public static boolean enabled() {
        // Triggers the one-time lookup; stationSnapshot stays non-null only when all four Backbone
        // methods were found.
        find();
        return stationSnapshot != null;
    }

    public static boolean active(MinecraftServer server) {
        // Also needs the CHUNKLESS_ACOUSTICS config and Backbone's nativeRoutesEnabled for this
        // server; a reflection failure counts as inactive.
        if (!enabled() || !RadioSilenceConfig.CHUNKLESS_ACOUSTICS.get()) return false;
        try {
            return (Boolean) nativeEnabled.invoke(null, server);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    public static boolean restricted(boolean ender) {
        // Example: restrictRadio true and restrictEnder false gives true for ordinary links and
        // false for ender links; restrictRadio false gives false for both.
        return restrictRadio && (!ender || restrictEnder);
    }

    public static boolean radioLink(MinecraftServer server, String dimension, Vec3 a, Vec3 b, boolean ender) {
        if (!restricted(ender)) return true;
        // Without a store, a restricted link is reported as blocked.
        RememberedPaths memory = MEMORIES.get(server);
        return memory != null && memory.query(dimension, a, b, false).clear();
    }

    /** Three-state route authority.
     * 0 = known wet, 1 = known clear, 2 = awaiting observation. */
    public static int radioAccessState(
        MinecraftServer server, String dimension, Vec3 a, Vec3 b, boolean ender) {
        if (!restricted(ender)) return 1;
        RememberedPaths memory = MEMORIES.get(server);
        // A missing store is reported as awaiting rather than wet.
        if (memory == null) return 2;
        RememberedPaths.Decision decision = memory.query(dimension, a, b, false);
        if (decision.pending()) return 2;
        return decision.clear() ? 1 : 0;
    }

    /** Route check for station placement; anything not known clear counts as blocked. */
    public static boolean radioStationLink(
        MinecraftServer server, String dimension, Vec3 a, Vec3 b, boolean ender) {
        if (!restricted(ender)) return true;
        RememberedPaths memory = MEMORIES.get(server);
        return memory != null
            && memory.query(dimension, a, b, false, true).clear();
    }

    /** Acoustic query against remembered paths. */
    public static RememberedPaths.Decision acousticLink(
        ServerLevel level, Vec3 a, Vec3 b, boolean backhaul) {
        // Uses remembered paths, never live water.
        return acousticLink(level, a, b, backhaul, false);
    }

    /** Acoustic query; with liveWater the current water is checked directly
     * instead of remembered paths. */
    public static RememberedPaths.Decision acousticLink(
        ServerLevel level, Vec3 a, Vec3 b, boolean backhaul, boolean liveWater) {
        if (liveWater) {
            return new RememberedPaths.Decision(
                WaterPaths.acousticClear(level, a, b), false);
        }
        RememberedPaths memory = MEMORIES.get(level.getServer());
        // Without a store the answer is a fixed Decision(false, false); the dimension key is the
        // registry location string, e.g. "minecraft:overworld".
        return memory == null
            ? new RememberedPaths.Decision(false, false)
            : memory.query(
                level.dimension().location().toString(), a, b, true, backhaul);
    }

    /** Acoustic stations reported by Backbone, empty when its native routes are inactive. */
    public static List<Map<String, Object>> stations(MinecraftServer server) {
        // Inactive Backbone or a reflection failure yields an immutable empty list.
        if (!active(server)) return List.of();
        try {
            return (List<Map<String, Object>>) stationSnapshot.invoke(null, server);
        } catch (ReflectiveOperationException ignored) {
            return List.of();
        }
    }

    public static void tick(MinecraftServer server) {
        if (!enabled()) return;
        // Computed before the fields are overwritten, so a config flip is seen exactly once and
        // triggers one invalidation.
        boolean changed = restrictRadio != RadioSilenceConfig.RESTRICT_RADIO.get()
            || restrictEnder != RadioSilenceConfig.RESTRICT_ENDER.get();
        restrictRadio = RadioSilenceConfig.RESTRICT_RADIO.get();
        restrictEnder = RadioSilenceConfig.RESTRICT_ENDER.get();
        if (changed) environmentChanged(server);
        RememberedPaths memory = MEMORIES.get(server);
        if (memory == null) {
            // Loads the saved store under "cc_waterline_paths" from overworld data storage, or
            // creates it, then binds it to the server before caching it.
            memory = server.overworld().getDataStorage().computeIfAbsent(
                RememberedPaths.FACTORY, "cc_waterline_paths");
            memory.bind(server);
            MEMORIES.put(server, memory);
            // Backbone is told about the change once the store first appears.
            environmentChanged(server);
        }
        // Contacts are refreshed before memory.tick, so the tick works with this tick's station
        // set.
        refreshContacts(server, memory);
        memory.tick();
    }

    // Wet means in water and not inside a dry vessel.
    public static boolean radioWet(ServerLevel level, Vec3 point) {
        return WaterPaths.cell(level, point) == WaterPaths.Cell.WATER
            && VesselBridge.dryVessel(level, point) == null;
    }

    // A station is fixed unless it sits inside a vessel plot.
    public static boolean fixedStation(ServerLevel level, Vec3 point) {
        return !VesselBridge.inPlot(level, point);
    }

    public static void chunkLoaded(ServerLevel level, ChunkPos chunk) {
        RememberedPaths memory = MEMORIES.get(level.getServer());
        // Events before the first tick, or without Backbone, are dropped.
        if (memory != null) memory.chunkLoaded(level, chunk);
    }

    public static void waterChanged(ServerLevel level, BlockPos pos) {
        RememberedPaths memory = MEMORIES.get(level.getServer());
        if (memory != null) memory.waterChanged(level, pos);
    }

    // Tells Backbone that the environment changed, when Backbone is present.
    public static void environmentChanged(MinecraftServer server) {
        find();
        if (invalidate != null) {
            // Reflection failures are swallowed; without Backbone this does nothing.
            try { invalidate.invoke(null, server); }
            catch (ReflectiveOperationException ignored) { }
        }
    }

    private static void refreshContacts(MinecraftServer server, RememberedPaths memory) {
        // Called only from tick after enabled() succeeded, so contactSnapshot is set.
        try {
            Object snapshot = contactSnapshot.invoke(null, server);
            // put returns the previous snapshot; if Backbone handed back the same object, the
            // rebuild is skipped.
            if (CONTACTS.put(server, snapshot) == snapshot) return;
            Map<String, Set<Vec3>> contacts = new HashMap<>();
            // Each entry needs "dimension" as a String and "x", "y", "z" as Double, e.g.
            // {dimension=minecraft:overworld, x=1.0, y=64.0, z=2.0} adds Vec3(1, 64, 2) under that
            // dimension.
            for (Map<String, Object> entry : (List<Map<String, Object>>) snapshot) {
                contacts.computeIfAbsent((String) entry.get("dimension"),
                        ignored -> new HashSet<>())
                    .add(new Vec3((Double) entry.get("x"), (Double) entry.get("y"),
                        (Double) entry.get("z")));
            }
            // The store is given the station positions grouped by dimension.
            memory.retainStations(contacts);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    public static void clear(MinecraftServer server) {
        // The next tick reloads the store from saved data and re-reads contacts.
        MEMORIES.remove(server);
        CONTACTS.remove(server);
    }

    public static String status(MinecraftServer server) {
        RememberedPaths memory = MEMORIES.get(server);
        return memory == null ? "paths=disabled" : memory.status();
    }

    /**
     * Synchronized together with checked, so concurrent first calls perform the lookup only once.
     */
    private static synchronized void find() {
        if (checked) return;
        checked = true;
        // The mod id is checked before Class.forName, so nothing is loaded when Backbone is
        // absent.
        if (!ModList.get().isLoaded("ccbackbone")) return;
        try {
            Class<?> runtime = Class.forName("com.lorvivik.ccbackbone.BackboneRuntime");
            stationSnapshot = runtime.getMethod("acousticStations", MinecraftServer.class);
            invalidate = runtime.getMethod("environmentChanged", MinecraftServer.class);
            nativeEnabled = runtime.getMethod("nativeRoutesEnabled", MinecraftServer.class);
            contactSnapshot = runtime.getMethod("stationContacts", MinecraftServer.class);
        } catch (ReflectiveOperationException ignored) {
            // Clearing stationSnapshot makes enabled() false after any partial lookup.
            stationSnapshot = null;
        }
    }
}
