/* Stand-in for Minecraft's Level: what the mod reads of any level; ServerLevel holds the blocks. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    /**
     * These limits are fixed for every dimension, the Nether included, while Minecraft takes the
     * build height from each dimension's type.
     */
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;

    public abstract MinecraftServer getServer();

    public abstract ResourceKey<Level> dimension();

    public abstract long getGameTime();

    public abstract BlockState getBlockState(BlockPos pos);

    public abstract BlockEntity getBlockEntity(BlockPos pos);

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < MIN_Y || pos.getY() >= MAX_Y;
    }
}
