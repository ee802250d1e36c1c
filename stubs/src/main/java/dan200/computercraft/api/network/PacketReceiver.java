/* Stand-in for CC: Tweaked's PacketReceiver: a modem that can hear wireless packets. */
package dan200.computercraft.api.network;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public interface PacketReceiver {
    Level getLevel();

    Vec3 getPosition();

    double getRange();

    boolean isInterdimensional();

    void receiveSameDimension(Packet packet, double distance);

    void receiveDifferentDimension(Packet packet);
}
