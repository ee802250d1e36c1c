/* Stand-in for CC: Tweaked's IArguments: the values a Lua call passed. */
package dan200.computercraft.api.lua;

public interface IArguments {
    int count();

    Object get(int index);
}
