/* Stand-in for CC: Tweaked's PacketSender: where a packet was sent from. */
package dan200.computercraft.api.network;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public interface PacketSender {
    Level getLevel();

    Vec3 getPosition();
}
