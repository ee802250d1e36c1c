/* Stand-in for a CC: Tweaked wireless or ender modem: sends through a WirelessNetwork and records what it hears. */
package standin;

import java.util.ArrayList;
import java.util.List;

import dan200.computercraft.api.network.Packet;
import dan200.computercraft.api.network.PacketReceiver;
import dan200.computercraft.api.network.PacketSender;
import dan200.computercraft.shared.peripheral.modem.wireless.WirelessNetwork;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class RadioModem implements PacketReceiver, PacketSender {
    /** "payload" for a packet from another dimension, "payload@distance" otherwise. */
    public final List<String> received = new ArrayList<>();
    private final Level level;
    private final Vec3 position;
    private final double range;
    private final boolean ender;

    public RadioModem(WirelessNetwork network, Level level, Vec3 position, double range, boolean ender) {
        this.level = level;
        this.position = position;
        this.range = range;
        this.ender = ender;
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
}
