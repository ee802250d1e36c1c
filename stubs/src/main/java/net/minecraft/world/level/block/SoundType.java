/* Stand-in for Minecraft's SoundType: the sound set a block is built with. */
package net.minecraft.world.level.block;

public final class SoundType {
    public static final SoundType STONE = new SoundType();
    public static final SoundType COPPER = new SoundType();

    private SoundType() {
    }
}
