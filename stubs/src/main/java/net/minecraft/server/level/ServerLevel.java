/* Stand-in for Minecraft's ServerLevel: blocks held in chunks, game time, saved data and the sounds played. */
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.BlockCapability;

public class ServerLevel extends Level {
    /** Where each played sound was heard, in order. */
    public final List<Vec3> sounds = new ArrayList<>();
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;
    private long gameTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder) {
        this.server = server;
        this.dimension = dimension;
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public void tick() {
        gameTime++;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** Loads the chunk when it is not loaded yet. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        return chunkAt(pos).getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return chunkAt(pos).getBlockEntity(pos);
    }

    /**
     * Only the chunk changes here; Minecraft's setBlockAndUpdate also notifies neighbouring blocks
     * and sends the change to clients.
     */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return chunkAt(pos).setBlockState(pos, state, false) != null;
    }

    private LevelChunk chunkAt(BlockPos pos) {
        return chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        BlockEntity entity = getBlockEntity(pos);
        return entity == null ? null : capability.find(entity, context);
    }

    /**
     * Minecraft sends the sound to nearby players other than the given one, but this stub only
     * records the position and ignores the player, sound, source, volume and pitch.
     */
    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(new Vec3(x, y, z));
    }
}
