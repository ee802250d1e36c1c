/* Stand-in for CC: Tweaked's Packet: one modem message and who sent it. */
package dan200.computercraft.api.network;

public record Packet(int channel, int replyChannel, Object payload, PacketSender sender) {
}
