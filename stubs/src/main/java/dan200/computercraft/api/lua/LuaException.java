/* Stand-in for CC: Tweaked's LuaException: an error that the Lua caller sees with its message. */
package dan200.computercraft.api.lua;

public class LuaException extends Exception {
    public LuaException(String message) {
        super(message);
    }
}
