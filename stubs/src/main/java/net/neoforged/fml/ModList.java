/* Stand-in for NeoForge's ModList: the ids of the mods the loader was given. */
package net.neoforged.fml;

import java.util.Set;

public final class ModList {
    private static ModList current = new ModList(Set.of());
    private final Set<String> modIds;

    private ModList(Set<String> modIds) {
        this.modIds = modIds;
    }

    public static ModList get() {
        return current;
    }

    public static void load(String... modIds) {
        current = new ModList(Set.of(modIds));
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }
}
