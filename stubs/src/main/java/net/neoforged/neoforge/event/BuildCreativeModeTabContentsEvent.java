/* Stand-in for NeoForge's BuildCreativeModeTabContentsEvent: collects the items given to one creative tab. */
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event {
    private final ResourceKey<?> tabKey;
    private final List<Item> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<?> tabKey) {
        this.tabKey = tabKey;
    }

    public ResourceKey<?> getTabKey() {
        return tabKey;
    }

    public void accept(Item item) {
        // The same item can be added twice here, whereas NeoForge throws when a tab receives an
        // equal stack a second time.
        entries.add(item);
    }

    public List<Item> getEntries() {
        return entries;
    }
}
