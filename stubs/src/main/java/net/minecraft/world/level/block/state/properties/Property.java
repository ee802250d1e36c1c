/* Stand-in for Minecraft's Property: a named block state property with its possible values. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/**
 * Properties are compared by identity here, while Minecraft's properties are equal by name and
 * value class.
 */
public class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;
    private final List<T> values;

    protected Property(String name, Class<T> valueClass, List<T> values) {
        this.name = name;
        this.valueClass = valueClass;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public List<T> getPossibleValues() {
        return values;
    }

    @Override
    public String toString() {
        return name;
    }
}
