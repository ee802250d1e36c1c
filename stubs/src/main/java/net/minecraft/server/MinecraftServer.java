/* Stand-in for Minecraft's server: the overworld and the nether, ticked and stopped by whoever runs it. */
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Thread serverThread = Thread.currentThread();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();

    /** The levels keep their saved data under the given world folder. */
    public MinecraftServer(Path worldFolder) {
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, worldFolder.resolve("data")));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, worldFolder.resolve("DIM-1").resolve("data")));
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Collection<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public void tickServer() {
        for (ServerLevel level : levels.values()) level.tick();
        // Only ServerTickEvent.Post is posted here; NeoForge also posts ServerTickEvent.Pre before
        // the levels tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public void stopServer() {
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
        // NeoForge also posts ServerStoppingEvent before saving; only ServerStoppedEvent is posted
        // here.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
