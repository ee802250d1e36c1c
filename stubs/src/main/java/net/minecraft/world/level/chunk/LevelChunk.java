/* Stand-in for Minecraft's LevelChunk: a column of sections and the block entities in it. */
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import standin.MixinApplier;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections = new LevelChunkSection[(Level.MAX_Y - Level.MIN_Y) >> 4];
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public Level getLevel() {
        return level;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public int getSectionIndex(int y) {
        return (y - Level.MIN_Y) >> 4;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    public BlockState getBlockState(BlockPos pos) {
        if (level.isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        return getSection(getSectionIndex(pos.getY())).getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Collection<BlockEntity> getBlockEntities() {
        return blockEntities.values();
    }

    /** Answers the state that was replaced, or null when nothing changed; a changed state replaces the block entity. */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moving) {
        BlockState result = null;
        if (!level.isOutsideBuildHeight(pos)) {
            BlockState old = getSection(getSectionIndex(pos.getY())).setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
            if (!old.equals(state)) {
                result = old;
                // Any change, even to a property of the same block, replaces the block entity,
                // while Minecraft keeps it when the block stays the same. No onPlace, onRemove,
                // heightmap or light updates run here.
                BlockEntity removed = blockEntities.remove(pos);
                if (removed != null) removed.setRemoved();
                if (state.getBlock() instanceof EntityBlock block) {
                    BlockEntity created = block.newBlockEntity(pos, state);
                    created.setLevel(level);
                    blockEntities.put(pos, created);
                    created.onLoad();
                }
            }
        }
        return MixinApplier.atReturn(LevelChunk.class, "setBlockState", this, result, pos, state, moving);
    }
}
