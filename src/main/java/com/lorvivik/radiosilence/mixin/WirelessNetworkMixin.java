/*
 * Replaces ComputerCraft's WirelessNetwork.tryTransmit. At the start of every call, the receiver,
 * packet, range and interdimensional flag are handed to RadioNetwork.route, and the original
 * method is cancelled.
 */
package com.lorvivik.radiosilence.mixin;

import com.lorvivik.radiosilence.network.RadioNetwork;

import dan200.computercraft.api.network.Packet;
import dan200.computercraft.api.network.PacketReceiver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dan200.computercraft.shared.peripheral.modem.wireless.WirelessNetwork", remap = false)
public abstract class WirelessNetworkMixin {
    @Inject(method = "tryTransmit", at = @At("HEAD"), cancellable = true)
    private static void radiosilence$route(
        PacketReceiver receiver,
        Packet packet,
        double range,
        boolean interdimensional,
        CallbackInfo callback
    ) {
        RadioNetwork.route(receiver, packet, range, interdimensional);
        // The cancel is unconditional, so a packet that RadioNetwork drops is not delivered by the
        // original method either.
        callback.cancel();
    }
}
