/* Stand-in for CC: Tweaked's Mount: a read-only folder that a computer sees under a mount name. */
package dan200.computercraft.api.filesystem;

import java.io.IOException;
import java.util.List;

public interface Mount {
    void list(String path, List<String> contents) throws IOException;
}
