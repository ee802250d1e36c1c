/* Stand-in for CC: Tweaked's ComputerCraftAPI: the resource mount, read from data/<domain>/<path> on the classpath. */
package dan200.computercraft.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import dan200.computercraft.api.filesystem.Mount;
import net.minecraft.server.MinecraftServer;

public final class ComputerCraftAPI {
    private ComputerCraftAPI() {
    }

    /** Null when the folder is not on the classpath. */
    public static Mount createResourceMount(MinecraftServer server, String domain, String subPath) {
        // Resources are read from the classpath here, while CC: Tweaked reads them from the
        // server's data packs; the server argument is never used.
        URL url = ComputerCraftAPI.class.getClassLoader().getResource("data/" + domain + "/" + subPath);
        if (url == null) return null;
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException ignored) {
                }
            }
            Path root = Path.of(uri);
            return (path, contents) -> {
                try (Stream<Path> files = Files.list(root.resolve(path))) {
                    files.forEach(file -> contents.add(file.getFileName().toString()));
                }
            };
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
