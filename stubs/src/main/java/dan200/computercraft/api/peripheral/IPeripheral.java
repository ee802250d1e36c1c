/* Stand-in for CC: Tweaked's IPeripheral: what a computer sees on one side. */
package dan200.computercraft.api.peripheral;

import java.util.Set;

public interface IPeripheral {
    String getType();

    default Set<String> getAdditionalTypes() {
        return Set.of();
    }

    default Object getTarget() {
        return null;
    }

    boolean equals(IPeripheral other);

    default void attach(IComputerAccess computer) {
    }

    default void detach(IComputerAccess computer) {
    }
}
