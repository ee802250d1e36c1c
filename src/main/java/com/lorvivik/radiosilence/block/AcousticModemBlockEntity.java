/*
 * Server-side state of one acoustic modem, holding its outgoing frame queue, its send, receive and
 * drop counters and a short error code that its peripheral can report. It registers with
 * AcousticNetwork on load and unregisters when removed or unloaded. enqueue accepts frames only
 * while the network has room, the transducer face is wet and the queue limits allow it.
 * tickTransmission spends the per-second byte budget on the queue and broadcasts each finished
 * frame from the water contact point. receive drops incoming frames while the modem is
 * transmitting, so a modem cannot send and receive at once.
 */
package com.lorvivik.radiosilence.block;

import com.lorvivik.radiosilence.RadioSilence;
import com.lorvivik.radiosilence.RadioSilenceConfig;
import com.lorvivik.radiosilence.compat.VesselBridge;
import com.lorvivik.radiosilence.core.Payload;
import com.lorvivik.radiosilence.core.TransmitQueue;
import com.lorvivik.radiosilence.network.AcousticNetwork;
import com.lorvivik.radiosilence.peripheral.AcousticPeripheral;
import com.lorvivik.radiosilence.world.WaterPaths;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class AcousticModemBlockEntity extends BlockEntity {
    /**
     * The frame keeps only the payload's value; its byte count is used for queue accounting at
     * enqueue time and is not stored here.
     */
    public record Frame(int channel, int reply, Object payload) {
    }

    private final AcousticPeripheral peripheral = new AcousticPeripheral(this);
    private final TransmitQueue<Frame> outgoing = new TransmitQueue<>();
    /**
     * Holds "" after success, or one of "networkFull", "dry", "queueFull" or "busy".
     */
    private String lastError = "";
    private long sent;
    private long received;
    private long dropped;

    /**
     * Cleared at the start of each tickTransmission call and set only on a tick where the queue
     * was advanced.
     */
    private boolean transmittingThisTick;

    public AcousticModemBlockEntity(BlockPos position, BlockState state) {
        super(RadioSilence.MODEM_ENTITY.get(), position, state);
    }

    public AcousticPeripheral peripheral() {
        return peripheral;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only server-side instances join the network, so client copies never send or receive.
        if (level instanceof ServerLevel serverLevel) AcousticNetwork.add(serverLevel, this);
    }

    @Override
    public void setRemoved() {
        if (level instanceof ServerLevel serverLevel) AcousticNetwork.remove(serverLevel, this);
        // Frames still queued are discarded without being counted as dropped.
        outgoing.clear();
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        if (level instanceof ServerLevel serverLevel) AcousticNetwork.remove(serverLevel, this);
        outgoing.clear();
        super.onChunkUnloaded();
    }


    // World-space point just in front of the transducer face, or null when that point is not open water.
    public Vec3 waterContact() {
        // Returns null on the client or after removal, and every caller then treats the modem as
        // dry.
        if (!(level instanceof ServerLevel serverLevel) || isRemoved()) return null;
        Direction facing = getBlockState().getValue(AcousticModemBlock.FACING);
        BlockPos neighbor = worldPosition.relative(facing);
        BlockState local = WaterPaths.loadedState(serverLevel, neighbor);
        if (local == null) return null;

        // The front neighbour must be air, water or a block without collision; any solid block
        // there seals the face.
        if (!(local.isAir() || local.getFluidState().is(FluidTags.WATER)
            || local.getCollisionShape(serverLevel, neighbor).isEmpty())) return null;

        // The probe is 0.65 from the block centre, which is 0.15 beyond the face; facing north
        // from a block at z=10, it lands at z = 10.5 - 0.65 = 9.85.
        Vec3 probe = Vec3.atCenterOf(worldPosition)
            .add(facing.getStepX() * 0.65, facing.getStepY() * 0.65, facing.getStepZ() * 0.65);

        Vec3 world = VesselBridge.toWorld(serverLevel, probe);
        // A null mapping, or a non-null result from dryVessel, rejects the contact.
        if (world == null || VesselBridge.dryVessel(serverLevel, world) != null) return null;

        // Air passed the check above, but only a point that is in a WATER cell is returned.
        return WaterPaths.cell(serverLevel, world) == WaterPaths.Cell.WATER ? world : null;
    }

    /**
     * The checks run in order, and each failure records its code and throws
     * IllegalArgumentException without queuing anything.
     */
    public void enqueue(int channel, int reply, Payload payload) {
        if (!AcousticNetwork.available(this)) {
            lastError = "networkFull";
            throw new IllegalArgumentException("Server acoustic modem limit reached.");
        }
        if (waterContact() == null) {
            lastError = "dry";
            throw new IllegalArgumentException("Transducer face must be exposed to water.");
        }
        Frame frame = new Frame(channel, reply, payload.value());
        // With 8 allowed packets and 3 relay packets already queued for this modem, only 5 native
        // packets fit.
        if (!outgoing.offer(
                frame,
                payload.bytes(),
                RadioSilenceConfig.QUEUE_PACKETS.get() - AcousticNetwork.relayQueuedPackets(this),
                RadioSilenceConfig.QUEUE_BYTES.get() - AcousticNetwork.relayQueuedBytes(this)
        )) {
            lastError = "queueFull";
            throw new IllegalArgumentException("Acoustic transmit queue is full.");
        }
        // A successful enqueue clears any earlier error.
        lastError = "";
    }

    public void tickTransmission() {
        transmittingThisTick = false;
        // The flag is reset before this early return, so transmitting() relies on
        // virtualTransmitting for this case.
        if (AcousticNetwork.virtualTransmitting(this)) return;
        if (outgoing.size() == 0) {
            return;
        }
        Vec3 contact = waterContact();
        if (contact == null) {
            // Drying out discards the whole queue, and clear() returns the count that is added to
            // dropped.
            dropped += outgoing.clear();
            lastError = "dry";
            return;
        }
        // The chirp is played only on ticks when the queue is not yet busy, before tick() advances
        // it.
        if (!outgoing.busy() && RadioSilenceConfig.CHIRPS.get()) {
            ((ServerLevel) level).playSound(
                null,
                contact.x,
                contact.y,
                contact.z,
                SoundEvents.NOTE_BLOCK_BIT.value(),
                SoundSource.BLOCKS,
                0.5F,
                0.65F
            );
        }
        transmittingThisTick = true;
        // Returns the frame whose serialization finished this tick, or null while bytes are still
        // being sent.
        Frame complete = outgoing.tick(RadioSilenceConfig.BYTES_PER_SECOND.get());
        if (complete != null) {
            sent++;
            AcousticNetwork.broadcast((ServerLevel)level, this, contact, complete);
        }
    }

    public boolean serializing() {
        return outgoing.busy();
    }

    public boolean transmitting() {
        // Reports true for a send started this tick, for one mid-frame and for one still running
        // on the relay side.
        return transmittingThisTick || outgoing.busy() || AcousticNetwork.virtualTransmitting(this);
    }

    /**
     * Counts include frames queued for relay on this modem's behalf; the native accessors below
     * exclude them.
     */
    public int queuedPackets() {
        return outgoing.size() + AcousticNetwork.relayQueuedPackets(this);
    }

    public int queuedBytes() {
        return outgoing.bytesQueued() + AcousticNetwork.relayQueuedBytes(this);
    }

    public int nativeQueuedPackets() {
        return outgoing.size();
    }

    public int nativeQueuedBytes() {
        return outgoing.bytesQueued();
    }

    public String lastError() {
        return lastError;
    }

    public long sent() {
        return sent;
    }

    public long received() {
        return received;
    }

    public long dropped() {
        return dropped;
    }

    public void receive(Frame frame, double distance) {
        // An incoming frame that arrives while this modem is sending is counted as dropped and
        // marks the error "busy".
        if (transmitting() || AcousticNetwork.virtualTransmitting(this)) {
            dropped++;
            lastError = "busy";
            return;
        }
        // The received count rises only when the peripheral accepts the frame.
        if (peripheral.receive(frame, distance)) received++;
    }
}
