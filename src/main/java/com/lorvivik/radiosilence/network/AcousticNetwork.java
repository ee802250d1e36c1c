/*
 * Simulates underwater sound links between acoustic modems in each server level, and relay ports
 * read from a station snapshot. A broadcast becomes a Trace. The Trace is queued on the other
 * ports of the sender's station, and it is also emitted as an Emission whose targets are walked a
 * slice per tick. Each in-range target with a clear water path becomes an Arrival, scheduled by
 * distance and sound speed. Arrivals hand the frame to modems, or to ports, which pass it through
 * their station's ports to be sent on again. A per-server Budget, shared by every level of that
 * server, caps the work, and a Trace stays alive while its work count is above zero.
 */
package com.lorvivik.radiosilence.network;

import com.lorvivik.radiosilence.RadioSilenceConfig;
import com.lorvivik.radiosilence.block.AcousticModemBlockEntity;
import com.lorvivik.radiosilence.core.Payload;
import com.lorvivik.radiosilence.core.TransmitQueue;
import com.lorvivik.radiosilence.world.RememberedPaths;
import com.lorvivik.radiosilence.world.WaterPaths;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

public final class AcousticNetwork {
    private static final int MAX_ARRIVALS = 16_384;
    private static final int MAX_TRACES = 2_048;
    private static final int MAX_TRACE_BYTES = 2 * 1024 * 1024;
    private static final int MAX_RELAY_PACKETS = 8_192;
    private static final int MAX_RELAY_BYTES = 8 * 1024 * 1024;
    /**
     * Trace lifetime in game ticks, added to the broadcast tick; at 20 ticks per second this is
     * five minutes.
     */
    private static final long LIFETIME = 6_000;
    /**
     * Created lazily by add, available and refreshStations; a level keeps its Network until clear
     * removes it.
     */
    private static final Map<ServerLevel, Network> NETWORKS = new HashMap<>();
    private static final Map<MinecraftServer, Budget> BUDGETS = new HashMap<>();
    /**
     * Last station list seen per server, compared by reference so an unchanged list object skips
     * the rebuild.
     */
    private static final Map<MinecraftServer, List<Map<String, Object>>> SNAPSHOTS = new HashMap<>();

    /**
     * Each counter is raised in one place and lowered where the matching entry is released, so
     * every increment must have a matching decrement or the caps drift shut.
     */
    private static final class Budget {
        int modems;
        int frames;
        int arrivals;
        int traceBytes;
        int relayPackets;
        int relayBytes;
        int targetReferences;
        int visits;
        int receipts;
        int refusedPorts;
    }

    /**
     * One broadcast frame travelling through the network, with its byte size taken from the
     * validated payload copy.
     */
    private static final class Trace {
        final AcousticModemBlockEntity sender;
        final AcousticModemBlockEntity.Frame frame;
        final int bytes;
        final long expires;
        /**
         * Counts outstanding relay queue entries, pending emissions and scheduled arrivals holding
         * this trace; expire removes it only when this reaches zero.
         */
        int work;
        /**
         * Station names already entered; ports of these stations are skipped as targets and on
         * arrival, which stops relay loops.
         */
        final Set<String> visited = new HashSet<>();
        /**
         * Identity-based so each block entity counts once, whatever its equals does.
         */
        final Set<AcousticModemBlockEntity> delivered = Collections.newSetFromMap(new IdentityHashMap<>());

        Trace(AcousticModemBlockEntity sender, AcousticModemBlockEntity.Frame frame, int bytes, long expires) {
            this.sender = sender;
            this.frame = frame;
            this.bytes = bytes;
            this.expires = expires;
        }
    }

    /**
     * Relay endpoint built from a snapshot entry: packed block position, station name, group and
     * water contact point.
     */
    private static final class Port {
        final long position;
        final String station;
        final String group;
        final Vec3 contact;
        final TransmitQueue<Trace> outgoing = new TransmitQueue<>();
        /**
         * Set to the game tick of the last relay step; busy and virtualTransmitting treat a port
         * as sending for that whole tick.
         */
        long lastTransmission = Long.MIN_VALUE;
        /**
         * True while the port sits in activeRelays, so it is never queued there twice.
         */
        boolean scheduled;

        Port(long position, String station, String group, Vec3 contact) {
            this.position = position;
            this.station = station;
            this.group = group;
            this.contact = contact;
        }
    }

    /**
     * A pending sound burst whose targets are consumed one per step; remaining lets the unconsumed
     * target references be returned to the budget in one step when it is dropped.
     */
    private static final class Emission {
        final Vec3 origin;
        final String group;
        final Trace trace;
        final boolean relayed;
        final boolean liveWater;
        final Iterator<Object> targets;
        int remaining;

        Emission(Vec3 origin, String group, Trace trace, boolean relayed, boolean liveWater, List<Object> targets) {
            this.origin = origin;
            this.group = group;
            this.trace = trace;
            this.relayed = relayed;
            this.liveWater = liveWater;
            this.targets = targets.iterator();
            this.remaining = targets.size();
        }
    }

    private static final class Network {
        final ServerLevel level;
        final Budget budget;
        final Set<AcousticModemBlockEntity> modems = new HashSet<>();
        final Set<Trace> traces = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Ordered by due tick, then by sequence, so arrivals due on the same tick run in the order
         * they were scheduled.
         */
        final PriorityQueue<Arrival> arrivals = new PriorityQueue<>(
                Comparator.comparingLong(Arrival::tick).thenComparingLong(Arrival::sequence));
        final ArrayDeque<Emission> emissions = new ArrayDeque<>();
        final ArrayDeque<Port> activeRelays = new ArrayDeque<>();
        final Map<String, List<Port>> stationPorts = new HashMap<>();
        final Map<Cell, List<Port>> portCells = new HashMap<>();
        final ArrayDeque<Object> surveyOrigins = new ArrayDeque<>();
        Survey survey;
        int surveyedRange;
        /**
         * Replaced wholesale by refreshStations, never edited in place; starts empty.
         */
        Map<Long, Port> ports = Map.of();
        long sequence;

        Network(ServerLevel level) {
            this.level = level;
            // Every level of one server shares the same Budget object, so the caps are
            // server-wide.
            this.budget = BUDGETS.computeIfAbsent(level.getServer(), ignored -> new Budget());
        }

        /**
         * Uses getChunkNow, so an unloaded chunk yields null instead of loading it; >> 4 converts
         * block to chunk coordinates.
         */
        AcousticModemBlockEntity physical(Port port) {
            BlockPos position = BlockPos.of(port.position);
            LevelChunk chunk = level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4);
            return chunk != null && chunk.getBlockEntity(position) instanceof AcousticModemBlockEntity modem
                    ? modem : null;
        }

        /**
         * A port cannot take an arrival while its relay queue reports busy, while it relayed this
         * tick, or while its own modem is sending.
         */
        boolean busy(Port port) {
            AcousticModemBlockEntity modem = physical(port);
            return port.outgoing.busy() || port.lastTransmission == level.getGameTime()
                    || modem != null && modem.transmitting();
        }

        /**
         * Queues the trace on every port of the ingress station, once per station per trace,
         * because a failed visited.add returns early. Each port's room is the configured queue
         * limit minus what its loaded modem already holds natively: with a packet limit of 32 and
         * 30 native packets queued, the port can take 2 more.
         */
        void acceptStation(Port ingress, Trace trace, boolean source) {
            // Frames on channel 65534 are never passed on between the ports of a station.
            if (trace.frame.channel() == 65534 || trace.visited.size() >= 4_096
                    || budget.visits >= 65_536 || !trace.visited.add(ingress.station)) return;
            // Paired with the visited size subtracted in expire.
            budget.visits++;
            for (Port port : stationPorts.getOrDefault(ingress.station, List.of())) {
                // The sending port already emits the frame itself, so it is not queued again on
                // its own relay.
                if (source && port == ingress) continue;
                // Breaks rather than continues: once the server-wide relay budget is full, no
                // later port can fit either.
                if (budget.relayPackets >= MAX_RELAY_PACKETS || trace.bytes > MAX_RELAY_BYTES - budget.relayBytes) break;
                AcousticModemBlockEntity modem = physical(port);
                // An unloaded port modem contributes no native traffic, so the full configured
                // limits apply.
                int nativePackets = modem == null ? 0 : modem.nativeQueuedPackets();
                int nativeBytes = modem == null ? 0 : modem.nativeQueuedBytes();
                if (!port.outgoing.offer(trace, trace.bytes,
                        RadioSilenceConfig.QUEUE_PACKETS.get() - nativePackets,
                        RadioSilenceConfig.QUEUE_BYTES.get() - nativeBytes)) continue;
                budget.relayPackets++;
                budget.relayBytes += trace.bytes;
                trace.work++;
                if (!port.scheduled) {
                    port.scheduled = true;
                    activeRelays.add(port);
                }
            }
        }

        /**
         * Serves ports round-robin, at most 512 of them or about 2 ms per tick. A port that still
         * holds traces goes back to the tail, so it continues on a later pass.
         */
        void tickRelays() {
            int attempts = Math.min(512, activeRelays.size());
            long deadline = System.nanoTime() + 2_000_000L;
            while (attempts-- > 0 && !activeRelays.isEmpty() && System.nanoTime() < deadline) {
                Port port = activeRelays.remove();
                port.scheduled = false;
                // A port replaced by a refresh is stale; its queue was already drained there, so
                // it is simply dropped.
                if (ports.get(port.position) != port) continue;
                AcousticModemBlockEntity modem = physical(port);
                // While the physical modem is serializing its own frame the relay waits; the queue
                // stays full, so the port is rescheduled below.
                if (modem == null || !modem.serializing()) {
                    // An unloaded modem (null) still relays virtually; a loaded modem with no
                    // water contact goes to the else branch, which discards the whole queue.
                    if (modem == null || modem.waterContact() != null) {
                        if (port.outgoing.size() > 0) {
                            port.lastTransmission = level.getGameTime();
                            // A non-null result is treated as a trace whose relay finished, so its
                            // queue slot and work unit are released here.
                            Trace done = port.outgoing.tick(RadioSilenceConfig.BYTES_PER_SECOND.get());
                            if (done != null) {
                                budget.relayPackets--;
                                budget.relayBytes -= done.bytes;
                                done.work--;
                                // An expired trace is released without being sent on.
                                if (done.expires >= level.getGameTime()) {
                                    // Re-emitted from the port contact as relayed, excluding the
                                    // port's own position as a target.
                                    emit(port.contact, port.group, done, true, port.position, false);
                                }
                            }
                        }}
                    else {
                        // Returns every queued packet and byte to the budget before draining, and
                        // releases each trace's work unit.
                        budget.relayPackets -= port.outgoing.size();
                        budget.relayBytes -= port.outgoing.bytesQueued();
                        for (Trace trace : port.outgoing.drain()) trace.work--;
                    }
                }
                if (port.outgoing.size() > 0) {
                    port.scheduled = true;
                    activeRelays.add(port);
                }
            }
        }

        /**
         * Drops the emission silently when 256 are already pending or the target references would
         * pass 65,536. Ports of stations the trace has visited, and the transmitting modem itself,
         * are removed from the targets first. The emission holds one work unit until tickEmissions
         * finishes it.
         */
        void emit(Vec3 origin, String group, Trace trace, boolean relayed, long transmittingPort, boolean liveWater) {
            if (emissions.size() >= 256) return;
            List<Object> targets = targets(origin, group);
            targets.removeIf(target -> target instanceof Port port && trace.visited.contains(port.station)
                    || target instanceof AcousticModemBlockEntity modem
                    && modem.getBlockPos().asLong() == transmittingPort);
            // Written as a subtraction so the comparison cannot overflow.
            if (targets.size() > 65_536 - budget.targetReferences) return;
            budget.targetReferences += targets.size();
            trace.work++;
            emissions.add(new Emission(origin, group, trace, relayed, liveWater, targets));
        }

        /**
         * Returns every registered modem regardless of distance; their range is checked later in
         * tickEmissions. Ports come from the 1024-block grid cells covering the square around the
         * origin: with range 300 and origin x = 1000, cells 0 to 1 are scanned. A null group
         * accepts ports of any group. The scan stops at 8,192 comparisons or targets.
         */
        List<Object> targets(Vec3 origin, String group) {
            List<Object> targets = new ArrayList<>(modems);
            double range = RadioSilenceConfig.ACOUSTIC_RANGE.get();
            Cell low = Cell.of(origin.subtract(range, 0, range));
            Cell high = Cell.of(origin.add(range, 0, range));
            int comparisons = 0;
            // The grid ignores Y; the distance test below uses all three axes.
            for (int x = low.x; x <= high.x; ++x) for (int z = low.z; z <= high.z; ++z) for (Port port : portCells.getOrDefault(new Cell(x, z), List.of())) {
                if (++comparisons > 8_192 || targets.size() >= 8_192) return targets;
                if (group != null && !group.equals(port.group)) continue;
                if (origin.distanceToSqr(port.contact) <= range * range) targets.add(port);
            }
            return targets;
        }

        /**
         * While ChunklessHooks is active, walks each survey origin against its in-range targets
         * and passes each pair to acousticLink. The survey in progress is kept in a field, so the
         * walk resumes next tick after the 512-step or 2 ms limit. A change of configured range
         * restarts it with every port and modem.
         */
        void tickSurveys() {
            if (!ChunklessHooks.active(level.getServer())) { surveyOrigins.clear(); survey = null; return; }
            int range = RadioSilenceConfig.ACOUSTIC_RANGE.get();
            if (range != surveyedRange) { surveyedRange = range; surveyOrigins.clear(); surveyOrigins.addAll(ports.values()); surveyOrigins.addAll(modems); survey = null; }
            int attempts = 512;
            long deadline = System.nanoTime() + 2_000_000L;
            while (attempts-- > 0 && System.nanoTime() < deadline) {
                if (survey == null) {
                    Object origin = surveyOrigins.poll();
                    if (origin == null) return;
                    Port port = origin instanceof Port p ? p : null;
                    AcousticModemBlockEntity modem = origin instanceof AcousticModemBlockEntity m ? m : null;
                    // Mobile modems are skipped as origins; mobile returns false for ports, whose
                    // modem is null.
                    if (mobile(level, modem)) continue;
                    Vec3 point = port != null ? port.contact : modem.waterContact();
                    if (point == null) continue;
                    String group = port == null ? null : port.group;
                    survey = new Survey(point, group, targets(point, group).iterator());
                }
                if (!survey.targets.hasNext()) { survey = null; continue; }
                Object target = survey.targets.next();
                if (target instanceof AcousticModemBlockEntity modem && mobile(level, modem)) continue;
                Vec3 point = target instanceof Port port ? port.contact : ((AcousticModemBlockEntity)target).waterContact();
                // Skips a target that coincides with the origin, one with no contact, and one
                // beyond range.
                if (point == null || survey.origin.distanceToSqr(point) <= 1.0E-8 || survey.origin.distanceToSqr(point) > (double)range * range) continue;
                ChunklessHooks.acousticLink(level, survey.origin, point, survey.group != null && target instanceof Port);
            }
        }

        /**
         * Works only on the head emission, one target per step, so emissions finish in FIFO order.
         */
        void tickEmissions() {
            int attempts = 512;
            long deadline = System.nanoTime() + 2_000_000L;
            while (attempts-- > 0 && !emissions.isEmpty() && System.nanoTime() < deadline) {
                Emission emission = emissions.peek();
                // An expired or exhausted emission returns its unconsumed references and its work
                // unit.
                if (emission.trace.expires < level.getGameTime() || !emission.targets.hasNext()) {
                    budget.targetReferences -= emission.remaining; emission.trace.work--; emissions.remove(); continue;
                }
                Object target = emission.targets.next();
                emission.remaining--;
                budget.targetReferences--;
                AcousticModemBlockEntity modem = target instanceof AcousticModemBlockEntity m ? m : null;
                Port port = target instanceof Port p ? p : null;
                if (modem != null && (modem == emission.trace.sender || modem.isRemoved() || !modems.contains(modem)
                        || !modem.peripheral().listening(emission.trace.frame.channel())
                        || emission.trace.delivered.contains(modem)) || port != null
                        && (ports.get(port.position) != port || emission.trace.visited.contains(port.station))) continue;
                Vec3 contact = modem != null ? modem.waterContact() : port.contact;
                double range = RadioSilenceConfig.ACOUSTIC_RANGE.get();
                if (contact == null || emission.origin.distanceToSqr(contact) > range * range || budget.arrivals >= MAX_ARRIVALS) continue;
                // Live water applies when the emission was flagged or the receiving modem is
                // mobile; for ports mobile(level, null) is false.
                boolean liveWater = emission.liveWater || mobile(level, modem);
                if (ChunklessHooks.active(level.getServer())) {
                    RememberedPaths.Decision proof = ChunklessHooks.acousticLink(level, emission.origin, contact, emission.group != null && port != null, liveWater);
                    // With hooks active, only live-water links must prove clear here; other links
                    // are scheduled and checked again on arrival.
                    if (liveWater && !proof.clear()) continue;
                } else if (!WaterPaths.acousticClear(level, emission.origin, contact)) continue;
                // Two ticks plus travel time converted to ticks: 150 blocks at a sound speed of
                // 1500 gives 2 + ceil(150 × 20 / 1500) = 4 ticks.
                long delay = 2 + (long) Math.ceil(emission.origin.distanceTo(contact) * 20 / RadioSilenceConfig.SOUND_SPEED.get());
                long due = level.getGameTime() + delay;
                emission.trace.work++;
                budget.arrivals++;
                // The arrival may wait at most 100 ticks past its due tick, and never past the
                // trace's own expiry; this bounds the pending retries in tickArrivals.
                arrivals.add(new Arrival(due, sequence++, Math.min(emission.trace.expires, due + 100), modem, port, emission.origin, emission.trace, emission.relayed, emission.group != null && port != null, liveWater));
            }
        }

        /**
         * Pops due arrivals in tick order under the same 512-step and 2 ms limits. Each pop
         * releases its work unit and arrival count before any check, so every skip path stays
         * balanced.
         */
        void tickArrivals() {
            int attempts = 512;
            long deadline = System.nanoTime() + 2_000_000L;
            while (attempts-- > 0 && !arrivals.isEmpty() && arrivals.peek().tick <= level.getGameTime() && System.nanoTime() < deadline) {
                Arrival arrival = arrivals.remove();
                budget.arrivals--;
                Trace trace = arrival.trace;
                trace.work--;
                if (arrival.expires < level.getGameTime() || trace.expires < level.getGameTime()) continue;
                AcousticModemBlockEntity receiver = arrival.receiver;
                Port port = arrival.port;
                if (receiver != null && (receiver.isRemoved() || !modems.contains(receiver)
                        || trace.delivered.contains(receiver) || !receiver.peripheral().listening(trace.frame.channel()))
                        || port != null && (ports.get(port.position) != port || trace.visited.contains(port.station)))
                    continue;
                Vec3 contact = receiver != null ? receiver.waterContact() : port.contact;
                double range = RadioSilenceConfig.ACOUSTIC_RANGE.get();
                if (contact == null || arrival.origin.distanceToSqr(contact) > range * range) continue;
                if (ChunklessHooks.active(level.getServer())) {
                    RememberedPaths.Decision proof = ChunklessHooks.acousticLink(level, arrival.origin, contact, arrival.backhaul,
                            arrival.liveWater || mobile(level, receiver));
                    // A pending proof re-queues the same arrival for the next tick, keeping its
                    // expiry, so it retries until proven or until arrival.expires passes.
                    if (proof.pending()) {
                        trace.work++;
                        budget.arrivals++;
                        arrivals.add(new Arrival(level.getGameTime() + 1, sequence++, arrival.expires, receiver, port,
                                arrival.origin, trace, arrival.relayed, arrival.backhaul, arrival.liveWater));
                        continue;
                    }
                    if (!proof.clear()) continue;
                } else if (!WaterPaths.acousticClear(level, arrival.origin, contact)) continue;
                if (port != null) {
                    // A busy port drops the frame entirely: it neither receives it nor passes it
                    // on.
                    if (busy(port)) continue;
                    AcousticModemBlockEntity physical = physical(port);
                    // The port's own modem gets the frame only if its chunk is loaded, it is not
                    // the sender and it listens on the channel; passing the frame on below happens
                    // either way.
                    if (physical != null && physical != trace.sender
                            && physical.peripheral().listening(trace.frame.channel())
                            && !trace.delivered.contains(physical) && trace.delivered.size() < 4_096
                            && budget.receipts < 65_536) {
                        trace.delivered.add(physical);
                        budget.receipts++;
                        // Relayed frames report NaN instead of a distance.
                        physical.receive(trace.frame, arrival.relayed ? Double.NaN : arrival.origin.distanceTo(contact));
                    }
                    // With source false the ingress port is queued too, so it sends the frame on
                    // into its own water.
                    acceptStation(port, trace, false);
                } else {
                    if (trace.delivered.size() >= 4_096 || budget.receipts >= 65_536) continue;
                    // A modem that is sending still receives the frame but is not marked
                    // delivered, so a later copy can reach it again.
                    if (!receiver.transmitting() && !virtualTransmitting(receiver)) { trace.delivered.add(receiver); budget.receipts++; }
                    receiver.receive(trace.frame, arrival.relayed ? Double.NaN : arrival.origin.distanceTo(contact));
                }
            }
        }

        /**
         * Removes traces that nothing holds any more and returns their frame, byte, visit and
         * receipt counts to the budget.
         */
        void expire() {
            traces.removeIf(trace -> {
                if (trace.work > 0) return false;
                budget.traceBytes -= trace.bytes;
                budget.frames--; budget.visits -= trace.visited.size(); budget.receipts -= trace.delivered.size();
                return true;
            });
        }
    }

    private record Survey(Vec3 origin, String group, Iterator<Object> targets) {}
    /**
     * Floor keeps negative coordinates in the right cell: x = -1 gives cell -1, not 0.
     */
    private record Cell(int x, int z) {
        static Cell of(Vec3 point) { return new Cell((int) Math.floor(point.x / 1024), (int) Math.floor(point.z / 1024)); }
    }
    /**
     * backhaul is true for a grouped link that ends at a port.
     */
    private record Arrival(long tick, long sequence, long expires, AcousticModemBlockEntity receiver, Port port, Vec3 origin,
            Trace trace, boolean relayed, boolean backhaul, boolean liveWater) {}

    private AcousticNetwork() {}

    /**
     * The server-wide cap is 4,096 modems, and a duplicate add is ignored; a new modem also
     * becomes a survey origin.
     */
    public static void add(ServerLevel level, AcousticModemBlockEntity modem) {
        Network network = NETWORKS.computeIfAbsent(level, Network::new);
        if (network.budget.modems >= 4_096 || !network.modems.add(modem)) return;
        network.budget.modems++;
        network.surveyOrigins.add(modem);
    }
    /**
     * Registers the modem on demand; false means it is removed, not on a server level, or refused
     * by the modem cap.
     */
    public static boolean available(AcousticModemBlockEntity modem) {
        if (modem.isRemoved() || !(modem.getLevel() instanceof ServerLevel level)) return false;
        Network network = NETWORKS.get(level);
        if (network != null && network.modems.contains(modem)) return true;
        add(level, modem);
        return NETWORKS.get(level).modems.contains(modem);
    }
    /**
     * Pending arrivals for the modem are dropped with their work units; emissions still listing it
     * are filtered later by the modems.contains check.
     */
    public static void remove(ServerLevel level, AcousticModemBlockEntity modem) {
        Network network = NETWORKS.get(level);
        if (network == null) return;
        if (network.modems.remove(modem)) network.budget.modems--;
        network.arrivals.removeIf(arrival -> {
            if (arrival.receiver != modem) return false;
            arrival.trace.work--; network.budget.arrivals--; return true;
        });
    }
    public static int relayQueuedPackets(AcousticModemBlockEntity modem) { Port port = port(modem); return port == null ? 0 : port.outgoing.size(); }
    public static int relayQueuedBytes(AcousticModemBlockEntity modem) { Port port = port(modem); return port == null ? 0 : port.outgoing.bytesQueued(); }
    /**
     * Looks up the port registered at the modem's block position, or null when the level has no
     * network or no such port.
     */
    private static Port port(AcousticModemBlockEntity modem) { return modem.getLevel() instanceof ServerLevel level ? (NETWORKS.get(level) == null ? null : NETWORKS.get(level).ports.get(modem.getBlockPos().asLong())) : null; }
    /**
     * Same test as Network.busy without the physical modem check.
     */
    public static boolean virtualTransmitting(AcousticModemBlockEntity modem) { if (!(modem.getLevel() instanceof ServerLevel level)) return false; Network network = NETWORKS.get(level); Port port = network == null ? null : network.ports.get(modem.getBlockPos().asLong()); return port != null && (port.outgoing.busy() || port.lastTransmission == level.getGameTime()); }

    /**
     * Creates a trace, queues it on the sender's station when the sender's position is a port,
     * then emits it directly. The station group limits which ports can hear it; without a station
     * any group is heard.
     */
    public static void broadcast(ServerLevel level, AcousticModemBlockEntity sender, Vec3 origin, AcousticModemBlockEntity.Frame frame) {
        Network network = NETWORKS.get(level);
        if (network == null) return;
        // A payload rejected by Payload.copy with IllegalArgumentException drops the broadcast;
        // only its byte count is kept.
        Payload payload; try { payload = Payload.copy(frame.payload(), RadioSilenceConfig.PACKET_BYTES.get()); }
        catch (IllegalArgumentException ignored) { return; }
        if (network.budget.frames >= MAX_TRACES || payload.bytes() > MAX_TRACE_BYTES - network.budget.traceBytes) return;
        Trace trace = new Trace(sender, frame, payload.bytes(), level.getGameTime() + LIFETIME);
        network.traces.add(trace); network.budget.frames++; network.budget.traceBytes += trace.bytes;
        Port station = network.ports.get(sender.getBlockPos().asLong());
        String group = station == null ? null : station.group;
        if (station != null) network.acceptStation(station, trace, true);
        network.emit(origin, group, trace, false, sender.getBlockPos().asLong(), mobile(level, sender));
    }
    /**
     * A null modem is never mobile, which is how ports pass through this check.
     */
    private static boolean mobile(ServerLevel level, AcousticModemBlockEntity modem) { return modem != null && !ChunklessHooks.fixedStation(level, Vec3.atCenterOf(modem.getBlockPos())); }

    /**
     * The order matters: stations refresh first, then surveys, relays, native transmissions,
     * emissions and arrivals, and expire runs last so traces released this tick are freed. The
     * lists are copied so the loops can change the live collections.
     */
    public static void tick(MinecraftServer server) {
        refreshStations(server);
        for (Network network : new ArrayList<>(NETWORKS.values())) {
            if (network.level.getServer() != server) continue;
            network.tickSurveys(); network.tickRelays();
            for (AcousticModemBlockEntity modem : new ArrayList<>(network.modems)) if (!modem.isRemoved()) modem.tickTransmission();
            network.tickEmissions(); network.tickArrivals(); network.expire();
        }
    }

    /**
     * Rebuilds ports only when ChunklessHooks hands back a different list object. Up to 24,576
     * entries are taken, the rest are counted as refused. A port whose station, group and contact
     * are unchanged keeps its object and queue; otherwise a new Port replaces it and the old queue
     * is drained.
     */
    private static void refreshStations(MinecraftServer server) {
        List<Map<String, Object>> snapshot = ChunklessHooks.stations(server);
        // put returns the previous list, so reference equality means nothing changed.
        if (SNAPSHOTS.put(server, snapshot) == snapshot) return;
        Map<ServerLevel, Map<Long, Port>> replacements = new HashMap<>();
        Budget budget = BUDGETS.computeIfAbsent(server, ignored -> new Budget());
        budget.refusedPorts = Math.max(0, snapshot.size() - 24_576);
        int admitted = 0;
        for (Map<String, Object> entry : snapshot) {
            // Entries skipped for an unloaded dimension still count toward the admitted limit.
            if (admitted++ >= 24_576) break;
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse((String) entry.get("dimension"))));
            if (level == null) continue;
            long position = (Long) entry.get("position");
            Vec3 contact = new Vec3((Double) entry.get("x"), (Double) entry.get("y"), (Double) entry.get("z"));
            Network network = NETWORKS.computeIfAbsent(level, Network::new);
            Port old = network.ports.get(position);
            String name = (String) entry.get("station");
            String group = (String) entry.get("group");
            Port port = old == null || !old.station.equals(name) || !old.group.equals(group)
                    || !old.contact.equals(contact) ? new Port(position, name, group, contact) : old;
            replacements.computeIfAbsent(level, ignored -> new LinkedHashMap<>()).put(position, port);
        }
        for (Network network : NETWORKS.values()) {
            if (network.level.getServer() != server) continue;
            Map<Long, Port> next = replacements.getOrDefault(network.level, Map.of());
            // Identity comparison: a reused port keeps its queue, a replaced or missing one is
            // drained and its budget returned.
            for (Port old : network.ports.values()) if (next.get(old.position) != old) {
                network.budget.relayPackets -= old.outgoing.size();
                network.budget.relayBytes -= old.outgoing.bytesQueued();
                for (Trace trace : old.outgoing.drain()) trace.work--;
            }
            network.ports = next;
            // Both indexes are rebuilt from the new map, and every survey restarts with the new
            // ports and the current modems.
            network.stationPorts.clear(); network.portCells.clear();
            for (Port port : next.values()) {
                network.stationPorts.computeIfAbsent(port.station, ignored -> new ArrayList<>()).add(port);
                network.portCells.computeIfAbsent(Cell.of(port.contact), ignored -> new ArrayList<>()).add(port);
            }
            network.surveyOrigins.clear(); network.surveyOrigins.addAll(next.values());
            network.surveyOrigins.addAll(network.modems); network.survey = null;
        }
    }

    /**
     * Drops every network, snapshot and budget belonging to the server.
     */
    public static void clear(MinecraftServer server) { NETWORKS.keySet().removeIf(level -> level.getServer() == server); SNAPSHOTS.remove(server); BUDGETS.remove(server); }
    /**
     * One-line summary; a survey in progress counts as one pending survey.
     */
    public static String status(MinecraftServer server) { int ports = 0, surveys = 0; for (Network n : NETWORKS.values()) if (n.level.getServer() == server) { ports += n.ports.size(); surveys += n.surveyOrigins.size() + (n.survey == null ? 0 : 1); } Budget b = BUDGETS.get(server); return "acousticPorts=" + ports + ", acousticArrivals=" + (b == null ? 0 : b.arrivals) + ", acousticQueued=" + (b == null ? 0 : b.relayPackets) + ", acousticFrames=" + (b == null ? 0 : b.frames) + ", acousticSurveys=" + surveys + ", refusedAcousticPorts=" + (b == null ? 0 : b.refusedPorts) + "; " + ChunklessHooks.status(server); }
}
