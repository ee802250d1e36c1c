/*
 * Stand-in for the optional Chunk Backbone mod's runtime: it answers the four calls that Radio
 * Silence makes by reflection from the acoustic station ports registered on it. Each snapshot is
 * rebuilt only when a port is registered, so an unchanged answer is the same list object.
 */
package com.lorvivik.ccbackbone;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;

public final class BackboneRuntime {
    private static final Map<MinecraftServer, List<Map<String, Object>>> STATIONS = new ConcurrentHashMap<>();
    private static final Map<MinecraftServer, List<Map<String, Object>>> CONTACTS = new ConcurrentHashMap<>();
    private static final Map<MinecraftServer, Integer> CHANGES = new ConcurrentHashMap<>();

    private BackboneRuntime() {
    }

    /** One port of a station: the modem at position, heard and heard from at its water contact. */
    public static void registerPort(MinecraftServer server, String dimension, BlockPos position, Vec3 contact, String station, String group) {
        List<Map<String, Object>> stations = new ArrayList<>(STATIONS.getOrDefault(server, List.of()));
        stations.add(Map.of("dimension", dimension, "position", position.asLong(), "x", contact.x, "y", contact.y, "z", contact.z, "station", station, "group", group));
        STATIONS.put(server, List.copyOf(stations));
        List<Map<String, Object>> contacts = new ArrayList<>(CONTACTS.getOrDefault(server, List.of()));
        contacts.add(Map.of("dimension", dimension, "x", contact.x, "y", contact.y, "z", contact.z));
        CONTACTS.put(server, List.copyOf(contacts));
    }

    /** How many times environmentChanged was called for the server. */
    public static int changes(MinecraftServer server) {
        return CHANGES.getOrDefault(server, 0);
    }

    public static List<Map<String, Object>> acousticStations(MinecraftServer server) {
        return STATIONS.computeIfAbsent(server, ignored -> List.of());
    }

    public static List<Map<String, Object>> stationContacts(MinecraftServer server) {
        return CONTACTS.computeIfAbsent(server, ignored -> List.of());
    }

    public static void environmentChanged(MinecraftServer server) {
        CHANGES.merge(server, 1, Integer::sum);
    }

    /** Native routes are on for a server once a station port is registered on it. */
    public static boolean nativeRoutesEnabled(MinecraftServer server) {
        return !acousticStations(server).isEmpty();
    }
}
