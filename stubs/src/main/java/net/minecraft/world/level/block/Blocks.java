/* Stand-in for Minecraft's Blocks: air, stone and water. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = new Block(Properties.of().air().noCollission());
    public static final Block STONE = new Block(Properties.of().strength(1.5F).sound(SoundType.STONE));
    public static final Block WATER = new LiquidBlock(Fluids.WATER, Properties.of().noCollission());

    private Blocks() {
    }
}
