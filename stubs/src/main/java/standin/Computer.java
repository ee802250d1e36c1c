/*
 * Stand-in for a CC: Tweaked computer: it keeps its mounts by name, refusing a name already
 * taken, keeps the events queued for it, and calls a peripheral's @LuaFunction methods by name
 * as Lua would, with an IArguments holding every argument of the call.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dan200.computercraft.api.filesystem.Mount;
import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.lua.ObjectArguments;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;

public final class Computer implements IComputerAccess {
    public final Map<String, Mount> mounts = new LinkedHashMap<>();
    public final List<List<Object>> events = new ArrayList<>();
    private final String attachmentName;

    public Computer(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    @Override
    public synchronized String mount(String desiredLocation, Mount mount) {
        if (mounts.containsKey(desiredLocation)) return null;
        mounts.put(desiredLocation, mount);
        return desiredLocation;
    }

    @Override
    public synchronized void unmount(String location) {
        mounts.remove(location);
    }

    @Override
    public synchronized void queueEvent(String event, Object... arguments) {
        List<Object> values = new ArrayList<>();
        values.add(event);
        values.addAll(List.of(arguments));
        events.add(values);
    }

    @Override
    public String getAttachmentName() {
        return attachmentName;
    }

    /** Calls the named Lua method; a LuaException is what the Lua program would see as an error. */
    public Object call(IPeripheral peripheral, String name, Object... arguments) throws LuaException {
        for (Method method : peripheral.getClass().getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(LuaFunction.class)) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            int next = 0;
            // Parameters other than int take the argument as it is, so a missing or mistyped
            // argument fails as a Java exception from indexing or from invoke, not as the
            // bad-argument LuaException that CC: Tweaked raises.
            for (int i = 0; i < types.length; i++) {
                if (types[i] == IComputerAccess.class) values[i] = this;
                else if (types[i] == IArguments.class) values[i] = new ObjectArguments(arguments);
                else if (types[i] == int.class) {
                    if (next >= arguments.length || !(arguments[next] instanceof Number number))
                        throw new LuaException("bad argument #" + (next + 1) + " (number expected)");
                    values[i] = number.intValue();
                    next++;
                } else values[i] = arguments[next++];
            }
            try {
                // The method's Java result is returned as it is, without CC: Tweaked's conversion
                // of results into Lua values.
                return method.invoke(peripheral, values);
            } catch (InvocationTargetException exception) {
                if (exception.getCause() instanceof LuaException lua) throw lua;
                if (exception.getCause() instanceof RuntimeException runtime) throw runtime;
                throw new IllegalStateException(exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
        throw new LuaException("No such method " + name);
    }
}
