/* Stand-in for Minecraft's SoundEvents: the one sound the mod plays. */
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final Holder<SoundEvent> NOTE_BLOCK_BIT =
        Holder.direct(new SoundEvent(ResourceLocation.withDefaultNamespace("block.note_block.bit")));

    private SoundEvents() {
    }
}
