/* Stand-in for Minecraft's DimensionDataStorage: saved data by name, as gzipped NBT files in one folder. */
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public final class DimensionDataStorage {
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {
    };
    private final Path folder;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, ignored -> {
            Path file = file(name);
            if (!Files.exists(file)) return factory.constructor().get();
            try (InputStream in = Files.newInputStream(file)) {
                return factory.deserializer().apply(NbtIo.readCompressed(in).getCompound("data"), REGISTRIES);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        });
    }

    public void save() {
        try {
            Files.createDirectories(folder);
            for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
                if (!entry.getValue().isDirty()) continue;
                // Only the data tag is written, while Minecraft also stores the data version in
                // the root tag.
                CompoundTag root = new CompoundTag();
                root.put("data", entry.getValue().save(new CompoundTag(), REGISTRIES));
                try (OutputStream out = Files.newOutputStream(file(entry.getKey()))) {
                    NbtIo.writeCompressed(root, out);
                }
                entry.getValue().setDirty(false);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private Path file(String name) {
        return folder.resolve(name + ".dat");
    }
}
