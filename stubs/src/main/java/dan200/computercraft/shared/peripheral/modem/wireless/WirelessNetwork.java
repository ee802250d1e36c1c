/* Stand-in for CC: Tweaked's WirelessNetwork: hands each packet to every receiver in range, or in any dimension for ender links. */
package dan200.computercraft.shared.peripheral.modem.wireless;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import dan200.computercraft.api.network.Packet;
import dan200.computercraft.api.network.PacketReceiver;
import standin.MixinApplier;

public class WirelessNetwork {
    private final Set<PacketReceiver> receivers = ConcurrentHashMap.newKeySet();

    public void addReceiver(PacketReceiver receiver) {
        receivers.add(receiver);
    }

    public void transmitSameDimension(Packet packet, double range) {
        for (PacketReceiver receiver : receivers) tryTransmit(receiver, packet, range, false);
    }

    public void transmitInterdimensional(Packet packet) {
        for (PacketReceiver receiver : receivers) tryTransmit(receiver, packet, 0, true);
    }

    private static void tryTransmit(PacketReceiver receiver, Packet packet, double range, boolean interdimensional) {
        // The MixinApplier call is this stub's hook for head injections into tryTransmit, which
        // CC: Tweaked does not have; a cancelled result skips delivery to this receiver.
        if (MixinApplier.atHead(WirelessNetwork.class, "tryTransmit", null, receiver, packet, range, interdimensional).isCancelled()) return;
        if (receiver == packet.sender()) return;
        boolean ender = interdimensional || receiver.isInterdimensional();
        if (receiver.getLevel() == packet.sender().getLevel()) {
            double distance = receiver.getPosition().distanceTo(packet.sender().getPosition());
            if (ender || distance <= Math.max(range, receiver.getRange())) receiver.receiveSameDimension(packet, distance);
        } else if (ender) {
            receiver.receiveDifferentDimension(packet);
        }
    }
}
