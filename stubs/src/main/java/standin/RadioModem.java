/*
 * Stand-in for a CC: Tweaked wireless or ender modem: sends through a WirelessNetwork and records
 * what it hears. Standing on a wireless modem block, it is a peripheral whose target is that
 * block's entity, as CC's own modems are.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

import dan200.computercraft.api.network.Packet;
import dan200.computercraft.api.network.PacketReceiver;
import dan200.computercraft.api.network.PacketSender;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.shared.peripheral.modem.wireless.WirelessNetwork;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class RadioModem implements PacketReceiver, PacketSender, IPeripheral {
    /** "payload" for a packet from another dimension, "payload@distance" otherwise. */
    public final List<String> received = new ArrayList<>();
    private final Level level;
    private final Vec3 position;
    private final double range;
    private final boolean ender;
    private final BlockEntity block;

    public RadioModem(WirelessNetwork network, Level level, Vec3 position, double range, boolean ender) {
        this(network, level, position, range, ender, null);
    }

    /** A wireless modem standing on the block of the given block entity. */
    public RadioModem(WirelessNetwork network, BlockEntity block, double range) {
        this(network, block.getLevel(), Vec3.atCenterOf(block.getBlockPos()), range, false, block);
    }

    private RadioModem(WirelessNetwork network, Level level, Vec3 position, double range, boolean ender, BlockEntity block) {
        this.level = level;
        this.position = position;
        this.range = range;
        this.ender = ender;
        this.block = block;
        network.addReceiver(this);
    }

    public void transmit(WirelessNetwork network, int channel, int reply, Object payload) {
        Packet packet = new Packet(channel, reply, payload, this);
        if (ender) network.transmitInterdimensional(packet);
        else network.transmitSameDimension(packet, range);
    }

    @Override
    public Level getLevel() {
        return level;
    }

    @Override
    public Vec3 getPosition() {
        return position;
    }

    @Override
    public double getRange() {
        return range;
    }

    @Override
    public boolean isInterdimensional() {
        return ender;
    }

    @Override
    public synchronized void receiveSameDimension(Packet packet, double distance) {
        received.add(packet.payload() + "@" + Math.round(distance));
    }

    @Override
    public synchronized void receiveDifferentDimension(Packet packet) {
        received.add(String.valueOf(packet.payload()));
    }

    @Override
    public String getType() {
        return "modem";
    }

    @Override
    public Object getTarget() {
        return block;
    }

    @Override
    public boolean equals(IPeripheral other) {
        return other == this;
    }
}
