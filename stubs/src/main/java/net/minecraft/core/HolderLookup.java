/* Stand-in for Minecraft's HolderLookup; the provider is only passed through saved data. */
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
