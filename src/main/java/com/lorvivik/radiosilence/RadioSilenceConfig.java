/*
 * Defines the server-side config spec in a static initializer, with a "radio" section for water
 * limits on wireless and Ender links and an "acoustic" section for range, throughput, queue
 * limits, propagation speed and reporting. Each value is a handle whose current setting is read
 * with get() at runtime.
 */
package com.lorvivik.radiosilence;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class RadioSilenceConfig {
    /**
     * Assigned last, after every value has been defined, because build() fixes the spec from what
     * the builder holds at that point.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue RESTRICT_RADIO;
    public static final ModConfigSpec.BooleanValue RESTRICT_ENDER;
    public static final ModConfigSpec.DoubleValue WATER_BARRIER;

    public static final ModConfigSpec.IntValue ACOUSTIC_RANGE;
    public static final ModConfigSpec.BooleanValue CHUNKLESS_ACOUSTICS;
    public static final ModConfigSpec.IntValue BYTES_PER_SECOND;
    public static final ModConfigSpec.IntValue PACKET_BYTES;
    public static final ModConfigSpec.IntValue QUEUE_PACKETS;
    public static final ModConfigSpec.IntValue QUEUE_BYTES;
    public static final ModConfigSpec.IntValue SOUND_SPEED;
    public static final ModConfigSpec.BooleanValue CHIRPS;
    public static final ModConfigSpec.BooleanValue REPORT_DISTANCE;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.push("radio");
        RESTRICT_RADIO = b.comment(
            "Apply water restrictions to ordinary CC wireless packets."
        ).define("restrictWireless", true);
        RESTRICT_ENDER = b.comment(
            "Also apply water restrictions to Ender modem links."
        ).define("restrictEnder", true);
        // The default 1.0 is clamped to 0.05..16, so even a very thin water layer can be set to
        // count as a barrier.
        WATER_BARRIER = b.comment(
            "Total water thickness which blocks a radio path, in blocks.",
            "An exposed underwater antenna is always blocked."
        ).defineInRange("waterBarrier", 1.0D, 0.05D, 16.0D);
        b.pop();

        b.push("acoustic");
        CHUNKLESS_ACOUSTICS = b.comment(
            "With CC: Chunkless installed, remember surveyed water paths and relay through registered acoustic stations.",
            "Unknown water segments remain blocked. Disabling restores loaded-water-only transport."
        ).define("chunklessRoutes", true);
        // No comment is attached, so the generated config shows only the default of 1024 and the
        // allowed range of 16 to 4096.
        ACOUSTIC_RANGE = b.defineInRange("range", 1024, 16, 4096);
        // At the default of 256, a packet of the default 1024-byte maximum takes four seconds of
        // budget.
        BYTES_PER_SECOND = b.comment(
            "Shared transmission budget across all channels on one modem."
        ).defineInRange("bytesPerSecond", 256, 16, 65536);
        PACKET_BYTES = b.defineInRange("maximumPacketBytes", 1024, 64, 65536);
        // The modem block entity subtracts relay-queued packets and bytes from these two limits,
        // so relay traffic and native traffic share one allowance.
        QUEUE_PACKETS = b.defineInRange("maximumQueuedPackets", 8, 1, 64);
        QUEUE_BYTES = b.defineInRange("maximumQueuedBytes", 8192, 64, 1048576);
        SOUND_SPEED = b.comment(
            "Blocks per second used for propagation delay after serialization."
        ).defineInRange("soundSpeed", 1500, 16, 10000);
        CHIRPS = b.define("audibleChirps", true);
        REPORT_DISTANCE = b.comment(
            "Include distance in modem_message. Enabling this allows ranging/GPS programs."
        ).define("reportDistance", false);
        b.pop();
        SPEC = b.build();
    }

    /**
     * Private, since the class only holds static config handles.
     */
    private RadioSilenceConfig() {}
}
