/* Stand-in for CC: Tweaked's ObjectArguments: arguments held in an array; missing ones are nil. */
package dan200.computercraft.api.lua;

public final class ObjectArguments implements IArguments {
    private final Object[] values;

    public ObjectArguments(Object... values) {
        this.values = values;
    }

    @Override
    public int count() {
        return values.length;
    }

    @Override
    public Object get(int index) {
        return index < values.length ? values[index] : null;
    }
}
