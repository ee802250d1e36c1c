/*
 * Exposes an acoustic modem block entity to ComputerCraft computers as a peripheral of type
 * "modem", with a Lua API close to the standard modem's. All attached computers share one set of
 * open channels and each gets its own mount of the mod's Lua resources. Outgoing messages are
 * checked, copied into a size-limited payload and queued on the block entity. Incoming frames pass
 * through receive, which turns them into modem_message events for every attached computer when
 * their channel is open. Synchronized methods guard the computer set, channels and mounts.
 */
package com.lorvivik.radiosilence.peripheral;

import com.lorvivik.radiosilence.RadioSilenceConfig;
import com.lorvivik.radiosilence.block.AcousticModemBlockEntity;
import com.lorvivik.radiosilence.core.Payload;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;

import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class AcousticPeripheral implements IPeripheral {
  private final AcousticModemBlockEntity modem;
  /**
   * One bit per channel number 0 to 65535, shared by every attached computer, so a channel opened
   * by one computer is open for all of them.
   */
  private final BitSet channels = new BitSet(65_536);
  private final Set<IComputerAccess> computers = new HashSet<>();
  /**
   * Holds the mount name each computer actually received, so detach can unmount it and
   * getProgramPath can report it.
   */
  private final Map<IComputerAccess, String> mounts = new HashMap<>();

  public AcousticPeripheral(AcousticModemBlockEntity modem) { this.modem = modem; }
  @Override public String getType() { return "modem"; }
  @Override public Set<String> getAdditionalTypes() { return Set.of("acoustic_modem"); }
  @Override public Object getTarget() { return modem; }
  /**
   * Two peripherals are equal only when they wrap the very same block entity instance.
   */
  @Override public boolean equals(IPeripheral other) { return other instanceof AcousticPeripheral peripheral && peripheral.modem == modem; }

  @Override
  public synchronized void attach(IComputerAccess computer) {
    // The add returns false for a computer that is already attached, so a repeated attach mounts
    // nothing more; the computer is recorded before the level and server checks, so it is tracked
    // even when no mount can be made.
    if (!computers.add(computer) || modem.getLevel() == null || modem.getLevel().getServer() == null) return;
    var mount = ComputerCraftAPI.createResourceMount(modem.getLevel().getServer(), "radiosilence", "lua");
    if (mount == null) return;
    // Try numbered mount names until one is free on this computer.
    for (int i = 1; i <= 32; i++) {
      // For example, i = 1 tries "radio_silence", i = 2 tries "radio_silence2", up to
      // "radio_silence32"; a null result means the name was refused, and if all 32 fail no entry
      // is stored.
      String desired = i == 1 ? "radio_silence" : "radio_silence" + i;
      String actual = computer.mount(desired, mount);
      if (actual != null) { mounts.put(computer, actual); break; }
    }
  }

  @Override
  public synchronized void detach(IComputerAccess computer) {
    computers.remove(computer);
    String mount = mounts.remove(computer);
    if (mount != null) computer.unmount(mount);
    // Open channels reset once the last computer leaves, so a later attach starts with none open.
    if (computers.isEmpty()) channels.clear();
  }

  @LuaFunction public synchronized void open(int channel) throws LuaException {
    // Reopening a channel that is already open is allowed even at the limit; only a new channel
    // beyond 128 open ones is refused.
    checkChannel(channel); if (!channels.get(channel) && channels.cardinality() >= 128) throw new LuaException("Too many open channels (maximum 128).");
    channels.set(channel);
  }
  @LuaFunction public synchronized boolean isOpen(int channel) throws LuaException { checkChannel(channel); return channels.get(channel); }
  @LuaFunction public synchronized void close(int channel) throws LuaException { checkChannel(channel); channels.clear(channel); }
  @LuaFunction public synchronized void closeAll() { channels.clear(); }
  @LuaFunction public boolean isWireless() { return true; }
  /**
   * Returns an empty string for a computer that has no mount.
   */
  @LuaFunction public synchronized String getProgramPath(IComputerAccess computer) { return mounts.getOrDefault(computer, ""); }

  @LuaFunction(mainThread = true)
  public void transmit(int channel, int reply, IArguments arguments) throws LuaException {
    checkChannel(channel); checkChannel(reply);
    try {
      // Index 2 is the third Lua argument, the message; an IllegalArgumentException from the copy
      // or the enqueue becomes a LuaException, so the Lua caller gets its message as an error.
      Payload payload = Payload.copy(arguments.get(2), RadioSilenceConfig.PACKET_BYTES.get());
      modem.enqueue(channel, reply, payload);
    } catch (IllegalArgumentException exception) {
      throw new LuaException(exception.getMessage());
    }
  }

  @LuaFunction(mainThread = true)
  public Map<String, Object> getStatus() {
    Map<String, Object> status = new HashMap<>();
    boolean contact = modem.waterContact() != null;
    status.put("medium", "acoustic");
    // Lack of water contact takes precedence: a modem with no contact reports "dry" whatever its
    // transmitting flag says.
    status.put("state", !contact ? "dry" : modem.transmitting() ? "transmitting" : "ready");
    status.put("waterContact", contact);
    status.put("transmitting", modem.transmitting());
    status.put("queuedPackets", modem.queuedPackets());
    status.put("queuedBytes", modem.queuedBytes());
    // The queue counts as full once either the packet count or the byte total reaches its
    // configured limit.
    status.put("queueFull", modem.queuedPackets() >= RadioSilenceConfig.QUEUE_PACKETS.get() || modem.queuedBytes() >= RadioSilenceConfig.QUEUE_BYTES.get());
    status.put("lastError", modem.lastError());
    status.put("sent", modem.sent());
    status.put("received", modem.received());
    status.put("dropped", modem.dropped());
    status.put("range", RadioSilenceConfig.ACOUSTIC_RANGE.get());
    status.put("bytesPerSecond", RadioSilenceConfig.BYTES_PER_SECOND.get());
    status.put("maximumPacketBytes", RadioSilenceConfig.PACKET_BYTES.get());
    return status;
  }

  /**
   * With no computers attached nothing is listening, whatever bits are set.
   */
  public synchronized boolean listening(int channel) { return !computers.isEmpty() && channels.get(channel); }

  public synchronized boolean receive(AcousticModemBlockEntity.Frame frame, double distance) {
    if (!listening(frame.channel())) return false;
    for (var computer : computers) {
      // Distance is added as a fifth event value only when the config enables it and the value is
      // finite; otherwise the event carries four values.
      if (RadioSilenceConfig.REPORT_DISTANCE.get() && Double.isFinite(distance)) {
        computer.queueEvent("modem_message", new Object[] { computer.getAttachmentName(), frame.channel(), frame.reply(), frame.payload(), distance });
      } else {
        computer.queueEvent("modem_message", new Object[] { computer.getAttachmentName(), frame.channel(), frame.reply(), frame.payload() });
      }
    }
    // True tells the caller that the frame was handed to the attached computers.
    return true;
  }

  private static void checkChannel(int channel) throws LuaException { if (channel < 0 || channel > 65_535) throw new LuaException("Channel must be between 0 and 65535."); }
}
