/* Stand-in for CC: Tweaked's IComputerAccess: the computer a peripheral is attached to. */
package dan200.computercraft.api.peripheral;

import dan200.computercraft.api.filesystem.Mount;

public interface IComputerAccess {
    /** The name actually mounted, or null when it is taken. */
    String mount(String desiredLocation, Mount mount);

    void unmount(String location);

    void queueEvent(String event, Object... arguments);

    String getAttachmentName();
}
