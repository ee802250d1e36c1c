/* Stand-in for a Minecraft registry: names bound to values, both ways. */
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> values = new HashMap<>();
    private final Map<T, ResourceLocation> names = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public T register(ResourceLocation name, T value) {
        // Only a repeated name throws here; Minecraft's registry also refuses a value already
        // registered under another name.
        if (values.putIfAbsent(name, value) != null) throw new IllegalStateException("Duplicate registration " + name);
        names.put(value, name);
        return value;
    }

    public T get(ResourceLocation name) {
        return values.get(name);
    }

    public ResourceLocation getKey(T value) {
        return names.get(value);
    }
}
