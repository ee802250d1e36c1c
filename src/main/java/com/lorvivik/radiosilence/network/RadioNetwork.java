/*
 * Delivers wireless packets in place of ComputerCraft's own transmit. route drops self-sends and
 * non-server senders, delivers at once on the server thread, and otherwise queues into a
 * per-server Inbox that tick drains. deliver resolves both ends to RadioEndpoint values and
 * rejects invalid ends or, under restriction, wet ends. It then applies cross-dimension or
 * same-dimension range and water-path rules before handing the packet to the receiver.
 */
package com.lorvivik.radiosilence.network;

import com.lorvivik.radiosilence.RadioSilence;
import com.lorvivik.radiosilence.RadioSilenceConfig;
import com.lorvivik.radiosilence.world.RadioEndpoint;
import com.lorvivik.radiosilence.world.WaterPaths;

import dan200.computercraft.api.network.Packet;
import dan200.computercraft.api.network.PacketReceiver;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Takes over ComputerCraft's wireless delivery and applies the water rules. */
public final class RadioNetwork {
    /**
     * Caps both the queued off-thread packets per server and the packets drained per tick.
     */
    private static final int MAX_PENDING = 8192;
    private static final Map<MinecraftServer, Inbox> INBOXES = new ConcurrentHashMap<>();

    private RadioNetwork() {
    }

    public static void route(PacketReceiver receiver, Packet packet,
                             double range, boolean interdimensional) {
        // The self-send check compares by identity.
        if (packet.sender() == receiver
                || !(packet.sender().getLevel() instanceof ServerLevel level)) {
            return;
        }
        MinecraftServer server = level.getServer();
        Pending pending = new Pending(receiver, packet, range, interdimensional);
        if (server.isSameThread()) {
            // A fresh endpoint cache per immediate send.
            deliver(pending, new IdentityHashMap<>());
            return;
        }

        // Off-thread sends are queued for the server tick; overflow is dropped.
        Inbox inbox = INBOXES.computeIfAbsent(server, ignored -> new Inbox());
        // Incrementing first and backing out keeps the count at most MAX_PENDING under concurrent
        // senders; at 8192 queued, the next send raises it to 8193, is decremented back and
        // dropped.
        if (inbox.count.incrementAndGet() > MAX_PENDING) {
            inbox.count.decrementAndGet();
            return;
        }
        inbox.pending.add(pending);
    }

    public static void tick(MinecraftServer server) {
        Inbox inbox = INBOXES.get(server);
        if (inbox == null) return;

        // One cache for the whole drain, so a device with several queued packets is resolved once
        // per tick.
        Map<Object, RadioEndpoint> endpoints = new IdentityHashMap<>();
        // The count is read once, so packets queued during the drain wait for the next tick.
        int budget = Math.min(inbox.count.get(), MAX_PENDING);
        for (int index = 0; index < budget; index++) {
            Pending pending = inbox.pending.poll();
            if (pending == null) break;

            // Decremented per polled packet, keeping the count in step with the queue.
            inbox.count.decrementAndGet();
            deliver(pending, endpoints);
        }
    }

    public static void clear(MinecraftServer server) {
        INBOXES.remove(server);
    }

    private static void deliver(Pending pending, Map<Object, RadioEndpoint> cache) {
        Packet packet = pending.packet;
        PacketReceiver receiver = pending.receiver;

        // Both ends must be server levels of the same server.
        if (!(packet.sender().getLevel() instanceof ServerLevel sourceLevel)
                || !(receiver.getLevel() instanceof ServerLevel targetLevel)
                || sourceLevel.getServer() != targetLevel.getServer()) {
            return;
        }

        RadioEndpoint source = cache.computeIfAbsent(packet.sender(),
            device -> RadioEndpoint.resolve(
                sourceLevel, packet.sender().getPosition(), device));
        RadioEndpoint target = cache.computeIfAbsent(receiver,
            device -> RadioEndpoint.resolve(
                targetLevel, receiver.getPosition(), device));
        if (!source.valid() || !target.valid()) return;

        if (Boolean.getBoolean("radiosilence.debug")) {
            RadioSilence.LOGGER.info("RADIO_SILENCE_LINK source={} target={}", source, target);
        }

        // The link counts as ender if either the send or the receiver is interdimensional.
        boolean ender = pending.interdimensional || receiver.isInterdimensional();
        // Same rule as ChunklessHooks.restricted, but read live from config.
        boolean restrict = RadioSilenceConfig.RESTRICT_RADIO.get()
            && (!ender || RadioSilenceConfig.RESTRICT_ENDER.get());
        // A wet endpoint blocks the link in both the same-dimension and cross-dimension cases.
        if (restrict && (source.wet() || target.wet())) return;

        if (sourceLevel != targetLevel) {
            // Parsed as !restrict || (sourceDry && targetDry): cross-dimension delivery needs an
            // ender link and, when restricted, neither endpoint's cell may be WATER.
            if (ender && (!restrict
                || WaterPaths.cell(sourceLevel, source.world()) != WaterPaths.Cell.WATER
                && WaterPaths.cell(targetLevel, target.world()) != WaterPaths.Cell.WATER)) {
                receiver.receiveDifferentDimension(packet);
            }
        } else {
            double distance = source.world().distanceTo(target.world());
            // The larger range wins: a send range of 64, a receiver range of 32 and a distance of
            // 50 give 64, so the packet passes; ender links skip this test.
            double range = Math.max(pending.range, receiver.getRange());
            if (!ender && distance > range) return;

            // Both ends in the same non-null dry vessel bypass the water-path check.
            boolean onboard = source.dryVessel() != null
                && source.dryVessel().equals(target.dryVessel());
            if (!restrict || onboard
                || WaterPaths.radioClear(sourceLevel, source.world(), target.world())) {
                receiver.receiveSameDimension(packet, distance);
            }
        }
    }

    /**
     * Captures the tryTransmit arguments for delayed delivery.
     */
    private record Pending(PacketReceiver receiver, Packet packet,
                           double range, boolean interdimensional) {
    }

    private static final class Inbox {
        private final ConcurrentLinkedQueue<Pending> pending = new ConcurrentLinkedQueue<>();
        /**
         * Tracks the queue length atomically for the cap check in route and the budget in tick.
         */
        private final AtomicInteger count = new AtomicInteger();
    }
}
